package com.wellebex.gmubase.manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page opens a mini app asked for while the app was in the background (openGmu, switchTab,
 * reLaunch), kept in the order they came as {"tag": ..., "params": ...}.
 */
public class CachedStartActivityManager {

    private static CachedStartActivityManager sInstance;
    private final List<JSONObject> mCached = new ArrayList<JSONObject>();

    public static synchronized CachedStartActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new CachedStartActivityManager();
        }
        return sInstance;
    }

    public synchronized void addMiniAppCachedParams(JSONObject params, String tag) {
        JSONObject item = new JSONObject();
        try {
            item.put("tag", tag);
            item.put("params", params);
        } catch (JSONException ignored) {
        }
        mCached.add(item);
    }
}
