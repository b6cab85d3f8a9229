package com.wellebex.miniapp.JSAPI;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.CachedStartActivityManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAContext;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LmaLifeCycleListener;
import com.wellebex.miniapp.manager.LmaManager;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * A single static callback is shared by every instance. It may be null, so every report is
     * guarded.
     */
    private static IPluginCallback mPluginCallback;

    /**
     * 跳转到tabBar页面
     */
    public void switchTab(final JSONObject params) {
        // While the app is in the background the request is not run now. It is cached under
        // "switchTab" and this call returns without any callback.
        if (HybridCore.getInstance().isIsAppBackground()) {
            CachedStartActivityManager.getInstance().addMiniAppCachedParams(params, "switchTab");
            return;
        }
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

        // The calling page's context provides the current path, so a relative url resolves against
        // the page that made the call.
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

        // A leading slash is stripped, so "/pages/a" and "pages/a" become the same key for the
        // lifecycle listener and for tab matching.
        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        final String pageid = pageId;
        final String lmaBridgeId = bridgeid;
        // The listener is registered before navigation is posted. Success is reported only when
        // the target page shows, and it goes back to the calling page and bridge, not through
        // mPluginCallback.
        LmaManager.getInstance(bridgeid).setLmaLifeCycleListener(url, new LmaLifeCycleListener() {
            @Override
            public void onShow() {
                super.onShow();
                new HSJSBridgeCallback(callbackId, pageid, lmaBridgeId).sendSuccessInfoJavascript(new JSONObject());
            }
        });

        final String finalUrl = url;
        // Page-stack work is posted to the main looper. Any failure past this point is reported
        // asynchronously.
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

                    // Animation defaults to true unless "animated" is given explicitly.
                    boolean isanim = true;
                    if(params != null && params.has("animated")) {
                        isanim = params.optBoolean("animated",true);
                    }

                    boolean mostTab = false;
                    FragmentActivity topPageActivity = pageManager.getCurrentActivity();

                    if (HybridCore.getInstance().isMiniAppMode()) {
                        // If the top activity is not the tab host, the home page at index 0 is
                        // asked first with switchTab(finalUrl, false). The stack is popped only
                        // when that call returns true, so a rejected url leaves the stack as it
                        // was.
                        if (!(topPageActivity instanceof ILMASplashPage)) {
                            Object homePage = pageManager.getPageAt(0);
                            ILMASplashPage page;
                            if (homePage instanceof ILMASplashPage) {
                                page = (ILMASplashPage)homePage;
                                if (page.switchTab(finalUrl, false)) {
                                    // Passing 999 as the count unwinds back to the root page.
                                    pageManager.backForward(999,isanim);
                                } else {
                                    if(mPluginCallback != null)
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                                    return;
                                }
                            } else if (homePage instanceof LMAFragment) {
                                LMAFragment fragment = (LMAFragment) homePage;
                                // A fragment home page is hosted by an activity that is cast to
                                // ILMASplashPage here. Because that host sits under one page, a
                                // single back step reaches it.
                                page = (ILMASplashPage)fragment.getActivity();
                                if (page.switchTab(finalUrl, false)) {
                                    if(isanim) {
                                        pageManager.back(1);
                                    }else{
                                        // The non-animated path pops with both animation arguments
                                        // set to 0.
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

                            // The top activity is read again after popping, because the earlier
                            // reference pointed at the page that was just removed.
                            topPageActivity = pageManager.getCurrentActivity();
                        }

                        // The final switch passes true. Its result decides whether a failure is
                        // reported below.
                        mostTab = ((ILMASplashPage) topPageActivity).switchTab(finalUrl, true);
                    } else {
                        // In native mode the url must map to a tab index, and -1 means no tab
                        // matches it.
                        int tabIndex = GmuUtils.changeUrlToTabIndex(finalUrl);
                        if (tabIndex == -1) {
                            if(mPluginCallback != null)
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                            return;
                        }
                        pageManager.backForward(999,isanim);
                        topPageActivity = pageManager.getCurrentActivity();
                        // The tab activity is reached by reflection and must expose a public
                        // switchTab(int). If it does not, the NoSuchMethodException lands in the
                        // catch and is reported as 10004.
                        Method method = topPageActivity.getClass().getMethod("switchTab", int.class);
                        method.invoke(topPageActivity, tabIndex);
                        mostTab = true;
                    }

                    // A false result here reports a bad url, but the stack may already have been
                    // popped.
                    if (!mostTab) {
                        if(mPluginCallback != null)
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                    }
                } catch (Exception e) {
                    // Every exception in the posted work, including reflection and JSON errors, is
                    // reported as 10004 with its message.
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
        // Like switchTab, a background request is cached under "reLaunch" and dropped from this
        // call.
        if (HybridCore.getInstance().isIsAppBackground()) {
            CachedStartActivityManager.getInstance().addMiniAppCachedParams(params, "reLaunch");
            return;
        }

        // reLaunch works only in mini-app mode. Otherwise it returns silently and sends no
        // callback at all.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }

        // An explicit JSON null url counts as missing, giving 10001 instead of 10002.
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
        // With no page context the trimmed url is used unresolved.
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
        // The query is split off the url and parsed into queryJson. For example,
        // "pages/a?x=1&y=&z" gives url "pages/a" and {"x":"1"}. Pairs with no value after '=' are
        // dropped, "k=a=b" keeps only "a", and a repeated key keeps its last value. Values are not
        // URL-decoded.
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
        // finalQuery keeps the raw query text and is used only to decide whether queryJson is
        // stored.
        finalQuery = query;
        finalUrl = url;

        // 检查路由
        String lmaBridgeId = params.optString("lmabridgeid");
        // The route is checked only when a manager already exists for this bridge. Otherwise the
        // url is accepted unchecked.
        if (LmaManager.hasInstance(lmaBridgeId)) {
            boolean isAvailable = LmaManager.getInstance(lmaBridgeId).isAvailablePath(finalUrl);
            if (!isAvailable) {
                if(mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null,"10003","没有找到符合条件的数据:[url]不是有效地址");
                return;
            }
        }

        // The success callback fires when the relaunched page shows, not when this method returns.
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
                    // When the tab host is not on top, the stack is first unwound to it. This uses
                    // 999 for an activity home page, or one step for a fragment home page. The
                    // jump target is then written into the config and nothing is invoked directly.
                    if (!(topPageActivity instanceof ILMASplashPage)) {
                        Object homePage = pageManager.getPageAt(0);
                        if (homePage instanceof ILMASplashPage) {
                            pageManager.backForward(999);
                        } else if (homePage instanceof LMAFragment) {
                            pageManager.back(1);
                        } else {
                            if(mPluginCallback != null)
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]入参不正确!");
                            return;
                        }

                        // "lmajumpto", "lmajumpquery" and "openbyapp" are written into the
                        // bridge's stored config. They are written back with setConfig, so later
                        // readers of that config see the target page.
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

                        // When the tab host is already on top, the config is written first and
                        // openHomePage is then called by reflection. A missing method throws and
                        // is reported as 10004.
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
     * index must be a JSON integer. A numeric string, or a double such as 1.0, falls through to
     * the final 10002. type may be absent (treated as 0) or an integer 0 or 1. The result is sent
     * as a local broadcast that the tab host must be registered for.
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

        if(index instanceof Integer){
            int tabIndex = object.optInt("index");
            // The index is validated against the tab list before type and value are looked at.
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

            FragmentActivity topPageActivity = null;

            // The current activity supplies the context for LocalBroadcastManager. In mini-app
            // mode it comes from this bridge's page manager.
            if (HybridCore.getInstance().isMiniAppMode()) {
                topPageActivity = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getCurrentActivity();
            } else {
                topPageActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            }

            // With type 1 the badge carries text. A null or "" value removes it, a non-empty
            // string adds it under the "bageValue" extra, and any other value type is rejected.
            if(type == 1){
                if(object.has("value")){
                    if(object.isNull("value")){
                        //移除
                        Intent intent = new Intent();
                        // Receivers find the tab by the "tabIndex" extra, and the action prefix
                        // differs between mini-app and native mode.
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
                // With type 0 no text is sent. A present, non-null, non-empty value adds the
                // badge, and null or "" removes it.
                if(object.has("value")){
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
                    // With type 0 and no value at all, a badge is added.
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
     * An index is valid only inside [0, length) of the tab list, and only when there are at least
     * two tabs. For example, with three tabs, 0 to 2 pass, while 3 and -1 fail. A single-tab or
     * missing list rejects every index.
     */
    private boolean checkTabBarIndex(String bridgeid, int tabIndex){
        JSONArray mainMenus = null;

        if (HybridCore.getInstance().isMiniAppMode()) {
            // In mini-app mode the tabs come from the manifest's "tabBar.list". A missing config
            // or tabBar leaves the list null, so every index fails.
            JSONObject appConfig = LmaManager.getInstance(bridgeid).getLmaManifestData().getConfig();
            JSONObject tabBar = appConfig == null ? null : appConfig.optJSONObject("tabBar");
            mainMenus = tabBar == null ? null : tabBar.optJSONArray("list");

        } else {
            // In native mode the tab list is the main menu list.
            mainMenus = GmuManager.getInstance().getMainMenus();
        }

        if(mainMenus == null
                || tabIndex < 0
                || tabIndex >= mainMenus.length()
                || mainMenus.length() < 2)
            return false;

        return true;
    }
}
