/*
 * Holds the service only through serviceReference, so a client's get() may return null once the
 * service is collected and must be checked.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference doesn't keep a stopped service.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
