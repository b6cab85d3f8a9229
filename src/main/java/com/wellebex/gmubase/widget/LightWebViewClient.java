package com.wellebex.gmubase.widget;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.GmuManager;

/**
 * Client of a page's LightWebView: gmu:// links open through the router; a finished load is told
 * to the page as message "onPageFinished".
 */
public class LightWebViewClient extends WebViewClient {

    private final PageBaseFragment mPage;

    public LightWebViewClient(PageBaseFragment page) {
        mPage = page;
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
        mPage.onMessage("onPageFinished", url);
    }
}
