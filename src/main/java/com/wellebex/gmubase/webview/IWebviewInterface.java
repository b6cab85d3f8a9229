/*
 * Declares the web view operations that the bridge and the pages rely on, so they work against
 * this interface and not a concrete view class. GmuWebViewManager.createWebView returns a
 * LightWebView typed as this interface. The first group loads pages, runs scripts and goes back.
 * The rest mirrors the View, ViewGroup and WebView calls that page hosts need for settings,
 * clients, history, layout, focus and teardown.
 */
package com.wellebex.gmubase.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.client.IWebViewClient;

/**
 * The framework's view of a web view (LightWebView), as the bridge and the pages use it.
 */
public interface IWebviewInterface {

    Context getContext();

    void loadUrl(String url);

    /** Runs script in the page (on the main thread); callback gets its result, may be null. */
    void evaluateJavascript(String script, ValueCallback<String> callback);

    boolean canGoBack();

    void goBack();

    // The members below are the mini-app pages' (LMAView, LMAActivity, LMAFragment, overlays).

    WebSettings getWebSettings();

    /** The view to put in a layout (the web view itself). */
    View getInflateView();

    /** The address a page with GMU config config loads for its input param startPage; null for none. */
    String composeUrl(String startPage, GmuConfig config);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void addJavascriptInterface(Object object, String name);

    void setWebViewClient(IWebViewClient client);

    void setWebChromeClient(IWebChromeClient client);

    /**
     * Returns the framework wrapper of the history rather than the system list, so callers stay
     * independent of the web view class.
     */
    AbstractWebBackForwardList copyWebBackForwardList();

    void stopLoading();

    void clearCache(boolean includeDiskFiles);

    void destroy();

    ViewParent getParent();

    boolean post(Runnable action);

    View getChildAt(int index);

    int getChildCount();

    void addView(View child);

    void removeAllViews();

    Object getTag();

    boolean requestFocus();

    void setFocusable(boolean focusable);

    void setFocusableInTouchMode(boolean focusableInTouchMode);

    void setLongClickable(boolean longClickable);

    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setOnKeyListener(View.OnKeyListener listener);

    void setVisibility(int visibility);

    void setBackgroundColor(int color);
}
