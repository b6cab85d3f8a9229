/*
 * Keeps a lazily created, process-wide registry of IPluginCallback objects under "id#method" keys,
 * and synchronizes all access on that single instance. The four-argument getJSCallback builds a
 * WellebexJSBridgeCallback for a page call and stores it, so later lookups by page id and method
 * find the newest one.
 */
package com.wellebex.plugin;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.webview.IWebviewInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the callbacks of JS-API calls that answer later and more than once (e.g. clicks on a
 * navigation bar button a page added), by an id (a page id or a fixed name) and the API method.
 */
public class HSJSCallbackManager {

    private static HSJSCallbackManager sInstance;

    /**
     * At most one callback per key; storing again for the same id and method replaces the older
     * one.
     */
    private final Map<String, IPluginCallback> mCallbacks = new HashMap<String, IPluginCallback>();

    public static synchronized HSJSCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new HSJSCallbackManager();
        }
        return sInstance;
    }

    /** Keeps callback under id and method (replacing the one kept before); callbackId is the page's id of it. */
    public synchronized void storeJSCallback(String id, String method, String callbackId, IPluginCallback callback) {
        mCallbacks.put(key(id, method), callback);
    }

    /** The callback kept under id and method, or null. */
    public synchronized IPluginCallback getJSCallback(String id, String method) {
        return mCallbacks.get(key(id, method));
    }

    /**
     * The callback of a web page's call of method: answers callbackId in webView, and is kept
     * under the page id and method for the answers that follow.
     */
    public synchronized IPluginCallback getJSCallback(String pageId, String method, String callbackId, IWebviewInterface webView) {
        IPluginCallback callback = new WellebexJSBridgeCallback(callbackId, webView);
        storeJSCallback(pageId, method, callbackId, callback);
        return callback;
    }

    private static String key(String id, String method) {
        // E.g. id "p1" and method "addEventListener" give "p1#addEventListener"; a null id becomes
        // the text "null".
        return id + "#" + method;
    }
}
