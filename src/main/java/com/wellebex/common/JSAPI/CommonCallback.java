/*
 * Declares five callbacks: two receive a JSONObject, one a String tn, and two take no arguments.
 */
package com.wellebex.common.JSAPI;

import org.json.JSONObject;

public interface CommonCallback {
	public void callAllInPayCMBWebViewCallback(JSONObject jsb);

	public void callCommonWebViewCallback(JSONObject jsb);

	public void callCMBWebViewCallback();

	public void payCallback();

	public void unionPayCallback(String tn);
}
