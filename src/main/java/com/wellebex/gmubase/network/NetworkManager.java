package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Network state of the device, read with the framework's app context.
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    /** True when the active network is connected. */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) HybridCore.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when an HTTP proxy is set for the current network (e.g. on the Wi-Fi settings). Android
     * hands the proxy of the current network to each app process as the http.proxyHost/Port
     * system properties.
     */
    public boolean isWifiProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        int proxyPort = -1;
        try {
            proxyPort = Integer.parseInt(port != null ? port : "-1");
        } catch (NumberFormatException ignored) {
        }
        return !TextUtils.isEmpty(host) && proxyPort != -1;
    }
}
