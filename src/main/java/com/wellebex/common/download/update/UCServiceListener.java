/*
 * Callback for a service call's read progress, success result or HybridException.
 */
package com.wellebex.common.download.update;

public interface UCServiceListener {
    void onProgress(long readByte, long sumLen);

    void onSuccess(Object data);

    void onError(HybridException error);
}
