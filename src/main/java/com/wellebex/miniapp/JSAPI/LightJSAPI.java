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

public class LightJSAPI {

    // Handler bound to the main looper.
    private static class MyHandler extends Handler {
        public MyHandler() {
            super(Looper.getMainLooper());
        }
    }

    public static final int CONTACT_EDIT = 1001;
    public static final int CONTACT_NEW = 1000;
    public static final int REQUEST_ADD_CONTACT_CODE = 102;
    private static IPluginCallback mPluginCallback = null;
    private static LMAUserInfoView mUserInfoView;
    private final MyHandler myHandler = new MyHandler();

    public static void setPluginCallback(IPluginCallback callback) {
        LightJSAPI.mPluginCallback = callback;
    }

    public void setNavigationBarTitle(final JSONObject params) {
        try {
            if (params == null || !params.has("title") || params.isNull("title")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数[title]");
                }
                return;
            }
            final String finalTitle = JOSNUtil.toString(params, "title");
            if (finalTitle == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确[title]");
                }
                return;
            }
            String pageId = null;
            if (params.has("lmaPageid")) {
                pageId = params.optString("lmaPageid");
            }
            final String finalPageId = pageId;
            if (mPluginCallback != null) {
                // Success is reported before the title is applied. Work posted to the main thread
                // can therefore no longer report a failure to JavaScript.
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
            // View changes must run on the main thread, so the update is posted there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pm;
                    // In mini-app mode, a bridge id picks that mini-app's page manager. Without
                    // one, the global manager is used.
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
                    // An explicit lmaPageid targets that page. Otherwise the current page is used.
                    if (!TextUtils.isEmpty(finalPageId)) {
                        obj = pm.getPage(finalPageId);
                    } else {
                        obj = pm.getCurrentPage();
                    }
                    // The title is saved to the page config as well as the live bar, so the page
                    // keeps it when its config is re-read.
                    if (obj instanceof LMAFragment) {
                        FragmentActivity activity = pm.getContainerActivity(obj);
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
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    public void setNavigationBarColor(final JSONObject params) {
        try {
            String backgroundColor;
            String frontColor;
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
                    // A leading '#' is required, so color names that Color.parseColor would also
                    // accept are refused.
                    if (TextUtils.isEmpty(backgroundColor) || backgroundColor.charAt(0) != '#') {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]");
                        }
                        return;
                    }
                    // This is parsed only to validate the value. An unparsable value is caught
                    // below and reported as 10002.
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
                // Only pure white or pure black, in any letter case, is accepted. They map to the
                // text styles "white" and "black".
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
                // Success is sent before the colors are applied. A null page manager later sends a
                // second, failing callback.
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
                        // The page manager can be gone by the time the posted task runs.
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
                        // This cannot throw here, because the same string already passed
                        // parseColor above.
                        int color = Color.parseColor(finalValue);
                        FragmentActivity activity = pm.getContainerActivity(obj);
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
                                // In GMU mode the text style is saved as explicit title, button
                                // and back-button values, matching the colors applied to the
                                // header below.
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
                                if (activity instanceof PageBaseActivity) {
                                    ((PageBaseActivity) activity).getBaseLayout().setStausBarColor(color);
                                    ((PageBaseActivity) activity).getHeader().setBackgroundColor(color);
                                    if ("black".equals(finalTextStyle)) {
                                        ((PageBaseActivity) activity).getHeader().setTitleColor(0xff000000);
                                        ((PageBaseActivity) activity).getHeader().setSecondTitleColor(0xff000000);
                                        ((PageBaseActivity) activity).getHeader().setButtonColor(0xff000000);
                                        Drawable drawable = GmuUtils.getDrawable(activity, GmuManager.getInstance().getGMUIconDirectory("miniapp_top_back_black"));
                                        // The back button drawable and its file name change only
                                        // if the icon is found. Otherwise the previous button
                                        // stays as it was.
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
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    public void openGmu(JSONObject params) {
        try {
            // While the app is in the background, the request is cached for later with the
            // "openGmu" tag and nothing is sent back to JavaScript yet.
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
            // Outside mini-app mode, the current activity of the mini-app page manager decides the
            // default. Any LMA container yields "miniapp", and anything else yields "lightweb".
            String defaultGmu = HybridCore.getInstance().isMiniAppMode() ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMAInMainActivity ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMABaseActivity ? "miniapp" : (HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity() instanceof LMAActivity ? "miniapp" : "lightweb")));
            String gmuName = params.optString("gmuName", defaultGmu);
            JSONObject inputParam = params.optJSONObject("params");
            final String startPage = inputParam.optString("startPage");
            boolean history = inputParam.optBoolean("history", true);
            Bundle param = new Bundle();
            // "lost" counts as a missing gmuName and is reported as 10001.
            if ("lost".equals(gmuName)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[gmuName]");
                }
                return;
            }

            String openUrl = inputParam.optString("startPage").trim();
            if (TextUtils.isEmpty(openUrl)) {
                send10004FailInfoJavascript("地址无法识别");
                return;
            }

            String openUrlScheme = Uri.parse(openUrl).getScheme();
            // A value with no scheme is a relative page path. It is checked against the bundle,
            // when one exists for this bridge, and then resolved to an absolute url.
            if (TextUtils.isEmpty(openUrlScheme)) {
                if (LmaManager.hasInstance(bridgeId)) {
                    if (!LmaManager.getInstance(bridgeId).isAvailablePath(startPage)) {
                        send10004FailInfoJavascript("地址无法识别");
                        return;
                    }
                }
                openUrl = getAbsoluteUrlString(params);
            }

            // A missing or non-positive delta means going back one page.
            int delta = JSONUtil.optInteger(inputParam, "delta", 1);
            if (delta < 1) {
                delta = 1;
            }

            // The resolved url replaces the raw startPage, so every branch below opens the
            // absolute address.
            inputParam.put("startPage", openUrl);

            if ("miniapp".equals(gmuName)) {
                String trimBridgeId = check(openUrl);
                if (!TextUtils.isEmpty(trimBridgeId)) {
                    gmuName = "miniapp_sub";
                    String bridgeIdlmaKey = params.optString("lmabridgeid", "");
                    String finalMiniBundleBridgeId;
                    // The caller's own bridge id is reused when it already contains the matched
                    // root bridge id. Otherwise the matched id is used.
                    if (bridgeIdlmaKey.contains(trimBridgeId)) {
                        finalMiniBundleBridgeId = bridgeIdlmaKey;
                    } else {
                        finalMiniBundleBridgeId = trimBridgeId;
                    }
                    param.putString("lma_key", finalMiniBundleBridgeId);
                    int parmsIndex = openUrl.indexOf("#");
                    // The page id is taken only when text comes after the "#". A "#" at index 0 is
                    // ignored, so a bare fragment never sets one.
                    if (parmsIndex > 0) {
                        param.putString("lmaPageid", openUrl.substring(parmsIndex + 1));
                    }

                }
            }

            // The class name plus a generated id gives each opened page its own id. The lifecycle
            // listener and the callback are keyed by this id.
            final String subpageid = getClass().getName() + ResUtil.generateId();
            final String callbackId = params.optString("callbackid");
            final String toChecklmaKey = bridgeId;

            // The success callback for this call fires on the new page's first onShow, not when
            // openGmu returns.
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
                    // Slashes are removed from both sides so that the containment test below does
                    // not depend on how paths are separated.
                    openUrl = openUrl.replaceAll("/", "");
                }

                int index = startPageUrl.indexOf(".vhost.light.com");
                String doMain = null;
                if (index != -1) {
                    // 17 is one more than the length of ".vhost.light.com" (16), so the domain
                    // keeps one character past the suffix. For "x.vhost.light.com/index.html",
                    // index 1 + 17 = 18 keeps "x.vhost.light.com/".
                    index += 17;
                    doMain = startPageUrl.substring(0, index);
                    // Element 0 is a mode string; only "useLocal" switches the start page to
                    // element 1, the matched local address.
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

                // An empty startPageUrl is contained in any string, so with no parsed config this
                // branch still runs whenever newUrl is non-empty.
                if (openUrl.contains(startPageUrl) && !TextUtils.isEmpty(newUrl)) {
                    GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), gmuName, newUrl, inputParam, param);
                } else {
                    GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://" + gmuName, inputParam, param);
                }

            } else if (isNeedRelaunch(HybridCore.getInstance().getPageManager().getCurrentActivity(), history, delta)) {
                // reLaunch reads "url", so the untrimmed-then-trimmed startPage is copied there.
                // The resolved absolute url is not used here.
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
                if (!history) {
                    // history=false from the caller is replaced by true on the new page once the
                    // current page is marked for closing.
                    inputParam.put("history", true);
                    Object obj = pm.getPage(currentPageId);
                    if (obj instanceof LMAActivity) {
                        ((LMAActivity) obj).prepareToClose();
                    }
                }
                // A result of 0 means the page opened. Only then are the old pages popped, so a
                // failed open leaves the stack as it was.
                int result = GmuManager.getInstance().openGmu(pm.getCurrentActivity(), "gmu://" + gmuName, inputParam, param);
                if (result == 0) {
                    if (!history) {
                        // Pages are popped after the new page opens, counting delta pages back
                        // from the page that was current before the open.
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

    private boolean isNeedRelaunch(Context context, boolean currentHistory, int delta) {
        String className = context.getClass().getSimpleName();
        // This is true when delta reaches past every page but the bottom one. For example, with 3
        // pages and delta 2, 2 > 1 is true.
        boolean deltaToTop = delta > HybridCore.getInstance().getPageManager().getPageCount() - 2;
        // A relaunch is chosen only when history is false, and only from the splash page, from the
        // in-main page, or when delta reaches the bottom of the stack.
        return (className.contains("LMASplashActivity") || className.contains("LMAInMainActivity") || deltaToTop) && !currentHistory;
    }

    /**
     * This turns a relative startPage into "bundleJsUrl#path", resolved against the current page
     * path of the context lmaPageid on this bridge.
     */
    private String getAbsoluteUrlString(JSONObject params) {
        JSONObject inputParam = params.optJSONObject("params");
        String url = "";
        String bridgeId = params.optString("lmabridgeid", "");
        String id = params.optString("lmaPageid", "");
        String startPage = inputParam.optString("startPage").trim();
        // Urls that already have a scheme are returned unchanged.
        if (Uri.parse(startPage).getScheme() != null) {
            return startPage;
        } else if (bridgeId != null && TextUtils.isEmpty(LMAJSCoreManager.getInstance().getBundleJSUrl(bridgeId))) {
            return startPage;
        } else if (bridgeId != null && id != null) {
            String absolutePath = GmuUtils.resolvePath(LMAJSCoreManager.getInstance().getBridge(bridgeId).getContextByID(id).getCurPagePath(), startPage);
            String path = "";
            // The leading "/" is dropped because the path goes after "#". For example, "/pages/a"
            // becomes "bundle#pages/a".
            if (absolutePath.startsWith("/")) {
                path = absolutePath.substring(1);
            } else {
                path = absolutePath;
            }
            url = LMAJSCoreManager.getInstance().getBundleJSUrl(bridgeId) + "#" + path;
        }
        // A result without a scheme is treated as a local file.
        if (Uri.parse(url).getScheme() == null) {
            url = "file://" + url;
        }
        return url;
    }

    /**
     * This returns the id of the first registered bridge whose root path occurs in url, or null.
     * HashMap order is unspecified, so if several roots match, which one is returned is not fixed.
     */
    private String check(String url) {
        if (!TextUtils.isEmpty(url)) {
            HashMap<String, ILMAJSBridge> manager_all_bridge = LMAJSCoreManager.getInstance().getBridgeList();
            if (manager_all_bridge != null) {
                for (Map.Entry<String, ILMAJSBridge> value : manager_all_bridge.entrySet()) {
                    String bridgeId = value.getKey();
                    String bridgeUrl = LMAJSCoreManager.getInstance().getRootPath(bridgeId);
                    if (url.contains(bridgeUrl)) {
                        return bridgeId;
                    }
                }
            }
        }
        return null;
    }

}
