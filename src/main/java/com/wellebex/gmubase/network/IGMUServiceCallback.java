/*
 * One method receives the whole result object of a service call.
 */
package com.wellebex.gmubase.network;

import org.json.JSONObject;

/**
 * Answer of a framework service call: {err_no, status_no, data | err_info}.
 */
public interface IGMUServiceCallback {
    void onResult(JSONObject result);
}
