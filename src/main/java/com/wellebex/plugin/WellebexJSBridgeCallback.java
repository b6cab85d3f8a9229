/*
 * Implements IPluginCallback by building an answer JSON and passing it to send, which wraps it in
 * a LightJSBridge.callbackFromNative script posted to the main thread. The overloads without
 * keepAlive pass false. The fail overloads differ only in how they fill the info object: through
 * HSJSSyncResult, or here with error_code, error_no, error_info, error_message and error_extinfo.
 */
package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a web page's JS-API call: runs LightJSBridge.callbackFromNative('&lt;callbackId&gt;',
 * {"info":{"error_code":..},"data":..}, false) in its web view on the main thread.
 */
public class WellebexJSBridgeCallback implements IPluginCallback {

    /**
     * One handler on the main looper shared by all instances, so answers sent from any thread
     * reach the web view on the main thread, in the order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mCallbackId;
    private final IWebviewInterface mWebView;

    public WellebexJSBridgeCallback(String callbackId, IWebviewInterface webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam) {
        sendSuccessInfoJavascript(jsonParam, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray) {
        sendSuccessInfoJavascript(jsonArray, false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam, boolean keepAlive) {
        send(new HSJSSyncResult().generateSuccessInfo(jsonParam), keepAlive);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray, boolean keepAlive) {
        send(new HSJSSyncResult().generateSuccessInfo(jsonArray), keepAlive);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg) {
        sendFailInfoJavascript(param, errorCode, errorMsg, false);
    }

    @Override
    public void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg) {
        sendFailInfoJavascript(errorMessage, code, errorCode, errorMsg, false);
    }

    /** error_code is code, error_no errorCode, the message errorMessage, the details errorMsg. */
    @Override
    public void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg, boolean keepAlive) {
        JSONObject result = new JSONObject();
        // put throws only for a null name or a non-finite number, and neither occurs with these
        // string values.
        try {
            JSONObject info = new JSONObject();
            // org.json leaves out a key whose value is null, so a null errorMessage drops
            // error_info and error_message.
            info.put("error_code", code);
            info.put("error_no", errorCode);
            info.put("error_info", errorMessage);
            info.put("error_message", errorMessage);
            info.put("error_extinfo", errorMsg);
            result.put("info", info);
        } catch (JSONException ignored) {
        }
        send(result, keepAlive);
    }

    @Override
    public void sendFailInfoJavascript(String code, String errorMsg) {
        sendFailInfoJavascript(code, errorMsg, false);
    }

    @Override
    public void sendFailInfoJavascript(String code, String errorMsg, boolean keepAlive) {
        // The one code fills both error_code and error_no, and errorMsg fills the message and the
        // details; e.g. ("10001", "bad") gives "10001" twice and "bad" in error_info,
        // error_message and error_extinfo.
        sendFailInfoJavascript(errorMsg, code, code, errorMsg, keepAlive);
    }

    /** A web page has no mini-app bundle. */
    @Override
    public String getBundleUrl() {
        return "";
    }

    /** As HSJSSyncResult.generateFailInfo (a param without a message is a plugin's own error object). */
    @Override
    public void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg, boolean keepAlive) {
        send(new HSJSSyncResult().generateFailInfo(param, errorCode, errorMsg), keepAlive);
    }

    /** result: the answer's JSON (a JSONObject or an HSJSSyncResult). */
    private void send(Object result, boolean keepAlive) {
        // With no callback id or no web view there is no page to answer, so the result is silently
        // dropped.
        if (mCallbackId == null || mCallbackId.length() == 0 || mWebView == null) {
            return;
        }
        // quote makes the id a double-quoted, escaped JS string; the result goes in through its
        // toString, and keepAlive appears as true or false.
        final String script = "LightJSBridge.callbackFromNative(" + JSONObject.quote(mCallbackId) + "," + result + "," + keepAlive + ")";
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }
}
