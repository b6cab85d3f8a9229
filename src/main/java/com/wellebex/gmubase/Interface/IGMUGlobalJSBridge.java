/*
 * Callers pass a dotted node name and JSON params. Results come back through IGMUGlobalJSCallback
 * rather than as a return value.
 */
package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * Global JS bridge of the host app: named nodes (e.g. "wx.login", "gmu.interceptAd") that the host
 * registers and that mini apps call; GmuManager.getGMUGlobalJSBridge finds the host's one.
 */
public interface IGMUGlobalJSBridge {
    /**
     * Runs node with params; persist keeps the callback for later results. The result goes to
     * callback.
     */
    void execute(String node, JSONObject params, boolean persist, IGMUGlobalJSCallback callback);

    /**
     * Lets a caller check whether a node has a handler before calling execute.
     */
    boolean isRegistered(String node);
}
