/*
 * The default IWebChromeClient. It ignores the title, reports console messages as unhandled and
 * closes a full-screen view at once; pages subclass it and override only what they need.
 */
package com.wellebex.gmubase.webview.chromeclient;

import android.view.View;

import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * A chrome client that leaves everything to the web view; pages override what they handle.
 */
public class GmuWebViewChromeClientProxy implements IWebChromeClient {

    @Override
    public boolean onGmuConsoleMessage(IConsoleMessage consoleMessage) {
        // Returning false leaves the message to the web view's default handling.
        return false;
    }

    @Override
    public void onReceivedTitle(IWebviewInterface view, String title) {
    }

    /** Without a client showing it, the full-screen view is closed at once. */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        callback.onCustomViewHidden();
    }

    @Override
    public void onGmuHideCustomView() {
    }
}
