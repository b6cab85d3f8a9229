/*
 * Reads and writes the framework's private preferences file "hybrid-preferences". The static
 * string and boolean helpers open it through HybridCore's context and save with apply, which
 * writes to disk in the background. The instance methods use the context given to the constructor
 * and store a whole HashMap of lists under one key as Base64 text of its Java serialization. The
 * map and every list element must therefore be Serializable, or writeObject throws.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Plain key/value settings of the framework (prefs file "hybrid-preferences" of the app context).
 */
public class SharedPreferencesManager {

    private static final String PREFS_NAME = "hybrid-preferences";

    private static SharedPreferences prefs() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private final Context mContext;

    /** A manager of the same prefs file for the map/list values (context: any of the app's). */
    public SharedPreferencesManager(Context context) {
        mContext = context;
    }

    /** The map of lists stored under key (Java-serialized, Base64); an empty map when there is none. */
    @SuppressWarnings("unchecked")
    public HashMap<String, List> getListMapDataFromSharePreference(String key) throws IOException, ClassNotFoundException {
        String text = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
        // An absent key reads as "" and yields a fresh empty map, never null.
        if (text.length() == 0) {
            return new HashMap<String, List>();
        }
        ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
        try {
            // A stored object that is not a HashMap throws ClassCastException here; the key and
            // element types inside are not checked.
            return (HashMap<String, List>) in.readObject();
        } finally {
            in.close();
        }
    }

    public void saveListMapDataToSharePreference(String key, HashMap<String, List> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        out.close();
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }

    /** The value stored under key, "" when there is none. */
    public static String getStringPreferenceSaveValue(String key) {
        return prefs().getString(key, "");
    }

    public static void setPreferenceValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The flag stored under key, false when there is none. */
    public static boolean getBooleanPreferenceSaveValue(String key) {
        return prefs().getBoolean(key, false);
    }

    /**
     * Strings and booleans share one key space. Reading a key through the getter of the other type
     * throws ClassCastException.
     */
    public static void setPreferenceValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
