package com.wellebex.gmubase.widget;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of a page's LightWebView: the document title becomes the header's title when the
 * page has none of its own.
 */
public class LightWebChromeClient extends WebChromeClient {

    private final PageBaseFragment mPage;

    public LightWebChromeClient(PageBaseFragment page) {
        mPage = page;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        mPage.onMessage("onReceivedTitle", title);
    }
}
