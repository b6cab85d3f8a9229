package com.wellebex.gmubase.widget;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.GmuManager;

/**
 * Client of a page's LightWebView: gmu:// links open through the router; a finished load is told
 * to the page as message "onPageFinished".
 */
public class LightWebViewClient extends WebViewClient implements com.wellebex.gmubase.webview.client.IWebViewClient {

    private final PageBaseFragment mPage;
    /** Whether gmu:// links open through the router (an overlay page turns it off). */
    public boolean enableOpenGmu = true;

    public LightWebViewClient(PageBaseFragment page) {
        mPage = page;
    }

    /** A client of an IWebviewInterface web view that belongs to no page fragment. */
    public LightWebViewClient() {
        mPage = null;
    }

    /** Whether a video the page shows full screen turns the screen to landscape. */
    public boolean isVideoRqOrientation() {
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(com.wellebex.gmubase.webview.IWebviewInterface view, String url) {
        if (enableOpenGmu && url != null && url.startsWith("gmu://")) {
            GmuManager.getInstance().openGmu(view.getContext(), url);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(com.wellebex.gmubase.webview.IWebviewInterface view,
                                            com.wellebex.gmubase.webview.IWebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(com.wellebex.gmubase.webview.IWebviewInterface view, String url, android.graphics.Bitmap favicon) {
    }

    @Override
    public void onPageFinished(com.wellebex.gmubase.webview.IWebviewInterface view, String url) {
        if (mPage != null) {
            mPage.onMessage("onPageFinished", url);
        }
    }

    @Override
    public WebResourceResponseData shouldInterceptRequest(com.wellebex.gmubase.webview.IWebviewInterface view, String url) {
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("gmu://")) {
            GmuManager.getInstance().openGmu(view.getContext(), url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mPage != null) {
            mPage.onMessage("onPageFinished", url);
        }
    }
}
