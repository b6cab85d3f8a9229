package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a JS-API plugin answers the page that called it (the plugin gets one through
 * setPluginCallback before its method runs).
 */
public interface IPluginCallback {

    void sendSuccessInfoJavascript(JSONObject jsonParam);

    void sendSuccessInfoJavascript(JSONArray jsonArray);

    /** errorCode is one of JSErrors' codes (10000 ...); errorMsg tells the details. */
    void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg);
}
