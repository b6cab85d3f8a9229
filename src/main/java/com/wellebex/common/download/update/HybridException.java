/*
 * Checked exception that carries a numeric result code and a description; the constants are the
 * codes for the update and check steps.
 */
package com.wellebex.common.download.update;

public class HybridException extends Exception {

	public static final int UPDATE_SUCCESS = 100;
	public static final int UPDATE_FAIL = 101;
	public static final int UPDATE_ERROR = 102;

	public static final int CHECK_SUCCESS = 200;
	public static final int CHECK_FAIL = 101;
	public static final int CHECK_ERROR = 102;

	public int code;
	public String description;
}
