/*
 * Single-method receiver; each result arrives as one JSON object.
 */
package com.wellebex.gmubase.Interface;

import org.json.JSONObject;

/**
 * Result of a call on the global JS bridge (IGMUGlobalJSBridge.execute).
 */
public interface IGMUGlobalJSCallback {
    void onResult(JSONObject result);
}
