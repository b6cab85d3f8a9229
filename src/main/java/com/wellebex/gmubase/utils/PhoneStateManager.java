/*
 * Builds a MobilePhoneState from three things: the network type code NetworkManager reports, a
 * signal reading and NetworkManager's Wi-Fi proxy flag. It hands the state to the callback on the
 * calling thread before getMobilePhoneState returns. The type code picks both the label and the
 * source of the signal: the Wi-Fi connection's RSSI, or the first cell signal strength from
 * TelephonyManager.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.wellebex.gmubase.bean.MobilePhoneState;
import com.wellebex.gmubase.network.NetworkManager;

import java.util.List;

/**
 * Reads the phone's network state: type, signal strength and whether a proxy is set.
 */
public class PhoneStateManager {

    public interface GetMobileNetInfoCallback {
        void onGetMobileNetInfoResult(MobilePhoneState mobilePhoneState);
    }

    /**
     * Created lazily under the class lock in getInstance; the instance keeps no state of its own.
     */
    private static PhoneStateManager sInstance;

    public static synchronized PhoneStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new PhoneStateManager();
        }
        return sInstance;
    }

    public void getMobilePhoneState(Context context, GetMobileNetInfoCallback callback) {
        int netType = NetworkManager.getInstance().getNetWorkType(context);
        String type;
        int signal = 0;
        // The type codes map as follows. -1 gives "none" and 1 gives "wifi" with the Wi-Fi RSSI in
        // dBm. 0 gives "unknown". Any other code n gives n followed by "g" with the cell signal,
        // so 4 gives "4g". Whenever nothing is read, signal stays 0.
        if (netType == -1) {
            type = "none";
        } else if (netType == 1) {
            type = "wifi";
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getConnectionInfo() != null) {
                signal = wifi.getConnectionInfo().getRssi();
            }
        } else if (netType == 0) {
            type = "unknown";
        } else {
            type = netType + "g";
            signal = mobileSignal(context);
        }
        callback.onGetMobileNetInfoResult(new MobilePhoneState(type, signal, NetworkManager.getInstance().isWifiProxy()));
    }

    /** dBm of the first cell signal the system reports; 0 when it reports none. */
    private static int mobileSignal(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getSignalStrength exists only from API 29 (Q), so older systems report
        // 0.
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        SignalStrength strength = tm.getSignalStrength();
        List<CellSignalStrength> cells = strength == null ? null : strength.getCellSignalStrengths();
        return cells == null || cells.isEmpty() ? 0 : cells.get(0).getDbm();
    }
}
