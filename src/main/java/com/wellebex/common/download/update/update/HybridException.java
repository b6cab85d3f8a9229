/*
 * Carries an upgrade error's code and text. Check and update codes share 101 and 102, so the code
 * alone doesn't tell them apart.
 */
package com.wellebex.common.download.update.update;

/***
 * 混合应用升级异常
 */
public class HybridException extends Exception {

	public static final int CHECK_ERROR = 102;
	public static final int CHECK_FAIL = 101;
	public static final int CHECK_SUCCESS = 200;

	public static final int UPDATE_ERROR = 102;
	public static final int UPDATE_FAIL = 101;
	public static final int UPDATE_SUCCESS = 100;
	public String description;
	public int code;

}
