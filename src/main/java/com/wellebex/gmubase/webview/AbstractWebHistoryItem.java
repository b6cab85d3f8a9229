/*
 * The framework-side history entry; a subclass exposes only the page title.
 */
package com.wellebex.gmubase.webview;

/**
 * An entry of a web view's history, as IWebviewInterface.copyWebBackForwardList gives it.
 */
public abstract class AbstractWebHistoryItem {

    public abstract String getTitle();
}
