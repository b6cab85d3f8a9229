/*
 * Receives calls from JavaScript in an overlay web page through @JavascriptInterface methods. API
 * calls are forwarded to the OverlyWebBridgeDispatcher singleton. Load and postMessage events are
 * relayed into the web view of the bound context's container. The app info is captured once, at
 * construction, from the bridge registered for the context's app id.
 */
package com.wellebex.miniapp;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONObject;

public class OverlyWebBridge{

    private static final String TAG = "OverlyWebBridge";

    private LMAContext bindContext;

    private LMAInfo mAppInfo;

    private IWebviewInterface mWebView = null;

    public OverlyWebBridge(LMAContext bindContext, IWebviewInterface webView) {
        this.bindContext = bindContext;
        // If no bridge is registered yet, mAppInfo stays null, and dispathcMini later returns
        // without dispatching.
        if (LMAJSCoreManager.getInstance().getBridge(this.bindContext.getBindAppID()) != null) {
            mAppInfo = LMAJSCoreManager.getInstance().getBridge(this.bindContext.getBindAppID()).getAppInfo();
        }
        mWebView = webView;
    }

    /**
     * 暴露给Javascript 用于从网页调用Natvie函数
     */
    @JavascriptInterface
    public void exec(String url, final String action, final String callbackId, final String argu) {
        // Actions starting with "miniapp" are dropped here. "__miniapp.invokeMiniAppAPI" does not
        // start with it, so it passes and goes to the mini bridge with the bound page's id; every
        // other action goes to the web bridge.
        if (action.startsWith("miniapp")) {
            return;
        }
        if ("__miniapp.invokeMiniAppAPI".equals(action)) {
            String pageId = bindContext.getPageInfo().getId();
            OverlyWebBridgeDispatcher.getInstance().goToMiniBridge(action, callbackId, argu, pageId,mAppInfo,mWebView);
        } else{
            OverlyWebBridgeDispatcher.getInstance().goToWebBridge(url, action, callbackId, argu, mWebView, mAppInfo);
        }
    }

    @JavascriptInterface
    public void onWebviewOnLoad() {
        LogUtils.d("HJR", "onWebviewOnLoad======");
        // JavascriptInterface methods run on a WebView background thread, so access to the WebView
        // is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bindContext.getContainer().getWebView() != null) {
                    // evaluateJavascript exists from API 19; older versions fall back to loading a
                    // javascript: URL.
                    if (Build.VERSION.SDK_INT >= 19) {
                        bindContext.getContainer().getWebView().evaluateJavascript("(function(){window.onWebViewLoad()})();", null);
                    } else {
                        bindContext.getContainer().getWebView().loadUrl("javascript:" + "(function(){window.onWebViewLoad()})();");
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public void onWebViewPostMessage(final String message, final String targetOrigin) {

        LogUtils.d("HJR", "onWebViewPostMessage======");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String script = "window.onWebViewPostMessage(JSON.stringify(" + toJsonValueExpression(message) + ")," + toJsonValueExpression(targetOrigin) + ");";
                if (bindContext.getContainer().getWebView() != null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        bindContext.getContainer().getWebView().evaluateJavascript(script, null);
                    } else {
                        bindContext.getContainer().getWebView().loadUrl("javascript:" + script);
                    }
                }
            }
        });
    }

    /**
     * Builds a JavaScript expression that yields the parsed value of jsonText. JSONObject.quote
     * escapes the text into a string literal, so {"a":1} becomes JSON.parse("{\"a\":1}"), and null
     * becomes the literal null. The text must be valid JSON, or JSON.parse throws inside the page.
     */
    private static String toJsonValueExpression(String jsonText) {
        if (jsonText == null) {
            return "null";
        }
        return "JSON.parse(" + JSONObject.quote(jsonText) + ")";
    }

}
