/*
 * An immutable snapshot of the network: the constructor fixes all three values and only getters
 * read them, so a changed network means a new object.
 */
package com.wellebex.gmubase.bean;

/**
 * Network state of the phone as PhoneStateManager reads it.
 */
public class MobilePhoneState {

    /** "none", "wifi", "2g", "3g", "4g", "5g" or "unknown". */
    private String networkType;
    /** Signal strength in dBm of the Wi-Fi or mobile network; 0 when unknown. */
    private int signalStrength;
    private boolean hasSystemProxy;

    public MobilePhoneState(String networkType, int signalStrength, boolean hasSystemProxy) {
        this.networkType = networkType;
        this.signalStrength = signalStrength;
        this.hasSystemProxy = hasSystemProxy;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public boolean isHasSystemProxy() {
        return hasSystemProxy;
    }
}
