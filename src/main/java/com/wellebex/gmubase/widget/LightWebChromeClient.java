/*
 * Passes a web view's chrome events on to the framework. A client bound to a page forwards the
 * document title to its fragment as a message. A client given a parent view shows a full-screen
 * view over that view's root and removes it on hide. It keeps the view and its callback until
 * then, so only one full-screen view is shown at a time.
 */
package com.wellebex.gmubase.widget;

import android.view.View;
import android.view.ViewGroup;

import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.chromeclient.GmuWebViewChromeClientProxy;

/**
 * Chrome client of a page's LightWebView: the document title becomes the header's title when the
 * page has none of its own.
 */
public class LightWebChromeClient extends GmuWebViewChromeClientProxy {

    private final PageBaseFragment mPage;
    /** Where a full-screen view (video) goes over; null for a page fragment's client. */
    private final ViewGroup mParent;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public LightWebChromeClient(PageBaseFragment page) {
        mPage = page;
        mParent = null;
    }

    /**
     * A client of an IWebviewInterface web view that belongs to no page fragment; full-screen views
     * cover the window of parent. (The web view reports no load progress to an IWebChromeClient, so
     * no progress bar is drawn.)
     */
    public LightWebChromeClient(IWebviewInterface webView, boolean progressEnabled,
                                int progressDrawable, int progressColor, ViewGroup parent) {
        mPage = null;
        mParent = parent;
    }

    @Override
    public void onReceivedTitle(IWebviewInterface view, String title) {
        if (mPage != null) {
            // The fragment's onMessage decides what to do with the title.
            mPage.onMessage("onReceivedTitle", title);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The result is dropped; a refused view is simply not shown.
        onShowLightCustomView(view, callback);
    }

    /** Shows view full screen over the window; false when there is no window to show it in. */
    public boolean onShowLightCustomView(View view, CustomViewCallback callback) {
        // Fails for a page client (it has no parent), for a root that is no ViewGroup, and while
        // another full-screen view is shown.
        if (mParent == null || !(mParent.getRootView() instanceof ViewGroup) || mCustomView != null) {
            return false;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        ((ViewGroup) mParent.getRootView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public void onGmuHideCustomView() {
        // Removes the view from whatever parent it has at this point, then tells the web view
        // once. Both fields are cleared, so a second hide does nothing.
        if (mCustomView != null && mCustomView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
