package com.wellebex.gmubase.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;

/**
 * The web view of the framework's H5 pages: JavaScript, DOM storage and local files on.
 */
public class LightWebView extends WebView implements IWebviewInterface {

    @SuppressLint("SetJavaScriptEnabled")
    public LightWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    @Override
    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback == null ? null : new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }
}
