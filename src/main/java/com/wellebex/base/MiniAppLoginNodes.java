/*
 * register must run before mini apps call the bridge. Each node works out a result object and
 * passes it through answer, which adds the appId and calls onResult. wx.login answers later, from
 * WeChat's result; the other two nodes answer at once.
 */
package com.wellebex.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.share.widget.ISocialLoginCallBack;
import com.wellebex.sharegmu.login.WeiXinLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's answers to the sign-in calls of mini apps (miniapp.login, checkSession,
 * getSensitiveInfo), as global JS nodes. Params carry the mini app's key as appId; every answer
 * carries it back (MultiProcessService returns the answer to the mini app of that appId).
 * wx.login: a WeChat login (WeiXinLogin), its answer {code} (or the user info WeChat gave);
 * wx.checkSession: whether the user is signed in to the app (config S_LOGIN_STATE value.isLogin);
 * wx.getSensitiveInfo: the signed-in user's uid and token (UserManager), once the user granted the
 * mini app scope (LMAAuthManager). A refusal is {errMsg: "&lt;api&gt;:fail &lt;reason&gt;"}.
 */
public final class MiniAppLoginNodes {

    private MiniAppLoginNodes() {
    }

    /**
     * Calling this again replaces the registered nodes with fresh ones.
     */
    public static void register() {
        GMUGlobalJSBridge.register("wx.login", new GMUGlobalJSBridge.Node() {
            @Override
            public void run(final JSONObject params, final IGMUGlobalJSCallback callback) {
                // WeChat is asked from the main thread (its "not installed" is a toast)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = HybridCore.getInstance().getCurrentActivity();
                        final WeiXinLogin login = new WeiXinLogin(activity);
                        if (login.isWXAppInstalled()) {
                            login.setiSocialLoginCallBack(new ISocialLoginCallBack() {
                                @Override
                                public void loginResult(JSONObject result) {
                                    // The listener is removed on the first result, so this login
                                    // answers only once.
                                    login.setiSocialLoginCallBack(null);
                                    JSONObject answer = new JSONObject();
                                    // The answer is filled from the "result" object of WeChat's
                                    // reply.
                                    GmuManager.getInstance().CopyProperties(result.optJSONObject("result"), answer);
                                    answer(callback, params, answer);
                                }
                            });
                        } else {
                            answer(callback, params, fail("login", "未安装微信"));
                        }
                        login.login(activity, null);
                    }
                });
            }
        });
        GMUGlobalJSBridge.register("wx.checkSession", new GMUGlobalJSBridge.Node() {
            @Override
            public void run(JSONObject params, IGMUGlobalJSCallback callback) {
                boolean isLogin = false;
                try {
                    String state = HybridCore.getInstance().readConfig("S_LOGIN_STATE");
                    // Expects {"value":{"isLogin":...}}. A missing value or bad JSON throws and
                    // leaves false, and a missing isLogin also reads as false.
                    isLogin = state != null && new JSONObject(state).getJSONObject("value").optBoolean("isLogin");
                } catch (JSONException ignored) {
                }
                answer(callback, params, isLogin ? put(new JSONObject(), "errMsg", "checkSession:ok")
                        : fail("checkSession", "用户未登录"));
            }
        });
        GMUGlobalJSBridge.register("wx.getSensitiveInfo", new GMUGlobalJSBridge.Node() {
            @Override
            public void run(JSONObject params, IGMUGlobalJSCallback callback) {
                String uid = UserManager.getUid();
                // A null or empty uid is checked before the scope, so an absent user gets "not
                // logged in" rather than "not granted".
                if (TextUtils.isEmpty(uid)) {
                    answer(callback, params, fail("getSensitiveInfo", "用户未登录"));
                } else if (!"granted".equals(LMAAuthManager.getInstance()
                        .getScopeAuth(params.optString("appId"), uid, params.optString("scope")))) {
                    answer(callback, params, fail("getSensitiveInfo", "用户未授权"));
                } else {
                    // Answers {"uid":..,"token":..,"appId":..}.
                    answer(callback, params, put(put(new JSONObject(), "uid", uid), "token", UserManager.getToken()));
                }
            }
        });
    }

    private static void answer(IGMUGlobalJSCallback callback, JSONObject params, JSONObject result) {
        // The appId is added on failures too; a missing appId becomes "" through optString.
        callback.onResult(put(result, "appId", params.optString("appId")));
    }

    private static JSONObject fail(String api, String reason) {
        // For example, fail("checkSession", "用户未登录") gives {"errMsg":"checkSession:fail 用户未登录"}.
        return put(new JSONObject(), "errMsg", api + ":fail " + reason);
    }

    /**
     * put's JSONException is swallowed so calls can be nested; the key is then simply left out.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
