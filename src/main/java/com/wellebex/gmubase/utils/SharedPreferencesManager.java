package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Plain key/value settings of the framework (prefs file "hybrid-preferences" of the app context).
 */
public class SharedPreferencesManager {

    private static final String PREFS_NAME = "hybrid-preferences";

    private static SharedPreferences prefs() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The value stored under key, "" when there is none. */
    public static String getStringPreferenceSaveValue(String key) {
        return prefs().getString(key, "");
    }

    public static void setPreferenceValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
