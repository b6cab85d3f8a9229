/*
 * Reads typed values out of a V8Array of arguments passed from JavaScript and falls back to a
 * caller-supplied default when a slot is null or its value does not parse. Each reader calls get
 * twice, once for the null check and once for the value. readLong and readLongNotNegative share
 * parseLongValue, which takes Number values directly and parses anything else as text.
 */
package com.wellebex.miniapp.util;

import com.eclipsesource.v8.V8Array;

/**
 * V8 参数数组取参数辅助方法
 */
public class V8ParamsReadUtil {

    /**
     * Parses the value's text, so both numbers and numeric strings work; e.g. "2.5" gives 2.5,
     * while "abc" gives defaultValue.
     */
    public static double readDouble(V8Array v8Array, int index, double defaultValue) {
        double result = defaultValue;
        if (v8Array.get(index) != null) {
            try {
                result = Double.parseDouble(v8Array.get(index).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A number is cut to its whole part (1.5 gives 1); text that does not parse yields defaultValue.
     */
    public static long readLong(V8Array v8Array, int index, long defaultValue) {
        long result = defaultValue;
        if (v8Array.get(index) != null) {
            try {
                result = parseLongValue(v8Array.get(index));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A negative result, whether parsed or the default itself, returns defaultValue, e.g. -3 with
     * default 0 gives 0.
     */
    public static long readLongNotNegative(V8Array v8Array, int index, long defaultValue) {
        long result = defaultValue;
        if (v8Array.get(index) != null) {
            try {
                result = parseLongValue(v8Array.get(index));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (result < 0) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Parses the text form, so a fractional JS number such as 1.5 fails with NumberFormatException
     * and yields defaultValue, unlike readLong; values beyond int range fail the same way.
     */
    public static int readInteger(V8Array v8Array, int index, int defaultValue) {
        int result = defaultValue;
        if (v8Array.get(index) != null) {
            try {
                result = Integer.parseInt(v8Array.get(index).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static long parseLongValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Any other value, such as a string, must read as a whole decimal number like "42", or the
        // NumberFormatException reaches the caller's catch.
        return Long.parseLong(value.toString());
    }

    /**
     * A null slot gives "" rather than null; any other value gives its toString.
     */
    public static String readString(V8Array v8Array, int index) {
        String result = "";
        if (v8Array.get(index) != null) {
            result = v8Array.get(index).toString();
        }
        return result;
    }
}
