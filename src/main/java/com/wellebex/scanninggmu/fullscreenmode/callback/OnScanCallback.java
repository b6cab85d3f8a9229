package com.wellebex.scanninggmu.fullscreenmode.callback;

import android.graphics.Bitmap;

/**
 * What the full-screen scan view tells its page.
 */
public interface OnScanCallback {

    /** A code was read (barcode: the picture it was read from, if any). */
    void onScanSuccess(String resultTxt, Bitmap barcode);

    /** Scanning stopped to let the user pick one of several codes. */
    void onStopScan();

    /** Scanning goes on again. */
    void onRestartScan();

    /** The camera could not be used. */
    void onFail(String e);
}
