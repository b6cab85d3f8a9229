package com.wellebex.gmubase.webview;

import android.content.Context;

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
}
