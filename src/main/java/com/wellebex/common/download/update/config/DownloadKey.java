/*
 * Shared static download settings. saveFileName is built once when the class loads, so assigning
 * savePath later does not change saveFileName.
 */
package com.wellebex.common.download.update.config;

import android.content.Context;

public class DownloadKey {

	// 下载apk暂存目录
	public static String savePath = "";
	// apk名字
	public static String saveFileName = savePath + "newversion.apk";
	// apk下载链接
	public static String apkUrl = "";

	// h5下载链接
	public static String h5Url = "";
	
	// 服务器端获取的版本号
	public static String serviceResourceVersion = "";
	
	// 进入主App的入口Activity
	public static Context FROMACTIVITY;
	
	public static int TOShowDownloadView;
	
	//是否需要拦截升级页面到主程序
	public static boolean interceptFlag = false;

}
