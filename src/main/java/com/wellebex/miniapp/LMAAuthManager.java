/*
 * Stores and reads per-user authorization values for mini app scopes in shared preferences under
 * the key "lma1" + appId + "_" + uid + "_uinfo". Only the scope "scope.userInfo" is read or
 * written, and all three methods use that key. For example, appId "a1" and uid "u9" map to
 * "lma1a1_u9_uinfo".
 */
package com.wellebex.miniapp;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 轻应用授权管理
 */
public class LMAAuthManager {
    private static LMAAuthManager mInstance;
    private LMAAuthManager() { }
    public static LMAAuthManager getInstance() {
        if (null == mInstance) {
            mInstance = new LMAAuthManager();
        }
        return mInstance;
    }
    public String getScopeAuth(String appId, String uid, String scope) {
        String value = "";
        // uid and appId must both be non-empty and scope must be "scope.userInfo"; otherwise "" is
        // returned without reading preferences.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(appId)) {
            if ("scope.userInfo".equals(scope)) {
                value = SharedPreferencesManager.getStringPreferenceSaveValue("lma1" + appId + "_" + uid + "_uinfo");
            }
        }
        LogUtils.i("LMASettingActivity", "getScopeAuth, key:lma1" + appId + "_" + uid + "_" + scope + " value:" + value);
        return value;
    }

    public void saveScopeAuth(String appId, String uid, String scope, String newStatus) {
        // appId is not checked here, so an empty appId with uid "u9" writes the key
        // "lma1_u9_uinfo".
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(scope)) {
            if ("scope.userInfo".equals(scope)) {
                SharedPreferencesManager.setPreferenceValue("lma1" + appId + "_" + uid + "_uinfo", newStatus);
            }
            LogUtils.i("LMASettingActivity", "saveScopeAuth, key:lma1" + appId + "_" + uid + "_" + scope + " value:" + newStatus);
        }
    }

    public Map<String, String> getAllScopeAuth(String appId, String uid) {
        // The result is empty when uid is empty or nothing is stored, and it holds at most one
        // entry, for scope.userInfo.
        Map<String, String> authMap = new HashMap<>();
        if (!TextUtils.isEmpty(uid)) {
            String value = SharedPreferencesManager.getStringPreferenceSaveValue("lma1" + appId + "_" + uid + "_uinfo");
            if (!TextUtils.isEmpty(value)) {
                authMap.put("scope.userInfo", value);
            }
        }
        return authMap;
    }
}
