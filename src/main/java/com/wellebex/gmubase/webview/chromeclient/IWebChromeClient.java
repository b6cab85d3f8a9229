/*
 * Events that a framework web view forwards to its chrome client, in framework types. A
 * full-screen request hands over a CustomViewCallback that the client calls when it closes the
 * view. onGmuHideCustomView reports that the page left full screen. GmuWebViewChromeClientProxy
 * gives defaults that do nothing.
 */
package com.wellebex.gmubase.webview.chromeclient;

import android.view.View;

import com.wellebex.gmubase.webview.IConsoleMessage;
import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * What a web view (IWebviewInterface) tells its chrome client: console messages, the page title and the
 * full-screen view of a video.
 */
public interface IWebChromeClient {

    /** Tells the web view that its full-screen view was closed. */
    interface CustomViewCallback {
        void onCustomViewHidden();
    }

    /** True when the client consumed the message. */
    boolean onGmuConsoleMessage(IConsoleMessage consoleMessage);

    void onReceivedTitle(IWebviewInterface view, String title);

    /** The page asks to show view full screen (e.g. a video); callback closes it again. */
    void onShowCustomView(View view, CustomViewCallback callback);

    /** The page left full screen. */
    void onGmuHideCustomView();
}
