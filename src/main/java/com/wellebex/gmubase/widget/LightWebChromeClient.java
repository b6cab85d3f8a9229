package com.wellebex.gmubase.widget;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of a page's LightWebView: the document title becomes the header's title when the
 * page has none of its own.
 */
public class LightWebChromeClient extends WebChromeClient implements com.wellebex.gmubase.webview.chromeclient.IWebChromeClient {

    private final PageBaseFragment mPage;
    /** Where a full-screen view (video) goes over; null for a page fragment's client. */
    private final android.view.ViewGroup mParent;
    private android.view.View mCustomView;
    private com.wellebex.gmubase.webview.chromeclient.IWebChromeClient.CustomViewCallback mCustomViewCallback;

    public LightWebChromeClient(PageBaseFragment page) {
        mPage = page;
        mParent = null;
    }

    /**
     * A client of an IWebviewInterface web view that belongs to no page fragment; full-screen views
     * cover the window of parent. (The web view reports no load progress to an IWebChromeClient, so
     * no progress bar is drawn.)
     */
    public LightWebChromeClient(com.wellebex.gmubase.webview.IWebviewInterface webView, boolean progressEnabled,
                                int progressDrawable, int progressColor, android.view.ViewGroup parent) {
        mPage = null;
        mParent = parent;
    }

    @Override
    public boolean onGmuConsoleMessage(com.wellebex.gmubase.webview.IConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void onReceivedTitle(com.wellebex.gmubase.webview.IWebviewInterface view, String title) {
        if (mPage != null) {
            mPage.onMessage("onReceivedTitle", title);
        }
    }

    @Override
    public void onShowCustomView(android.view.View view, com.wellebex.gmubase.webview.chromeclient.IWebChromeClient.CustomViewCallback callback) {
        onShowLightCustomView(view, callback);
    }

    /** Shows view full screen over the window; false when there is no window to show it in. */
    public boolean onShowLightCustomView(android.view.View view, com.wellebex.gmubase.webview.chromeclient.IWebChromeClient.CustomViewCallback callback) {
        if (mParent == null || !(mParent.getRootView() instanceof android.view.ViewGroup) || mCustomView != null) {
            return false;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        ((android.view.ViewGroup) mParent.getRootView()).addView(view, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public void onGmuHideCustomView() {
        if (mCustomView != null && mCustomView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (mPage != null) {
            mPage.onMessage("onReceivedTitle", title);
        }
    }
}
