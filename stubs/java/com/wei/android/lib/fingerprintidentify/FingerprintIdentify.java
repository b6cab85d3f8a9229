/* Stand-in for the FingerprintIdentify library (a device's fingerprint sensors; not on Maven Central). */
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

/**
 * Stand-in for the FingerprintIdentify library (com.wei.android.lib.fingerprintidentify, a wrapper
 * of the device's fingerprint sensors; not served by Maven Central). Only the members the app calls.
 * It answers as a device without fingerprint hardware: not available, nothing enrolled, and an
 * identification is never started.
 */
public class FingerprintIdentify {

    public FingerprintIdentify(Context context) {
    }

    public void setSupportAndroidL(boolean supportAndroidL) {
    }

    public void setExceptionListener(BaseFingerprint.ExceptionListener exceptionListener) {
    }

    public void init() {
    }

    public boolean isHardwareEnable() {
        return false;
    }

    public boolean isRegisteredFingerprint() {
        return false;
    }

    /** No sensor: nothing starts, so the listener hears nothing. */
    public void startIdentify(int maxAvailableTimes, BaseFingerprint.IdentifyListener listener) {
    }

    public void cancelIdentify() {
    }
}
