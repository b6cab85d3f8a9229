package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * JSON reading helpers.
 */
public class JSONUtil {

    /** The value under key as text; "" when the object is null or the key is missing or JSON null. */
    public static String optString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }
}
