/*
 * Adapts the system WebBackForwardList to the framework's own types. of wraps the list in an
 * anonymous subclass, whose getCurrentItem wraps the current WebHistoryItem in an
 * AbstractWebHistoryItem that exposes only its title.
 */
package com.wellebex.gmubase.webview;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

/**
 * A copy of a web view's history (IWebviewInterface.copyWebBackForwardList).
 */
public abstract class AbstractWebBackForwardList {

    /** The entry of the page shown, or null. */
    public abstract AbstractWebHistoryItem getCurrentItem();

    /** The history list of a system web view; null for null. */
    public static AbstractWebBackForwardList of(final WebBackForwardList list) {
        if (list == null) {
            return null;
        }
        return new AbstractWebBackForwardList() {
            @Override
            public AbstractWebHistoryItem getCurrentItem() {
                // The current item is read from the wrapped list on every call, and each call
                // returns a new item wrapper.
                final WebHistoryItem item = list.getCurrentItem();
                return item == null ? null : new AbstractWebHistoryItem() {
                    @Override
                    public String getTitle() {
                        return item.getTitle();
                    }
                };
            }
        };
    }
}
