/*
 * Static helpers that report whether external storage is mounted and the state of the active
 * network, using the application context stored by init.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state.
 */
public final class NetworkState {

    /** The application context, set by init. */
    private static volatile Context context;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Holding the application context rather than the given one keeps no Activity reachable
        // from this static field.
        NetworkState.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isConnected() {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetwork() {
        final Context c = context;
        if (c == null) return null;
        final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
