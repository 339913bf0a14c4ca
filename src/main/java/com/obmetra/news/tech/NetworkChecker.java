/*
 * Reads the active network from ConnectivityManager and reduces it to one label for analytics.
 */
package com.obmetra.news.tech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the device is connected, for analytics parameters.
 */
public class NetworkChecker {

    /**
     * The active network's type name (for example WIFI or MOBILE), or "none" when not connected.
     */
    public String getInternetStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network and a network that is present but not connected all
        // end as "none".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }
}
