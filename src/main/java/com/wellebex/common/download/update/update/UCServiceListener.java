/*
 * Callback contract for update services: running progress, success with a null or string result,
 * and failure.
 */
package com.wellebex.common.download.update.update;

public interface UCServiceListener {
	public void onProgress(long transferred, long count);
	/**
	 * 回调的信息为null或者是字符串
	 * @param result
	 */
	public void onSuccess(Object result);
	public void onError(HybridException exception);
}
