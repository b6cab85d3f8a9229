/*
 * Keeps one Handler in a static field so the JS-API can reach the open screen. setHandler goes
 * through the lazily made singleton, while getHandler is static, and both use the same field.
 */
package com.wellebex.safe_operation;

import android.os.Handler;

/**
 * Hands the open SafeOperationActivity's Handler to the JS-API, which closes the screen through it
 * (message what=0). The screen sets it on create and clears it on finish.
 */
public class CallbackManager {

    private static CallbackManager sInstance;
    private static Handler sHandler;

    public static synchronized CallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallbackManager();
        }
        return sInstance;
    }

    /**
     * Null clears the handler, and a later call replaces the earlier one.
     */
    public void setHandler(Handler handler) {
        sHandler = handler;
    }

    /** The open screen's handler, or null when no safe screen is open. */
    public static Handler getHandler() {
        return sHandler;
    }
}
