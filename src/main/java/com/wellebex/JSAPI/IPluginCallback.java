/*
 * Lets a plugin send its outcome back to the calling page. The outcome is either success data (an
 * object or an array) or a failure with a JSErrors code. The keepAlive variants let one call
 * answer more than once, and getBundleUrl tells the plugin where the caller's files are.
 */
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

    /** keepAlive: the page keeps the callback for further results (events). */
    void sendSuccessInfoJavascript(JSONObject jsonParam, boolean keepAlive);

    void sendSuccessInfoJavascript(JSONArray jsonArray, boolean keepAlive);

    void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg, boolean keepAlive);

    /**
     * The caller's own message and code travel beside the JSErrors errorCode and its details.
     */
    void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg);

    void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg, boolean keepAlive);

    /**
     * Shortest failure form: only the error code and its details.
     */
    void sendFailInfoJavascript(String code, String errorMsg);

    void sendFailInfoJavascript(String code, String errorMsg, boolean keepAlive);

    /** Root of the calling mini app's bundle; "" when the caller has none. */
    String getBundleUrl();
}
