package com.wellebex.gmubase.JSAPI;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's config store for pages (module "config"): writeConfig({key, value}) keeps value
 * (text, or an object as its JSON text) under key in the HybridCore config, e.g. the login page's
 * S_LOGIN_STATE {"value":{"isLogin":true}} and the user profile UserManager reads. When the
 * login state turns to logged in, the open pages get UserManager.USER_LOGIN_MESSAGE.
 */
public class LightJSAPI {

    private static final String LOGIN_STATE_KEY = "S_LOGIN_STATE";

    private static IPluginCallback mPluginCallback;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void writeConfig(JSONObject params) {
        String key = params.optString("key");
        Object value = params.opt("value");
        if (TextUtils.isEmpty(key) || value == null) {
            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:key,value");
            return;
        }
        boolean wasLogin = isLogin();
        HybridCore.getInstance().writeConfig(key, value.toString());
        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
        if (!wasLogin && isLogin()) {
            PageManager pageManager = HybridCore.getInstance().getPageManager();
            List<Object> pages = new ArrayList<Object>();
            for (int i = 0; i < pageManager.getPageCount(); i++) {
                pages.add(pageManager.getPageAt(i));
            }
            for (Object page : pages) {
                if (page instanceof PageBaseFragment) {
                    ((PageBaseFragment) page).onMessage(UserManager.USER_LOGIN_MESSAGE, null);
                } else if (page instanceof PageBaseActivity) {
                    ((PageBaseActivity) page).onMessage(UserManager.USER_LOGIN_MESSAGE, null);
                }
            }
        }
    }

    /** Whether config S_LOGIN_STATE holds value.isLogin true. */
    private static boolean isLogin() {
        String state = HybridCore.getInstance().readConfig(LOGIN_STATE_KEY);
        if (state == null) {
            return false;
        }
        try {
            JSONObject value = new JSONObject(state).optJSONObject("value");
            return value != null && value.optBoolean("isLogin", false);
        } catch (JSONException e) {
            return false;
        }
    }
}
