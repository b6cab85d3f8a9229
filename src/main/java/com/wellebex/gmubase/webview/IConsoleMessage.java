/*
 * The framework's form of a page console message; only its text is exposed.
 */
package com.wellebex.gmubase.webview;

/**
 * A console message of a page (console.log and errors), as a web view's chrome client gets it.
 */
public interface IConsoleMessage {

    String message();
}
