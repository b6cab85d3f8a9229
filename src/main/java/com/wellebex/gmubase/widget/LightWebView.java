package com.wellebex.gmubase.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.webview.AbstractWebBackForwardList;
import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.client.IWebViewClient;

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
        // The framework callback is wrapped in a platform ValueCallback; a null callback stays
        // null, so the script's result is dropped.
        super.evaluateJavascript(script, callback == null ? null : new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public WebSettings getWebSettings() {
        return getSettings();
    }

    @Override
    public View getInflateView() {
        return this;
    }

    /**
     * The page's startPage; a relative one (no scheme, not "/...") is a page of the local H5 root
     * that GMU config config names (config.h5Root, a folder of the app files folder), e.g.
     * "home.html" with h5Root "data" gives file://&lt;files&gt;/data/home.html. Null when there is none.
     */
    @Override
    public String composeUrl(String startPage, GmuConfig config) {
        if (TextUtils.isEmpty(startPage)) {
            return null;
        }
        String root = config == null || config.getConfig() == null ? null : config.getConfig().optString("h5Root", null);
        // A URL with a scheme (such as http, file or gmu) or an absolute path passes through
        // unchanged. So does every startPage when there is no config or no h5Root.
        if (TextUtils.isEmpty(root) || Uri.parse(startPage).getScheme() != null || startPage.startsWith("/")) {
            return startPage;
        }
        return "file://" + GmuUtils.appendUrl(GmuUtils.appendUrl(GmuUtils.getSandBoxPathNoSlash(), root), startPage);
    }

    @Override
    public AbstractWebBackForwardList copyWebBackForwardList() {
        // Wraps the platform's copy of the history, so later navigation does not change the
        // returned list.
        return AbstractWebBackForwardList.of(copyBackForwardList());
    }

    /** Hands the web view's navigation, page and request events to client. */
    @Override
    public void setWebViewClient(final IWebViewClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                // The request overload is narrowed to its URL, so the client sees no method or
                // headers.
                return client.shouldOverrideUrlLoading(LightWebView.this, new IWebResourceRequest() {
                    @Override
                    public Uri getUrl() {
                        return request.getUrl();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(LightWebView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(LightWebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(LightWebView.this, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Calls the String overload of this same anonymous client, so every request
                // reaches client.shouldInterceptRequest by URL alone.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                IWebViewClient.WebResourceResponseData data = client.shouldInterceptRequest(LightWebView.this, url);
                // Null lets the web view load the resource itself; otherwise it serves the
                // client's mime type, encoding and stream.
                return data == null ? null : new WebResourceResponse(data.mimeType, data.encoding, data.data);
            }
        });
    }

    /** Hands the page's console messages, title and full-screen requests to client. */
    @Override
    public void setWebChromeClient(final IWebChromeClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Only the message text reaches the client, and its return value tells the web
                // view whether the message was handled.
                return client.onGmuConsoleMessage(new IConsoleMessage() {
                    @Override
                    public String message() {
                        return consoleMessage.message();
                    }
                });
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(LightWebView.this, title);
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // The platform callback is wrapped, so a hide reported through the framework
                // interface reaches the web view.
                client.onShowCustomView(view, new IWebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onHideCustomView() {
                // Hiding goes to onGmuHideCustomView, which LightWebChromeClient uses to remove
                // the full-screen view.
                client.onGmuHideCustomView();
            }
        });
    }
}
