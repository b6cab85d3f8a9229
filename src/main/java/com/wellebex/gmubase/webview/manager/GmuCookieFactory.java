/*
 * A lazily created singleton that returns one shared GmuCookieManager whatever web view is passed.
 * The manager passes each call to the system CookieManager. Accepting cookies therefore applies to
 * every web view in the process, while third-party acceptance applies to the view given.
 */
package com.wellebex.gmubase.webview.manager;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * Gives the cookie settings of a framework web view.
 */
public class GmuCookieFactory {

    /** Cookie settings of the web views (the process-wide cookie store). */
    public static class GmuCookieManager {

        public void setAcceptCookie(boolean accept) {
            CookieManager.getInstance().setAcceptCookie(accept);
        }

        public void setAcceptThirdPartyCookies(IWebviewInterface webView, boolean accept) {
            // getInflateView must return an android.webkit.WebView here, or the cast throws
            // ClassCastException.
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView) webView.getInflateView(), accept);
        }
    }

    private static GmuCookieFactory sInstance;
    private final GmuCookieManager mCookieManager = new GmuCookieManager();

    public static synchronized GmuCookieFactory getInstance() {
        if (sInstance == null) {
            sInstance = new GmuCookieFactory();
        }
        return sInstance;
    }

    /**
     * The webView argument does not change the result; every caller gets the same manager.
     */
    public GmuCookieManager getCookieManager(IWebviewInterface webView) {
        return mCookieManager;
    }
}
