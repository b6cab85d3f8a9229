/*
 * The framework's own result callback for evaluateJavascript, separate from the system
 * ValueCallback type.
 */
package com.wellebex.gmubase.webview;

/**
 * Receives the result of a script run in a web view.
 */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
