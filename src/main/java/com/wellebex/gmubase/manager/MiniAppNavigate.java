/*
 * Maps second keys to the app key they run, kept in one synchronized singleton so that reads and
 * writes from different threads go through the same lock.
 */
package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys of mini apps opened again under another key (a key with "gmuMiniSuffix") and the original
 * key of the app each one runs.
 */
public class MiniAppNavigate {

    private static MiniAppNavigate sInstance;
    private final Map<String, String> mOriginalKeys = new HashMap<String, String>();

    public static synchronized MiniAppNavigate getInstance() {
        if (sInstance == null) {
            sInstance = new MiniAppNavigate();
        }
        return sInstance;
    }

    /** Records that key runs the app originalKey; a null originalKey forgets key. */
    public synchronized void setMiniKey(String key, String originalKey) {
        if (originalKey == null) {
            mOriginalKeys.remove(key);
        } else {
            mOriginalKeys.put(key, originalKey);
        }
    }

    /** The original key of the app key runs (key itself when it is no second key). */
    public synchronized String getCurrentOriginalXUIKey(String key) {
        String original = mOriginalKeys.get(key);
        // Keys never recorded, or forgotten through a null originalKey, resolve to themselves, so
        // any key can be passed: an unknown "k" gives "k".
        return original == null ? key : original;
    }
}
