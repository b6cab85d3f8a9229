/*
 * Static update settings. DialogOrNotification starts at 2, the WITH_NOTIFITION value, and is
 * matched against WITH_DIALOG or WITH_NOTIFITION.
 */
package com.wellebex.common.download.update.config;

public class UpdateKey {

	//校验和更新接口的token
	public static String API_TOKEN = "";
	
	public static String APP_ID = "";
	
	//升级采取dialog还是notification的方式
	public static int DialogOrNotification = 2;//默认为通知栏
	
	public final static int WITH_DIALOG = 1;
	
	public final static int WITH_NOTIFITION = 2;
}
