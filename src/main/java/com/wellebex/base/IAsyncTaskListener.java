package com.wellebex.base;

/**
 * 网络请求回调接口定义
 */
public interface IAsyncTaskListener {

	/**
	 * 异步响应
	 */
	void onReturnAsyncTaskResult();
}
