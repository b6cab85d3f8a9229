// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.utils;

/** Reads option values that may come as any JSON type. */
public class WXUtils {
    public static String getString(Object value, String df) {
        return value == null ? df : value.toString();
    }

    public static Boolean getBoolean(Object value, Boolean df) {
        return value == null ? df : Boolean.valueOf(value.toString());
    }
}
