/*
 * Each get returns a new handle on the same folder; a handle holds nothing but the path.
 */
package com.wellebex.cache;

import android.content.Context;

import java.io.File;

/**
 * Disk cache of the app: one file per key in the cache folder "ACache" of the app.
 */
public class ACache {

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /** Removes the entry of key; true if there was one. */
    public boolean remove(String key) {
        // The file name is the key's hashCode in decimal, with a leading minus for negative
        // values, so keys with equal hashCodes share one file. delete returns false when no file
        // exists.
        return new File(cacheDir, String.valueOf(key.hashCode())).delete();
    }
}
