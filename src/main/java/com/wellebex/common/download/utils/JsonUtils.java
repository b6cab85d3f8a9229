/*
 * Static helpers that read one typed value from an org.json JSONObject and return a default
 * instead of throwing. The default is used when the key is missing, the value has the wrong type
 * or the object is null, because every exception is caught. Each short overload delegates to the
 * long one with a zero, false or empty-string default, and the array and object readers return
 * null.
 */
package com.wellebex.common.download.utils;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON解析工具类
 *
 */

public class JsonUtils {

    /**
     * Only a nine-character string in the #AARRGGBB form, such as "#80FF0000", is parsed. Any
     * other length gives white, including a six-digit "#FF0000" or the empty default.
     */
    public static int getColor(JSONObject json, String key) {
        String color = getStr(json, key);
        if (color.length() == 9)
            return Color.parseColor(color);
        return Color.WHITE;
    }

    /**
     * String类型
     *
     * @param json
     * @param key
     * @return
     */
    public static String getStr(JSONObject json, String key) {
        return getStr(json, key, "");
    }

    /**
     * Any exception is swallowed and defValue is returned, including the NullPointerException from
     * a null json.
     */
    public static String getStr(JSONObject json, String key, String defValue) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * long 类型
     *
     * @param json
     * @param key
     * @return
     */
    public static Long getLong(JSONObject json, String key) {
        return getLong(json, key, 0);
    }

    public static Long getLong(JSONObject json, String key, long defValue) {
        try {
            return json.getLong(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * int类型数据
     *
     * @param json
     * @param key
     * @return
     */
    public static int getInt(JSONObject json, String key) {
        return getInt(json, key, 0);
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        try {
            return json.getInt(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * boolean类型数据
     *
     * @param json
     * @param key
     * @return
     */
    public static boolean getBoolean(JSONObject json, String key) {
        return getBoolean(json, key, false);
    }

    /**
     * Accepts only values whose string form is exactly "true" or "false". Text such as "TRUE" or
     * "1" gives defValue.
     */
    public static boolean getBoolean(JSONObject json, String key,
                                     boolean defValue) {
        try {
            String value = json.getString(key);
            if ("false".equals(value) || "true".equals(value)) {
                return json.getBoolean(key);
            }
            return defValue;
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * float类型数据
     *
     * @param json
     * @param key
     * @return
     */
    public static float getFloat(JSONObject json, String key, float defValue) {
        // Reads the value as text and then parses it, so both the number 1.5 and the string "1.5"
        // give 1.5. A missing key or non-numeric text gives defValue.
        try {
            String value = json.getString(key);
            return Float.parseFloat(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * double类型数据
     *
     * @param json
     * @param key
     * @return
     */
    public static double getDouble(JSONObject json, String key) {
        return getDouble(json, key, 0);
    }

    public static double getDouble(JSONObject json, String key, double defValue) {
        try {
            return json.getDouble(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * 数据列表类型
     *
     * @param json
     * @param key
     * @return
     */
    public static JSONArray getArray(JSONObject json, String key) {
        // An empty array is reported as null, the same as a missing key, so callers need only a
        // null check.
        try {
            JSONArray array = json.getJSONArray(key);
            return array.length() == 0 ? null : array;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 数据列表类型
     *
     * @param value
     * @return
     */
    public static JSONArray string2Array(String value) {
        // Returns null when value is not valid JSON array text.
        try {
            JSONArray array = new JSONArray(value);
            return array;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * json类型数据
     *
     * @param json
     * @param key
     * @return
     */
    public static JSONObject getJSON(JSONObject json, String key) {
        // Null arguments are checked up front here, while the other getters rely on their catch
        // block.
        if (json == null || key == null)
            return null;

        try {
            return json.getJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }
}
