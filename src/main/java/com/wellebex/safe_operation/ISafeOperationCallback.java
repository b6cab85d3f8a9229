/*
 * One callback method, called with the screen's outcome and the pattern string.
 */
package com.wellebex.safe_operation;

/**
 * Result of the safe screen: result is success/fail/cancel/password/forget, gestureLock the new
 * pattern after a set or update ("" otherwise).
 */
public interface ISafeOperationCallback {
    void verifyOperationCallback(String result, String gestureLock);
}
