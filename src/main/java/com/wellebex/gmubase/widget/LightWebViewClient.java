package com.wellebex.gmubase.widget;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.client.GmuWebViewClientProxy;

/**
 * Client of a page's LightWebView: gmu:// links open through the router; a finished load is told
 * to the page as message "onPageFinished".
 */
public class LightWebViewClient extends GmuWebViewClientProxy {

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
        // Always true here.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
        if (enableOpenGmu && url != null && url.startsWith("gmu://")) {
            GmuManager.getInstance().openGmu(view.getContext(), url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(IWebviewInterface view, String url) {
        if (mPage != null) {
            mPage.onMessage("onPageFinished", url);
        }
    }
}
