/*
 * Callback contract through which a Request reports downloaded bytes, errors and progress.
 */
package com.wellebex.common.download.update.update;

public interface RequestListener {
	public void onData(byte[] result);
	public void onError(Object errorMessage);
	public void onProgress(long transferred, long count);
}
