package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a web page's JS-API call: runs LightJSBridge.callbackFromNative('&lt;callbackId&gt;',
 * {"info":{"error_code":..},"data":..}, false) in its web view on the main thread.
 */
public class WellebexJSBridgeCallback implements IPluginCallback {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mCallbackId;
    private final IWebviewInterface mWebView;

    public WellebexJSBridgeCallback(String callbackId, IWebviewInterface webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam) {
        send(successInfo(jsonParam != null && jsonParam.length() > 0 ? jsonParam : null));
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray) {
        send(successInfo(jsonArray));
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam, boolean keepAlive) {
        send(successInfo(jsonParam != null && jsonParam.length() > 0 ? jsonParam : null), keepAlive);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray, boolean keepAlive) {
        send(successInfo(jsonArray), keepAlive);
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
        try {
            JSONObject info = new JSONObject();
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
        sendFailInfoJavascript(errorMsg, code, code, errorMsg, keepAlive);
    }

    /** A web page has no mini-app bundle. */
    @Override
    public String getBundleUrl() {
        return "";
    }

    /**
     * A param without a message is a plugin's own error object: it goes out as 10004 with the
     * plugin's code in error_no.
     */
    @Override
    public void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg, boolean keepAlive) {
        JSONObject result = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            if (param != null && (errorMsg == null || errorMsg.length() == 0)) {
                info.put("error_code", "10004");
                info.put("error_no", errorCode);
                info.put("error_info", param);
                info.put("error_message", param.toString());
                info.put("error_extinfo", "API内部错误:API内部处理失败");
            } else {
                info.put("error_code", errorCode);
                info.put("error_no", errorCode);
                info.put("error_message", JSErrors.ERROR_MAP.get(errorCode));
                info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
                info.put("error_extinfo", errorMsg);
            }
            result.put("info", info);
        } catch (JSONException ignored) {
        }
        send(result, keepAlive);
    }

    private static JSONObject successInfo(Object data) {
        JSONObject result = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("error_code", "0");
            info.put("error_message", "success");
            result.put("info", info);
            if (data != null) {
                result.put("data", data);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    private void send(JSONObject result) {
        send(result, false);
    }

    private void send(JSONObject result, boolean keepAlive) {
        if (mCallbackId == null || mCallbackId.length() == 0 || mWebView == null) {
            return;
        }
        final String script = "LightJSBridge.callbackFromNative(" + JSONObject.quote(mCallbackId) + "," + result + "," + keepAlive + ")";
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }
}
