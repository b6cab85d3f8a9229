/*
 * The default IWebViewClient. It takes over no navigation, ignores page start and finish and
 * intercepts no request, so subclasses override just the callbacks they handle.
 */
package com.wellebex.gmubase.webview.client;

import android.graphics.Bitmap;

import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * A web view client that lets the web view do everything itself; pages override what they handle.
 */
public class GmuWebViewClientProxy implements IWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request) {
        // The request form routes to the String form, so a subclass that overrides only
        // shouldOverrideUrlLoading(view, url) handles both.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(IWebviewInterface view, String url) {
    }

    @Override
    public WebResourceResponseData shouldInterceptRequest(IWebviewInterface view, String url) {
        return null;
    }
}
