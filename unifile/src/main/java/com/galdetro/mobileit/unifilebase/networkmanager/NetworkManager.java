package com.galdetro.mobileit.unifilebase.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network the device is on.
 */
public class NetworkManager {
    public static Context appContext;

    /**
     * @return -1 with no network, 0 on a mobile network, otherwise the connected network's type
     * (ConnectivityManager.TYPE_MOBILE is 0, Wi-Fi and others are not).
     */
    public static int checkNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
