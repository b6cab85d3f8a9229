/*
 * Implements the native side of the light mini-app JavaScript APIs. Each public method receives
 * the call's arguments as a JSONObject and checks them. It then finds the target page through
 * HybridCore, using the per-bridge page manager chosen by lmabridgeid in mini-app mode and the
 * global one otherwise, and acts on that page, its container activity or a manager singleton.
 * Results go back through the static IPluginCallback set by setPluginCallback, through an
 * HSJSBridgeCallback built from the call's callbackid, or, for the Sync methods and a few getters,
 * as a returned HSJSSyncResult string. View changes are posted to the main looper, and many
 * methods report success before the posted work runs; host-answered calls such as login and
 * authorize cross to the host process through HSMultiProcessJSAPI.
 */
package com.wellebex.miniapp.JSAPI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.CachedStartActivityManager;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LmaLifeCycleListener;
import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAUserInfoView;
import com.wellebex.update.GmuOfflinePackManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.ui.LMAPopoverView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAContext;
import java.lang.reflect.Method;
import org.json.JSONArray;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.miniapp.LMAAuthManager;
import android.os.RemoteException;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import java.net.URI;
import android.graphics.Bitmap;
import android.view.View;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.plugin.HSJSCallbackManager;
import android.Manifest;
import android.view.WindowManager;
import com.wellebex.gmubase.bean.MobilePhoneState;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.PhoneStateManager;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.bean.ActionSheetItem;
import com.wellebex.miniapp.ui.LmaActionSheet;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.miniapp.util.ContactUtil;

/**
 * 这里主要是适用于小程序的接口集合
 */
/**
 * Light 小程序概念JsApi
 */
public class LightJSAPI {

    // Handler bound to the main looper.
    private static class MyHandler extends Handler {
        /**
         * Binding to the main looper here means every runnable posted through this handler runs on
         * the UI thread, whatever thread calls post; setKeepScreenOn creates a fresh one per call
         * instead of reusing myHandler.
         */
        public MyHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * Tag of the second item in showContactActionSheet; when that item is tapped,
     * ContactUtil.addContact is called with true as its first argument.
     */
    public static final int CONTACT_EDIT = 1001;
    /**
     * Tag of the first item in showContactActionSheet; when tapped, ContactUtil.addContact gets
     * false. The listener compares tags by equality, so the two values only need to differ from
     * each other.
     */
    public static final int CONTACT_NEW = 1000;
    /**
     * Request code matched in the activity-result hook installed by showContactActionSheet; only a
     * result carrying this code sends the success callback, and every other code is ignored.
     */
    public static final int REQUEST_ADD_CONTACT_CODE = 102;
    /**
     * Static, so one callback serves every instance and every call. Results sent later from posted
     * runnables, popovers and async listeners go to whichever callback is set when they fire, not
     * the one set when the call began. Every send in this class checks for null first, so with no
     * callback set, results are dropped without error.
     */
    private static IPluginCallback mPluginCallback = null;
    /**
     * Static slot for the single authorization dialog shared by getUserInfo and showAuthorizeView.
     * A reference whose dialog is no longer showing is cleared before a new dialog is made, and
     * each click listener nulls it after a choice. While a dialog is up, a second request opens
     * nothing and gets no reply.
     */
    private static LMAUserInfoView mUserInfoView;
    /**
     * Per-instance handler that the navigation-bar button methods use to apply their view changes
     * on the UI thread.
     */
    private final MyHandler myHandler = new MyHandler();

    /**
     * Replaces the callback for all instances at once; it must be set before an API is called, or
     * that call's results have nowhere to go.
     */
    public static void setPluginCallback(IPluginCallback callback) {
        LightJSAPI.mPluginCallback = callback;
    }

    /**
     * Checks title, reports success straight away, then, on the UI thread, writes the title into
     * the page's saved config and onto the visible bar. The catch covers only the work done before
     * the post; anything thrown inside the runnable is not turned into a failure message.
     */
    public void setNavigationBarTitle(final JSONObject params) {
        try {
            // An absent key and an explicit JSON null are both reported as a missing parameter,
            // code 10001.
            if (params == null || !params.has("title") || params.isNull("title")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数[title]");
                }
                return;
            }
            // A null result from JOSNUtil.toString is reported with 10002, the bad-format code,
            // rather than as a missing parameter.
            final String finalTitle = JOSNUtil.toString(params, "title");
            if (finalTitle == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确[title]");
                }
                return;
            }
            // lmaPageid is optional; when it is absent or empty the runnable falls back to the
            // page manager's current page.
            String pageId = null;
            if (params.has("lmaPageid")) {
                pageId = params.optString("lmaPageid");
            }
            final String finalPageId = pageId;
            // Success is sent before the runnable runs, so JavaScript sees success even when no
            // matching page is found later.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pm;
                    // In mini-app mode a non-empty lmabridgeid selects that bridge's page manager;
                    // an empty id, or non-mini-app mode, uses the global manager.
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        String bridgeId = params.optString("lmabridgeid");
                        if (!TextUtils.isEmpty(bridgeId)) {
                            pm = HybridCore.getInstance().getMiniAppPageManager(bridgeId);
                        } else {
                            pm = HybridCore.getInstance().getPageManager();
                        }
                    } else {
                        pm = HybridCore.getInstance().getPageManager();
                    }
                    Object obj;
                    if (!TextUtils.isEmpty(finalPageId)) {
                        obj = pm.getPage(finalPageId);
                    } else {
                        obj = pm.getCurrentPage();
                    }
                    // Only LMAFragment and LMAActivity pages are handled; any other object,
                    // including null, leaves the title untouched.
                    if (obj instanceof LMAFragment) {
                        // For a fragment the visible title lives on the container activity, so the
                        // title is both stored in the fragment's config and pushed to the
                        // activity's bar.
                        FragmentActivity activity = pm.getContainerActivity(obj);
                        // Mini-app mode saves the title under navigationBarTitleText and updates
                        // an ILMAPage navigation bar; otherwise the GMU config key is title and a
                        // PageBaseActivity header is updated.
                        if (HybridCore.getInstance().isMiniAppMode()) {
                            ((LMAFragment) obj).save2MiniAppConfig("navigationBarTitleText", finalTitle);
                            if (activity instanceof ILMAPage) {
                                ((ILMAPage) activity).getNavigationBar().setTitle(finalTitle);
                            }
                        } else {
                            ((LMAFragment) obj).save2GmuConfig("title", finalTitle);
                            if (activity instanceof PageBaseActivity) {
                                ((PageBaseActivity) activity).getHeader().setTitle(finalTitle);
                            }
                        }
                    } else if (obj instanceof LMAActivity) {
                        ((LMAActivity) obj).save2MiniAppConfig("navigationBarTitleText", finalTitle);
                        ((LMAActivity) obj).getNavigationBar().setTitle(finalTitle);
                    }
                }
            });
        } catch (Exception e) {
            // Reached only for exceptions thrown while reading params or posting; the exception's
            // message is appended to the 10004 text.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Checks both colours, maps frontColor to a text style, reports success, then on the UI thread
     * stores the colours in the page config and paints the status bar, navigation bar and title
     * and button colours. frontColor accepts only "#ffffff" (style white) or "#000000" (style
     * black) in any letter case; "#FFF" or "#333333" fail with 10002.
     */
    public void setNavigationBarColor(final JSONObject params) {
        try {
            String backgroundColor;
            String frontColor;
            // backgroundColor is checked first, so when both keys are absent only the
            // backgroundColor error is sent.
            if (params == null || !params.has("backgroundColor") || params.isNull("backgroundColor")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[backgroundColor]");
                }
                return;
            } else if (!params.has("frontColor") || params.isNull("frontColor")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[frontColor]");
                }
                return;
            } else {
                try {
                    backgroundColor = params.optString("backgroundColor");
                    // The leading '#' test rejects colour names such as "red" that
                    // Color.parseColor would otherwise accept, so only hex forms pass.
                    if (TextUtils.isEmpty(backgroundColor) || backgroundColor.charAt(0) != '#') {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]");
                        }
                        return;
                    }
                    // Parsed here only to reject an invalid hex string early; the
                    // IllegalArgumentException lands in the catch and becomes 10002. The same
                    // string is parsed again inside the runnable.
                    Color.parseColor(backgroundColor);
                } catch (Exception e) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]");
                    }
                    return;
                }
                final String finalValue = backgroundColor;
                frontColor = params.optString("frontColor");
                final String finalTextStyle;
                // Example: frontColor "#FFFFFF" gives finalTextStyle "white"; the comparison
                // ignores letter case but not length.
                if ("#ffffff".equalsIgnoreCase(frontColor)) {
                    finalTextStyle = "white";
                } else if ("#000000".equalsIgnoreCase(frontColor)) {
                    finalTextStyle = "black";
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[frontColor]");
                    }
                    return;
                }
                String pageId = null;
                if (params.has("lmaPageid")) {
                    pageId = params.optString("lmaPageid");
                }
                final String finalPageId = pageId;
                // As with the title call, success goes out before the page is touched; problems
                // found inside the runnable are sent afterwards.
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PageManager pm;
                        if (HybridCore.getInstance().isMiniAppMode()) {
                            String bridgeId = params.optString("lmabridgeid");
                            if (!TextUtils.isEmpty(bridgeId)) {
                                pm = HybridCore.getInstance().getMiniAppPageManager(bridgeId);
                            } else {
                                pm = HybridCore.getInstance().getPageManager();
                            }
                        } else {
                            pm = HybridCore.getInstance().getPageManager();
                        }
                        // A null manager is reported here, after success has already been sent, so
                        // JavaScript can receive a success and then a 10004 for the same call.
                        if (pm == null) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:页面管理器已销毁");
                            }
                            return;
                        }
                        Object obj;
                        if (!TextUtils.isEmpty(finalPageId)) {
                            obj = pm.getPage(finalPageId);
                        } else {
                            obj = pm.getCurrentPage();
                        }
                        // This parse cannot throw, because the same string passed Color.parseColor
                        // before the post.
                        int color = Color.parseColor(finalValue);
                        FragmentActivity activity = pm.getContainerActivity(obj);
                        // Fragment pages: mini-app mode stores navigationBarBackgroundColor and
                        // navigationBarTextStyle and repaints an ILMAPage container; otherwise the
                        // GMU config keys and a PageBaseActivity header are used.
                        if (obj instanceof LMAFragment) {
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                ((LMAFragment) obj).save2MiniAppConfig("navigationBarBackgroundColor", finalValue);
                                ((LMAFragment) obj).save2MiniAppConfig("navigationBarTextStyle", finalTextStyle);
                                if (activity instanceof ILMAPage) {
                                    ((ILMAPage) activity).getBaseLayout().setStausBarColor(color);
                                    ((ILMAPage) activity).getNavigationBar().setBackgroundColor(color);
                                    ((ILMAPage) activity).setNavBarTextStyle(finalTextStyle);
                                }
                            } else {
                                ((LMAFragment) obj).save2GmuConfig("backgroundColor", finalValue);
                                // Builds the navBarStyle object saved to the GMU config: title and
                                // button colours plus a back-icon name matching the style, opaque
                                // black for "black" and opaque white for "white". The fragment's
                                // status-bar text colour is set to the same value.
                                JSONObject jsonObject = new JSONObject();
                                if ("black".equals(finalTextStyle)) {
                                    try {
                                        jsonObject.put("titleColor", "#ff000000");
                                        jsonObject.put("buttonColor", "#ff000000");
                                        jsonObject.put("backButton", "miniapp_top_back_black");
                                        ((LMAFragment) obj).setStausBarTextColor(0xff000000);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if ("white".equals(finalTextStyle)) {
                                    try {
                                        jsonObject.put("titleColor", "#ffffffff");
                                        jsonObject.put("buttonColor", "#ffffffff");
                                        jsonObject.put("backButton", "miniapp_top_back_white");
                                        ((LMAFragment) obj).setStausBarTextColor(0xffffffff);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ((LMAFragment) obj).save2GmuConfig("navBarStyle", jsonObject);
                                ((LMAFragment) obj).save2GmuConfig("statusBarStyle", finalTextStyle);
                                // The header is also repainted directly, so the new colours show
                                // at once instead of waiting for the stored config to be read
                                // again.
                                if (activity instanceof PageBaseActivity) {
                                    ((PageBaseActivity) activity).getBaseLayout().setStausBarColor(color);
                                    ((PageBaseActivity) activity).getHeader().setBackgroundColor(color);
                                    if ("black".equals(finalTextStyle)) {
                                        ((PageBaseActivity) activity).getHeader().setTitleColor(0xff000000);
                                        ((PageBaseActivity) activity).getHeader().setSecondTitleColor(0xff000000);
                                        ((PageBaseActivity) activity).getHeader().setButtonColor(0xff000000);
                                        // The back button image is swapped only when the icon
                                        // loads from the GMU icon directory; on null the existing
                                        // button, its text and its icon name stay as they were.
                                        Drawable drawable = GmuUtils.getDrawable(activity, GmuManager.getInstance().getGMUIconDirectory("miniapp_top_back_black"));
                                        if (drawable != null) {
                                            ((PageBaseActivity) activity).getHeader().getBackBtn().setBackgroundDrawable(drawable);
                                            ((PageBaseActivity) activity).getHeader().getBackBtn().setText(null);
                                            ((PageBaseActivity) activity).getHeader().backButtonDrawableFileName = "miniapp_top_back_black";
                                        }
                                    } else if ("white".equals(finalTextStyle)) {
                                        ((PageBaseActivity) activity).getHeader().setTitleColor(0xffffffff);
                                        ((PageBaseActivity) activity).getHeader().setSecondTitleColor(0xffffffff);
                                        ((PageBaseActivity) activity).getHeader().setButtonColor(0xffffffff);
                                        Drawable drawable = GmuUtils.getDrawable(activity, GmuManager.getInstance().getGMUIconDirectory("miniapp_top_back_white"));
                                        if (drawable != null) {
                                            ((PageBaseActivity) activity).getHeader().getBackBtn().setBackgroundDrawable(drawable);
                                            ((PageBaseActivity) activity).getHeader().getBackBtn().setText(null);
                                            ((PageBaseActivity) activity).getHeader().backButtonDrawableFileName = "miniapp_top_back_white";
                                        }
                                    }
                                }
                            }
                        } else if (obj instanceof LMAActivity) {
                            ((LMAActivity) obj).save2MiniAppConfig("navigationBarBackgroundColor", finalValue);
                            ((LMAActivity) obj).save2MiniAppConfig("navigationBarTextStyle", finalTextStyle);
                            ((LMAActivity) obj).setStausBarColor(color);
                            ((LMAActivity) obj).getNavigationBar().setBackgroundColor(color);
                            ((LMAActivity) obj).setNavBarTextStyle(finalTextStyle);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown before the post are logged and reported as 10004 with their
            // message.
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Opens another page or GMU module named by params.params.startPage. Relative paths are
     * resolved against the calling page and made absolute. A url under another loaded bridge's
     * root becomes a miniapp_sub target, and lightweb targets are matched against their configured
     * start page. Other targets open through GmuManager, optionally replacing the current page or
     * relaunching. The opening path never sends success itself: a lifecycle listener keyed by a
     * fresh page id sends it when the new page shows.
     */
    public void openGmu(JSONObject params) {
        try {
            // While the app is in the background the whole call is queued with
            // CachedStartActivityManager under "openGmu", and nothing is sent now.
            if (HybridCore.getInstance().isIsAppBackground()) {
                CachedStartActivityManager.getInstance().addMiniAppCachedParams(params, "openGmu");
                return;
            }
            if (params == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:入参为空!");
                }
                return;
            }
            String bridgeId = params.optString("lmabridgeid");
            // Default module: "miniapp" in mini-app mode, or when the bridge's current activity is
            // an LMAInMainActivity, LMABaseActivity or LMAActivity; "lightweb" for any other
            // activity.
            String defaultGmu = HybridCore.getInstance().isMiniAppMode() ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMAInMainActivity ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMABaseActivity ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMAActivity ? "miniapp" : "lightweb")));
            // The default applies only when the gmuName key is absent.
            String gmuName = params.optString("gmuName", defaultGmu);
            // The nested params object carries startPage, history and delta; when it is absent the
            // next read throws and the catch reports 10004.
            JSONObject inputParam = params.optJSONObject("params");
            final String startPage = inputParam.optString("startPage");
            // history defaults to true; false means the current page is closed once the new one
            // opens, or the stack is relaunched.
            boolean history = inputParam.optBoolean("history", true);
            Bundle param = new Bundle();
            // The literal "lost" is treated like an absent gmuName and reported with 10001.
            if ("lost".equals(gmuName)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[gmuName]");
                }
                return;
            }

            // startPage is read again and trimmed; an empty or all-space value stops the call with
            // 10004.
            String openUrl = inputParam.optString("startPage").trim();
            if (TextUtils.isEmpty(openUrl)) {
                send10004FailInfoJavascript("地址无法识别");
                return;
            }

            String openUrlScheme = Uri.parse(openUrl).getScheme();
            // A value with no scheme is a page path, resolved against the calling page's path. It
            // is checked against the bundle, when one exists for this bridge, and then made an
            // absolute url.
            if (TextUtils.isEmpty(openUrlScheme)) {
                if (LmaManager.hasInstance(bridgeId)) {
                    String path = GmuUtils.resolvePath(LMAJSCoreManager.getInstance().getBridge(bridgeId)
                            .getContextByID(params.optString("lmaPageid")).getCurPagePath(), startPage);
                    // A resolved path that the bridge's LmaManager does not accept stops the call
                    // with 10004 before anything opens; bridges with no LmaManager instance skip
                    // this check.
                    if (!LmaManager.getInstance(bridgeId).isAvailablePath(path)) {
                        send10004FailInfoJavascript("地址无法识别");
                        return;
                    }
                }
                // After the check the url is rebuilt by getAbsoluteUrlString from the original
                // params, which resolves the same relative path a second time.
                openUrl = getAbsoluteUrlString(params);
            }

            // delta below 1 is raised to 1. It only matters when history is false, where it is the
            // number of pages removed from the current one.
            int delta = JSONUtil.optInteger(inputParam, "delta", 1);
            if (delta < 1) {
                delta = 1;
            }

            // The absolute url replaces startPage in the nested params, so the opened page
            // receives the resolved address.
            inputParam.put("startPage", openUrl);

            if ("miniapp".equals(gmuName)) {
                // For the miniapp module, a url that contains another loaded bridge's root path is
                // opened as "miniapp_sub" with that bridge as lma_key.
                String trimBridgeId = check(openUrl);
                if (!TextUtils.isEmpty(trimBridgeId)) {
                    gmuName = "miniapp_sub";
                    String bridgeIdlmaKey = params.optString("lmabridgeid", "");
                    String finalMiniBundleBridgeId;
                    // If the caller's own bridge id contains the matched id, the caller's full id
                    // is kept: caller "x_abc" and match "abc" keep "x_abc", while caller "y" and
                    // match "abc" give "abc".
                    if (bridgeIdlmaKey.contains(trimBridgeId)) {
                        finalMiniBundleBridgeId = bridgeIdlmaKey;
                    } else {
                        finalMiniBundleBridgeId = trimBridgeId;
                    }
                    param.putString("lma_key", finalMiniBundleBridgeId);
                    // Everything after the first '#' is passed as lmaPageid, so
                    // ".../index.html#pages/a" gives "pages/a". A '#' at position 0 is not used
                    // because the test is strictly greater than 0.
                    int parmsIndex = openUrl.indexOf("#");
                    if (parmsIndex > 0) {
                        param.putString("lmaPageid", openUrl.substring(parmsIndex + 1));
                    }

                }
            }

            // A fresh page id made of this class's name and a generated id. It keys the lifecycle
            // listener and is also put in the nested params as pageid, which is how the opened
            // page is tied to that listener.
            final String subpageid = getClass().getName() + ResUtil.generateId();
            final String callbackId = params.optString("callbackid");
            final String toChecklmaKey = bridgeId;

            // The success reply is sent from onShow of the new page, built from the call's
            // callbackid, not through mPluginCallback; a successful open therefore returns without
            // sending anything.
            LmaManager.getInstance(bridgeId).setLmaLifeCycleListener(subpageid, new LmaLifeCycleListener() {
                @Override
                public void onShow() {
                    super.onShow();
                    HSJSBridgeCallback hsJsCallback = new HSJSBridgeCallback(callbackId, subpageid, toChecklmaKey);
                    hsJsCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            });


            inputParam.put("pageid", subpageid);

            if ("lightweb".equals(gmuName)) {

                String newUrl = "";
                if (!TextUtils.isEmpty(openUrl)) {
                    int start = openUrl.indexOf("#");
                    if (start != -1) {
                        String subUrl = openUrl.substring(start + 1);
                        int parmsIndex = subUrl.indexOf("?");
                        if (parmsIndex != -1) {
                            String url = subUrl.substring(0, parmsIndex);
                            newUrl = url;
                        } else {
                            newUrl = subUrl;
                        }
                    }
                }
                //light还需判断是否是用线上的
                GmuConfig newGmuConfig = GmuManager.getInstance().parseGmuConfig(gmuName, newUrl, null);
                // startPage from the lightweb config parsed for that route; below it decides
                // whether the url points into the lightweb bundle. A missing config or missing
                // input params give "".
                String startPageUrl = null;
                if (newGmuConfig != null) {
                    if (newGmuConfig.getInputParams() != null) {
                        startPageUrl = newGmuConfig.getInputParams().optString("startPage", "");
                    } else {
                        startPageUrl = "";
                    }
                } else {
                    startPageUrl = "";
                }

                if (!TextUtils.isEmpty(openUrl)) {
                    openUrl = openUrl.replaceAll("/", "");
                }

                // When the configured start page uses the .vhost.light.com host, the prefix up to
                // one character past that 16-character suffix is looked up among the offline
                // packs, and a "useLocal" answer replaces the start page with the local url from
                // the second list entry.
                int index = startPageUrl.indexOf(".vhost.light.com");
                String doMain = null;
                if (index != -1) {
                    index += 17;
                    doMain = startPageUrl.substring(0, index);
                    List<Object> params2 = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(doMain);
                    if (params2 != null) {
                        String sStr = (String) params2.get(0);
                        if (!TextUtils.isEmpty(sStr) && "useLocal".equalsIgnoreCase(sStr)) {
                            startPageUrl = (String) params2.get(1);
                        }
                    }
                }

                if (!TextUtils.isEmpty(startPageUrl)) {
                    startPageUrl = startPageUrl.replaceAll("/", "");
                }

                if (openUrl.contains(startPageUrl) && !TextUtils.isEmpty(newUrl)) {
                    GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), gmuName, newUrl, inputParam, param);
                } else {
                    GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://" + gmuName, inputParam, param);
                }

            } else if (isNeedRelaunch(HybridCore.getInstance().getPageManager().getCurrentActivity(), history, delta)) {
                // The relaunch passes the trimmed original startPage, not the absolute url, and
                // reLaunch resolves it again against the calling page.
                params.put("url", startPage.trim());
                this.reLaunch(params);
            } else {
                PageManager pm;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    pm = HybridCore.getInstance().getMiniAppPageManager(bridgeId);
                } else {
                    pm = HybridCore.getInstance().getPageManager();
                }
                String currentPageId = pm.getCurrentPageId();
                // With history false the current page is marked to close and, once the new page
                // opens, the stack is unwound from it by delta pages.
                if (!history) {
                    inputParam.put("history", true);
                    Object obj = pm.getPage(currentPageId);
                    if (obj instanceof LMAActivity) {
                        ((LMAActivity) obj).prepareToClose();
                    }
                }
                // A return of 0 is taken as success; any other value is reported with 10004.
                int result = GmuManager.getInstance().openGmu(pm.getCurrentActivity(), "gmu://" + gmuName, inputParam, param);
                if (result == 0) {
                    if (!history) {
                        // The unwind runs on the global page manager even in mini-app mode, using
                        // the page id read earlier from the chosen manager.
                        HybridCore.getInstance().getPageManager().backFromByPageId(currentPageId, delta, true);
                    }
                    return;
                } else {
                    send10004FailInfoJavascript("跳转失败");
                    return;
                }
            }
        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }

    }

    /**
     * Relaunch is chosen only when history is false and either the activity's class name contains
     * LMASplashActivity or LMAInMainActivity, or delta would pop past the pages above the bottom
     * two of the global stack.
     */
    private boolean isNeedRelaunch(Context context, boolean currentHistory, int delta) {
        String className = context.getClass().getSimpleName();
        // Example: with 5 pages the limit is 3, so delta 4 counts as reaching the top and delta 3
        // does not.
        boolean deltaToTop = delta > HybridCore.getInstance().getPageManager().getPageCount() - 2;
        return (className.contains("LMASplashActivity") || className.contains("LMAInMainActivity") || deltaToTop) && !currentHistory;
    }

    /**
     * Turns a relative startPage into an absolute url: the bridge's bundle JS url, '#', then the
     * path resolved against the calling page with one leading '/' removed. A startPage that
     * already has a scheme, or a bridge with no bundle JS url, is returned unchanged.
     */
    private String getAbsoluteUrlString(JSONObject params) {
        JSONObject inputParam = params.optJSONObject("params");
        String url = "";
        String bridgeId = params.optString("lmabridgeid", "");
        String id = params.optString("lmaPageid", "");
        String startPage = inputParam.optString("startPage").trim();
        if (Uri.parse(startPage).getScheme() != null) {
            return startPage;
        } else if (bridgeId != null && TextUtils.isEmpty(LMAJSCoreManager.getInstance().getBundleJSUrl(bridgeId))) {
            return startPage;
        } else if (bridgeId != null && id != null) {
            String absolutePath = GmuUtils.resolvePath(LMAJSCoreManager.getInstance().getBridge(bridgeId).getContextByID(id).getCurPagePath(), startPage);
            String path = "";
            if (absolutePath.startsWith("/")) {
                path = absolutePath.substring(1);
            } else {
                path = absolutePath;
            }
            url = LMAJSCoreManager.getInstance().getBundleJSUrl(bridgeId) + "#" + path;
        }
        if (Uri.parse(url).getScheme() == null) {
            url = "file://" + url;
        }
        return url;
    }

    /**
     * Returns the id of a loaded bridge whose root path occurs anywhere in url, or null for an
     * empty url or no match. HashMap iteration order decides which id wins when several root paths
     * match.
     */
    private String check(String url) {
        if (!TextUtils.isEmpty(url)) {
            HashMap<String, ILMAJSBridge> manager_all_bridge = LMAJSCoreManager.getInstance().getBridgeList();
            if (manager_all_bridge != null) {
                for (Map.Entry<String, ILMAJSBridge> value : manager_all_bridge.entrySet()) {
                    String bridgeId = value.getKey();
                    String bridgeUrl = LMAJSCoreManager.getInstance().getRootPath(bridgeId);
                    // A plain substring test, so root "/data/mp/abc" also matches
                    // "/data/mp/abcd/x".
                    if (url.contains(bridgeUrl)) {
                        return bridgeId;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Asks the bridge's pages to reload by broadcasting RELOAD_MINIAPP with the bridge id; no
     * success is sent. In multi-load mode the broadcast goes out through the global manager's
     * current activity, otherwise through the bridge's own manager.
     */
    public void reload(JSONObject params) {
        String fbridgeid = "";
        if (params != null) {
            fbridgeid = params.optString("lmabridgeid");
        }
        // Null params or an empty lmabridgeid is reported with 10004.
        if (TextUtils.isEmpty(fbridgeid)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP");
        intent.putExtra("lmabridgeid", fbridgeid);
        if (LMAJSCoreManager.getInstance().isMultiLoadMode()) {
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getPageManager().getCurrentActivity())
                    .sendBroadcast(intent);
        } else {
            PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(fbridgeid);
            LocalBroadcastManager.getInstance(pageManager.getCurrentActivity())
                    .sendBroadcast(intent);
        }
    }

    /**
     * Pops the bridge's page stack back to its first page, then broadcasts RELOAD_MINIAPP_SOURCE
     * through the application context; no success is sent.
     */
    public void reloadSource(JSONObject params) {
        String fbridgeid = "";
        if (params != null) {
            fbridgeid = params.optString("lmabridgeid");
        }
        if (TextUtils.isEmpty(fbridgeid)) {
            if (mPluginCallback != null) {                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        PageManager pageManager;
        if (HybridCore.getInstance().isMiniAppMode()) {
            pageManager = HybridCore.getInstance().getMiniAppPageManager(fbridgeid);
        } else {
            pageManager = HybridCore.getInstance().getPageManager();
        }
        // A null page manager is reported with 10001.
        if(pageManager==null){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            }
            return;
        }
        // A count of 999 pops the page stack back to its first page (the mini app's container)
        // before the source reload is broadcast.
        pageManager.backForward(999);
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP_SOURCE");
        intent.putExtra("lmabridgeid", fbridgeid);
        // Sent after the pop has been requested, using the application context, so the broadcast
        // does not depend on any page that the pop removes.
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
    }

    /**
     * Shows a toast on the page named by lmaPageid; both ids are required. title must convert to a
     * string, duration defaults to 1500 and must be a positive integer, and mask defaults to
     * false. The icon is "success", "loading" or "none", or an image under the bridge root given
     * by image, which then takes precedence. Null params do nothing.
     */
    public void showToast(JSONObject params) {
        if (params != null) {
            String fbridgeid = params.optString("lmabridgeid");
            if(TextUtils.isEmpty(fbridgeid)){
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
                }
                return;
            }
            final String fpageid = params.optString("lmaPageid");
            if(TextUtils.isEmpty(fpageid)){
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应页面!");
                }
                return;
            }
            // An absent title and one that BaseTool.toString cannot convert both give 10001.
            if (!params.has("title")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]!");
                }
                return;
            }
            final String ftitle = BaseTool.toString(params.opt("title"));
            if (ftitle == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]!");
                }
                return;
            }
            Integer duration;
            int fduration;
            if (params.has("duration")) {
                // Example: duration 0 or "abc" fails with 10002; with no duration key the toast
                // lasts 1500.
                duration = BaseTool.toInteger(params.opt("duration"));
                if (duration == null || duration <= 0) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[duration]格式错误!");
                    }
                    return;
                }
                fduration = duration;
            } else {
                fduration = 1500;
            }
            Boolean tempmask;
            boolean mask = false;
            if (params.has("mask")) {
                // A mask value BaseTool.toBoolean cannot read gives 10002 rather than a default.
                tempmask = BaseTool.toBoolean(params.opt("mask"));
                if (tempmask == null) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[mask]格式错误!");
                    }
                    return;
                }
                mask = tempmask;
            }
            String icon = "success";
            // This chain keeps the value unchanged; an unknown icon is only rejected further down
            // when no image is given, because image replaces it.
            if (params.has("icon")) {
                icon = params.optString("icon");
                if ("success".equals(icon)) {
                    icon = "success";
                } else if ("loading".equals(icon)) {
                    icon = "loading";
                }else if ("none".equals(icon) ){
                    icon = "none";
                }
            }
            if(params.has("image")){
                // The image path is taken relative to the bridge root; one leading '/' is dropped
                // when the path is longer than two characters, so "/a.png" becomes "a.png".
                String fullPath = LMAJSCoreManager.getInstance().getRootPath(fbridgeid);
                String imgurl = params.optString("image");
                if (imgurl.startsWith("/") && imgurl.length() > 2) {
                    imgurl = imgurl.substring(1);
                }
                // Remote root: the icon is downloaded through getRemoteIcons and the toast is
                // shown from its callback, which also sends the result; this call returns right
                // away with nothing sent.
                if(fullPath.startsWith("http://")||fullPath.startsWith("https://")){
                    final String fimage = imgurl;
                    ArrayList<String> urlArray = new ArrayList<String>();
                    urlArray.add(fimage);
                    final boolean fmask = mask;
                    LMAJSCoreManager.getInstance().getRemoteIcons(urlArray,fullPath, new LMAJSCoreManager.WebDataCallback() {
                        @Override
                        public void onResult(int timeStamp, String icondir) {
                            String fullicon = "";
                            // timeStamp 1 is treated as a downloaded icon: the file name from the
                            // last '/' on is joined to icondir, so "img/ok.png" gives icondir +
                            // "/ok.png". Any other value falls back to the icon parameter, which
                            // must then be one of the three built-in names.
                            if (timeStamp == 1) {
                                int location = fimage.lastIndexOf("/");
                                if (location > 0) {
                                    fullicon =icondir+fimage.substring(location);
                                }else {
                                    fullicon =icondir+fimage;
                                }
                            }else {
                                fullicon = params.optString("icon", "success");
                                if (!"success".equals(fullicon)&&!"loading".equals(fullicon)&&!"none".equals(fullicon)){
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                                    }
                                    return;
                                }
                            }
                            Object page;
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
                            } else {
                                page = HybridCore.getInstance().getPageManager().getPage(fpageid);
                            }
                            if (page instanceof LMAFragment) {
                                ((LMAFragment) page).showToast(ftitle, fduration, fmask, fullicon);
                            } else if (page instanceof LMAActivity) {
                                ((LMAActivity) page).showToast(ftitle, fduration, fmask, fullicon);
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        }
                    });
                    return;
                }
                // Local root: the icon becomes the full file path, and a file that does not exist
                // is reported with 10002.
                icon = fullPath + "/" + imgurl;
                if(!GmuUtils.fileIsExists(icon)&&!icon.equals("success")&&!icon.equals("loading")&&!icon.equals("none")){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                    }
                    return;
                }
            }else {
                // Without image only the three built-in names pass.
                if((!"success".equals(icon)&&!"loading".equals(icon)&&!"none".equals(icon))){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                    }
                    return;
                }
            }

            // Pages that are neither LMAFragment nor LMAActivity get no toast, yet success is
            // still sent.
            Object page;
            if (HybridCore.getInstance().isMiniAppMode()) {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
            } else {
                page = HybridCore.getInstance().getPageManager().getPage(fpageid);
            }
            if (page instanceof LMAFragment) {
                ((LMAFragment) page).showToast(ftitle, fduration, mask, icon);
            } else if (page instanceof LMAActivity) {
                ((LMAActivity) page).showToast(ftitle, fduration, mask, icon);
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
        }
    }

    /**
     * Hides the toast on the named page. json must not be null and both ids are required; no
     * success message is sent after hiding.
     */
    public void hideToast(JSONObject json){
        final String fbridgeid = json.optString("lmabridgeid");
        if(TextUtils.isEmpty(fbridgeid)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        final String fpageid = json.optString("lmaPageid");
        if(TextUtils.isEmpty(fpageid)){
            if (mPluginCallback != null) {                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应页面!");
            }
            return;
        }
        Object page;
        if (HybridCore.getInstance().isMiniAppMode()) {
            page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
        } else {
            page = HybridCore.getInstance().getPageManager().getPage(fpageid);
        }
        if (page instanceof LMAFragment) {
            ((LMAFragment) page).hideToast();
        } else if (page instanceof LMAActivity) {
            ((LMAActivity) page).hideToast();
        }
    }

    /**
     * Goes back from the named page on the UI thread. When the page has turned on its unload alert
     * and the stack is deep enough, a confirmation popover appears first and only confirm goes
     * back. The flag and message are read by reflection from fields that enableAlertBeforeUnload
     * sets through setEnableAlertBeforeUnload.
     */
    public void back(final JSONObject params){
        try {
            //确保应用到Bridge对象上的事件是在UI主线程运行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final String currentFullPageID = params.optString("lmaPageid");
                    String bridgeid = params.optString("lmabridgeid", "");
                    PageManager pageManager;
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    // An unknown page id is reported with 10004 and no navigation happens.
                    Object lmapageObject = pageManager.getPage(currentFullPageID);
                    if (lmapageObject == null) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:unknown");
                        }
                        return;
                    }
                    boolean shouldAlert = false;
                    // The alert is considered only when more pages sit on the stack than its base:
                    // more than 4 in preview mode, more than 2 otherwise. Example: 3 pages outside
                    // preview mode are checked; with 2 the page goes back directly.
                    if (GmuManager.getInstance().getPreviewStatus()?pageManager.getPageCount()>4:pageManager.getPageCount()>2) {
                        try {
                            // getDeclaredField sees only fields declared on the page's own class,
                            // not inherited ones; if the field is absent the error is logged and
                            // shouldAlert stays false.
                            Field field = lmapageObject.getClass().getDeclaredField("enableAlertBeforeUnload");
                            field.setAccessible(true);
                            shouldAlert = field.getBoolean(lmapageObject);
                        }catch (Exception e){
                            LogUtils.e("HSLight",e.getMessage());
                        }
                    }
                    if(shouldAlert){
                        final PageManager finalPageManager = pageManager;
                        LMAPopoverView popoverView = new LMAPopoverView(pageManager.getContainerActivity(lmapageObject));
                        String alertMessage;
                        try {
                            // A failure reading the message is logged and the popover shows the
                            // default text instead.
                            Field field = lmapageObject.getClass().getDeclaredField("mEnableAlertMessage");
                            field.setAccessible(true);
                            alertMessage = String.valueOf(field.get(lmapageObject));
                        }catch (Exception e){
                            LogUtils.e("HSLight",e.getMessage());
                            alertMessage = "离开此页面";
                        }
                        popoverView.setContent(alertMessage);
                        // Cancel and the back key do nothing here, so in those cases the call gets
                        // no reply at all.
                        popoverView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
                            @Override
                            public void onConfirm(JSONObject object) {
                                doBack(params,finalPageManager);
                            }

                            @Override
                            public void onCancel(JSONObject object) {

                            }

                            @Override
                            public void onBackButton() {

                            }
                        });
                        popoverView.showPopover();
                    }else {
                        doBack(params,pageManager);
                    }
                }
            });
        }catch (Exception e){
            // Only a failure while posting reaches this catch; errors inside the runnable are not
            // reported.
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }
    /**
     * Sends success first, then navigates. animated is used only when it is a real Boolean, so the
     * string "false" keeps animation on. With a delta key the stack pops that many pages, at least
     * 1; without it a single back is made.
     */
    private void doBack(JSONObject params,PageManager pageManager){
        int delta = JSONUtil.optInteger(params, "delta", 1);
        boolean animate = true;
        if ((params!=null)&&(params.has("animated"))&&(params.opt("animated") instanceof Boolean)) {
            animate = params.optBoolean("animated", true);
        }
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
        if (delta < 1) {
            delta = 1;
        }
        // The test is on the key, not the value: delta 0 still goes through backForward, with
        // delta raised to 1.
        if (params!=null&&params.has("delta")) {
            pageManager.backForward(delta, animate);
        } else {
            pageManager.back(animate);
        }
    }


    /**
     * Builds the synchronous system-info result: window size from the page, bluetooth, location
     * and Wi-Fi switches, a network name, the template version and a safe area built from the
     * screen size and display cutout.
     */
    public String getSystemInfoSync(JSONObject params) {
        String lmaPageid = params.optString("lmaPageid");
        // Because an empty id returns here, the later empty checks only ever fire on the value
        // "undefined", which selects the current page.
        if(TextUtils.isEmpty(lmaPageid)){
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10002", "参数格式不正确:[pageid]为空!");
            return result.toString();
        }
        // The three switches are read before the page lookup, so they are reported even when the
        // page is unknown.
        boolean bluetoothEnabled = BaseTool.getBlueToothStatus();
        boolean locationEnabled = BaseTool.getLocationStatus(HybridCore.getInstance().getContext());
        boolean wifiEnabled = NetworkManager.getInstance().isWiFiConnected();
        String fbridgeid = params.optString("lmabridgeid");
        Object page;
        if (HybridCore.getInstance().isMiniAppMode()) {
            if (TextUtils.isEmpty(lmaPageid) || lmaPageid.equals("undefined")) {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getCurrentPage();
            } else {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(lmaPageid);
            }
        } else {
            if (TextUtils.isEmpty(lmaPageid) || lmaPageid.equals("undefined")) {
                page = HybridCore.getInstance().getPageManager().getCurrentPage();
            } else {
                page = HybridCore.getInstance().getPageManager().getPage(lmaPageid);
            }
        }
        // The window size comes from the page object; a null size, or a page of another type,
        // leaves 0 by 0.
        float windowWidth = 0;
        float windowHeight = 0;
        if (page instanceof LMAFragment) {
            JSONObject jwsize = ((LMAFragment) page).getWindowSize();
            if (jwsize == null) {
                windowHeight = 0;
                windowWidth = 0;
            } else {
                windowHeight = (float) jwsize.optDouble("height");
                windowWidth = (float) jwsize.optDouble("width");
            }
        } else if (page instanceof LMAActivity) {
            JSONObject jwsize = ((LMAActivity) page).getWindowSize();
            if (jwsize == null) {
                windowHeight = 0;
                windowWidth = 0;
            } else {
                windowHeight = (float) jwsize.optDouble("height");
                windowWidth = (float) jwsize.optDouble("width");
            }
        }
        // Stored realwidth and realheight configs take priority over measuring; both must be
        // non-empty, otherwise BaseTool.getValidSize measures the current activity.
        String androidRealWidth = HybridCore.getInstance().readConfig("realwidth");
        String androidRealHeight = HybridCore.getInstance().readConfig("realheight");
        int width,height;
        if (TextUtils.isEmpty(androidRealHeight) || TextUtils.isEmpty(androidRealWidth)) {
            Activity activity;
            if (HybridCore.getInstance().isMiniAppMode()) {
                activity = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getCurrentActivity();
            } else {
                activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            }
            int[] size = BaseTool.getValidSize(activity);
            width = size[0];
            height = size[1];
        }else {
            width = Integer.valueOf(androidRealWidth);
            height = Integer.valueOf(androidRealHeight);
        }
        // Example: width 1080 and height 2340 in portrait become width 2340 and height 1080, so
        // the safe area's right is 1080 and its bottom 2340.
        if (HybridCore.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Density converts the cutout rectangle, given in pixels, into the dp units of the result.
        float density = HybridCore.getInstance().getContext().getResources().getDisplayMetrics().density;
        float mCutoutRectTop = 0;
        float mCutoutRectLeft = 0;
        // right and bottom default to the swapped screen size when no display cutout is reported
        float safeAreaRight = height;
        float safeAreaBottom = width;
        DisplayCutout displayCutout ;
        // DisplayCutout exists from API 28. Only the first bounding rectangle is used: its bottom,
        // in dp, becomes the top inset when width exceeds height and the left inset otherwise.
        // Example: bottom 96 px at density 3 gives 32.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets rootWindowInsets = HybridCore.getInstance().getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
            if (rootWindowInsets != null) {
                displayCutout = rootWindowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects != null && rects.size() > 0) {
                        if (width > height) {
                            mCutoutRectTop = rects.get(0).bottom / density;
                        } else {
                            mCutoutRectLeft = rects.get(0).bottom / density;
                        }
                        safeAreaRight = height;
                        safeAreaBottom = width;
                    }
                }
            }
        }
        float safeAreaLeft = mCutoutRectLeft;
        float safeAreaTop = mCutoutRectTop;
        // With no cutout left and top are 0, so width and height come out as the screen size.
        float safeAreaWidth = safeAreaRight-safeAreaLeft;
        float safeAreaHeight = safeAreaBottom-safeAreaTop;
        Context context = HybridCore.getInstance().getContext();
        // Mapping: -1 gives "no network", 0 "unknown network", 1 "wifi", and any other value n
        // becomes n followed by "g", so 4 gives "4g".
        int networkType = NetworkManager.getInstance().getNetWorkType(context);
        String network = "unknown network";
        switch (networkType) {
            case -1: {
                network = "no network";
                break;
            }
            case 0: {
                network = "unknown network";
                break;
            }
            case 1: {
                network = "wifi";
                break;
            }
            default: {
                network = networkType + "g";
                break;
            }
        }

        // A stored offline template version overrides the bridge's matched template and is
        // reported as "gmutstmp-" followed by that version.
        String offlinever = HybridCore.getInstance().readConfig("gmutstmp_offline_version");
        String templateSDKVersion = TextUtils.isEmpty(offlinever)? LMATemplateManager.getInstance().getMatchTemplateVersion(fbridgeid) :"gmutstmp-"+offlinever;
        // Field names and nesting here form the result JavaScript reads; safeArea is a nested
        // object with left, top, right, bottom, width and height.
        JSONObject data = new JSONObject();
        try {
            data.put("windowWidth", windowWidth);
            data.put("windowHeight", windowHeight);
            data.put("bluetoothEnabled", bluetoothEnabled);
            data.put("locationEnabled", locationEnabled);
            data.put("wifiEnabled", wifiEnabled);
            data.put("network", network);
            data.put("templateSDKVersion",templateSDKVersion);
            JSONObject safeArea = new JSONObject();
            safeArea.put("left",safeAreaLeft);
            safeArea.put("top",safeAreaTop);
            safeArea.put("right",safeAreaRight);
            safeArea.put("bottom",safeAreaBottom);
            safeArea.put("width",safeAreaWidth);
            safeArea.put("height",safeAreaHeight);
            data.put("safeArea",safeArea);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSON put errors are only logged, so the result is always a success, possibly with fewer
        // fields.
        HSJSSyncResult result = new HSJSSyncResult();
        return result.generateSuccessInfo(data).toString();
    }

    /**
     * 跳转到tabBar页面
     */
    public void switchTab(final JSONObject params) {
        // In the background the call is queued under "switchTab" and nothing is sent now.
        if (HybridCore.getInstance().isIsAppBackground()) {
            CachedStartActivityManager.getInstance().addMiniAppCachedParams(params, "switchTab");
            return;
        }
        // url is required; a missing key gives 10001.
        if (params == null || !params.has("url")) {
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            return;
        }

        String bridgeid = params.optString("lmabridgeid", "");
        String pageId = params.optString("lmaPageid", "");
        final String callbackId = params.optString("callbackid");

        if (bridgeid == null || pageId == null) {
            return;
        }

        // The bridge and its page context are looked up by id, and the url is resolved relative to
        // the calling page's path.
        LMAContext lmaContext = LMAJSCoreManager.getInstance().getBridge(bridgeid).getContextByID(pageId);
        String curPath = lmaContext.getCurPagePath();

        String tempsUrl = params.optString("url").trim();

        String url = GmuUtils.resolvePath(curPath, tempsUrl);

        //验证path是否为空
        if (TextUtils.isEmpty(url)) {
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]不能为空或空格");
            return;
        }

        // One leading '/' is removed, so "/pages/tab2" and "pages/tab2" give the same key for the
        // listener and the same tab target.
        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        final String pageid = pageId;
        final String lmaBridgeId = bridgeid;
        // The listener is keyed by the target url, and its onShow sends success to the calling
        // page's callback; the posted work below only ever reports failures.
        LmaManager.getInstance(bridgeid).setLmaLifeCycleListener(url, new LmaLifeCycleListener() {
            @Override
            public void onShow() {
                super.onShow();
                new HSJSBridgeCallback(callbackId, pageid, lmaBridgeId).sendSuccessInfoJavascript(new JSONObject());
            }
        });

        final String finalUrl = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    PageManager pageManager;
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        String lmaBridgeId = params.optString("lmabridgeid");
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }

                    if (pageManager == null) {
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
                        return;
                    }

                    // animated defaults to true and is read with optBoolean, which also reads the
                    // strings "true" and "false".
                    boolean isanim = true;
                    if(params != null && params.has("animated")) {
                        isanim = params.optBoolean("animated",true);
                    }

                    boolean mostTab = false;
                    FragmentActivity topPageActivity = pageManager.getCurrentActivity();

                    // Mini-app mode: when the top activity is not the tab host, the stack is
                    // unwound to page 0 first, which must accept the url as a tab. The first
                    // switchTab passes false and its result decides whether to unwind; the final
                    // one passes true and its result decides success.
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        if (!(topPageActivity instanceof ILMASplashPage)) {
                            Object homePage = pageManager.getPageAt(0);
                            ILMASplashPage page;
                            if (homePage instanceof ILMASplashPage) {
                                page = (ILMASplashPage)homePage;
                                if (page.switchTab(finalUrl, false)) {
                                    pageManager.backForward(999,isanim);
                                } else {
                                    if(mPluginCallback != null)
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                                    return;
                                }
                            } else if (homePage instanceof LMAFragment) {
                                LMAFragment fragment = (LMAFragment) homePage;
                                page = (ILMASplashPage)fragment.getActivity();
                                if (page.switchTab(finalUrl, false)) {
                                    if(isanim) {
                                        pageManager.back(1);
                                    }else{
                                        pageManager.backWithAnim(1,0,0);
                                    }
                                } else {
                                    if(mPluginCallback != null)
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                                    return;
                                }
                            } else {
                                if(mPluginCallback != null)
                                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                                return;
                            }

                            // Re-read after unwinding; if it is still not an ILMASplashPage the
                            // cast below throws and the catch sends 10004.
                            topPageActivity = pageManager.getCurrentActivity();
                        }

                        mostTab = ((ILMASplashPage) topPageActivity).switchTab(finalUrl, true);
                    } else {
                        // Non-mini-app mode maps the url to a tab index, where -1 means no tab
                        // matches. The stack is popped to its root, whose public switchTab(int) is
                        // then called by reflection.
                        int tabIndex = GmuUtils.changeUrlToTabIndex(finalUrl);
                        if (tabIndex == -1) {
                            if(mPluginCallback != null)
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                            return;
                        }
                        pageManager.backForward(999,isanim);
                        topPageActivity = pageManager.getCurrentActivity();
                        Method method = topPageActivity.getClass().getMethod("switchTab", int.class);
                        method.invoke(topPageActivity, tabIndex);
                        mostTab = true;
                    }

                    if (!mostTab) {
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                    }
                } catch (Exception e) {
                    // Errors inside the runnable, including reflection failures, are reported as
                    // 10004 with their message.
                    e.printStackTrace();
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
        });
    }

    /**
     * 关闭所有页面,打开到应用内的某个页面
     */
    public void reLaunch(final JSONObject params) {
        // In the background the call is queued under "reLaunch" and nothing is sent now.
        if (HybridCore.getInstance().isIsAppBackground()) {
            CachedStartActivityManager.getInstance().addMiniAppCachedParams(params, "reLaunch");
            return;
        }

        // Does nothing outside mini-app mode; no result is sent.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }

        // A JSON null url counts as absent and gives 10001.
        if(params == null || !params.has("url") || params.opt("url") == JSONObject.NULL){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[url]");
            return;
        }

        String bridgeid = params.optString("lmabridgeid", "");
        String pageId = params.optString("lmaPageid", "");
        final String callbackId = params.optString("callbackid");

        if (bridgeid == null || pageId == null) {
            return;
        }

        LMAContext lmaContext = LMAJSCoreManager.getInstance().getBridge(bridgeid).getContextByID(pageId);

        String url = params.optString("url").trim();
        // Without a page context the url is used as written; otherwise it is resolved against the
        // calling page's path.
        if(lmaContext != null){
            String curPath = lmaContext.getCurPagePath();
            url = GmuUtils.resolvePath(curPath, url);
        }

        //验证path是否为空
        if(TextUtils.isEmpty(url)){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]不能为空或空格");
            return;
        }

        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        final String finalUrl;
        final String finalQuery;
        final JSONObject queryJson = new JSONObject();
        String query = "";
        // The query is split on '&' and '='; a pair without '=' is dropped and only the text up to
        // a second '=' is kept as the value. Example: "pages/a?x=1&y&z=2=3" gives url "pages/a"
        // and {"x":"1","z":"2"}.
        if (url.contains("?")) {
            query = url.substring(url.indexOf("?") + 1);
            url = url.substring(0, url.indexOf("?"));
            String[] querys = query.split("&");
            for (String str : querys) {
                String[] keyValue = str.split("=");
                if (keyValue.length > 1) {
                    try {
                        queryJson.put(keyValue[0], keyValue[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        finalQuery = query;
        finalUrl = url;

        // 检查路由
        String lmaBridgeId = params.optString("lmabridgeid");
        // The path is checked against the bridge's LmaManager when one exists; an unknown path
        // gives 10003 and nothing changes.
        if (LmaManager.hasInstance(lmaBridgeId)) {
            boolean isAvailable = LmaManager.getInstance(lmaBridgeId).isAvailablePath(finalUrl);
            if (!isAvailable) {
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null,"10003","没有找到符合条件的数据:[url]不是有效地址");
                return;
            }
        }

        // The listener is keyed by the target path; its onShow sends success to the calling page's
        // callback, so no success is sent in the runnable below.
        LmaManager.getInstance(bridgeid).setLmaLifeCycleListener(finalUrl, new LmaLifeCycleListener() {
            @Override
            public void onShow() {
                super.onShow();
                new HSJSBridgeCallback(callbackId, pageId, bridgeid).sendSuccessInfoJavascript(new JSONObject());
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String lmaBridgeId = params.optString("lmabridgeid");
                    PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    if (pageManager == null) {
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
                        return;
                    }

                    FragmentActivity topPageActivity = pageManager.getCurrentActivity();
                    // Top activity not the home host: the stack is unwound and the target is left
                    // in the bridge config (lmajumpto, optional lmajumpquery, openbyapp) for the
                    // home page to read. Home host already on top: the same config is written and
                    // its openHomePage is called by reflection.
                    if (!(topPageActivity instanceof ILMASplashPage)) {
                        Object homePage = pageManager.getPageAt(0);
                        if (homePage instanceof ILMASplashPage) {
                            pageManager.backForward(999);
                        } else if (homePage instanceof LMAFragment) {
                            // A fragment home page means its activity is the host, so one back is
                            // enough to reach it.
                            pageManager.back(1);
                        } else {
                            if(mPluginCallback != null)
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                            return;
                        }

                        // The config is written after the unwind is requested; lmajumpquery is
                        // added only when the url had a query string.
                        JSONObject configObj = MiniAppInfo.getConfig(lmaBridgeId);
                        configObj.put("lmajumpto", finalUrl);
                        if(!TextUtils.isEmpty(finalQuery))
                            configObj.put("lmajumpquery", queryJson);
                        configObj.put("openbyapp", true);
                        MiniAppInfo.setConfig(lmaBridgeId, configObj);
                    } else {
                        JSONObject configObj = MiniAppInfo.getConfig(lmaBridgeId);
                        configObj.put("lmajumpto", finalUrl);
                        if(!TextUtils.isEmpty(finalQuery))
                            configObj.put("lmajumpquery", queryJson);
                        configObj.put("openbyapp", true);
                        MiniAppInfo.setConfig(lmaBridgeId, configObj);

                        // getMethod throws when the host has no public openHomePage, and the catch
                        // then reports 10004.
                        Method method = topPageActivity.getClass().getMethod("openHomePage");
                        if (method != null)
                            method.invoke(topPageActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Adds or removes a tab-bar badge by local broadcast; the tab host listens for the "lma."
     * actions in mini-app mode and the "com.wellebex." actions otherwise. type 1 needs value: JSON
     * null or "" removes, any other string adds it as bageValue. type 0, the default, adds a badge
     * with no text extra unless value is present and null or empty, which removes.
     */
    public void setTabBarBadge(JSONObject object){
        if(object == null || !object.has("index")){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[index]");
            return;
        }

        if(object.isNull("index")){
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[index]");
            return;
        }

        String bridgeid = object.optString("lmabridgeid");
        int type;

        Object index = object.opt("index");

        // index must be a JSON integer; 1.0 or "1" fail with 10002.
        if(index instanceof Integer){
            int tabIndex = object.optInt("index");
            // The index must name an existing tab on a bar with at least two tabs; see
            // checkTabBarIndex.
            if(!checkTabBarIndex(bridgeid, tabIndex)){
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:首页无底部导航栏或[index]不在有效范围内");
                return;
            }

            if(object.has("type")){
                if(object.isNull("type")){
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[type]");

                    return;
                }
                // type must be a JSON integer and then 0 or 1; anything else gives 10002.
                Object typeobj = object.opt("type");
                if(index == null || !(typeobj instanceof Integer)){
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[type]");
                    return;
                }

                type = object.optInt("type");
                if(type != 0 && type != 1){
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[type]");
                    return;
                }
            }else{
                type = 0;
            }

            // The broadcast is sent through the top activity of the chosen page manager.
            FragmentActivity topPageActivity = null;

            if (HybridCore.getInstance().isMiniAppMode()) {
                topPageActivity = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getCurrentActivity();
            } else {
                topPageActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            }

            if(type == 1){
                if(object.has("value")){
                    if(object.isNull("value")){
                        //移除
                        Intent intent = new Intent();
                        intent.putExtra("tabIndex", tabIndex);
                        if (HybridCore.getInstance().isMiniAppMode()) {
                            intent.setAction("lma.remove_tabbarBadge");
                        } else {
                            intent.setAction("com.wellebex.remove_tabbarBadge");
                        }
                        LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                        if(mPluginCallback != null)
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                    }else if(object.opt("value") instanceof String){
                        // A string value is needed for the add case; a number or object value
                        // gives 10002 further down.
                        String value = object.optString("value");

                        if("".equals(value)){
                            //移除
                            Intent intent = new Intent();
                            intent.putExtra("tabIndex", tabIndex);
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                intent.setAction("lma.remove_tabbarBadge");
                            } else {
                                intent.setAction("com.wellebex.remove_tabbarBadge");
                            }
                            LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                            if(mPluginCallback != null)
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }else{
                            //add
                            Intent intent = new Intent();
                            intent.putExtra("tabIndex", tabIndex);
                            intent.putExtra("bageValue",value);
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                intent.setAction("lma.add_tabbarBadge");
                            } else {
                                intent.setAction("com.wellebex.add_tabbarBadge");
                            }
                            LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                            if(mPluginCallback != null)
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    }else{
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[value]");
                    }
                }else{
                    if(mPluginCallback != null)
                        mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[value]");
                }
            }else if(type == 0){
                if(object.has("value")){
                    // value is read as a string for the emptiness test, while JSON null is caught
                    // by isNull separately, so both lead to removal.
                    String value = object.optString("value");

                    if(!object.isNull("value")
                            && !TextUtils.isEmpty(value)){
                        //add
                        Intent intent = new Intent();
                        intent.putExtra("tabIndex", tabIndex);
                        if (HybridCore.getInstance().isMiniAppMode()) {
                            intent.setAction("lma.add_tabbarBadge");
                        } else {
                            intent.setAction("com.wellebex.add_tabbarBadge");
                        }
                        LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                        if(mPluginCallback != null)
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                    }else{
                        //移除
                        Intent intent = new Intent();
                        intent.putExtra("tabIndex", tabIndex);
                        if (HybridCore.getInstance().isMiniAppMode()) {
                            intent.setAction("lma.remove_tabbarBadge");
                        } else {
                            intent.setAction("com.wellebex.remove_tabbarBadge");
                        }
                        LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                        if(mPluginCallback != null)
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                    }
                }else{
                    // With no value key at all the type-0 badge is added.
                    Intent intent = new Intent();
                    intent.putExtra("tabIndex", tabIndex);
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        intent.setAction("lma.add_tabbarBadge");
                    } else {
                        intent.setAction("com.wellebex.add_tabbarBadge");
                    }
                    LocalBroadcastManager.getInstance(topPageActivity).sendBroadcast(intent);
                    if(mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
            }
        }else{
            if(mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[index]");
        }
    }

    /**
     * Returns false when no tab list exists, the list has fewer than two entries, or the index is
     * outside it. Mini-app mode reads tabBar.list from the bridge's manifest config; otherwise the
     * host's main menus. Example: 3 tabs accept 0 to 2, and a single tab rejects every index.
     */
    private boolean checkTabBarIndex(String bridgeid, int tabIndex){
        JSONArray mainMenus = null;

        if (HybridCore.getInstance().isMiniAppMode()) {
            JSONObject appConfig = LmaManager.getInstance(bridgeid).getLmaManifestData().getConfig();
            JSONObject tabBar = appConfig == null ? null : appConfig.optJSONObject("tabBar");
            mainMenus = tabBar == null ? null : tabBar.optJSONArray("list");

        } else {
            mainMenus = GmuManager.getInstance().getMainMenus();
        }

        if(mainMenus == null
                || tabIndex < 0
                || tabIndex >= mainMenus.length()
                || mainMenus.length() < 2)
            return false;

        return true;
    }

    /**
     * show and animation accept booleans or the strings "true" and "false"; the value's toString
     * is compared, so true and "true" act alike. animation defaults to false. The tab host is
     * asked on the UI thread, and its answer decides success or 10002.
     */
    public void showTabBar(final JSONObject params) {
        if (null == params || !params.has("show")) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
            }
            return;
        }
        final Object o = params.opt("show");
        // JSON null has toString "null", so it fails this check as well.
        if (null == o || (!"true".equals(o.toString()) && !"false".equals(o.toString()))) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]仅支持bool类型和\"true\"、\"false\"字符串");
            }
            return;
        }

        final Object animation = params.opt("animation");
        if (animation != null && !"true".equals(animation.toString()) && !"false".equals(animation.toString())) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]仅支持bool类型和\"true\"、\"false\"字符串");
            }
            return;
        }
        final boolean show = Boolean.parseBoolean(o.toString());
        final boolean isAnimation = Boolean.parseBoolean(animation != null ? animation.toString() : "false");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }

                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
                        }
                        return;
                    }
                    boolean ok = false;
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage tabbarFragment = (ILMASplashPage) currentActivity;
                        ok = tabbarFragment.showTabBar(show, isAnimation);
                    } else {
                        // Non-host activities must declare a public showTabBar(boolean, boolean);
                        // getMethod throws when it is absent, which becomes 10004. A void method
                        // returns null, which counts as success because only Boolean.FALSE fails.
                        Method success = (currentActivity.getClass()).getMethod("showTabBar", Boolean.TYPE, Boolean.TYPE);
                        if (success != null) {
                            ok = !Boolean.FALSE.equals(success.invoke(currentActivity, show, isAnimation));
                        }
                    }
                    // Success is reported only when ok is true. ok is set by both the
                    // ILMASplashPage branch and the reflective branch.
                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Each of color, selectedColor and backgroundColor is optional; when present it must be a
     * string that Color.parseColor accepts, such as "#ff0000" or "#80ff0000". Absent colours are
     * passed on as null. The checks run inside the posted runnable, so failures are reported from
     * the UI thread.
     */
    public void setTabBarStyle(final JSONObject params) {
        if (null == params) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[params]为空");
            }
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Integer color = null;
                if (params.has("color")) {
                    final Object o = params.opt("color");
                    if (o instanceof String) {
                        try {
                            color = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                Integer selectedColor = null;
                if (params.has("selectedColor")) {
                    final Object o = params.opt("selectedColor");
                    if (o instanceof String) {
                        try {
                            selectedColor = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedColor]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedColor]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                Integer backgroundColor = null;
                if (params.has("backgroundColor")) {
                    final Object o = params.opt("backgroundColor");
                    if (o instanceof String) {
                        try {
                            backgroundColor = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                try {
                    boolean ok = false;
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[PageManager is null]");
                        }
                        return;
                    }
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage fra = (ILMASplashPage) currentActivity;
                        ok = fra.setTabBarStyle(color, selectedColor, backgroundColor);
                    } else {
                        // Non-host activities need a public setTabBarStyle(Integer, Integer,
                        // Integer) returning a Boolean; its value decides success.
                        Method success = (currentActivity.getClass())
                                .getMethod("setTabBarStyle", Integer.class, Integer.class, Integer.class);
                        if (success != null) {
                            ok = ((Boolean) success.invoke(currentActivity, color, selectedColor, backgroundColor)).booleanValue();
                        }
                    }
                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * index is required and must be an integer-valued number; text, iconPath and selectedIconPath
     * are optional strings. Validation and the update run on the UI thread, and the tab host's
     * answer decides success or 10002.
     */
    public void setTabBarItem(final JSONObject params) {
        if (null == params) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[params]为空");
            }
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int index = -1;
                if (params.has("index")) {
                    final Object o = params.opt("index");
                    if (o instanceof Number) {
                        try {
                            // Integer.parseInt on the number's text rejects non-integral forms:
                            // 2.0 prints as "2.0" and fails with 10002.
                            index = Integer.parseInt(o.toString());
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]非整数格式");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]非整数格式");
                            return;
                        }
                    }
                } else {//index参数必填。
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[index]为空");
                    }
                    return;
                }

                String text = null;
                if (params.has("text")) {
                    final Object o = params.opt("text");
                    if (o instanceof String) {
                        text = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[text]非字符串格式");
                            return;
                        }
                    }
                }
                String iconPath = null;
                if (params.has("iconPath")) {
                    final Object o = params.opt("iconPath");
                    if (o instanceof String) {
                        iconPath = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[iconPath]非字符串格式");
                            return;
                        }
                    }
                }
                String selectedIconPath = null;
                if (params.has("selectedIconPath")) {
                    final Object o = params.opt("selectedIconPath");
                    if (o instanceof String) {
                        selectedIconPath = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedIconPath]非字符串格式");
                            return;
                        }
                    }
                }

                try {
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[PageManager is null]");
                        }
                        return;
                    }
                    boolean ok = false;
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage fra = (ILMASplashPage) currentActivity;
                        ok = fra.setTabBarItem(index, text, iconPath, selectedIconPath);
                    } else {
                        // Non-host activities need a public setTabBarItem(int, String, String,
                        // String); icon paths are made absolute only on this path, not for
                        // ILMASplashPage hosts.
                        Method success = (currentActivity.getClass()).getMethod("setTabBarItem", int.class, String.class, String.class, String.class);
                        if (success != null) {
                            // 小程序的地址转换成本地地址。
                            String lmaIconPath = iconPath;
                            String lmaSelectedIconPath = selectedIconPath;
                            // Both icons must be given and local for the rewrite, and a path
                            // already under the root is kept. Example: root "/data/mp" and
                            // "/img/a.png" give "/data/mp/img/a.png".
                            if (!TextUtils.isEmpty(lmaBridgeId) && !TextUtils.isEmpty(lmaIconPath)
                                    && !lmaIconPath.startsWith("http://") && !lmaIconPath.startsWith("https://")
                                    && !TextUtils.isEmpty(lmaSelectedIconPath)
                                    && !lmaSelectedIconPath.startsWith("http://") && !lmaSelectedIconPath.startsWith("https://")) {
                                String rootPath = LMAJSCoreManager.getInstance().getRootPath(lmaBridgeId);
                                if (!TextUtils.isEmpty(rootPath)) {
                                    if (!rootPath.endsWith("/")) rootPath = rootPath + "/";
                                    if (!lmaIconPath.startsWith(rootPath)) {
                                        if (lmaIconPath.length() > 1 && lmaIconPath.startsWith("/")) {
                                            lmaIconPath = lmaIconPath.substring(1);
                                        }
                                        lmaIconPath = rootPath + lmaIconPath;
                                    }
                                    if (!lmaSelectedIconPath.startsWith(rootPath)) {
                                        if (lmaSelectedIconPath.length() > 1 && lmaSelectedIconPath.startsWith("/")) {
                                            lmaSelectedIconPath = lmaSelectedIconPath.substring(1);
                                        }
                                        lmaSelectedIconPath = rootPath + lmaSelectedIconPath;
                                    }
                                }
                            }

                            // Only a Boolean.FALSE return fails, so a void method counts as
                            // success.
                            ok = !Boolean.FALSE.equals(success.invoke(currentActivity, index, text, lmaIconPath, lmaSelectedIconPath));
                        }
                    }

                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:index入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });

    }

    /**
     * Shows a modal popover on the current activity and replies with confirm and cancel flags:
     * confirm gives confirm true and cancel false, cancel the reverse, and the back key both
     * false. title and content must be strings when given, and showCancel must convert to a
     * boolean. Button texts may be at most four CJK characters wide; colours are passed on as
     * strings.
     */
    public void showModal(JSONObject param) {
        String bridgeid = param.optString("lmabridgeid");
        FragmentActivity activity;
        if (HybridCore.getInstance().isMiniAppMode()) {
            activity = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getCurrentActivity();
        } else {
            activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        }
        // The view is created before the checks; when a check fails it is never shown.
        LMAPopoverView modalView = new LMAPopoverView(activity);
        if (param.has("title")) {
            if (param.opt("title") instanceof String) {
                modalView.setTitle(param.optString("title"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[title]必须为string字符串");
                    return;
                }
            }
        } else {
            modalView.setTitle(null);
        }
        if (param.has("content")) {
            if (param.opt("content") instanceof String) {
                modalView.setContent(param.optString("content"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[content]必须为string字符串");
                    return;
                }
            }
        } else {
            modalView.setContent(null);
        }
        if (param.has("showCancel")) {
            Boolean isShow = BaseTool.toBoolean(param.opt("showCancel"));
            if (isShow != null) {
                modalView.showCancle(isShow);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[showCancel]必须为bool类型");
                    return;
                }
            }
        }
        if (param.has("cancelText")) {
            if (param.opt("cancelText") instanceof String) {
                String text = param.optString("cancelText");
                // With wordCount 4 the limit is 8 units, so four CJK characters or eight ASCII
                // letters pass and nine letters fail.
                if (!checkModalButtonText(text, 4)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelText]超过4个汉字字符");
                    }
                    return;
                }
                modalView.setCancelText(text);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelText]必须为string字符串");
                    return;
                }
            }
        }
        if (param.has("cancelColor")) {
            if (param.opt("cancelColor") instanceof String) {
                modalView.setCancelColor(param.optString("cancelColor"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelColor]必须为string字符串");
                    return;
                }
            }

        }
        if (param.has("confirmText")) {
            if (param.opt("confirmText") instanceof String) {
                String text = param.optString("confirmText");
                if (!checkModalButtonText(text, 4)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmText]字数超过4个汉字字符");
                    }
                    return;
                }
                modalView.setConfirmText(text);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmText]必须为string字符串");
                    return;
                }
            }
        }
        if (param.has("confirmColor")) {
            if (param.opt("confirmColor") instanceof String) {
                modalView.setConfirmColor(param.optString("confirmColor"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmColor]必须为string字符串");
                    return;
                }
            }
        }
        if (modalView.isShowing()) {
            modalView.dismiss();
        }
        // Each of the three outcomes sends exactly one success carrying its flags.
        modalView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
            @Override
            public void onCancel(JSONObject paramJson) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cancel", true);
                    jsonObject.put("confirm", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }

            @Override
            public void onConfirm(JSONObject paramJson) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("confirm", true);
                    jsonObject.put("cancel", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }

            @Override
            public void onBackButton() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cancel", false);
                    jsonObject.put("confirm", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }
        });
        modalView.showPopover();
    }

    /**
     * 汉字按 2 个字符计，其余按 1 个字符计，总数不超过 wordCount * 2 时通过
     */
    private boolean checkModalButtonText(String text, int wordCount) {
        boolean isPass = false;
        int textLength = 0;
        int charCount = text.length();
        for (int i = 0; i < charCount; i++) {
            char c = text.charAt(i);
            // Each char at or above 0x4E00 counts 2, any other 1. Example: two CJK characters plus
            // "OK" give 2 + 2 + 1 + 1 = 6.
            if (c >= 0x4E00 && c <= 0x29FA5) {
                textLength += 2;
            } else {
                textLength += 1;
            }
        }
        if (textLength <= wordCount * 2) {
            isPass = true;
        }
        return isPass;
    }

    /**
     * 开始下拉刷新
     *
     * @param param Key参数
     */
    public void startPullDownRefresh(final JSONObject param) {
        // Starts pull-down refresh on the named page, or on the current page when lmaPageid is
        // empty. param must not be null, and no result is sent.
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageManager pageManager;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                Object object;
                if (!TextUtils.isEmpty(finalPageId)) {
                    object = pageManager.getPage(finalPageId);
                } else {
                    object = pageManager.getCurrentPage();
                }
                if (object instanceof LMAFragment) {
                    ((LMAFragment) object).startPullDown();

                } else if (object instanceof LMAActivity) {
                    ((LMAActivity) object).startPullDown();
                }

            }
        });
    }

    /**
     * 停止当前页面下拉刷新。
     *
     * @param param Key参数
     */
    public void stopPullDownRefresh(JSONObject param) {
        // Stops pull-down refresh, with the same page lookup; param must not be null and no result
        // is sent.
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageManager pageManager;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                Object object;
                if (!TextUtils.isEmpty(finalPageId)) {
                    object = pageManager.getPage(finalPageId);
                } else {
                    object = pageManager.getCurrentPage();
                }
                if (object instanceof LMAFragment) {
                    ((LMAFragment) object).stopPullDown();

                } else if (object instanceof LMAActivity) {
                    ((LMAActivity) object).stopPullDown();
                }

            }
        });
    }

    /**
     * 动态设置 Window 背景色
     *
     * @param param Key参数: backgroundColor String 窗口背景色，如 #ffffff
     */
    public void setBackgroundColor(final JSONObject param) {
        // Nothing is sent or changed when backgroundColor is absent. A valid colour string is
        // saved as written in the page's mini-app config and the parsed value is applied; success
        // goes out before the UI work runs.
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        if (param.has("backgroundColor")) {
            int tmpcolor;
            Object colorobj = param.opt("backgroundColor");
            if (colorobj instanceof String) {
                try {
                    tmpcolor = Color.parseColor((String) colorobj);
                } catch (Exception e) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                    }
                    return;
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非字符串格式");
                    return;
                }
                tmpcolor = -1;
            }
            final int finalColor = tmpcolor;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager;
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    Object object;
                    if (!TextUtils.isEmpty(finalPageId)) {
                        object = pageManager.getPage(finalPageId);
                    } else {
                        object = pageManager.getCurrentPage();
                    }
                    // The raw string is saved rather than the parsed int, so the config keeps the
                    // caller's form, such as "#FFFFFF".
                    if (object instanceof LMAFragment) {
                        ((LMAFragment) object).save2MiniAppConfig("backgroundColor",
                                param.optString("backgroundColor", "#ffffff"));
                        ((LMAFragment) object).setBackgroundColor(finalColor);
                    } else if (object instanceof LMAActivity) {
                        ((LMAActivity) object).save2MiniAppConfig("backgroundColor"
                                , param.optString("backgroundColor", "#ffffff"));
                        ((LMAActivity) object).setBackgroundColor(finalColor);
                    }
                }
            });
            // Sent right after posting, before the page's background changes.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
        }
    }

    /**
     * 在当前页面显示或隐藏导航条加载动画。
     *
     * @param param Key参数：show Boolean 是否显示加载动画
     */
    public void showNavigationBarLoading(JSONObject param) {
        // Outside mini-app mode this returns without a reply. show must convert to a boolean;
        // success is sent before the loading indicator changes.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        if (param.has("show")) {
            Boolean isShow = BaseTool.toBoolean(param.opt("show"));
            if (isShow != null) {
                final boolean finalShow = isShow;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                        Object object;
                        if (!TextUtils.isEmpty(finalPageId)) {
                            object = pageManager.getPage(finalPageId);
                        } else {
                            object = pageManager.getCurrentPage();
                        }
                        if (object instanceof LMAFragment) {
                            ((LMAFragment) object).showNavbarLoading(finalShow);
                        } else if (object instanceof LMAActivity) {
                            ((LMAActivity) object).showNavbarLoading(finalShow);
                        }

                    }
                });
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]");
                }
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数[show]");
            }
        }
    }

    /**
     * 获取胶囊按钮位置信息
     *
     * @param param Key参数
     */
    public String getMenuButtonBoundingClientRectSync(JSONObject param) {
        // Returns the navigation-bar control rectangle of the bridge's current activity when it is
        // an ILMAPage and the rect is non-null; every other case returns a 10004 result string.
        if (HybridCore.getInstance().isMiniAppMode()) {
            String bridgeId = param.optString("lmabridgeid");
            FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity();
            if (activity instanceof ILMAPage) {
                JSONObject rect = ((ILMAPage) activity).getNavBarControlViewRect();
                if (rect != null) {
                    return new HSJSSyncResult().generateSuccessInfo(rect).toString();
                }
            }
        }
        return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:非小程序环境或获取失败").toString();
    }

    /**
     * 主动隐藏软键盘
     *
     * @param param Key参数
     */
    public void hideKeyboard(JSONObject param) {
        // Mini-app mode hides the keyboard through the ILMAPage container; otherwise through the
        // PageBaseActivity soft-input adapter when one exists. Success is sent in every case, even
        // when nothing was hidden.
        if (HybridCore.getInstance().isMiniAppMode()) {
            String bridgeId = param.optString("lmabridgeid");
            String pageId = param.optString("lmaPageid");
            FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity();
            if (activity instanceof ILMAPage) {
                ((ILMAPage) activity).hideKeyboard();
            }
        } else {
            FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if (activity instanceof PageBaseActivity) {
                if (((PageBaseActivity) activity).getSoftInputAdapter() != null) {
                    ((PageBaseActivity) activity).getSoftInputAdapter().hideSoftInputWindow();
                }
            }
        }
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 获取用户信息
     * 小程序模式下未获得用户信息授权时，会弹出授权弹窗。
     *
     * @param param Key参数
     */
    public void getUserInfo(final JSONObject param) {
        // Mini-app mode requires a logged-in user (a uid). With scope.userInfo already granted it
        // returns the host's user info; otherwise it shows an authorization dialog and replies
        // according to the choice. Outside mini-app mode the result is built from UserManager
        // fields directly.
        if (HybridCore.getInstance().isMiniAppMode()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final String bridgeid = param.optString("lmabridgeid");
                    JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeid);
                    String userId = "";
                    if (userInfo != null) {
                        userId = userInfo.optString("uid");
                    }

                    // No uid means no logged-in user, reported with 10003.
                    if (TextUtils.isEmpty(userId)) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据"
                                    + ":" + "用户未登录");
                        }
                        return;
                    }
                    // With scope granted, user info comes from the host process through the
                    // multi-process API; uid and token are removed before it is returned under
                    // userinfo. A failure while reading still sends success, with an empty object.
                    if ("granted".equals(LMAAuthManager.getInstance().getScopeAuth(bridgeid, userId, "scope.userInfo"))) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            String userInfoStr = LMAJSCoreManager.getInstance().getBridge(bridgeid)
                                    .getMultiProcessJSAPI().getUserInfo();
                            JSONObject objectInfo = new JSONObject(
                                    userInfoStr);
                            if (objectInfo.has("uid")) {
                                objectInfo.remove("uid");
                            }
                            if (objectInfo.has("token")) {
                                objectInfo.remove("token");
                            }
                            jsonObject.put("userinfo", objectInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                        }
                    } else {
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                        if (pageManager != null) {
                            final FragmentActivity currentActivity = pageManager.getCurrentActivity();
                            // A stale reference is cleared; a dialog still showing blocks a new
                            // one, and this call then gets no reply.
                            if (mUserInfoView != null && !mUserInfoView.isShowing()) {
                                mUserInfoView = null;
                            }
                            if (currentActivity != null && mUserInfoView == null) {
                                mUserInfoView = new LMAUserInfoView(bridgeid);
                                final String finalUserId = userId;
                                mUserInfoView.setButtonClickListener(new LMAUserInfoView.IButtonClickListener() {
                                    @Override
                                    public void onClick(int index) {
                                        // 1：用户授权，2：用户拒绝
                                        if (index == 1) {
                                            // A saved grant lets later calls skip the dialog. A
                                            // saved rejection does not, since only "granted" is
                                            // checked above, so the dialog appears again next
                                            // time.
                                            LMAAuthManager.getInstance().saveScopeAuth(bridgeid, finalUserId, "scope.userInfo", "granted");
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                String userInfoStr = LMAJSCoreManager.getInstance().getBridge(bridgeid)
                                                        .getMultiProcessJSAPI().getUserInfo();
                                                JSONObject objectInfo = new JSONObject(
                                                        userInfoStr);
                                                if (objectInfo.has("uid")) {
                                                    objectInfo.remove("uid");
                                                }
                                                if (objectInfo.has("token")) {
                                                    objectInfo.remove("token");
                                                }
                                                jsonObject.put("userinfo", objectInfo);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (mPluginCallback != null) {
                                                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                                            }
                                        } else if (index == 2) {
                                            LMAAuthManager.getInstance().saveScopeAuth(bridgeid, finalUserId, "scope.userInfo", "rejected");

                                            if (mPluginCallback != null) {
                                                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据"
                                                        + ":" + "被用户拒绝!");
                                            }
                                        }
                                        // Cleared after any click so the next request can open a
                                        // dialog.
                                        mUserInfoView = null;
                                    }
                                });
                                mUserInfoView.show(currentActivity);
                            }
                        }
                    }

                }
            });
        } else {
            // Null strings become "" and a null extraInfo an empty object; a gender outside 0, 1
            // and 2 becomes 0.
            JSONObject o = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                String nickName = UserManager.getNickname();
                String photoURL = UserManager.getPhotoURL();
                JSONObject extraInfo = UserManager.getExtraInfo();
                String country = UserManager.getCountry();
                String province = UserManager.getProvince();
                String city = UserManager.getCity();
                String language = UserManager.getLanguage();
                int gender = UserManager.getGender();
                jsonObject.put("nickname", nickName == null ? "" : nickName);
                jsonObject.put("photoURL", photoURL == null ? "" : photoURL);
                jsonObject.put("extraInfo", extraInfo == null ? new JSONObject() : extraInfo);
                jsonObject.put("country", country == null ? "" : country);
                jsonObject.put("province", province == null ? "" : province);
                jsonObject.put("city", city == null ? "" : city);
                jsonObject.put("language", language == null ? "" : language);
                jsonObject.put("gender", (gender == 0 || gender == 1 || gender == 2) ? gender : 0);
                o.put("userinfo", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(o);
            }
        }
    }
    /**
     * Portal url for opening a mini program; the target appId is appended as ?id=.
     */
    private static final String HSMiniProgramPortalId = "gmu://miniapp";
    /**
     * Bundle keys that carry the caller's uid and nickname to the opened mini program.
     */
    private static final String HSUserId = "lma_user_id";
    private static final String HSNickName = "lma_nick_name";

    /************************************************ navigateToMiniProgram ***************************************************/

    public void navigateToMiniProgram(final JSONObject param) {
        // Opens another mini program through the miniapp portal. The target receives the path as
        // lmajumpto and lmajumpquery, extraData as lmajumpdata, a referrer object, and in mini-app
        // mode also the caller's bridge id and component. The caller's uid and nickname ride in
        // the bundle. A return of 0 from openGmu sends success; anything else sends 10004.
        if(param==null||!param.has("appId")){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[appId]");
            }
            return;
        }
        String bridgeid = param.optString("lmabridgeid");
        JSONObject info = new JSONObject();
        JSONObject audienceConfig = MiniAppInfo.getConfig(bridgeid);

        final Object obj = param.opt("appId");
        String appId;
        if(obj instanceof String){
            appId = ((String)obj).trim();
        }else{
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]");
            }
            return;
        }
        if(TextUtils.isEmpty(appId)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]");
            }
            return;
        }
        // Asking for the mini program that is already current does nothing and sends no result.
        if (appId.equals(HybridCore.getInstance().getCurretnXUIKey())) {
            return;
        }
        String referrerAppId = "";
        // 跳哪个页面
        final String hsroutepath;
        if (param.has("path")) {
            Object hs = param.opt("path");
            if (hs instanceof String) {
                hsroutepath = (String) hs;
            } else {
                hsroutepath = "";
            }
        } else {
            hsroutepath = "";
        }
        // All spaces are removed, so "pages/a ?x=1" becomes "pages/a?x=1".
        String hspath = hsroutepath.replace(" ", "");
        // 第三方页面透传数据
        final JSONObject extraData;
        // extraData that is not a JSON object is ignored and replaced by an empty object below.
        if (param.has("extraData")) {
            Object extra = param.opt("extraData");
            if (extra instanceof JSONObject) {
                extraData = (JSONObject) extra;
            } else {
                extraData = null;
            }
        } else {
            extraData = null;
        }
        JSONObject patchParams = param.optJSONObject("params");
        if (patchParams == null) {
            patchParams = new JSONObject();
        }

        // standaloneMode 支持风格样式
        boolean standaloneMode = LMAJSCoreManager.getInstance().getBridge(bridgeid).getAppInfo().getDynamicConfig()
                .optBoolean("lmainmain", false);
        // standaloneMode defaults to true, and the caller may set it only when the bridge's
        // dynamic config has lmainmain true.
        boolean std = true;
        if (standaloneMode && param.opt("standaloneMode") instanceof Boolean) {
            std = param.optBoolean("standaloneMode");
        }
        try {
            patchParams.put("standaloneMode", std);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (param.has("animated")) {
            try {
                patchParams.put("animated", param.optBoolean("animated", true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (param.has("animationType")) {
            try {
                patchParams.put("animationType", param.optString("animationType", standaloneMode ? "right" : "bottom"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PageManager pageManager;
        if (HybridCore.getInstance().isMiniAppMode()) {
            pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
        } else {
            pageManager = HybridCore.getInstance().getPageManager();
        }
        if (pageManager != null) {
            try {
                if (HybridCore.getInstance().isMiniAppMode()) {
                    patchParams.put("fromAppId", bridgeid);
                    // When fromPackageType is 0 the referrer id is the part of the bridge id after
                    // its first '_', so "abc_123" gives "123", or the whole id when there is no
                    // '_'; otherwise the referrer appId stays empty.
                    if (audienceConfig.optInt("fromPackageType", 0) == 0) {
                        // 来源 appId 去掉 "_" 之前的前缀
                        int index = bridgeid.indexOf("_");
                        if (index != -1) {
                            referrerAppId = bridgeid.substring(index + 1);
                        } else {
                            referrerAppId = bridgeid;
                        }
                    }
                }
                // An empty path and the literal "null", in any case, both mean no target page.
                if (!TextUtils.isEmpty(hspath) && !"null".equalsIgnoreCase(hspath)) {
                    JSONObject jumpquery = new JSONObject();
                    // Example: "/pages/a/?k=v&n" gives lmajumpto "/pages/a" and lmajumpquery
                    // {"k":"v"}. A path URI.create cannot parse throws into the catch, which skips
                    // the remaining fields, but the open still goes ahead.
                    URI uri = URI.create(hspath);
                    String path = uri.getRawPath();
                    if (!TextUtils.isEmpty(path) && path.endsWith("/")) {
                        path = path.substring(0, path.lastIndexOf("/"));
                    }
                    patchParams.put("lmajumpto", path);
                    String query = uri.getRawQuery();
                    if (!TextUtils.isEmpty(query)) {
                        String[] split = query.split("&");
                        for (String str : split) {
                            String[] split2 = str.split("=");
                            if (split2.length > 1) {
                                jumpquery.put(split2[0], split2[1]);
                            }
                        }
                    }
                    patchParams.put("lmajumpquery", jumpquery);
                }

                if (HybridCore.getInstance().isMiniAppMode()) {
                    patchParams.put("openbyminiapp", true);
                }
                if (extraData == null) {
                    patchParams.put("lmajumpdata", new JSONObject());
                } else {
                    patchParams.put("lmajumpdata", extraData);
                }
                info.put("appId", referrerAppId);
                if (extraData == null) {
                    info.put("extraData", new JSONObject());
                } else {
                    info.put("extraData", extraData);
                }
                patchParams.put("lmajumpreferrerInfo", info);

                Activity activity = pageManager.getCurrentActivity();
                if (activity != null && HybridCore.getInstance().isMiniAppMode()) {
                    //携带来源页面component
                    patchParams.put("fromPageComponent", activity.getComponentName().toShortString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            // Mini-app mode reads the user from the host process; a failure leaves the bundle
            // without user entries, and the open continues.
            if (HybridCore.getInstance().isMiniAppMode()) {
                // 多进程
                try {
                    HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeid).getMultiProcessJSAPI();
                    String remote_userInfo = multiProcessJSAPI.getUserInfo();
                    JSONObject userInfoJSONObject = new JSONObject(remote_userInfo);
                    bundle.putString(HSUserId, userInfoJSONObject.optString("uid"));
                    bundle.putString(HSNickName, userInfoJSONObject.optString("nickname"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                bundle.putString(HSUserId, UserManager.getUid());
                bundle.putString(HSNickName, UserManager.getNickname());
            }
            int ret;
            if (!TextUtils.isEmpty(appId)) {
                ret = GmuManager.getInstance().openGmu(pageManager.getCurrentActivity(), HSMiniProgramPortalId + "?id=" + appId, patchParams, bundle);
            } else {
                ret = GmuManager.getInstance().openGmu(pageManager.getCurrentActivity(), HSMiniProgramPortalId, patchParams, bundle);
            }
            if (ret == 0) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:页面路由失败");
                }
            }
        }
    }

    /************************************************ navigateBackMiniProgram ***************************************************/

    public void navigateBackMiniProgram(final JSONObject param) {
        // Returns to the mini program that opened this one. When the current page was opened with
        // a fromAppId, the extra data and a referrer naming this bridge are written into that
        // caller's config before leaving. Outside mini-app mode nothing happens, and a null
        // manager also sends nothing.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }
        JSONObject extraData = null;
        if (param.has("extraData")) {
            Object data = param.opt("extraData");
            if (data instanceof JSONObject) {
                extraData = (JSONObject) data;
            }
        }
        String appId = param.optString("lmabridgeid");
        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(appId);
        if (pageManager != null) {
            Activity activity = pageManager.getCurrentActivity();
            // 带回 透传数据
            if (activity instanceof PageBaseActivity) {
                // fromAppId is the value navigateToMiniProgram put in the input params of the page
                // it opened.
                String fromAppId = ((PageBaseActivity) activity).getGMUInputParam().optString("fromAppId");
                if (!TextUtils.isEmpty(fromAppId)) {
                    JSONObject audienceConfig = MiniAppInfo.getConfig(fromAppId);
                    try {
                        // JSON null or absent extraData is stored as an empty object.
                        if (extraData == null || extraData == JSONObject.NULL) {
                            audienceConfig.put("lmajumpdata", new JSONObject());
                        } else {
                            audienceConfig.put("lmajumpdata", extraData);
                        }
                        JSONObject info = new JSONObject();
                        info.put("appId", appId);
                        if (extraData == null) {
                            info.put("extraData", new JSONObject());
                        } else {
                            info.put("extraData", extraData);
                        }
                        audienceConfig.put("lmajumpreferrerInfo", info);
                        MiniAppInfo.setConfig(fromAppId, audienceConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (activity instanceof ILMASplashPage) {
                ((ILMASplashPage) activity).navigateBackMiniapp();
            } else if (activity instanceof LMAActivity) {
                ((LMAActivity) activity).navigateBackMiniapp(param);
            }
            // Success is sent even when the activity is of neither handled type.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
        }
    }


    /********************************************************* 授权管理 ********************************************************/

    public void authorize(JSONObject param) {
        // Outside mini-app mode every scope is reported as already granted, status 0. Inside, a
        // logged-in user and a string scope are required; the host's wx.authorize decides the
        // outcome when registered, otherwise showAuthorizeView checks locally.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
            }
            return;
        }
        String bridgeId = param.optString("lmabridgeid");
        JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeId);
        String uid = "";
        if (userInfo != null) {
            uid = userInfo.optString("uid");
        }
        if (TextUtils.isEmpty(uid)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:用户未登录");
            }
            return;
        }
        if(!param.has("scope")||param.isNull("scope")){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
            }
            return;
        }
        final Object scopeObj = param.opt("scope");
        if(scopeObj==null){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
            }
            return;
        }
        if(!(scopeObj instanceof String)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
            }
            return;
        }
        final String scope = param.optString("scope");
        String description = "";
        if (param.has("description")) {
            final Object desObj = param.opt("description");
            if(desObj instanceof String){
                description = ((String)desObj).trim();
            }
        }
        final String tempDescription = description;
        try {
            HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeId).getMultiProcessJSAPI();
            if (multiProcessJSAPI != null && multiProcessJSAPI.globaljsisRegisterd("wx.authorize")) {
                // The callback key is this instance's hash code, so every call through the same
                // instance registers under the same key.
                final String callId = hashCode() + "";
                LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(callId, new IGMUGlobalJSCallback() {
                    @Override
                    public void onResult(JSONObject object) {
                        // Host results: "force" always shows the dialog, "granted" sends status 0,
                        // "refused" status 1, and "unknown" falls back to the local check; any
                        // other result sends nothing. A blank host description is replaced by the
                        // caller's.
                        String result = object.optString("result");
                        String description = object.optString("description").trim();
                        if(TextUtils.isEmpty(description)){
                            description = tempDescription;
                        }
                        if ("force".equals(result)) {
                            showAuthorizeView(scope, description, bridgeId, true);
                        } else if ("granted".equals(result)) {
                            JSONObject json = new JSONObject();
                            try {
                                // 已授权
                                json.put("status", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(json);
                            }
                        } else if ("refused".equals(result)) {
                            JSONObject json = new JSONObject();
                            try {
                                // 拒绝授权
                                json.put("status", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(json);
                            }
                        } else if ("unknown".equals(result)) {
                            showAuthorizeView(scope, description, bridgeId, false);
                        }
                    }
                });
                // The caller's params are changed in place: lmabridgeid becomes appId before the
                // arguments go to the host.
                param.remove("lmabridgeid");
                try {
                    param.put("appId", bridgeId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                multiProcessJSAPI.globaljsExecute("wx.authorize", param.toString(), false, callId);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached when the host has no wx.authorize or a RemoteException was logged.
        showAuthorizeView(scope, description, bridgeId, false);
    }

    // 展示授权弹框
    private void showAuthorizeView(String scope, final String des, final String bridgeId, boolean force) {
        JSONObject authUserInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeId);
        String uid = "";
        if (authUserInfo != null) {
            uid = authUserInfo.optString("uid");
        }
        final String userId = uid;
        if (!force) {
            if ("scope.userInfo".equals(scope)) {
                String status = LMAAuthManager.getInstance().getScopeAuth(bridgeId, userId, "scope.userInfo");
                if ("granted".equals(status)) {
                    // 已授权
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(json);
                    }
                    return;
                } else {
                    force = true;
                }
            } else {
                JSONObject json = new JSONObject();
                try {
                    // 未能识别的 直接拒绝
                    json.put("status", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(json);
                }
                return;
            }
        }
        if (force) {
            final String tempScope = scope;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeId);
                    if (pageManager != null) {
                        FragmentActivity activity = pageManager.getCurrentActivity();
                        // Same single-dialog rule as getUserInfo: a stale reference is dropped,
                        // and a dialog still showing blocks this one.
                        if (mUserInfoView != null && !mUserInfoView.isShowing()) {
                            mUserInfoView = null;
                        }
                        if (activity != null && mUserInfoView == null) {
                            mUserInfoView = new LMAUserInfoView(bridgeId);
                            mUserInfoView.setButtonClickListener(new LMAUserInfoView.IButtonClickListener() {
                                @Override
                                public void onClick(int buttonStatus) {
                                    String result = "";
                                    int status = -1;
                                    // A button value other than 1 or 2 saves an empty result and
                                    // sends status -1.
                                    if (buttonStatus == 1) {
                                        // 允许
                                        status = 3;
                                        result = "granted";
                                    } else if (buttonStatus == 2) {
                                        // 拒绝
                                        status = 4;
                                        result = "rejected";
                                    }
                                    // 存储授权信息
                                    LMAAuthManager.getInstance().saveScopeAuth(bridgeId, userId, tempScope, result);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("status", status);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                                    }

                                    mUserInfoView = null;
                                    // 调消费者授权
                                    try {
                                        // After the choice, a registered wx.setAuthorize in the
                                        // host is told the scope, user and result, and its reply
                                        // is sent through the shared callback as a further
                                        // success.
                                        HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeId).getMultiProcessJSAPI();
                                        if (multiProcessJSAPI != null && multiProcessJSAPI.globaljsisRegisterd("wx.setAuthorize")) {

                                            JSONObject jsonObject1 = new JSONObject();
                                            jsonObject1.put("appId", bridgeId);
                                            jsonObject1.put("scope", tempScope);
                                            jsonObject1.put("uid", userId);
                                            jsonObject1.put("result", result);
                                            // Here hashCode belongs to the click listener object,
                                            // not to this class.
                                            String callId = hashCode() + "";
                                            LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(callId, new IGMUGlobalJSCallback() {
                                                @Override
                                                public void onResult(JSONObject object) {
                                                    if (mPluginCallback != null) {
                                                        mPluginCallback.sendSuccessInfoJavascript(object,true);
                                                    }
                                                }
                                            });
                                            multiProcessJSAPI.globaljsExecute("wx.setAuthorize",
                                                    jsonObject1.toString(), false, callId);
                                        }
                                    } catch (RemoteException | JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mUserInfoView.show(activity, des);
                        }
                    }

                }
            });
        }
    }

    /********************************************************* 小程序内搜索 ********************************************************/

    public void search(JSONObject param) {
        // Checks keyword (a string) and pageIndex and pageSize (positive numbers), then searches
        // mini programs for the calling bridge.
        if (param == null || !param.has("keyword")||param.isNull("keyword")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[keyword必须非空]");
            }
            return;
        }
        if(!(param.opt("keyword") instanceof String)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:keyword必须为String");
            }
            return;
        }
        if (!param.has("pageIndex")||param.isNull("pageIndex")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[pageIndex必须非空]");
            }
            return;
        }
        if(!(param.opt("pageIndex") instanceof Number)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:pageIndex必须为number");
            }
            return;
        }
        // optInt truncates, so 0.5 becomes 0 and fails while 1.9 passes as 1.
        if(param.optInt("pageIndex")<=0){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[pageIndex]不能小于1");
            }
            return;
        }
        if (!param.has("pageSize")||param.isNull("pageSize")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[pageSize必须非空]");
            }
            return;
        }
        if(!(param.opt("pageSize") instanceof Number)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:pageSize必须为number");
            }
            return;
        }
        if(param.optInt("pageSize")<=0){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[pageSize]不能小于1");
            }
            return;
        }
        searchMini(param.optString("lmabridgeid"), param);
    }

  private void searchMini(String miniName, JSONObject param) {

    // Reshapes the service answer: each list entry keeps mpKey as id, showName as name, icon and
    // introduction, and count is copied; an answer without data or list fails with 10004.
    LMAUpdateManager.getInstance().searchMiniListForKeyWord(miniName, param, new IGMUServiceCallback() {
      @Override
      public void onResult(JSONObject data) {
        JSONArray jsonArray = null;
        try {
          if (data != null && data.has("data")) {
            data = data.optJSONObject("data");
            if (data != null && data.has("list")) {
              jsonArray = data.optJSONArray("list");

              JSONArray tempArray = new JSONArray();
              JSONObject jsonObject;

              JSONObject tempData = new JSONObject();
              if (jsonArray != null) {
                int size = jsonArray.length();
                JSONObject obj;
                for (int i = 0; i < size; i++) {
                  // A list entry that is not an object throws JSONException, and the whole result
                  // becomes 10004.
                  obj = jsonArray.getJSONObject(i);
                  jsonObject = new JSONObject();
                  jsonObject.put("id", obj.optString("mpKey"));
                  jsonObject.put("name", obj.optString("showName"));
                  jsonObject.put("icon", obj.optString("icon"));
                  jsonObject.put("introduction", obj.optString("introduction"));
                  tempArray.put(jsonObject);
                }
              }

              tempData.put("count", data.optInt("count"));
              tempData.put("list", tempArray);
              if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(tempData);
              }
            } else {
              if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:searchMiniprogram--list解析失败");
              }
            }
          } else {
            if (mPluginCallback != null) {
              mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:searchMiniprogram--data解析失败");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript((JSONObject) null, "10004", "API内部错误:" + e.getMessage());
          }
        }
      }
    });
  }
  /**
   * 小程序登录,请求授权用户登录
   *
   * @param param 接口入参
   */
  public void login(JSONObject param) {
    // Runs the host's wx.login, passing the bridge id as appId in place of lmabridgeid in the
    // caller's params. In mini-app mode the call crosses to the host process and its reply is
    // forwarded; otherwise the in-process global bridge runs it and appId is removed from the
    // reply. When no wx.login is registered the call fails with 10004.
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      // The key is this instance's hash code, shared by all calls through the same instance.
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        if (jsapi != null && jsapi.globaljsisRegisterd("wx.login")) {
          jsapi.globaljsExecute("wx.login", param.toString(), false, key);
        } else {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供小程序登录功能");
          }
        }
      } catch (RemoteException e) {
        // A RemoteException is only logged, and no reply is sent.
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.login")) {
        mGlobalJSBridgeInstance.execute("wx.login",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  data.remove("appId");
                  mPluginCallback.sendSuccessInfoJavascript(data, true);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供小程序登录功能");
        }
      }
    }
  }
  /**
   * 校验用户当前session_key是否有效
   *
   * @param param 接口入参
   */
  public void checkSession(JSONObject param) {
    // Same flow as login, for wx.checkSession, with its own failure text.
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        if (jsapi != null && jsapi.globaljsisRegisterd("wx.checkSession")) {
          jsapi.globaljsExecute("wx.checkSession", param.toString(), false, key);
        } else {
          if (mPluginCallback != null) {
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供校验会话功能");
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.checkSession")) {
        mGlobalJSBridgeInstance.execute("wx.checkSession",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  data.remove("appId");
                  mPluginCallback.sendSuccessInfoJavascript(data, true);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供校验会话功能");
        }
      }
    }
  }
  /**
   * 获取用户敏感信息
   *
   * @param param 接口入参
   */
  public void getSensitiveInfo(JSONObject param) {
    // scope must be a non-empty string. The rest follows login for wx.getSensitiveInfo; a null
    // multi-process API sends nothing, and the in-process reply is forwarded with the second flag
    // false where login and checkSession pass true.
    Object scope = param.opt("scope");
    if (scope == null || param.isNull("scope")) {
      // 参数为空
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
      }
      return;
    } else if (!(scope instanceof String)) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
      }
      return;
    } else if (TextUtils.isEmpty((String) scope)) {
      if (mPluginCallback != null) {
        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
      }
      return;
    }
    String tempBridgeId = param.optString("lmabridgeid");
    param.remove("lmabridgeid");
    try {
      param.put("appId", tempBridgeId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (HybridCore.getInstance().isMiniAppMode()) {
      String key = hashCode() + "";
      LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(key, new IGMUGlobalJSCallback() {
        @Override
        public void onResult(JSONObject data) {
          if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(data, true);
          }
        }
      });
      try {
        HSMultiProcessJSAPI jsapi = LMAJSCoreManager.getInstance().getBridge(tempBridgeId)
            .getMultiProcessJSAPI();
        if (jsapi != null) {
          if (jsapi.globaljsisRegisterd("wx.getSensitiveInfo")) {
            jsapi.globaljsExecute("wx.getSensitiveInfo", param.toString(), false, key);
          } else {
            if (mPluginCallback != null) {
              mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供获取敏感信息功能");
            }
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      IGMUGlobalJSBridge mGlobalJSBridgeInstance = GmuManager.getInstance().getGMUGlobalJSBridge();
      if (mGlobalJSBridgeInstance != null && mGlobalJSBridgeInstance.isRegistered("wx.getSensitiveInfo")) {
        mGlobalJSBridgeInstance.execute("wx.getSensitiveInfo",
            param,
            false,
            new IGMUGlobalJSCallback() {
              @Override
              public void onResult(JSONObject data) {
                if (mPluginCallback != null) {
                  data.remove("appId");
                  mPluginCallback.sendSuccessInfoJavascript(data, false);
                }
              }
            });
      } else {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:未提供获取敏感信息功能");
        }
      }
    }
  }

  /**
   * 退出小程序
   *
   * @param param 接口入参
   */
  public void exitMiniProgram(JSONObject param) {

    // Closes the current mini program, chosen by the current XUI key rather than lmabridgeid. A
    // non-empty extraData object is saved as JSON text under exitMiniInfo in the multi-process
    // store. Success is sent whether or not a host activity was found.
    if (!HybridCore.getInstance().isMiniAppMode()) {
      //退出小程序，必须在小程序模式下才可用
      return;
    }
    String appId = HybridCore.getInstance().getCurretnXUIKey();
    String extradata = null;

    if (param.has("extraData")) {
      Object temp = param.opt("extraData");
      JSONObject json = null;
      if (temp instanceof JSONObject) {
        json = (JSONObject) temp;
      }
      if (json != null && json != JSONObject.NULL) {//赋值extradata
        extradata = json.toString();
      }
    }
    if (!TextUtils.isEmpty(extradata)) {
      //将extraData保存在多进程数据中
      MultiProcessDataHelper.getInstance().set("exitMiniInfo",
          extradata);
    }
    PageManager currentPageManager = HybridCore.getInstance().getMiniAppPageManager(appId);
    if (currentPageManager != null) {
      FragmentActivity currentActivity = currentPageManager.getCurrentActivity();
      if (currentActivity instanceof ILMASplashPage) {
        ((ILMASplashPage) currentActivity).closeCurrentMiniapp();
      } else if (currentActivity instanceof LMAActivity) {
        ((LMAActivity) currentActivity).closeCurrentMiniapp();
      }
    }
    if (mPluginCallback != null) {
      mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
    }
  }

  /**
   * 添加导航条按钮
   *
   * @param param 接口入参
   *              .lmaPageid string
   *              .title string
   *              .icon string
   *              .position string
   */
  public void addNavigationBarButton(JSONObject param) {
    // Adds a left or right navigation-bar button from title and/or icon. No result is sent when
    // the button is placed; instead the stored callback sends success on each tap. For mini-app
    // fragment pages and for LMAActivity pages the button data is also saved in the page config.
    // Null params do nothing.
    if (param != null) {

      // The keys are tested first and the trimmed values next, so title "  " with no icon fails at
      // the second check.
      if (!param.has("icon") && !param.has("title")) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title或者icon不能同时为空]");
        }
        return;
      }
      String lmaPageid = param.has("lmaPageid") ? param.optString("lmaPageid") : null;
      String title = param.has("title") ? JOSNUtil.toString(param, "title") : "";
      if (!TextUtils.isEmpty(title)) {
        title = title.trim();
      }
      String iconBase64 = "";
      if (param.has("icon")) {
        iconBase64 = JOSNUtil.toString(param, "icon");
        if (!TextUtils.isEmpty(iconBase64)) {
          iconBase64 = iconBase64.trim();
        }
      }
      if (TextUtils.isEmpty(title) && TextUtils.isEmpty(iconBase64)) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title或者icon不能同时为空]");
        }
        return;
      }

      boolean isRightTag = true;
      // icon 可以是 http(s) 地址、base64:// 格式或 gmu 图标目录中的图标名
      Bitmap bitmap;
      if (iconBase64.startsWith("http:") || iconBase64.startsWith("https://")) {
        bitmap = ImageTool.getImageFromUrl(iconBase64);
        iconBase64 = "base64://" + ImageTool.bitmapToBase64(bitmap);
      } else if (iconBase64.startsWith("base64://")) {
        bitmap = ImageTool.base64ToBitmap(iconBase64.substring("base64://".length()));
      } else {
        // Any other value, including "" when only title is given, is looked up in the GMU icon
        // folder through the global current activity.
        FragmentActivity currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        bitmap = ImageTool.getImageFromGmuIconFolder(currentActivity, iconBase64);
        iconBase64 = "base64://" + ImageTool.bitmapToBase64(bitmap);
      }
      // With no title the icon must have produced a bitmap, else 10003.
      if (TextUtils.isEmpty(title) && (bitmap == null)) {
        if (mPluginCallback != null) {
          mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:");
        }
        return;
      }
      // The shared callback is stored under addLeftId or addRightId; each tap fetches it back and
      // sends success with the second flag true, so one registration answers every tap.
      if (param.has("position") && "left".equalsIgnoreCase(param.optString("position"))) {
        isRightTag = false;
        HSJSCallbackManager.getInstance().storeJSCallback("addLeftId", "addNavigationBarButton", null, mPluginCallback);
      } else {
        HSJSCallbackManager.getInstance().storeJSCallback("addRightId", "addNavigationBarButton", null, mPluginCallback);
      }
      final String tempPageId = lmaPageid;
      final String finalIconBase64Temp = iconBase64;
      final String finalTitleTemp = title;
      final boolean finalIsRightTag = isRightTag;
      final Bitmap finalBitmap = bitmap;
      myHandler.post(new Runnable() {
        @Override
        public void run() {
          PageManager manager;
          if (HybridCore.getInstance().isMiniAppMode()) {
            final String tempBridgeId = param.optString("lmabridgeid");
            if (!TextUtils.isEmpty(tempBridgeId)) {
              manager = HybridCore.getInstance().getMiniAppPageManager(tempBridgeId);
            } else {
              manager = HybridCore.getInstance().getPageManager();
            }
          } else {
            manager = HybridCore.getInstance().getPageManager();
          }
          Object page;
          if (!TextUtils.isEmpty(tempPageId)) {
            page = manager.getPage(tempPageId);
          } else {
            page = manager.getCurrentPage();
          }

          // putOpt skips null values, so a null icon or title is left out of the saved data.
          JSONObject data = new JSONObject();
          try {
            data.putOpt("navigationBar_btn_icon", finalIconBase64Temp);
            data.putOpt("navigationBar_btn_text", finalTitleTemp);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // For fragment pages nothing is done outside mini-app mode.
          if (page instanceof LMAFragment) { // fragment模式
            FragmentActivity activity = manager.getContainerActivity(page);
            if (HybridCore.getInstance().isMiniAppMode()) {
              if (finalIsRightTag) {
                ILMAPage lmapage = (ILMAPage) activity;
                // Right side: the listener is always set, but the button is drawn and saved only
                // when the container's own right control area is not visible, so a page with its
                // own right controls keeps them.
                lmapage.getNavigationBar().setRightListener(new LMANavBarLayout.RightBtnClcikListener() {
                  @Override
                  public void onClick(View view) {
                    IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addRightId", "addNavigationBarButton");
                    if (mCallback != null) {
                      mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                    }
                  }
                });
                // 右侧按钮区域不可见时才添加按钮
                if (activity instanceof ILMAPage) {
                  if (lmapage.getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                    ((LMAFragment) page).save2MiniAppConfig(
                        "navigationBar_right_item",
                        data);
                    lmapage.getNavigationBar().setNavBarBtn("right",
                        finalTitleTemp,
                        finalBitmap);
                  }
                }

              } else {
                // Left side has no visibility check; the button always takes the left slot.
                ILMAPage lmapage = (ILMAPage) activity;
                lmapage.getNavigationBar()
                    .setLeftListener(new LMANavBarLayout.LeftBtnClcikListener() {
                      @Override
                      public void onClick(View view) {
                        IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addLeftId", "addNavigationBarButton");
                        if (mCallback != null) {
                          mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                        }
                      }
                    });
                LMANavBarLayout navigationBar = lmapage.getNavigationBar();
                ((LMAFragment) page).save2MiniAppConfig(
                    "navigationBar_left_item",
                    data);
                if (activity instanceof ILMAPage) {
                  navigationBar.setNavBarBtn("left",
                      finalTitleTemp,
                      finalBitmap);
                }


              }
            }


          } else if (page instanceof LMAActivity) {
            // LMAActivity pages follow the same rules directly on the activity.
            LMAActivity lmaActivity = (LMAActivity) page;
            if (finalIsRightTag) {
              lmaActivity.getNavigationBar()
                  .setRightListener(new LMANavBarLayout.RightBtnClcikListener() {
                    @Override
                    public void onClick(View view) {
                      IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addRightId", "addNavigationBarButton");
                      if (mCallback != null) {
                        mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                      }

                    }
                  });
              if (lmaActivity.getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                // 右侧按钮区域不可见时才添加按钮
                lmaActivity.save2MiniAppConfig(
                    "navigationBar_right_item",
                    data);
                lmaActivity.getNavigationBar()
                    .setNavBarBtn("right", finalTitleTemp, finalBitmap);
              }

            } else {
              lmaActivity.getNavigationBar()
                  .setLeftListener(new LMANavBarLayout.LeftBtnClcikListener() {
                    @Override
                    public void onClick(View view) {
                      IPluginCallback mCallback = HSJSCallbackManager.getInstance().getJSCallback("addLeftId", "addNavigationBarButton");
                      if (mCallback != null) {
                        mCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                      }

                    }
                  });
              lmaActivity.save2MiniAppConfig(
                  "navigationBar_left_item",
                  data);
              lmaActivity.getNavigationBar()
                  .setNavBarBtn("left", finalTitleTemp, finalBitmap);

            }


          }

        }
      });


    }
  }

    /**
     * 移除导航栏按钮
     * @param params
     */
    public void removeNavigationBarButton(final JSONObject params){
        //定义页面id
        String lmaPageid = null;
        //定义是否移除右侧按钮
        boolean isRight = true;
        if(params != null) {
            if (params.has("lmaPageid")) {
                lmaPageid = params.optString("lmaPageid");
            }
            if (params.has("position")) {
                if ("left".equalsIgnoreCase(params.optString("position"))) {
                    isRight = false;
                }
            }
        }
        //供内部类使用的页面id和按钮位置
        String finalLmaPageid = lmaPageid;
        boolean finalIsRight = isRight;
        // Page resolution matches addNavigationBarButton, so a button is removed from the same
        // page it was added to.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                //定义页面管理类
                PageManager pageManager;
                //判断Lma模式
                if (HybridCore.getInstance().isMiniAppMode()) {
                    //获取lma内核id
                    String bridgeid = params.optString("lmabridgeid");
                    if(!TextUtils.isEmpty(bridgeid)){
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                    }else{
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                //定义页面
                Object iLmaPage;
                //判断页面id
                if (!TextUtils.isEmpty(finalLmaPageid)) {
                    iLmaPage = pageManager.getPage(finalLmaPageid);
                } else {
                    iLmaPage = pageManager.getCurrentPage();
                }
                if (iLmaPage instanceof LMAFragment) {
                    //获取fragment对应的activity
                    FragmentActivity containerActivity = pageManager.getContainerActivity(iLmaPage);
                    //删除小程序配置中的右按钮内容(需要先看看xml中有没有右按钮,有,就不管了)
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        // The right button is removed only when the container's right control area
                        // is hidden, the same rule used when adding it.
                        if (finalIsRight) {
                            if(containerActivity instanceof ILMAPage){
                                if(((ILMAPage) containerActivity).getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                                    //存配置
                                    ((LMAFragment) iLmaPage).save2MiniAppConfig("navigationBar_right_item", null);
                                    //移除标题栏上的右按钮
                                    ((ILMAPage) containerActivity).getNavigationBar().removeRightButton();
                                }
                            }
                        } else {
                            //获取标题栏
                            LMANavBarLayout titleBar = ((ILMAPage) containerActivity).getNavigationBar();
                            //存配置
                            ((LMAFragment) iLmaPage).save2MiniAppConfig("navigationBar_left_item", null);
                            //判断当前页面类型
                            if (containerActivity instanceof ILMAPage) {
                                //移除标题栏左侧按钮
                                titleBar.removeLeftButton();
                            }
                        }
                    }
                } else  if(iLmaPage instanceof LMAActivity) {
                    if (finalIsRight) {
                        if(((LMAActivity) iLmaPage).getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE){
                            //存配置
                            ((LMAActivity) iLmaPage).save2MiniAppConfig("navigationBar_right_item", null);
                            //移除标题栏上的右按钮
                            ((LMAActivity) iLmaPage).getNavigationBar().removeRightButton();
                        }
                    } else {
                        //存配置
                        ((LMAActivity) iLmaPage).save2MiniAppConfig("navigationBar_left_item", null);
                        //移除标题栏左侧按钮
                        ((LMAActivity) iLmaPage).getNavigationBar().removeLeftButton();
                    }
                }
            }
        });
        // Success is sent before the runnable runs, whether or not a button existed.
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 插入底部tabBar按钮
     * 不支持第六个按钮的添加
     *
     * @param params
     */
    public void insertTabBarItem(JSONObject params) {
        // Checks index (-1 to 4) and pagePath (a string), plus optional text, icons, jutting and
        // juttedPercent, then asks the bridge's LMATabBarManager to insert the item; its success
        // or failure callback decides the reply.
        try {
            JSONObject tabParams = new JSONObject();
            if (params != null) {
                //从params中取出各种属性值
                //定位参数
                if (params.has("index") && !params.isNull("index")) {
                    if (params.opt("index") instanceof Number) {
                        int index = params.optInt("index");
                        // Example: index 5 or -2 fails with 10004.
                        if (index < -1 || index >= 5) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null,
                                        "10004",
                                        "API内部错误:[index]超出有效范围");
                            }
                            return;
                        }

                        tabParams.put("index", index);
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null,
                                    "10002",
                                    "参数格式不正确:[index]必须为Number类型");
                        }
                        return;
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null,
                                "10001",
                                "缺少必要的参数:[index]必须非空");
                    }
                    return;
                }
                //页面路径
                if (params.has("pagePath") && !params.isNull("pagePath")) {
                    if (params.opt("pagePath") instanceof String) {
                        tabParams.put("pagePath", params.optString("pagePath"));
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null,
                                    "10002",
                                    "参数格式不正确:[pagePath]必须为String类型");
                        }
                        return;
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null,
                                "10001",
                                "缺少必要的参数:[pagePath]必须非空");
                    }
                    return;
                }
                //按钮上文字
                if (params.has("text")) {
                    // Optional fields of the wrong type are left out without an error, unlike
                    // index and pagePath.
                    if (params.opt("text") instanceof String) {
                        tabParams.put("text", params.optString("text"));
                    }
                }
                if (params.has("iconPath")) {
                    if (params.opt("iconPath") instanceof String) {
                        tabParams.put("iconPath", params.optString("iconPath"));
                    }
                }
                if (params.has("selectedIconPath")) {
                    if (params.opt("selectedIconPath") instanceof String) {
                        tabParams.put("selectedIconPath", params.optString("selectedIconPath"));
                    }
                }
                if (params.has("jutting")) {
                    if (params.opt("jutting") instanceof Boolean) {
                        tabParams.put("jutting", params.optBoolean("jutting"));
                    }
                }
                if (params.has("juttedPercent")) {
                    // A present but non-numeric juttedPercent becomes 0.375; when the key is
                    // absent nothing is set.
                    tabParams.put("juttedPercent", params.opt("juttedPercent") instanceof Number ? params.optDouble("juttedPercent") : 0.375);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
                }
                return;
            }
            LMATabBarManager.getInstance(params.optString("lmabridgeid")).insertItem(tabParams, new LMATabBarManager.IMpTabBarCall() {
                @Override
                public void success() {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                    }
                }

                @Override
                public void fail(String error_desc) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                    }
                }
            });
        } catch (Exception e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 全局配置中移除底部tabBar
     *
     * @param params
     */
    public void removeTabBarItem(JSONObject params) {
        // A numeric index removes that item through the manager's callback. A non-numeric index,
        // or no index at all, clears every tab and sends success at once; only the no-index case
        // passes true as the second flag.
        String bridgeid = params.optString("lmabridgeid");
        if (params.has("index") && !params.isNull("index")) {
            if (params.opt("index") instanceof Number) {
                int index = params.optInt("index");
                LMATabBarManager.getInstance(bridgeid).removeItem(index, new LMATabBarManager.IMpTabBarCall() {
                    @Override
                    public void success() {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }

                    @Override
                    public void fail(String error_desc) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                        }
                    }
                });
            } else {
                LMATabBarManager.getInstance(bridgeid).clearTabArray();
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }
        } else {
            //没有传值时,全部移除
            LMATabBarManager.getInstance(bridgeid).clearTabArray();
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(new JSONObject(), true);
            }
        }
    }

    /**
     * 更新底部tabBar
     *
     * @param params
     */
    public void updateTabBar(JSONObject params) {
        // immediate and disposable default to false and are honoured only as real Booleans. The
        // bridge's tab manager applies the stored changes and replies through its callback.
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        //立即刷新
        boolean immediate = false;
        if (params.has("immediate") && params.opt("immediate") instanceof Boolean) {
            immediate = params.optBoolean("immediate");
        }
        //是否一次配置修改
        boolean disposable = false;
        if (params.has("disposable") && params.opt("disposable") instanceof Boolean) {
            disposable = params.optBoolean("disposable");
        }
        String bridgeid = params.optString("lmabridgeid");

        LMATabBarManager.getInstance(bridgeid).update(immediate, disposable, new LMATabBarManager.IMpTabBarCall() {
            @Override
            public void success() {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }

            @Override
            public void fail(String error_desc) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                }
            }
        });
    }

    /**
     * 全局配置中还原底部tabBar
     *
     * @param params
     */
    public void revertTabBarItems(JSONObject params) {
        // Restores the bridge's tab bar through LMATabBarManager.revert; params must not be null.
        String bridgeid = params.optString("lmabridgeid");
        LMATabBarManager.getInstance(bridgeid).revert(new LMATabBarManager.IMpTabBarCall() {
            @Override
            public void success() {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }

            @Override
            public void fail(String error_desc) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                }
            }
        });
    }

    /**
     * 获取系统设置
     *
     * @param params
     * @return
     */
    public String getSystemSetting(JSONObject params) {
        // Returns the bluetooth, location and Wi-Fi switches and the device orientation as a
        // synchronous result; params is not read beyond the null check.
        if (params == null) {
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10001", "缺少必要的参数:unknow");
            return result.toString();
        }
        //蓝牙开关状态
        boolean bluetoothEnabled = BaseTool.getBlueToothStatus();
        //位置状态
        boolean locationEnabled = BaseTool.getLocationStatus(HybridCore.getInstance().getContext());
        //wifi状态
        boolean wifiEnabled = NetworkManager.getInstance().getWifiStatus(HybridCore.getInstance().getContext());
        //获取设备方向
        String deviceOrientation = BaseTool.getOrientation(HybridCore.getInstance().getContext());
        //成功回调的数据对象
        JSONObject systemSetting = new JSONObject();
        try {
            systemSetting.put("bluetoothEnabled", bluetoothEnabled);
            systemSetting.put("locationEnabled", locationEnabled);
            systemSetting.put("wifiEnabled", wifiEnabled);
            systemSetting.put("deviceOrientation", deviceOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HSJSSyncResult().generateSuccessInfo(systemSetting).toString();
    }

    /**
     * 获取网络类型
     *
     * @param params
     */
    public void getNetworkType(JSONObject params) {
        // Asks PhoneStateManager for the network state and replies from its callback;
        // hasSystemProxy is always included.
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }

        PhoneStateManager.getInstance().getMobilePhoneState(HybridCore.getInstance().getContext(), new PhoneStateManager.GetMobileNetInfoCallback() {
            @Override
            public void onGetMobileNetInfoResult(MobilePhoneState mobilePhoneState) {
                JSONObject data = new JSONObject();
                try {
                    String networkType = mobilePhoneState.getNetworkType();
                    data.put("networkType", networkType);
                    //无网络时，不返回信号强度属性
                    if (!networkType.equals("none")){
                        data.put("signalStrength", mobilePhoneState.getSignalStrength());
                    }
                    //返回是否有代理属性
                    data.put("hasSystemProxy", mobilePhoneState.isHasSystemProxy());

                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 获取应用授权设置
     *
     * @param params
     */
    public String getAppAuthorizeSetting(JSONObject params) {
        // Reports a state per permission category; categories that are not checked are reported as
        // "undefined". Camera, location (fine and coarse together), microphone and calendar come
        // from PermissionsHelper, and notifications from whether they are enabled.
        if (params == null) {
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10001", "缺少必要的参数:unknow");
            return result.toString();
        }

        JSONObject returnParams = new JSONObject();
        String status = "undefined";
        try {
            //获取相册权限
            returnParams.put("albumAuthorized", status);
            //获取蓝牙权限
            returnParams.put("bluetoothAuthorized", status);
            //获取相机权限
            returnParams.put("cameraAuthorized", getPermissionResult(new String[]{Manifest.permission.CAMERA}));
            //获取定位权限
            returnParams.put("locationAuthorized", getPermissionResult(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}));
            returnParams.put("locationReducedAccuracy", status);
            //获取麦克风权限
            returnParams.put("microphoneAuthorized", getPermissionResult(new String[]{Manifest.permission.RECORD_AUDIO}));
            //获取通知权限
            returnParams.put("notificationAuthorized", GmuUtils.isNotificationEnabled(HybridCore.getInstance().getContext()) ?"authorized":"denied");
            returnParams.put("notificationAlertAuthorized", status);
            returnParams.put("notificationBadgeAuthorized", status);
            returnParams.put("notificationSoundAuthorized", status);
            //获取日历权限
            returnParams.put("phoneCalendarAuthorized", getPermissionResult(new String[]{Manifest.permission.WRITE_CALENDAR}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HSJSSyncResult().generateSuccessInfo(returnParams).toString();
    }

    /**
     * A checkPermission result of 0 maps to "denied", any other value to "authorized".
     */
    private String getPermissionResult(String[] permission) {
        return PermissionsHelper.checkPermission(permission) == 0 ?"denied":"authorized";
    }

    //设置截屏录屏时的屏幕可视化效果
    public void setVisualEffectOnCapture(JSONObject params) {
        // Hides or shows the app in screenshots and recordings. visualEffect defaults to "none",
        // and only "hidden" and "none" pass. The choice is stored in the bridge's LmaApiData, then
        // FLAG_SECURE is added for "hidden" or cleared for "none" on the current activity's window
        // on the UI thread, and success follows.
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        String visualEffect = params.optString("visualEffect", "none");
        if (!visualEffect.equals("hidden") && !visualEffect.equals("none")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:invalid request data");
            }
            return;
        }
        LmaManager.getInstance(params.optString("lmabridgeid")).getLmaApiData().setVisualEffectOnCapture(visualEffect);

        Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            //首先判断是什么类型
            if (visualEffect.equals("hidden")) {
                //隐藏应用在截屏链，录屏链中的内容
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });

            } else if (visualEffect.equals("none")) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });
            }
        } else {
            // With no current activity the stored choice stays, but 10004 is sent.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }
    }

    /**
     * 显示操作菜单
     *
     * @param params
     */
    public void showActionSheet(JSONObject params) {
        // Shows up to six string items and replies with the tapped index. itemColor accepts the
        // usual hex forms plus #RRGGBBAA; a colour that fails to parse falls back to black instead
        // of failing.
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        if (!params.has("itemList")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[itemList]");
            }
            return;
        }
        JSONArray itemListJsonArray = params.optJSONArray("itemList");
        if (itemListJsonArray == null || itemListJsonArray.length() == 0) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[itemList]不能为空！");
            }
            return;
        }
        String alertText = JSONUtil.optString(params, "alertText", "");
        //按钮颜色 传入的9位颜色为#RRGGBBAA，安卓需要#AARRGGBB
        String itemColorStr = params.optString("itemColor", "#000000");
        //颜色类型转换 Color.parseColor不支持rgba模式
        int itemColor;
        try {
            // Example: "#FF000080" becomes "#80FF0000". Every 9-character value is reordered this
            // way.
            itemColorStr = itemColorStr.length() == 9 ?
                    "#" + itemColorStr.substring(7) + itemColorStr.substring(1, 7) :
                    itemColorStr;
            itemColor = Color.parseColor(itemColorStr);
        } catch (IllegalArgumentException e) {//捕获异常，默认为黑色
            LogUtils.e("HSLight", e.getMessage());
            itemColor = Color.BLACK;
        }

        // Checked after the colour, so a bad colour never hides an over-long list.
        if (itemListJsonArray.length() > 6) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[itemList]的长度最大不得超过6！");
            }
            return;
        }
        final String pageId = params.optString("lmaPageid");

        String bridgeid = params.optString("lmabridgeid");

        // An unknown page falls back to the global current activity; a fragment uses its activity,
        // and any other object is cast to Activity.
        Object iLmaPage = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getPage(pageId);
        Activity currActivity;
        if (iLmaPage == null) {
            currActivity = HybridCore.getInstance().getCurrentActivity();
        } else {
            if (iLmaPage instanceof LMAFragment) {
                currActivity = ((LMAFragment) iLmaPage).getActivity();
            } else {
                currActivity = (Activity) iLmaPage;
            }
        }

        int finalItemColor = itemColor;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 创建 ActionSheet
                LmaActionSheet actionSheet = new LmaActionSheet(currActivity);
                actionSheet.setTitle(alertText);
                actionSheet.setOnClickListener(new LmaActionSheet.IActionSheetOnClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Each tap replies through a new HSJSBridgeCallback made from the call's
                        // callbackid, page and bridge, not through the shared callback, so the
                        // answer reaches this call's JavaScript.
                        String callbackid = params.optString("callbackid");
                        IPluginCallback iPluginCallback = new HSJSBridgeCallback(callbackid, pageId, bridgeid);
                        //拼接返回结果
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("tapIndex", position);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        iPluginCallback.sendSuccessInfoJavascript(jsonObject);
                    }
                });

                // 从 JSONArray 中获取项目并添加到 ActionSheet
                for (int i = 0; i < itemListJsonArray.length(); i++) {
                    Object item = itemListJsonArray.opt(i);
                    // Non-string items are skipped but keep their index, so tapIndex matches the
                    // position in itemList: ["a", 5, "b"] shows a and b with indexes 0 and 2.
                    if (item != null && item instanceof String) {
                        actionSheet.addActionSheetItem(new ActionSheetItem((String) item, i, finalItemColor));
                    }
                }
                // 显示 ActionSheet
                actionSheet.show();
            }
        });
    }


    /**
     * Turns on the unload alert for the named page by calling its setEnableAlertBeforeUnload(true,
     * message) through reflection; back reads these values when the user leaves. message must be
     * present and non-blank after trimming. Outside mini-app mode nothing is sent.
     */
    public void enableAlertBeforeUnload(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }

        if(!params.has("message")){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[message]");
            }
            return;
        }

       String message = JSONUtil.optString(params,"message").trim();
        if(TextUtils.isEmpty(message)){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[message]");
            }
            return;
        }


        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        Object page = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getPage(pageId);
        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }
        try {
            Method method = page.getClass().getMethod("setEnableAlertBeforeUnload", boolean.class, String.class);
            if (method != null) {
                method.invoke(page, true,message);
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }




    /**
     * Turns the unload alert off with (false, ""), using the same lookup and reflection as
     * enableAlertBeforeUnload; only the ids are read.
     */
    public void disableAlertBeforeUnload(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }
        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        Object page = HybridCore.getInstance().getMiniAppPageManager(
                bridgeId).getPage(pageId);
        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }
        try {
            Method method = page.getClass().getMethod("setEnableAlertBeforeUnload", boolean.class, String.class);
            if (method != null) {
                method.invoke(page, false,"");
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }





    /**
     * Sets the pull-down refresh style to "light" or "dark" through the page's
     * setRefreshViewStyle(String). The page is looked up before textStyle is checked, so an
     * unknown page gives 10004 even when textStyle is also wrong.
     */
    public void setBackgroundTextStyle(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }
        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        Object page = HybridCore.getInstance().getMiniAppPageManager(
                bridgeId).getPage(pageId);

        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }


        if(!params.has("textStyle")){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[textStyle]");
            }
            return;
        }

        String textStyle = JSONUtil.optString(params, "textStyle").trim();
        if(TextUtils.isEmpty(textStyle) || (!"light".equals(textStyle) && !"dark".equals(textStyle))){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[textStyle]");
            }
            return;
        }

        try {
            Method method = page.getClass().getMethod("setRefreshViewStyle", String.class);
            if (method != null) {
                method.invoke(page, textStyle);
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }




    /**
     *设置屏幕常亮
     */
    public void setKeepScreenOn(JSONObject params) {

        // Stores keepScreenOn in the bridge's dynamic config as lmascreenon, then calls the
        // current page's no-argument setScreenOnOff on the UI thread; the value reaches the page
        // only through that config. Success is sent before the runnable runs, so a missing page or
        // method can add a 10004 after it.
        if(!params.has("keepScreenOn")){
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[keepScreenOn]");
                return;
            }
            return;
        }

        // The key is known to exist here, so the false default applies only to values JSONUtil
        // cannot read as a boolean.
        final boolean keepScreenOn = JSONUtil.optBoolean(params,"keepScreenOn",false);

        final String bridgeId = JSONUtil.optString(params, "lmabridgeid");
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);
        if (bridge != null) {
            bridge.getAppInfo().setDynamicConfig("lmascreenon", keepScreenOn);
        }
        new MyHandler().post(new Runnable() {
            @Override
            public void run() {
                Object page = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentPage();
                if (page == null) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004",
                                "API内部错误:" + "unknown");
                    }
                    return;
                }
                try {
                    Method method = page.getClass().getMethod("setScreenOnOff");
                    if (method != null) {
                        method.invoke(page);
                    }
                }catch (Exception e){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004",
                                "API内部错误:" + e.getMessage());
                    }
                    return;
                }
            }
        });
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }






    /**
     * 开启调试
     */
    public void setEnableDebug(JSONObject params) {
        /**
         * debug(bool): enable debug mode
         * */
        String bridgeId = params.optString("lmabridgeid");
        // debug defaults to false and syncConsoleLog to true; both are stored per bridge in
        // LmaApiData.
        boolean debugEnable = JSONUtil.optBoolean(params, "debug", false);
        boolean syncConsoleLog = JSONUtil.optBoolean(params, "syncConsoleLog", true);

        // A null LmaManager is reported as 10004 with an empty description.
        LmaManager lmaManager = LmaManager.getInstance(bridgeId);
        if (null != lmaManager) {
            lmaManager.getLmaApiData().setDebugEnable(bridgeId, debugEnable);
            lmaManager.getLmaApiData().setSyncConsoleLog(bridgeId, syncConsoleLog);

            sendSuccessInfoJavascript(new JSONObject());
        } else
            send10004FailInfoJavascript("");
    }



    /**
     * Sends a success through the shared callback when one is set.
     */
    private void sendSuccessInfoJavascript(JSONObject jsonObj) {
        if (null != mPluginCallback)
            mPluginCallback.sendSuccessInfoJavascript(jsonObj);
    }

    /**
     * Sends a 10004 failure with the given description appended to the internal-error text.
     */
    private void send10004FailInfoJavascript(String description) {
        if (null != mPluginCallback)
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API内部错误:" + description);
    }





    /**
     * 添加手机通讯录联系人
     */
    public void addPhoneContact(JSONObject params) {
        // firstName is required and must be a string; every other field is taken only when it is a
        // string and becomes "" otherwise. The values go to showContactActionSheet, which lets the
        // user choose a new or an existing contact.
        if (!params.has("firstName")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[firstName]");
            }
            return;
        }
        if (!(params.opt("firstName") instanceof String)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:firstName必须为String类型");
            }
            return;
        }

        String firstName = params.optString("firstName");

        String nickName ;
        String lastName ;
        String middleName ;
        String remark ;
        String phoneNumber ;
        String weChatNumber;

        String addressCountry ;
        String addressState;
        String addressCity;
        String addressStreet;
        String addressPostalCode ;
        String organization ;
        String title ;
        String workFaxNumber;
        String workPhoneNumber;
        String hostNumber ;
        String email;

        String url ;
        String workAddressCountry ;
        String workAddressState ;
        String workAddressCity ;
        String workAddressStreet ;
        String workAddressPostalCode ;
        String homeFaxNumber ;
        String homePhoneNumber ;
        String homeAddressCountry ;
        String homeAddressState ;
        String homeAddressCity ;
        String homeAddressStreet ;
        String homeAddressPostalCode;



        if(params.opt("nickName") instanceof String){
            nickName = params.optString("nickName");
        }else {
            nickName = "";
        }
        if(params.opt("lastName") instanceof String){
            lastName = params.optString("lastName");
        }else
            lastName = "";

        if(params.opt("middleName") instanceof String){
            middleName = params.optString("middleName");
        }else
            middleName = "";
        if(params.opt("remark") instanceof String){
            remark = params.optString("remark");
        }else
            remark = "";
        // The input key mobilePhoneNumber feeds phoneNumber.
        if(params.opt("mobilePhoneNumber") instanceof String){
            phoneNumber = params.optString("mobilePhoneNumber");
        }else
            phoneNumber = "";
        if(params.opt("weChatNumber") instanceof String){
            weChatNumber = params.optString("weChatNumber");
        }else
            weChatNumber = "";
        if(params.opt("addressCountry") instanceof String){
            addressCountry = params.optString("addressCountry");
        }else
            addressCountry = "";
        if(params.opt("addressState") instanceof String){
            addressState = params.optString("addressState");
        }else
            addressState = "";

        if(params.opt("addressCity") instanceof String){
            addressCity = params.optString("addressCity");
        }else
            addressCity = "";

        if(params.opt("addressStreet") instanceof String){
            addressStreet = params.optString("addressStreet");
        }else
            addressStreet = "";


        if(params.opt("addressPostalCode") instanceof String){
            addressPostalCode = params.optString("addressPostalCode");
        }else
            addressPostalCode = "";

        if(params.opt("organization") instanceof String){
            organization = params.optString("organization");
        }else
            organization = "";

        if(params.opt("title") instanceof String){
            title = params.optString("title");
        }else
            title = "";

        if(params.opt("workFaxNumber") instanceof String){
            workFaxNumber = params.optString("workFaxNumber");
        }else
            workFaxNumber = "";

        if(params.opt("workPhoneNumber") instanceof String){
            workPhoneNumber = params.optString("workPhoneNumber");
        }else
            workPhoneNumber = "";

        if(params.opt("hostNumber") instanceof String){
            hostNumber = params.optString("hostNumber");
        }else
            hostNumber = "";

        if(params.opt("email") instanceof String){
            email = params.optString("email");
        }else
            email = "";


        if(params.opt("url") instanceof String){
            url = params.optString("url");
        }else
            url = "";
        if(params.opt("workAddressCountry") instanceof String){
            workAddressCountry = params.optString("workAddressCountry");
        }else
            workAddressCountry = "";

        if(params.opt("workAddressState") instanceof String){
            workAddressState = params.optString("workAddressState");
        }else
            workAddressState = "";

        if(params.opt("workAddressCity") instanceof String){
            workAddressCity = params.optString("workAddressCity");
        }else
            workAddressCity = "";


        if(params.opt("workAddressStreet") instanceof String){
            workAddressStreet = params.optString("workAddressStreet");
        }else
            workAddressStreet = "";


        if(params.opt("workAddressPostalCode") instanceof String){
            workAddressPostalCode = params.optString("workAddressPostalCode");
        }else
            workAddressPostalCode = "";


        if(params.opt("homeFaxNumber") instanceof String){
            homeFaxNumber =  params.optString("homeFaxNumber");
        }else
            homeFaxNumber = "";


        if(params.opt("homePhoneNumber") instanceof String){
            homePhoneNumber =  params.optString("homePhoneNumber");
        }else
            homePhoneNumber = "";

        if(params.opt("homeAddressCountry") instanceof String){
            homeAddressCountry = params.optString("homeAddressCountry");
        }else
            homeAddressCountry = "";

        if(params.opt("homeAddressState") instanceof String){
            homeAddressState = params.optString("homeAddressState");
        }else
            homeAddressState = "";

        if(params.opt("homeAddressCity") instanceof String){
            homeAddressCity = params.optString("homeAddressCity");
        }else
            homeAddressCity = "";
        if(params.opt("homeAddressStreet") instanceof String){
            homeAddressStreet = params.optString("homeAddressStreet");
        }else
            homeAddressStreet = "";
        if(params.opt("homeAddressPostalCode") instanceof String){
            homeAddressPostalCode = params.optString("homeAddressPostalCode");
        }else
            homeAddressPostalCode = "";



        showContactActionSheet(
                 firstName
                ,nickName
                ,lastName
                ,middleName
                ,remark
                ,phoneNumber
                ,weChatNumber
                ,addressCountry
                ,addressState
                ,addressCity
                ,addressStreet
                ,addressPostalCode
                ,organization
                ,title
                ,workFaxNumber
                ,workPhoneNumber
                ,hostNumber
                ,email
                ,url
                ,workAddressCountry
                ,workAddressState
                ,workAddressCity
                ,workAddressStreet
                ,workAddressPostalCode
                ,homeFaxNumber
                ,homePhoneNumber
                ,homeAddressCountry
                ,homeAddressState
                ,homeAddressCity
                ,homeAddressStreet
                ,homeAddressPostalCode
        );


    }





    /**
     * Shows two choices and forwards all fields to ContactUtil.addContact, with false for a new
     * contact and true for adding to an existing one. After either call, the current activity gets
     * a result hook that sends success when REQUEST_ADD_CONTACT_CODE returns.
     */
    private void showContactActionSheet(
             String  firstName
            , String  nickName
            , String  lastName
            , String  middleName
            , String  remark
            , String  phoneNumber
            , String  weChatNumber
            , String  addressCountry
            , String  addressState
            , String  addressCity
            , String  addressStreet
            , String  addressPostalCode
            , String  organization
            , String  title
            , String  workFaxNumber
            , String  workPhoneNumber
            , String  hostNumber
            , String  email
            , String  url
            , String  workAddressCountry
            , String  workAddressState
            , String  workAddressCity
            , String  workAddressStreet
            , String  workAddressPostalCode
            , String  homeFaxNumber
            , String  homePhoneNumber
            , String  homeAddressCountry
            , String  homeAddressState
            , String  homeAddressCity
            , String  homeAddressStreet
            , String  homeAddressPostalCode
    ) {
        LmaActionSheet    actionSheet = new LmaActionSheet(HybridCore.getInstance().getCurrentActivity());

        ActionSheetItem actionSheetItem1 = new ActionSheetItem("创建新联系人", CONTACT_NEW, Color.BLACK);
        ActionSheetItem actionSheetItem2 = new ActionSheetItem("添加到现有联系人", CONTACT_EDIT, Color.BLACK);
        actionSheet.addActionSheetItem(actionSheetItem1);
        actionSheet.addActionSheetItem(actionSheetItem2);
        actionSheet.show();
        actionSheet.setOnClickListener(new LmaActionSheet.IActionSheetOnClickListener() {
            @Override
            public void onClick(int tag) {
                if (tag == CONTACT_NEW) {
                    ContactUtil.addContact(false
                            ,firstName
                            ,nickName
                            ,lastName
                            ,middleName
                            ,remark
                            ,phoneNumber
                            ,weChatNumber
                            ,addressCountry
                            ,addressState
                            ,addressCity
                            ,addressStreet
                            ,addressPostalCode
                            ,organization
                            ,title
                            ,workFaxNumber
                            ,workPhoneNumber
                            ,hostNumber
                            ,email
                            ,url
                            ,workAddressCountry
                            ,workAddressState
                            ,workAddressCity
                            ,workAddressStreet
                            ,workAddressPostalCode
                            ,homeFaxNumber
                            ,homePhoneNumber
                            ,homeAddressCountry
                            ,homeAddressState
                            ,homeAddressCity
                            ,homeAddressStreet
                            ,homeAddressPostalCode);
                }  else if(tag == CONTACT_EDIT) {
                    ContactUtil.addContact(true
                            ,firstName
                            ,nickName
                            ,lastName
                            ,middleName
                            ,remark
                            ,phoneNumber
                            ,weChatNumber
                            ,addressCountry
                            ,addressState
                            ,addressCity
                            ,addressStreet
                            ,addressPostalCode
                            ,organization
                            ,title
                            ,workFaxNumber
                            ,workPhoneNumber
                            ,hostNumber
                            ,email
                            ,url
                            ,workAddressCountry
                            ,workAddressState
                            ,workAddressCity
                            ,workAddressStreet
                            ,workAddressPostalCode
                            ,homeFaxNumber
                            ,homePhoneNumber
                            ,homeAddressCountry
                            ,homeAddressState
                            ,homeAddressCity
                            ,homeAddressStreet
                            ,homeAddressPostalCode);

                }



                // The current activity must be a PageBaseActivity for this cast; the hook answers
                // only for REQUEST_ADD_CONTACT_CODE.
                PageBaseActivity pageBaseActivity = (PageBaseActivity) HybridCore.getInstance().getCurrentActivity();
                pageBaseActivity.setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == REQUEST_ADD_CONTACT_CODE) {
                            sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });
            }
        });
    }




    /**
     * 获取屏幕亮度
     */
    public void getScreenBrightness (JSONObject params) {
        // Returns a brightness from 0 to 1: the value setScreenBrightness saved in the bridge's
        // dynamic config when present, else the system brightness (0 to 255) divided by 255, so
        // 204 gives 0.8. The -1 start value marks nothing saved.
        final JSONObject screenBrightnessResult = new JSONObject();
        try{
            float screenBrightnessValue = -1;
            String bridgeId = JSONUtil.optString(params, "lmabridgeid");
            ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);

            if (bridge != null) {

                JSONObject dynamicConfig =bridge.getAppInfo().getDynamicConfig();

                if(dynamicConfig != null && dynamicConfig.has("lmascreenbrightness")){
                    String screenBrightness =dynamicConfig.optString("lmascreenbrightness");
                    screenBrightnessValue = Float.parseFloat(screenBrightness);
                }

            }
            if (screenBrightnessValue == -1)
            {
                screenBrightnessValue =  ScreenUtils.getScreenBrightness() / 255.0f;
                screenBrightnessResult.put("value", screenBrightnessValue);
                if (null != mPluginCallback)
                    mPluginCallback.sendSuccessInfoJavascript(screenBrightnessResult);
                return;
            }

            screenBrightnessResult.put("value", screenBrightnessValue);
            if (null != mPluginCallback)
                mPluginCallback.sendSuccessInfoJavascript(screenBrightnessResult);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * 设置屏幕亮度
     */
    public void setScreenBrightness (JSONObject params) {

        // value must be a number. It is clamped to 0 to 1 (1.5 gives 1, -0.2 gives 0), saved as
        // lmascreenbrightness for getScreenBrightness, and applied on the current activity's UI
        // thread. Success is sent without waiting for the change.
        if (!params.has("value"))
        {
            if (null != mPluginCallback)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[value]");
            return;
        }

        if (!(params.opt("value") instanceof Number))
        {
            if (null != mPluginCallback)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:value必须为Number类型");
            return;
        }

        // Parsed from the number's text, so 0.75 becomes "0.75" and then 0.75f.
        float screenBrightnessValue = Float.parseFloat(params.optString("value"));
        if (screenBrightnessValue <= 0)
            screenBrightnessValue = 0;
        else if (screenBrightnessValue >= 1)
            screenBrightnessValue = 1;

        String bridgeId = JSONUtil.optString(params, "lmabridgeid");
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);
        if (bridge != null) {
            bridge.getAppInfo().setDynamicConfig("lmascreenbrightness", screenBrightnessValue);
        }

        final float finalScreenBrightnessValue = screenBrightnessValue;


        HybridCore.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.changeAppBrightness(finalScreenBrightnessValue);
            }
        });

        sendSuccessInfoJavascript(new JSONObject());
    }
}
