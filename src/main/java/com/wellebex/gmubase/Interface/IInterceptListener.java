/*
 * ShowPDFActivity reads code 0 as success, with msg holding the file path.
 */
package com.wellebex.gmubase.Interface;

/**
 * Result of an asynchronous step (e.g. recovering a missing offline file): code and message.
 */
public interface IInterceptListener {
    void onComplete(int code, String msg);
}
