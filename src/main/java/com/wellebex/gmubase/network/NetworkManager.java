/*
 * Answers questions about the device's connectivity from ConnectivityManager, WifiManager and the
 * proxy system properties. The methods without a Context use HybridCore's context; the others use
 * the one passed in. Each call reads the current state afresh, and nothing is cached, so results
 * can differ between two calls.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Network state of the device, read with the framework's app context.
 */
public class NetworkManager {

    /**
     * Holds no state; the singleton only gives callers one shared object.
     */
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
        // A missing ConnectivityManager counts as not connected, just like having no active
        // network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi. */
    public boolean isWiFiConnected() {
        return isWifi(HybridCore.getInstance().getContext());
    }

    /** True when the active network of context's device is a connected Wi-Fi. */
    public boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network counts, so Wi-Fi that is switched on but not active gives false;
        // getWifiStatus answers that other question.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when Wi-Fi is switched on (connected or not). */
    public boolean getWifiStatus(Context context) {
        // WIFI_SERVICE is taken from the application context, because a Wi-Fi manager from an
        // activity context can keep that activity alive.
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** -1 no network, 1 Wi-Fi, 2/3/4/5 a mobile network of that generation, 0 anything else. */
    public int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A disconnected or absent network gives -1 before any type check.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Ethernet, Bluetooth, VPN and any other non-mobile type give 0.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // Only the listed subtypes are named; every other one, such as UMTS or HSPA, falls to
        // default and counts as 3, including subtypes added in later Android releases.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted with LTE as 4.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // UNKNOWN is caught here, so it gives 0 rather than the default 3.
                return 0;
            default:
                return 3;
        }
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
