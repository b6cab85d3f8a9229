/*
 * Bridges JavaScript calls from mini-app pages to native work. Each method reads the bridge id
 * under lmabridgeid; showOverlay also reads the page id under lmaPageid. These are the keys
 * OverlyWebBridgeDispatcher attaches through addParams. Replies go through the shared static
 * IPluginCallback, except showOverlay, which returns its result string to its caller. Work that
 * touches pages, the bridge or the overlay helper is posted to the main looper, and showOverlay
 * blocks its caller on a latch until that work reports back. invokeMiniAppAPI translates
 * page-level names through miniAPIMap and hands them back to the dispatcher singleton.
 */
package com.wellebex.miniapp.JSAPI;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.OverlyWebBridgeDispatcher;
import com.wellebex.miniapp.ServerListManager;
import com.wellebex.miniapp.manager.LmaManager;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateJSAPI {

    private static final String TAG = "PrivateJSAPI";

    private static final String KEY_OVERLAY_PAGE_ID = "pageId";

    /**
     * Maps page-level navigation names received by invokeMiniAppAPI to dispatcher actions.
     * navigateTo and redirectTo map to the same action, so the dispatched call alone cannot tell
     * them apart. A name missing from the map looks up as null.
     */
    private static HashMap<String,String> miniAPIMap = new HashMap<>();

    /**
     * Static, so it is shared by every instance, and whatever setPluginCallback stored last
     * receives all replies. Each reply site checks it for null and skips the reply when none is
     * set.
     */
    private static IPluginCallback mPluginCallback;

    /**
     * Written by the main-thread runnable in showOverlay and read by the calling thread after the
     * latch. It is reset at the start of every call.
     */
    private String mShowOverlayResult = "";

    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    static {
        miniAPIMap.put("navigateTo", "miniapp.openGmu");
        miniAPIMap.put("navigateBack", "miniapp.back");
        miniAPIMap.put("navigateToMiniProgram", "miniapp.navigateToMiniProgram");
        miniAPIMap.put("navigateBackMiniProgram", "miniapp.navigateBackMiniProgram");
        miniAPIMap.put("redirectTo", "miniapp.openGmu");
        miniAPIMap.put("switchTab", "miniapp.switchTab");
    }

    public void getServerList(JSONObject param) {

        try {
            //只有小程序可以执行
            if (!HybridCore.getInstance().isMiniAppMode()) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null,
                            "10004",
                            "API内部错误:当前非小程序");
                }
                return;
            }

            String bridgeId = param.optString("lmabridgeid");

            // Only the part after the first underscore is used as the key: "abc_123" becomes "123"
            // and "a_b_c" becomes "b_c". An id without an underscore is used as is.
            if (bridgeId.contains("_")) {
                bridgeId = bridgeId.substring(bridgeId.indexOf("_") + 1);
            }


            // startsWith("http") also matches https URLs.
            boolean bundleIsHttp = mPluginCallback != null && mPluginCallback.getBundleUrl() != null && (mPluginCallback.getBundleUrl().startsWith("http"));
            boolean isHttpPackageType = LmaManager.getInstance(bridgeId).getMiniAppPackageType() == 2;

            JSONArray result;

            //包类型为2或者bundle地址使用http协议，上报特殊域名,直接将域名加入域名列表
            if (bundleIsHttp || isHttpPackageType) {
                result = new JSONArray();
                result.put("*");
            } else {
                result = ServerListManager.getServerList(bridgeId);
            }

            // A null list (blank id, or no stored entry for it) is answered as a success with an
            // empty array, not as a failure.
            if (result != null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(result);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONArray());
                }
            }
        } catch (Exception e) {
            // Any exception, including the IOException or ClassNotFoundException from
            // ServerListManager, becomes failure 10004 carrying the exception message.
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null,
                        "10004",
                        "API内部错误:" + e.getMessage());
            }
        }
    }

    public void getOpenData(final JSONObject param) {
        // Mini-app mode reads the profile from the bridge on the main thread; other modes build it
        // at once from UserManager. Both reply with {"userinfo": {...}} using the same renamed
        // keys.
        if (HybridCore.getInstance().isMiniAppMode()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String bridgeId = param.optString("lmabridgeid");
                    JSONObject result = new JSONObject();
                    JSONObject userInfo = null;
                    try {
                        // The profile string is parsed and stripped of uid, token and extraInfo.
                        // Each known field is then renamed with a user prefix, e.g. nickname
                        // becomes userNickName and photoURL becomes userAvatarUrl.
                        String s = LMAJSCoreManager.getInstance().getBridge(bridgeId)
                                .getMultiProcessJSAPI()
                                .getUserInfo();
                        userInfo = new JSONObject(s);
                        if (userInfo.has("uid")) {
                            userInfo.remove("uid");
                        }
                        if (userInfo.has("token")) {
                            userInfo.remove("token");
                        }

                        if (userInfo.has("extraInfo")) {
                            userInfo.remove("extraInfo");
                        }

                        if (userInfo.has("nickname")) {
                            String nickname = userInfo.getString("nickname");
                            userInfo.remove("nickname");
                            userInfo.put("userNickName", (nickname == null ? "" : nickname));
                        }

                        if (userInfo.has("photoURL")) {
                            String userAvatarUrl = userInfo.getString("photoURL");
                            userInfo.remove("photoURL");
                            userInfo.put("userAvatarUrl", (userAvatarUrl == null ? "" : userAvatarUrl));
                        }


                        if (userInfo.has("country")) {
                            String country = userInfo.getString("country");
                            userInfo.remove("country");
                            userInfo.put("userCountry", (country == null ? "" : country));
                        }

                        if (userInfo.has("province")) {
                            String province = userInfo.getString("province");
                            userInfo.remove("province");
                            userInfo.put("userProvince", (province == null ? "" : province));
                        }

                        if (userInfo.has("city")) {
                            String city = userInfo.getString("city");
                            userInfo.remove("city");
                            userInfo.put("userCity", (city == null ? "" : city));
                        }

                        if (userInfo.has("language")) {
                            String language = userInfo.getString("language");
                            userInfo.remove("language");
                            userInfo.put("userLanguage", (language == null ? "" : language));
                        }

                        if (userInfo.has("gender")) {
                            // Gender is kept only when it is 0, 1 or 2; any other value, e.g. 5 or
                            // -1, is reported as 0.
                            int userGender = userInfo.getInt("gender");
                            userInfo.remove("gender");
                            userInfo.put("userGender", ( userGender == 0 || userGender == 1 || userGender == 2 ? userGender : 0));
                        }

                        // Fields not handled above pass through under their own names.
                        result.put("userinfo", userInfo);
                    } catch (Exception e) {
                        // A parse failure or a null bridge leaves result without a userinfo key,
                        // and it is still sent as a success.
                        e.printStackTrace();
                    }

                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(result);
                    }
                }
            });
        } else {
            JSONObject result = new JSONObject();
            JSONObject userInfo = new JSONObject();
            try {
                String nickname = UserManager.getNickname();
                String photoURL = UserManager.getPhotoURL();
                String country = UserManager.getCountry();
                String province = UserManager.getProvince();
                String city = UserManager.getCity();
                String language = UserManager.getLanguage();
                int gender = UserManager.getGender();

                // Absent string fields become empty strings, so all seven keys are always present
                // in userinfo.
                userInfo.put("userNickName", nickname == null ? "" : nickname);
                userInfo.put("userAvatarUrl", photoURL == null ? "" : photoURL);
                userInfo.put("userCountry", country == null ? "" : country);
                userInfo.put("userProvince", province == null ? "" : province);
                userInfo.put("userCity", city == null ? "" : city);
                userInfo.put("userLanguage", language == null ? "" : language);
                userInfo.put("userGender", gender == 0 || gender == 1 || gender == 2 ? gender : 0);
                result.put("userinfo", userInfo);
            } catch (Exception e) {
                e.printStackTrace();
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null,
                            "10004",
                            "API内部错误:" + e.getMessage());
                }
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(result);
            }
        }
    }

    public void invokeMiniAppAPI(JSONObject param) {
        // name must be present and a JSON string. A missing name gives 10001 and a non-string one
        // gives 10002.
        if (param!=null && param.has("name")) {
            try {
                if (!(param.opt("name") instanceof String)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[name]必须为String类型");
                    }
                    return;
                }
                // The trimmed name is replaced by its mapped action, e.g. " navigateBack " becomes
                // miniapp.back.
                String action = param.optString("name").trim();
                action = miniAPIMap.get(action);
                JSONObject argument = new JSONObject();
                // arg's properties are copied into a fresh object so the dispatcher receives a
                // serialised JSON string. dispathcMini reuses the callback id, page id, app info
                // and web view that the dispatcher singleton stored on its last goTo call.
                GmuManager.getInstance().CopyProperties(param.optJSONObject("arg"), argument);
                OverlyWebBridgeDispatcher.getInstance().dispathcMini(action,argument.toString());

            } catch (Exception e) {
                // Failures while copying or dispatching are reported as 10004 with the exception
                // message.
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null,
                            "10004",
                            "API内部错误:" + e.getMessage());
                }
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[name]");
            }
        }
    }

    /**
     * Returns an HSJSSyncResult string directly instead of using the plugin callback. The page
     * lookup and overlay creation run on the main thread while this thread waits up to 5 seconds
     * on the latch. The caller must therefore be off the main thread: on it, the posted runnable
     * cannot start until this method returns, so the wait always runs out.
     */
    public String showOverlay(final JSONObject param) {
        // The latch is also handed to the overlay helper's show call.
        final CountDownLatch latchObj = new CountDownLatch(1);
        mShowOverlayResult = "";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String bridgeId = param.optString("lmabridgeid");
                String pageId = param.optString("lmaPageid");
                // The page type decides the host: an LMAFragment uses its hosting Activity, a
                // PageBaseActivity is used itself, and anything else fails with 10004.
                Object page = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getPage(pageId);
                HSJSSyncResult result = new HSJSSyncResult();
                if (page != null) {
                    String overlayPageId = null;
                    if (page instanceof LMAFragment) {
                        overlayPageId = LMAJSCoreManager.getInstance().getOverlayHelper().show(((LMAFragment) page).getActivity(), param, latchObj);
                    } else if (page instanceof PageBaseActivity) {
                        overlayPageId = LMAJSCoreManager.getInstance().getOverlayHelper().show(((Activity) page), param, latchObj);
                    } else {
                        mShowOverlayResult = result.generateFailInfoString(null, "10004","创建失败");
                        // Every exit of the runnable counts the latch down, so the waiting thread
                        // is released as soon as a result is written.
                        latchObj.countDown();
                        return;
                    }

                    JSONObject resultJson = new JSONObject();
                    try {
                        // The success payload is {"pageId": id}, the key under which hideOverlay
                        // later reads the overlay id.
                        resultJson.put(KEY_OVERLAY_PAGE_ID, overlayPageId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mShowOverlayResult = result.generateSuccessInfoString(resultJson);
                } else {
                    mShowOverlayResult = result.generateFailInfoString(null, "10004", "页面不存在");
                }
                latchObj.countDown();
            }
        });
        try {
            // On timeout, await returns false and this is not checked. The returned value is
            // whatever the runnable has written by then, or the value reset at the start if it has
            // not finished.
            latchObj.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, e.getMessage());
            // An interrupt replaces the result with failure 10004.
            HSJSSyncResult result = new HSJSSyncResult();
            mShowOverlayResult = result.generateFailInfoString(null, "10004", "内部错误");
        }
        return mShowOverlayResult;
    }

    /**
     * Posts the hide to the main thread and returns at once. It reads the overlay id from pageId,
     * not lmaPageid, and sends success after hide runs without checking its outcome.
     */
    public void hideOverlay(final JSONObject param) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String bridgeId = param.optString("lmabridgeid");
                String pageId = param.optString("pageId");
                LMAJSCoreManager.getInstance().getOverlayHelper().hide(bridgeId, pageId);
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject)null);
                }
            }
        });
    }
}
