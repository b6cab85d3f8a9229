/*
 * A lazily created singleton that makes a new LightWebView for the given context on each
 * createWebView call. It hands the view out as IWebviewInterface so callers stay off the concrete
 * class.
 */
package com.wellebex.gmubase.webview.manager;

import android.content.Context;

import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.LightWebView;

/**
 * Makes the web views of the framework's pages (mini-app pages, overlays).
 */
public class GmuWebViewManager {

    private static GmuWebViewManager sInstance;

    public static synchronized GmuWebViewManager getInstance() {
        if (sInstance == null) {
            sInstance = new GmuWebViewManager();
        }
        return sInstance;
    }

    public IWebviewInterface createWebView(Context context) {
        return new LightWebView(context);
    }
}
