/*
 * Receives a request's body, error or read progress.
 */
package com.wellebex.common.download.update;

public interface RequestListener {
    void onData(byte[] data);
    void onError(Object error);
    //进度
    void onProgress(long readByte, long sumLen);
}
