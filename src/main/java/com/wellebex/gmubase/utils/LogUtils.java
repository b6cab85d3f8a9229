/*
 * Forwards each call to android.util.Log at the level of the same name, with the tag unchanged and
 * the message passed through String.valueOf.
 */
package com.wellebex.gmubase.utils;

import android.util.Log;

/**
 * Log output of the framework, through android.util.Log; a null message is logged as "null".
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        // Passes tr on, so Log writes its stack trace after the message.
        Log.e(tag, String.valueOf(msg), tr);
    }
}
