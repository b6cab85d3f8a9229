/*
 * Reads values from org.json objects without throwing. Each getter falls back to a default when
 * the object, the key or a usable value is missing, and the dotted-path readers walk nested
 * objects one key at a time.
 */
package com.wellebex.gmubase.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON reading helpers.
 */
public class JSONUtil {

    /** The value under key as text; "" when the object is null or the key is missing or JSON null. */
    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    /** The value under key as text; def when the object is null or the key is missing or JSON null. */
    public static String optString(JSONObject json, String key, String def) {
        // The isNull test is needed because optString turns a JSON null into the text "null"; here
        // that case gives def instead.
        if (json == null || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    /** The value under key as an int (a number or numeric text); def when missing or not a number. */
    public static int optInteger(JSONObject json, String key, int def) {
        // optInt also reads numeric text and drops the fraction: 3.7 or "3.7" both give 3.
        return json == null ? def : json.optInt(key, def);
    }

    /** The value under key as a boolean (true/false or their text); def when missing or neither. */
    public static boolean optBoolean(JSONObject json, String key, boolean def) {
        return json == null ? def : json.optBoolean(key, def);
    }

    /** The value at the dotted path (e.g. "data.path") of json; null when any step is missing. */
    public static Object getJsonData(JSONObject json, String path) {
        return getJsonData(json, path, null);
    }

    /** The value at the dotted path (e.g. "data.path") of json; def when any step is missing. */
    public static Object getJsonData(JSONObject json, String path, Object def) {
        Object value = json;
        // For "data.path" on {"data":{"path":"x"}} the walk reaches the inner object, then returns
        // "x". A non-object on the way, as in {"data":5}, or a JSON-null step gives def.
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject) || ((JSONObject) value).isNull(key)) {
                return def;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }

    /** Whether the dotted path (e.g. "subpackagesInfo.__APP__") leads to a value (JSON null included). */
    public static boolean checkJsonHasKey(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("\\.")) {
            // Unlike getJsonData, has() counts a JSON null, so {"a":null} has "a" while
            // getJsonData returns def for it.
            if (!(value instanceof JSONObject) || !((JSONObject) value).has(key)) {
                return false;
            }
            value = ((JSONObject) value).opt(key);
        }
        return true;
    }

    /** Whether text is a JSON object or array. */
    public static boolean isJSONString(String text) {
        if (text == null) {
            return false;
        }
        try {
            // Only the first value is read: text such as "42" or a quoted string parses but gives
            // false.
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }
}
