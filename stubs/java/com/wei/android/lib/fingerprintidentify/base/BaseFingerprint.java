/* Stand-in for the FingerprintIdentify library (a device's fingerprint sensors; not on Maven Central). */
package com.wei.android.lib.fingerprintidentify.base;

/**
 * Stand-in for the FingerprintIdentify library's BaseFingerprint (see FingerprintIdentify): only
 * the listener types the app implements.
 */
public abstract class BaseFingerprint {

    public interface ExceptionListener {
        void onCatchException(Throwable exception);
    }

    public interface IdentifyListener {
        void onSucceed();

        void onNotMatch(int availableTimes);

        void onFailed(boolean isDeviceLocked);

        void onStartFailedByDeviceLocked();

        void onCancel();
    }
}
