/*
 * Keeps two process-wide maps keyed by app key, each guarded by its own lock: runtime configs as
 * JSON objects and launch modes as flags. It also has per-instance fields that describe how one
 * app was opened. takeJump reads a config through getConfig, rewrites its jump keys and stores it
 * back with setConfig.
 */
package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a mini app was opened as (package type: 0 platform package, 1 offline package, 2 network
 * package; its offline widget id or url) and, per app key, its runtime config (jump scene, jump
 * target, referrer, launch mode, ...).
 */
public class MiniAppInfo {

    private static final Map<String, JSONObject> sConfigs = new HashMap<String, JSONObject>();
    private static final Map<String, Boolean> sLaunchModes = new HashMap<String, Boolean>();

    public int packageType;
    private String offlineWidgetId;
    private String url;

    /** The config stored for appKey; an empty one (not stored) when there is none. */
    public static JSONObject getConfig(String appKey) {
        synchronized (sConfigs) {
            JSONObject config = sConfigs.get(appKey);
            // The stored object itself is returned, so a caller's edits change the stored config
            // even without setConfig. The lock covers only the lookup, not those later edits.
            return config == null ? new JSONObject() : config;
        }
    }

    /**
     * A null config is stored as given, and getConfig then still hands out a fresh empty object
     * for that key.
     */
    public static void setConfig(String appKey, JSONObject config) {
        synchronized (sConfigs) {
            sConfigs.put(appKey, config);
        }
    }

    /** What a jump from another mini app hands on (besides its scene, 1037). */
    private static final String[] JUMP_KEYS = {"fromAppId", "fromPageComponent", "lmajumpquery", "lmajumpdata", "lmajumpreferrerInfo"};

    /**
     * The container of app appKey takes its input params: opened by another mini app
     * (navigateToMiniProgram), its config gets scene 1037 and that app's jump (query, data, referrer,
     * caller); opened by the host, an earlier jump's keys go (scene 1000). A container that runs
     * already (again) also gets the one-shot openbyminiapp and lmajumpto that its openHomePage takes.
     */
    public static void takeJump(String appKey, JSONObject inputParams, boolean again) {
        // Clearing first keeps one jump's keys from surviving into the next open. A host open
        // leaves the config without any of them, and a mini app open gets only the current
        // caller's values.
        JSONObject config = getConfig(appKey);
        config.remove("lmajumpscene");
        for (String key : JUMP_KEYS) {
            config.remove(key);
        }
        if (inputParams != null && inputParams.optBoolean("openbyminiapp")) {
            try {
                config.put("lmajumpscene", 1037);
                for (String key : JUMP_KEYS) {
                    // A key that inputParams lacks stays absent, since opt gives null and put with
                    // a null value removes the name.
                    config.put(key, inputParams.opt(key));
                }
                if (again) {
                    config.put("openbyminiapp", true);
                    config.put("lmajumpto", inputParams.opt("lmajumpto"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setConfig(appKey, config);
    }

    /** standalone: the app runs in its own task (LMABaseActivity), not inside the host's main page. */
    public static void setMiniAppLaunchMode(String appKey, boolean standalone) {
        synchronized (sLaunchModes) {
            sLaunchModes.put(appKey, standalone);
        }
    }

    public int getPackageType() {
        return packageType;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public String getOfflineWidgetId() {
        return offlineWidgetId;
    }

    public void setOfflineWidgetId(String offlineWidgetId) {
        this.offlineWidgetId = offlineWidgetId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
