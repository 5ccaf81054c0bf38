package com.bribevia.starfmlanka;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Tells whether the device is online, and whether downloads may start by themselves now: only on
 * a network that is not metered. AudioCacheService sets the context when it is created.
 */
final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    static boolean isConnected() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    static boolean isDownloadAllowed() {
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
