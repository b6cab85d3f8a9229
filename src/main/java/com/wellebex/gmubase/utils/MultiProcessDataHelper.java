/*
 * Stores strings in shared preferences through one lazily created instance, and reopens the prefs
 * file on every call.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Key/value data the app's processes share (offline package maps, digests and hash lists): prefs
 * file "hybrid-multi-process" opened with MODE_MULTI_PROCESS, so each read sees what another
 * process committed.
 */
public class MultiProcessDataHelper {

    private static final String PREFS_NAME = "hybrid-multi-process";
    private static MultiProcessDataHelper sInstance;

    /**
     * synchronized so that two threads can't each create their own instance.
     */
    public static synchronized MultiProcessDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MultiProcessDataHelper();
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        // HybridCore's context must be set before any call. Fetching the prefs each time in
        // multi-process mode lets a read pick up values another process has committed.
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /** The value stored under key, "" when there is none. */
    public String get(String key) {
        return prefs().getString(key, "");
    }

    public void delete(String key) {
        prefs().edit().remove(key).commit();
    }

    public void set(String key, String value) {
        // commit writes to disk before returning, so another process that reads afterwards sees
        // the value; a null value removes the key.
        prefs().edit().putString(key, value).commit();
    }
}
