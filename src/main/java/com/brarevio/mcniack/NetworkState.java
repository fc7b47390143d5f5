package com.brarevio.mcniack;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, as ConnectivityManager reports it.
 */
final class NetworkState {
    /** The application context, handed in by AudioCacheService.onCreate. */
    static Context context;

    private NetworkState() {
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        // context stays null until AudioCacheService.onCreate sets it; a call before that throws
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
