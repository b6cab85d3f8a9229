/*
 * Records which version of each mini app package is cached, in one serialized map stored through
 * MultiProcessDataHelper under a single key. It also locates unpacked package files in the
 * sandbox. Map entries are keyed by the original XUI key that MiniAppNavigate returns for an app
 * ID, not by the app ID itself.
 */
package com.wellebex.miniapp.util;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.MiniAppNavigate;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LMALocalCacheUtils {

    private static final String OFFLINE_VERSION_MAP = "lma_version_map";
    /**
     * Evaluated once at class load, so a sandbox path that changes later is not picked up.
     */
    private static final String MINIPACK_FILE_PATH = GmuUtils.getSandBoxPathNoSlash() + "/stream";


    public static Map<String, String> getLMAVersionCacheMap() {
        String versionMapJson = MultiProcessDataHelper.getInstance().get(OFFLINE_VERSION_MAP);
        if (!TextUtils.isEmpty(versionMapJson)) {
            return GmuUtils.transStringToMap(versionMapJson);
        }
        return new HashMap<String, String>();
    }

    /**
     * Read-modify-write of the whole map: it reads the stored string, parses it or starts empty,
     * sets one entry, and writes the full map back. This replaces any earlier version for the same
     * key.
     */
    public static void updateLMAVersionCache(String appID, String version) {
        String xuiKey = MiniAppNavigate.getInstance().getCurrentOriginalXUIKey(appID);
        Map<String, String> versionMap = null;
        String versionMapJson = MultiProcessDataHelper.getInstance().get(OFFLINE_VERSION_MAP);
        if (!TextUtils.isEmpty(versionMapJson)) {
            versionMap = GmuUtils.transStringToMap(versionMapJson);
        } else {
            versionMap = new HashMap<String, String>();
        }
        versionMap.put(xuiKey, version);
        MultiProcessDataHelper.getInstance().set(OFFLINE_VERSION_MAP, GmuUtils.transMapToString(versionMap));
    }

    /**
     * Returns null when nothing is stored or the key has no entry.
     */
    public static String getLMAVersionCache(String appID) {
        String xuiKey = MiniAppNavigate.getInstance().getCurrentOriginalXUIKey(appID);
        Map<String, String> versionMap = null;
        String versionMapJson = MultiProcessDataHelper.getInstance().get(OFFLINE_VERSION_MAP);
        if (!TextUtils.isEmpty(versionMapJson)) {
            versionMap = GmuUtils.transStringToMap(versionMapJson);
        } else {
            versionMap = new HashMap<String, String>();
        }

        return versionMap.get(xuiKey);
    }

    public static File getMiniSourceFile(String appID, String fileName) {
        // Builds <sandbox>/stream/<appID>/<fileName> without checking that the file exists.
        String filePath = MINIPACK_FILE_PATH + File.separator + appID + File.separator + fileName;
        return new File(filePath);

    }
}
