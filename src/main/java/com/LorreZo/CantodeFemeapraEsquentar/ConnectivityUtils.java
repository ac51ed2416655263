/*
 * Static checks that ask the system ConnectivityManager and storage state afresh on every call and
 * cache nothing; they need AudioApplication.context to be set.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can download now, and whether cached audio can be used.
 */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isOnline() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo network = manager().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The audio cache lives on shared storage, which must be mounted.
     */
    static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start by themselves only on an unmetered network, such as Wi-Fi.
     */
    static boolean isAutoDownloadAllowed() {
        // Being online is checked first, so the metered question is only asked of an active
        // network.
        return isOnline() && !manager().isActiveNetworkMetered();
    }
}
