/*
 * Callback pair that a share target calls once a share ends, to report success or failure.
 */
package com.wellebex.share.widget;

/**
 * Result of one share.
 */
public interface IShareCallBack {
    void shareSuccess();

    void shareFailed();
}
