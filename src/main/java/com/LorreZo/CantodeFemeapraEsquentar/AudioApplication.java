/*
 * Stores the application object in a static field at start-up, so AudioCacheMap can find cache
 * directories without being passed a context.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.Application;
import android.content.Context;

/**
 * The app; it keeps its context for the helpers that are called without one.
 */
public class AudioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
