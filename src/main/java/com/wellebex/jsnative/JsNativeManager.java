/*
 * Lazily created process-wide holder whose init only hands the Application to WXSDKEngine; init
 * must run before any JSNative page renders.
 */
package com.wellebex.jsnative;

import android.app.Application;

import org.apache.weex.WXSDKEngine;

/**
 * Starts the Weex engine that JSNative pages (CommonJsNativeFragment) run in; the app registers
 * its own modules after init.
 */
public class JsNativeManager {

    private static JsNativeManager sInstance;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized JsNativeManager getInstance() {
        if (sInstance == null) {
            sInstance = new JsNativeManager();
        }
        return sInstance;
    }

    public void init(Application application) {
        WXSDKEngine.initialize(application);
    }
}
