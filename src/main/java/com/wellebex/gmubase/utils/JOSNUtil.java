/*
 * Two wrappers over JSONUtil.optString that differ only in what a missing or JSON-null value
 * gives: toString returns null and optString returns "".
 */
package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/**
 * Reading text values of JSON objects (name as the callers spell it).
 */
public class JOSNUtil {

    /** The value under key as text; null when the object is null or the key is missing or JSON null. */
    public static String toString(JSONObject json, String key) {
        return JSONUtil.optString(json, key, null);
    }

    /** The value under key as text; "" when the object is null or the key is missing or JSON null. */
    public static String optString(JSONObject json, String key) {
        return JSONUtil.optString(json, key);
    }
}
