/*
 * A static-only helper with a private constructor; it asks the application's ConnectivityManager
 * for the active network on every call.
 */
package com.vellalia.animalsounds;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected network, as its connectivity service sees it.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        final ConnectivityManager connectivity = (ConnectivityManager) ActivityThread
                .currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, and so does an active network
        // that is not yet connected.
        return (network != null) && network.isConnected();
    }
}
