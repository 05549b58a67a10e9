/*
 * Finds the application Context by calling ActivityThread.currentApplication through reflection,
 * then asks ConnectivityManager for the active network.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It takes no Context: the application's own is
 * the one the running process has.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // With no active network the info is null, which counts as offline.
            return (info != null) && info.isConnected();
        } catch (ReflectiveOperationException e) {
            // A failed reflective lookup is also treated as offline.
            return false;
        }
    }
}
