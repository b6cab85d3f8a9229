/*
 * Reads several framework config keys at once through HybridCore.readConfig and hands the results
 * to a listener.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Reads values of the framework config (HybridCore.readConfig) for code that may run in the
 * mini-app process.
 */
public class MultiProcessConfigHelper {

    public interface OnConfigReadListener {
        /** values[i] is the value of keys[i], null when there is none. */
        void onConfigRead(String[] values);
    }

    public static void readConfig(Context context, OnConfigReadListener listener, String... keys) {
        String[] values = new String[keys.length];
        HybridCore core = HybridCore.getInstance();
        for (int i = 0; i < keys.length; i++) {
            // Runs synchronously: the listener is called on the calling thread before readConfig
            // returns, and a missing HybridCore gives all nulls.
            values[i] = core == null ? null : core.readConfig(keys[i]);
        }
        listener.onConfigRead(values);
    }
}
