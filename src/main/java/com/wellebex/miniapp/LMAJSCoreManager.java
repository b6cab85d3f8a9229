/*
 * Keeps one process-wide registry that creates and caches a JS bridge for each mini-app id, along
 * with that bridge's event manager, resolved root path and MiniAppInfo. initMiniApp resolves the
 * root path through getRootPath and reads the manifest into an LMAInfo. It then builds a V8
 * bridge, or a debug bridge loaded by reflection, and feeds it the env config and template core JS
 * through an LMABridgeEventManager. In multi-load mode, per-id page counts in mMultiLoadList drive
 * first-launch flags and bridge disposal. Other helpers fetch bundle JS from disk or over HTTP,
 * track JS and global callbacks in static tables, and hold the current page path and query.
 */
package com.wellebex.miniapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.MiniAppNavigate;
import com.wellebex.gmubase.manager.ModuleVersion;
import com.wellebex.gmubase.network.GMUHTTPRequest;
import com.wellebex.gmubase.network.GMUHTTPResponse;
import com.wellebex.gmubase.network.IGMUHttpAdapter;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LightResourcePathUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.miniapp.debug.IDebugManager;
import com.wellebex.miniapp.manager.LMABridgeEventManager;
import com.wellebex.miniapp.manager.LMAInterceptor;
import com.wellebex.miniapp.manager.LMAOverlayViewHelper;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.util.ExternalRemoteIconsAsyncTask;
import com.wellebex.miniapp.util.RemoteIconsAsyncTask;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. All per-app state below is keyed by mini-app id, and most fields are
 * created on first use rather than in the constructor.
 */
public class LMAJSCoreManager {

    /**
     * Script prepended to the framework JS. It defines global.LightJSBridge only once; a second
     * evaluation returns early. call stores the callback under an id such as "hsbcb_1", "hsbcb_2"
     * and forwards to hsbridge.exec. callSync parses the JSON returned by hsbridge.execSync.
     * callbackFromNative runs the stored callback and deletes it unless keepalive is truthy.
     */
    private static final String LIGHTJSAPI = "(function(){if(global.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\");return"
            + "}else{console.log(\"hsbridge,first load hsbridge.js!\")}global.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative};"
            + "var callbacks={};var uniqueId=1;function call(action,param,callback,pageid){var callbackId=\"hsbcb_\"+(uniqueId++);"
            + "callbacks[callbackId]=callback;hsbridge.exec(action,callbackId,JSON.stringify(param),pageid)}function callSync(action,param,pageid){var data="
            + "hsbridge.execSync(action,JSON.stringify(param),pageid);var result=JSON.parse(data);"
            + "return result}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];"
            + "if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack()" + "{return\"true\"}})();";

    /**
     * Bridges keyed by mini-app id. In multi-load mode getBridge() without arguments reads the
     * entry under mCurrentMultiLoadKey.
     */
    private HashMap<String, ILMAJSBridge> mBridgeList = new HashMap<String, ILMAJSBridge>();

    /**
     * Created on the first initMiniApp call; until then getBridgeEventManager returns null.
     */
    private HashMap<String, LMABridgeEventManager> lmaBridgeEventManagerHashMap;

    /**
     * Overwritten by every initMiniApp call and by setCurrentMultiLoadMode, so it reflects the
     * most recent launch rather than any one app.
     */
    private boolean isMultiLoadMode = false;
    /**
     * Single first-launch flag used outside multi-load mode. In multi-load mode each MultiLoadInfo
     * carries its own flag instead.
     */
    private boolean isFirstLaunch = true;
    /**
     * Per-id page counters for multi-load mode. Each entry is created with pagenum 1 and removed
     * when its count reaches zero.
     */
    private HashMap<String, MultiLoadInfo> mMultiLoadList;
    private String mCurrentMultiLoadKey = "multiload";
    private Class mCustomMenuClass;
    private LMAOverlayViewHelper mOverlayHelper;
    private static LMAJSCoreManager mInstance;
    /**
     * Static, so these tables are shared by everything that uses the singleton. clearData empties
     * only the global callback table.
     */
    private static Hashtable<String, JSCallbackProvider> mCallBackTable;
    private static Hashtable<String, IGMUGlobalJSCallback> mGlobalJSOriCallbackTable;
    /**
     * Consumed by removeMultiLoadItem, which resets it to false when it disposes a bridge.
     */
    private boolean mISDestoryJSCore = false;
    private boolean mIsDebugMode = false;
    private String mRemoteDebugProxyUrl = "";

    private boolean mRemoteDebug = false;

    private static Hashtable<String, IMultiProcessOnBind> mMultiProcessOnBindtable;

    /**
     * MiniAppInfo per app id. getRootPath reads it directly, so an entry here changes which widget
     * id and url are used for path lookup.
     */
    private HashMap<String, MiniAppInfo> mMiniAppInfoMap = new HashMap<String, MiniAppInfo>();

    /**
     * Null until one of the page setters runs; getCurrentPageQuery substitutes an empty object for
     * null.
     */
    private JSONObject currentPageQuery;
    private String currentPagePath;

    private LMAJSCoreManager() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static LMAJSCoreManager getInstance() {
        if (mInstance == null) {
            mInstance = new LMAJSCoreManager();
        }

        return mInstance;
    }

    /**
     * Never returns null. On a miss a fresh MiniAppInfo is stored, so later getRootPath calls for
     * this id take that entry's widget id and url instead of using the id itself.
     */
    public MiniAppInfo getMiniAppInfo(String appid) {
        if (!mMiniAppInfoMap.containsKey(appid)) {
            MiniAppInfo info = new MiniAppInfo();
            mMiniAppInfoMap.put(appid, info);
        }
        return mMiniAppInfoMap.get(appid);
    }

    /**
     * Ignores an empty id or a null info rather than storing them.
     */
    public void putMiniAppInfo(String appid, MiniAppInfo miniAppInfo) {
        if (!TextUtils.isEmpty(appid) && miniAppInfo != null) {
            mMiniAppInfoMap.put(appid, miniAppInfo);
        }
    }

    public void removeMiniAppInfo(String appid) {
        if (!TextUtils.isEmpty(appid) ) {
            mMiniAppInfoMap.remove(appid);
        }
    }

    /**
     * Asks the app's bridge for its user info over the multi-process JS API. Any exception,
     * including a missing bridge or text that isn't JSON, leaves the result as an empty
     * JSONObject.
     */
    public JSONObject getMiniAppUserInfo(String appId){
        JSONObject retJo = new JSONObject();
        try{
            String userInfo = LMAJSCoreManager.getInstance().getBridge(appId).getMultiProcessJSAPI().getUserInfo();
            retJo = new JSONObject(userInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
        return retJo;
    }

    public void setCustomMenuViewClass(Class customMenuClass) {
        mCustomMenuClass = customMenuClass;
    }

    public Class getCustomMenuViewClass() {
        return mCustomMenuClass;
    }

    /**
     * Recreated on demand after clearData sets the helper to null.
     */
    public LMAOverlayViewHelper getOverlayHelper() {
        if (mOverlayHelper == null) {
            mOverlayHelper = new LMAOverlayViewHelper();
        }

        return mOverlayHelper;
    }

    /**
     * Returns the cached bridge for id, building it first if needed, and clears its data on every
     * call. isMultiload must be non-null because it is unboxed. The mode flag is set before the id
     * is checked, so even an empty id that returns null switches the mode.
     */
    public ILMAJSBridge initMiniApp(String id, Boolean isMultiload) {
        boolean multiload = isMultiload;
        isMultiLoadMode = multiload;

        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (mBridgeList == null) {
            mBridgeList = new HashMap<String, ILMAJSBridge>();
        }

        if (lmaBridgeEventManagerHashMap == null) {
            lmaBridgeEventManagerHashMap = new HashMap<String, LMABridgeEventManager>();
        }

        // Switching to debug mode after a normal bridge was built disposes that bridge, so the
        // block below rebuilds it as a debug bridge. The check is on the simple class name,
        // because the debug class is only reachable by reflection. Without the debug module the
        // normal bridge stored in its place is kept.
        if (isDebugMode() && mBridgeList.containsKey(id)) {
            // 如果当前是debug模式，但是bridge却不是debug bridge，此时需要把当前的bridge给删除了，重新实例化bridge
            if (mBridgeList.get(id) == null || (!"LMADebugBridge".equals(mBridgeList.get(id).getClass().getSimpleName())
                    && generateDebugManager() != null)) {
                ILMAJSBridge oldBridge = mBridgeList.remove(id);
                if (oldBridge != null) {
                    oldBridge.disposeInstance();
                }
            }
        }

        // Everything in this block runs only when no bridge is cached for id, either on first use
        // or after the debug rebuild above removed it.
        if (!mBridgeList.containsKey(id)) {
            //非多实例模式、使用lightView
            if(!isMultiLoadMode){
                // Single-instance (lightView) launches enter XUI mode for this id; multi-load
                // launches skip it.
                HybridCore.getInstance().enterXUIMode(id);
            }

            LMAInfo lmaInfo = new LMAInfo();
            // The root path may be a remote URL prefix, a local directory, or an empty string. An
            // empty string is neither null nor http, so it takes the local branch and looks for
            // "/manifest.json".
            String installPath = getRootPath(id);
            lmaInfo.setRootPath(installPath);
            lmaInfo.setId(id);

            try {
                // Remote or null roots get the default bundle names without reading any manifest,
                // and they are not registered with LMATemplateManager.
                if (installPath == null || installPath.startsWith("http://") || installPath.startsWith("https://")) {

                    lmaInfo.setBundlejsPath("/app.miniapp.js");
                    lmaInfo.setMaincssPath("/app.miniapp.css");
                }
                else {

                    JSONObject manifestJson = null;

                    // With no LmaManager for id, manifestJson stays null and the defaults in the
                    // else branch apply.
                    LmaManager manager = LmaManager.getInstance(id);
                    if(manager != null){
                        LMAManifestData manifesData = manager.getLmaManifestData();
                        // Manifest data already held by LmaManager is preferred. Only when it is
                        // empty is manifest.json read from disk through getLocalFileData, which
                        // may decrypt it. If that text doesn't parse, the catch below leaves
                        // lmaInfo with only its root path and id, and putAppInfo is skipped.
                        if(manifesData.isEmpty()){
                            String manifestJsonString = getLocalFileData(id, installPath+"/manifest.json");
                            manifestJson = new JSONObject(manifestJsonString);
                        }else {
                            manifestJson = manifesData.getManifestJson();
                        }
                    }

                    if (manifestJson != null) {
                        // optString yields "" for missing keys. Example: a manifest without
                        // bundleJS falls back to "/app.miniapp.js", and one without
                        // templateVersion gets "1.0.0".
                        lmaInfo.setVersion(manifestJson.optString("version")); // 获取磁盘上的对应版本号
                        String bundleJS = manifestJson.optString("bundleJS");
                        String bundleCSS = manifestJson.optString("bundleCSS");

                        if (TextUtils.isEmpty(bundleJS)) {
                            bundleJS = "/app.miniapp.js";
                        }

                        if (TextUtils.isEmpty(bundleCSS)) {
                            bundleCSS = "/app.miniapp.css";
                        }

                        lmaInfo.setBundlejsPath(bundleJS);
                        lmaInfo.setMaincssPath(bundleCSS);

                        String templateVersion = manifestJson.optString("templateVersion");

                        if (TextUtils.isEmpty(templateVersion)) {
                            templateVersion = "1.0.0";
                        }

                        lmaInfo.setTemplateVersion(templateVersion);

                    }
                    else {
                        lmaInfo.setBundlejsPath("/app.miniapp.js");
                        lmaInfo.setMaincssPath("/app.miniapp.css");
                    }

                    // Only local installs whose manifest step succeeded are registered with the
                    // template manager.
                    LMATemplateManager.getInstance().putAppInfo(id, lmaInfo);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Runs before the bridge is built, for both new and rebuilt bridges.
            prepareResource();

            // Debug bridges come from the optional debug module. If that module is absent,
            // generateDebugBridge returns null and a normal bridge is stored for this id.
            if (!isDebugMode()) {
                mBridgeList.put(id, new LMAV8Bridge(HybridCore.getInstance().getContext(), lmaInfo));
            }
            else {
                // debug模式
                ILMAJSBridge debugBridge = generateDebugBridge(HybridCore.getInstance().getContext(), lmaInfo);
                // Without the debug module, generateDebugBridge returns null and a normal V8
                // bridge is stored even in debug mode.
                mBridgeList.put(id, debugBridge != null ? debugBridge : new LMAV8Bridge(HybridCore.getInstance().getContext(), lmaInfo));
                // 设置当前model
                IDebugManager debugManager = generateDebugManager();
                if (debugManager != null) {
                    // The debug manager is pointed at whichever bridge was stored, which may be
                    // the normal fallback.
                    debugManager.setCurrentJSBridge(mBridgeList.get(id));
                }
            }

            //为每个miniapp初始化单独的LMABridgeEventManager
            LMABridgeEventManager eventManager = new LMABridgeEventManager(id, mBridgeList.get(id));
            lmaBridgeEventManagerHashMap.put(id, eventManager);

            // Example of the resulting script: __base__.config = {
            // env:{"platform":"android",...,"container":"miniapp"}};. The container is "lightweb"
            // in multi-load mode. The env config is loaded before the template core JS.
            String env = createEnvConfig(HybridCore.getInstance().getCurrentActivity(),isMultiLoadMode?"lightweb":"miniapp",id);
            String envConfig = "__base__.config = {" + env + "};";
            eventManager.loadEnvConfigJS(envConfig);

            eventManager.loadTemplateCoreJs();
        }

        // Cached bridges also pass through clearData here, so every initMiniApp call resets bridge
        // data even when nothing was rebuilt.
        mBridgeList.get(id).clearData();
        return mBridgeList.get(id);
    }


    /**
     * Single-instance overload. Calling it switches the manager out of multi-load mode.
     */
    public ILMAJSBridge initMiniApp(String tid) {
        return initMiniApp(tid, false);
    }

    public HashMap<String, ILMAJSBridge> getBridgeList() {
        return mBridgeList;
    }

    /**
     * Returns null until initMiniApp has created the map. On a miss it builds and stores a manager
     * around getBridge(tid), which may itself be null.
     */
    public LMABridgeEventManager getBridgeEventManager(String tid) {

        LMABridgeEventManager eventMgr = null;

        if(lmaBridgeEventManagerHashMap != null)
        {
            eventMgr = lmaBridgeEventManagerHashMap.get(tid);

            if (eventMgr == null) {

                eventMgr = new LMABridgeEventManager(tid, getBridge(tid));
                lmaBridgeEventManagerHashMap.put(tid, eventMgr);
            }
        }
        return eventMgr;
    }

    /**
     * Hides the app's overlays and drops its bridge, event manager and cached root path. It does
     * not call disposeInstance, and it leaves the app's MiniAppInfo and JS callbacks in place.
     */
    public void destroyMiniApp(String id)
    {
        if(TextUtils.isEmpty(id))
        {
            return;
        }

        // With no bridges at all this returns early, so overlays and cached root paths for id are
        // left as they are.
        if(mBridgeList == null ||mBridgeList.size() == 0)
        {
            return;
        }

        getInstance().getOverlayHelper().hideAllOverlay(id);
        mBridgeList.remove(id);
        lmaBridgeEventManagerHashMap.remove(id);
        rootPathMap.remove(id);
    }


    public ILMAJSBridge getBridge(String id) {
        if (mBridgeList == null || mBridgeList.size() == 0 || TextUtils.isEmpty(id)) {
            return null;
        }

        return mBridgeList.get(id);
    }

    /**
     * In multi-load mode this returns the bridge under the current multi-load key directly,
     * skipping the empty checks below. Otherwise it uses the current XUI key and returns null when
     * that key or the map is empty.
     */
    public ILMAJSBridge getBridge() {
        if(isMultiLoadMode)
        {
            return mBridgeList.get(mCurrentMultiLoadKey);
        }

        if (mBridgeList == null || mBridgeList.size() == 0 || TextUtils.isEmpty(HybridCore.getInstance().getCurretnXUIKey())) {
            return null;
        }

        return mBridgeList.get(HybridCore.getInstance().getCurretnXUIKey());
    }


    public void prepareResource() {
        LMATemplateManager.getInstance().prepareDefaultTemplate();
    }

    /**
     * LIGHTJSAPI comes first, then a newline, then the template's framework JS for tid.
     */
    public String getFrameworkJS(String tid) {

        String frameworkJs = LIGHTJSAPI;
        frameworkJs += "\n";
        frameworkJs += LMATemplateManager.getInstance().getFrameworkJS(tid);

        return frameworkJs;
    }

    public String getTemplateURL(String tid) {
        return "file://" + LMATemplateManager.getInstance().getMatchTemplateURL(tid);
    }

    /**
     * Cuts everything after the first ".js" before reading from storage. Example:
     * "/data/app1/app.miniapp.js?v=2" becomes "/data/app1/app.miniapp.js".
     */
    public String getBundleJS(String tid) {
        String bundleJSPath = getBundleJSUrl(tid);

        if(!TextUtils.isEmpty(bundleJSPath))
        {
            int index = bundleJSPath.indexOf(".js");

            if(index > -1)
            {
                bundleJSPath = bundleJSPath.substring(0, index + ".js".length());
            }
        }
        return GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), bundleJSPath);
    }

    /**
     * Asynchronous counterpart of getBundleJS. The content is fetched over HTTP and delivered to
     * callback on the main thread.
     */
    public void getWebBundleJS(String tid,WebDataCallback callback) {
        String pageBundleJsUrl = getBundleJSUrl(tid);
        getWebFileContent(pageBundleJsUrl, callback);
    }

    public void getWebDevJS(String tid,WebDataCallback callback) {
        String pageDevJsUrl = getRootPath(tid)+"/miniapp.dev.js";
        getWebFileContent(pageDevJsUrl, callback);
    }

    /**
     * An empty id targets the bridge of the current XUI key. The call is ignored for an empty url
     * or when the bridge or its app info is missing.
     */
    public void setBundleJSUrl(String id, String url) {

        if (!TextUtils.isEmpty(url)) {
            ILMAJSBridge iBridge = null;

            if (TextUtils.isEmpty(id)) {
                iBridge = mBridgeList.get(HybridCore.getInstance().getCurretnXUIKey());
            }
            else {
                iBridge = mBridgeList.get(id);
            }

            if (iBridge != null && iBridge.getAppInfo() != null) {
                iBridge.getAppInfo().setBundlejsPath(url);
            }
        }
    }

    /**
     * Joins getRootPath(id) with the bridge's bundle path. Example: "/data/stream/app1/1.0" +
     * "/app.miniapp.js". With no bridge, only the root path is returned. For an empty id the
     * bundle path comes from the current XUI bridge, but the root path is still resolved for the
     * empty id.
     */
    public String getBundleJSUrl(String id) {
        String bundlePath = "";

        if (TextUtils.isEmpty(id)) {

            if (mBridgeList.get(HybridCore.getInstance().getCurretnXUIKey()) != null) {
                bundlePath = mBridgeList.get(HybridCore.getInstance().getCurretnXUIKey()).getAppInfo().getBundlejsPath();
            }
        }
        else if (mBridgeList != null && mBridgeList.get(id) != null && mBridgeList.get(id).getAppInfo() != null) {

            bundlePath = mBridgeList.get(id).getAppInfo().getBundlejsPath();
        }

        return getRootPath(id) + bundlePath;
    }

    public String getOfflinePath(String id){
        String offlinePath = "";

        List<Object> list = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles(id+".vhost.light.com/");
        if (list != null) {
            if ("useLocal".equalsIgnoreCase((String) list.get(0))) {
                //因为返回的是file://...格式，所以这里把file://过滤掉
                offlinePath = (String) list.get(1);
                if(!TextUtils.isEmpty(offlinePath))
                {
                    offlinePath = offlinePath.substring(7,offlinePath.length()-1);
                }
            } else if ("download".equalsIgnoreCase((String) list.get(0))) {
                offlinePath = (String) list.get(1);
                if(!TextUtils.isEmpty(offlinePath))
                {
                    offlinePath = offlinePath.substring(0,offlinePath.length()-1);
                }
            }
        }
        return offlinePath;

    }

    /**
     * Cache of resolved roots per id, filled by getRootPath (non-empty results only) and by
     * setRootPath, and cleared per id by destroyMiniApp.
     */
    private HashMap<String, String> rootPathMap = new HashMap<>();

    /**
     * Resolution order: cached root, then the bridge's LMAInfo root, then a fresh lookup. The
     * lookup uses the multi-load entry or the MiniAppInfo to choose the widget id and url, falling
     * back to the id itself for both. Remote url prefixes and single-instance package lookups
     * return without being cached.
     */
    public String getRootPath(String id) {

        MiniAppInfo miniAppInfo = mMiniAppInfoMap.get(id);
        // An empty cached entry is removed so that the lookup below runs again.
        if(rootPathMap.containsKey(id))
        {
            String string = rootPathMap.get(id);
            if(!TextUtils.isEmpty(string))
            {
                return string;
            }else {
                rootPathMap.remove(id);
            }
        }

        String offlineWidgetId = id;
        String url = id;

        if (isMultiLoadMode && mMultiLoadList != null && mMultiLoadList.containsKey(id)) {
            offlineWidgetId = mMultiLoadList.get(id).offlineWidgetId;
            url = mMultiLoadList.get(id).url;
        }
        else if (miniAppInfo != null) {
            offlineWidgetId = miniAppInfo.getOfflineWidgetId();
            url = miniAppInfo.getUrl();
        }

        String path = "";

        // initMiniApp stores this method's result as the bridge's root path, so after
        // initialization this value short-circuits the lookup.
        if (mBridgeList != null && mBridgeList.get(id) != null && mBridgeList.get(id).getAppInfo() != null) {

            path = mBridgeList.get(id).getAppInfo().getRootPath();
        }

        if (TextUtils.isEmpty(path)) {

            if(isMultiLoadMode){

                if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    return url.substring(0, url.indexOf("app.miniapp.js"));
                }
                else
                //多实例模式，同webview， 走之前的逻辑
                {
                    // Same offline package lookup and "useLocal"/"download" trimming as
                    // getOfflinePath, but keyed by the multi-load widget id.
                    List<Object> list = GmuOfflinePackManager.getInstance()
                            .getMatchedUrlFromLocalFiles(offlineWidgetId+".vhost.light.com/");

                    if (list != null) {
                        if ("useLocal".equalsIgnoreCase((String) list.get(0))) {
                            //因为返回的是file://...格式，所以这里把file://过滤掉
                            path = (String) list.get(1);
                            if(!TextUtils.isEmpty(path))
                            {
                                path = path.substring(7,path.length()-1);
                            }
                        } else if ("download".equalsIgnoreCase((String) list.get(0))) {
                            path = (String) list.get(1);
                            if(!TextUtils.isEmpty(path))
                            {
                                path = path.substring(0,path.length()-1);
                            }
                        }
                    }
                }
            }else {

                if (!TextUtils.isEmpty(offlineWidgetId)) {
                    String key = getOriginalMpKey(offlineWidgetId);
                    // packageType 0 (or no info) resolves through the built-in pack manager. Any
                    // other value uses the offline package directories. The result is returned
                    // uncached, and null becomes "". No empty info is made here: the next call
                    // would take its empty widget id and url for the app's.
                    MiniAppInfo keyInfo = mMiniAppInfoMap.get(key);
                    if (keyInfo == null || keyInfo.packageType == 0) {
                        path = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(key);
                    }else{
                        path = getOfflineMatchedRootPath(key);
                    }

                    return path == null ? "" : path;
                }
                else  if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    return url.substring(0, url.indexOf("app.miniapp.js"));
                }
            }
        }

        // Only non-empty results reach the cache, so a failed lookup is retried on the next call.
        if(!TextUtils.isEmpty(path)) {
            rootPathMap.put(id, path);
        }
        return path;
    }

    /**
     * Overrides the cached root for id. When checkVhostFallbackUrl accepts the url, it is cut
     * after the last '/', so ".../dir/index.html" becomes ".../dir/". A url without '/' then
     * caches "", which getRootPath discards and resolves again.
     */
    public void setRootPath(String id,String lightUrl)
    {
        String realLightViewPath = "";//真实有效的path
        if(GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(lightUrl))
        {
            realLightViewPath = lightUrl.substring(0,lightUrl.lastIndexOf("/")+1);
        }else {
            realLightViewPath = lightUrl;
        }

        rootPathMap.put(id,realLightViewPath);
    }


    /**
     * Callbacks are grouped per tid and keyed by callbackId. A new HSJSBridgeCallback is made only
     * when none exists and both pluginName and login are non-empty; otherwise the existing
     * callback or null is returned. With an empty callbackId the new callback is returned but not
     * stored.
     */
    public IPluginCallback getJSCallback(String tid, String callbackId, String pluginName, String login) {
        if (mCallBackTable == null) {
            mCallBackTable = new Hashtable<String, LMAJSCoreManager.JSCallbackProvider>();
        }

        JSCallbackProvider provider = null;

        if (!mCallBackTable.containsKey(tid)) {
            provider = new JSCallbackProvider();
            mCallBackTable.put(tid, provider);
        }
        else {
            provider = mCallBackTable.get(tid);
        }

        HSJSBridgeCallback cb = provider.getCallback(callbackId);
        if (cb == null && !TextUtils.isEmpty(pluginName) && !TextUtils.isEmpty(login)) {
            cb = new HSJSBridgeCallback(pluginName, tid, login);
            provider.addMethod(callbackId, cb);
        }

        return cb;
    }

    /**
     * Drops every callback registered for tid in one step.
     */
    public void removeJSCallback(String tid) {
        if (mCallBackTable == null) {
            return;
        }

        if (mCallBackTable.containsKey(tid)) {
            mCallBackTable.remove(tid);
        }

    }

    /**
     * Per-tid holder of HSJSBridgeCallback objects, keyed by callback id.
     */
    private class JSCallbackProvider {
        private Hashtable<String, HSJSBridgeCallback> table;

        public JSCallbackProvider() {

            table = new Hashtable<String, HSJSBridgeCallback>();
        }

        public HSJSBridgeCallback getCallback(String methodName) {
            return table.get(methodName);
        }

        public void addMethod(String methodName, HSJSBridgeCallback cb) {
            if (!TextUtils.isEmpty(methodName) && cb != null) {
                table.put(methodName, cb);
            }
        }
    }

    /**
     * Changes which bridge getBridge() returns while in multi-load mode.
     */
    public void setCurrentMultiLoadKey(String key) {
        mCurrentMultiLoadKey = key;
    }

    public String getCurretnMultiLoadKey() {
        return mCurrentMultiLoadKey;
    }


    /**
     * Appends a separator line and logString, both UTF-8, to a fixed file on external storage.
     * Below API 23 checkResult stays 0, which equals PERMISSION_GRANTED, so the file is written
     * directly. Otherwise the write happens in the permission callback, and nothing is written if
     * permission is refused.
     */
    public void writeToFile(final String logString) {
        final FragmentActivity context = HybridCore.getInstance().getPageManager().getCurrentActivity();

        int checkResult = 0;

        if (android.os.Build.VERSION.SDK_INT > 22) {
            checkResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (checkResult != PackageManager.PERMISSION_GRANTED) {

            PermissionsHelper.checkPermission(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle b) {
                    File file = new File("/sdcard/postPatchLog.txt");
                    try {
                        // Mode "rw" creates the file if it is absent, and seeking to its length
                        // makes the write an append.
                        RandomAccessFile raf = new RandomAccessFile(file, "rw");
                        raf.seek(file.length());
                        raf.write(("\n==================================================\n").getBytes("utf-8"));
                        raf.write(logString.getBytes("utf-8"));
                        raf.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(Bundle b) {

                }
            });
        }
        else {

            File file = new File("/sdcard/postPatchLog.txt");
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                raf.seek(file.length());
                raf.write(("\n==================================================\n").getBytes("utf-8"));
                raf.write(logString.getBytes("utf-8"));
                raf.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Issues a GET with a 5000 ms timeout and acts only in onHttpFinish. The body is passed
     * through the interceptor's decryption under the current XUI key, not an id tied to the file.
     * The callback then runs on the main looper with 1 and the content, or with 0 and "" when the
     * result is empty.
     */
    public void getWebFileContent(final String fileUrl, final WebDataCallback callback)
    {
        GMUHTTPRequest httpRequest = new GMUHTTPRequest();
        httpRequest.method = "GET";
        httpRequest.url = fileUrl;
        httpRequest.timeoutMs = 5000;

        GmuManager.getInstance().getGMUHttpAdapter().get(httpRequest, new IGMUHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {

            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {

            }

            @Override
            public void onHttpResponseProgress(int bytesRead) {

            }

            @Override
            public void onHttpUploadProgress(long uploadProgress, long total) {

            }

            @Override
            public void onHttpFinish(GMUHTTPResponse response) {
                if(callback != null)
                {
                    String appid = HybridCore.getInstance().getCurretnXUIKey();
                    final String bundleJS = LMAInterceptor.getInstance().getDecryptContentByData(appid,fileUrl,response.data,response.originalData);

                    if(!TextUtils.isEmpty(bundleJS))
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onResult(1,bundleJS);
                            }
                        });
                    }else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onResult(0,"");
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * 获取外网图片UI
     */
    public void getExternalRemoteIcons(final ArrayList<String> iconUrls, final String method, final WebDataCallback callback){
        // Hands the URL list and method to a background task that reports through callback.
        new ExternalRemoteIconsAsyncTask(callback).execute(iconUrls, method);
    }

    /**
     * 远程获取图片UI
     */
    public void getRemoteIcons(final ArrayList<String> iconUrls, final String method, final WebDataCallback callback){
        // Same pattern as getExternalRemoteIcons, using the task for non-external icons.
        new RemoteIconsAsyncTask(callback).execute(iconUrls, method);
    }

    /**
     * Sets the bundle path from a launch url. An http(s) url longer than 8 characters gets the
     * relative "app.miniapp.js", which matches the "/"-ending prefix getRootPath returns for
     * remote urls. A vhost url such as "a.vhost.light.com/pages/main.js#/index" gives
     * "/pages/main.js". Any other url gets "/app.miniapp.js".
     */
    public void checkBundleJSPath(String appid,String lightUrl){
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(lightUrl)) {
            return;
        }

        if (lightUrl.startsWith("http://") || lightUrl.startsWith("https://")) {

            if(lightUrl.length()>8) {
                setBundleJSUrl(appid, "app.miniapp.js");
            }
        }
        else {

            int start = lightUrl.indexOf(".vhost.light.com");
            if (start > 0) {

                int end = lightUrl.indexOf("/", start);
                if(end > 0)
                {
                    String path = "";

                    int porint = lightUrl.indexOf("#",end);

                    if(porint > 0)
                    {
                        path = lightUrl.substring(end,porint);
                    }else {
                        path = lightUrl.substring(end);
                    }

                    // A bare "/" or a path with no ".js" leaves the existing bundle path
                    // unchanged.
                    if(!"/".equals(path) && path.contains(".js"))
                    {
                        setBundleJSUrl(appid, path);
                    }
                }

            }
            else
            {
                setBundleJSUrl(appid, "/app.miniapp.js");
            }
        }
    }

    public void setDestoryJSCore(boolean destoryJSCore) {
        mISDestoryJSCore = destoryJSCore;
    }


    public boolean getDestoryJSCore() {
        return mISDestoryJSCore;
    }


    /**
     * The first call for id records its widget id and url with pagenum 1. Later calls only
     * increment pagenum and ignore the new widget id and url.
     */
    public void addMultiLoadItem(String id, String widgetId, String url) {
        if (mMultiLoadList == null) {
            mMultiLoadList = new HashMap<String, MultiLoadInfo>();
        }

        if (!mMultiLoadList.containsKey(id)) {
            MultiLoadInfo info = new MultiLoadInfo();
            info.id = id;
            info.offlineWidgetId = widgetId;
            info.url = url;
            info.pagenum = 1;

            mMultiLoadList.put(id, info);


        }
        else {
            mMultiLoadList.get(id).pagenum = mMultiLoadList.get(id).pagenum + 1;
        }
    }

    /**
     * True when there is no list, id isn't listed, or its count has fallen to zero or below.
     */
    public boolean needAddToLoadList(String id) {
        if (mMultiLoadList == null || mMultiLoadList.size() <= 0) {
            return true;
        }

        if (!mMultiLoadList.containsKey(id)) {
            return true;
        }

        if (mMultiLoadList.get(id).pagenum <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Removes the entry whatever its count, without disposing the bridge.
     */
    public void removeMultiLoadItemByid(String id)
    {
        if(mMultiLoadList != null && mMultiLoadList.size() > 0)
        {
            mMultiLoadList.remove(id);
        }
    }

    /**
     * True when one page or fewer remains. When the list is non-empty, id must be present, because
     * a missing entry makes get return null and throws.
     */
    public boolean needDestoryJSCore(String id) {

        if (mMultiLoadList == null || mMultiLoadList.size() <= 0) {
            return false;
        }

        return mMultiLoadList.get(id).pagenum <= 1;
    }

    /**
     * Decrements the page count. Example: 2 to 1 keeps the bridge; 1 to 0 disposes it and removes
     * the entry. Both branches dispose, and the destroy flag is cleared only if it was set. The
     * bridge stays in mBridgeList. If no bridge exists at zero, the entry stays with pagenum 0.
     */
    public void removeMultiLoadItem(String id) {
        if (mMultiLoadList == null || mMultiLoadList.size() <= 0) {
            return;
        }

        mMultiLoadList.get(id).pagenum = mMultiLoadList.get(id).pagenum - 1;

        if (mMultiLoadList.get(id).pagenum == 0 && getBridge(id) != null) {

            if (getDestoryJSCore()) {
                setDestoryJSCore(false);
                getBridge(id).disposeInstance();
                mMultiLoadList.remove(id);
            }
            else {
                getBridge(id).disposeInstance();
                mMultiLoadList.remove(id);
            }
        }
    }

    public boolean isMultiLoadMode() {
        return isMultiLoadMode;
    }


    public void setCurrentMultiLoadMode(boolean isMultiLoad) {
        isMultiLoadMode = isMultiLoad;
    }

    /**
     * Per-id multi-load record. isFirstLaunch is consumed by isFirstLaunch(id) and re-armed by
     * setFirstLaunch.
     */
    public class MultiLoadInfo {
        public String id;
        public String offlineWidgetId;
        public String url;
        public int pagenum;
        public boolean isFirstLaunch = true;
    }


    public boolean isRemoteDebug() {
        return mRemoteDebug;
    }

    public void setRemoteDebug(boolean mRemoteDebug) {
        this.mRemoteDebug = mRemoteDebug;
    }

    /**
     * Acts only when the value changes or isForce is set. A forced call broadcasts the local
     * "debugRefresh" action even when the mode is unchanged. An unforced change only flips the
     * flag, and initMiniApp rebuilds the bridge on the next launch.
     */
    public void setDebugMode(boolean isDeubgMode, boolean isForce) {
        if (isDeubgMode != mIsDebugMode || isForce) {

            mIsDebugMode = isDeubgMode;

            if (isForce) {
                // 需要强制八recreate当前页面
                Intent intent = new Intent();
                intent.setAction("debugRefresh");

                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
            }
        }
    }

    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    public void setRemoteDebugProxyUrl(String mRemoteDebugProxyUrl) {
        this.mRemoteDebugProxyUrl = mRemoteDebugProxyUrl;
    }

    public String getRemoteDebugProxyUrl() {
        return mRemoteDebugProxyUrl;
    }

    /**
     * Loads the debug manager singleton by reflection through its static getInstance. Each
     * expected reflection failure is printed and yields null, and so does an object that doesn't
     * implement IDebugManager.
     */
    public IDebugManager generateDebugManager() {
        IDebugManager iDebugManager = null;

        try {
            Class cls = Class.forName("com.wellebex.miniappdebug.LMADebugManager");

            if (cls != null) {
                Method getInstanceMethod = cls.getMethod("getInstance");
                Object object = getInstanceMethod.invoke(null);

                if (object instanceof IDebugManager) {
                    iDebugManager = (IDebugManager) object;
                }
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return iDebugManager;
    }

    /**
     * Builds the debug bridge by reflection through a (Context, LMAInfo) constructor. Any expected
     * reflection failure yields null, so initMiniApp falls back to LMAV8Bridge.
     */
    public ILMAJSBridge generateDebugBridge(Context context, LMAInfo info) {
        ILMAJSBridge iJSBridge = null;

        try {
            Class cls = Class.forName("com.wellebex.miniappdebug.LMADebugBridge");

            if (cls != null) {
                // 初始化方法
                Constructor constructor = cls.getConstructor(Context.class, LMAInfo.class);
                Object object = constructor.newInstance(context, info);
                if (object instanceof ILMAJSBridge) {
                    iJSBridge = (ILMAJSBridge) object;
                }
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }

        return iJSBridge;
    }

    /**
     * Calls onBind on every registered listener; Hashtable iteration gives no fixed order.
     */
    public void sendMultiProcessOnBind() {
        if (mMultiProcessOnBindtable == null || mMultiProcessOnBindtable.size() == 0) {
            return;
        }

        Iterator iterator = mMultiProcessOnBindtable.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object object = entry.getValue();
            IMultiProcessOnBind multiProcessOnBind = (IMultiProcessOnBind) object;
            multiProcessOnBind.onBind();
        }
    }

    /**
     * Keeps one listener per appid, replacing any earlier one. Hashtable rejects a null key or
     * value with a NullPointerException.
     */
    public void setMultiProcessOnBind(String appid, IMultiProcessOnBind iMultiProcessOnBind) {
        if (mMultiProcessOnBindtable == null) {
            mMultiProcessOnBindtable = new Hashtable<String, IMultiProcessOnBind>();
        }

        mMultiProcessOnBindtable.put(appid, iMultiProcessOnBind);
    }

    /**
     * Produces the body placed inside "__base__.config = {...}". Example: "
     * env:{\"platform\":\"android\",...}".
     */
    public String createEnvConfig(Activity activity,String container,String tid){

        String env = "  env:";
        String envJSON = generateEnvJSONString(activity,container,tid);
        env += envJSON;

        return env;
    }

    public String generateEnvJSONString(Activity activity,String container,String tid){

        //platform信息
        String platform = "android";//当前只有安卓
        float density = HybridCore.getInstance().getContext().getResources().getDisplayMetrics().density;
        String brand = BaseTool.getDeviceBrand();
        String model = android.os.Build.MODEL;
        // Converts status bar pixels to density-independent units, rounding to nearest. Example:
        // 74 px at density 3.0 gives 24.67 + 0.5 = 25.17, then 25.
        int statusBarHeight = (int) ((float) BaseTool.getStatusBarHeight() / density + 0.5); //状态栏高度
        int[] validSize = BaseTool.getValidSize(activity);
        int screenWidth = validSize[0];
        int screenHeight = validSize[1];
        String version = AppConfig.getAppVersionNumber();
        //安卓系统版本
        String system = "Android "+android.os.Build.VERSION.RELEASE;
        String SDKVersion = ModuleVersion.version;

        JSONObject env = new JSONObject();

        try {

            // Device and screen sizes share the same getValidSize values. tabBarHeight 57 and
            // headerHeight 47 are fixed. USER_DATA_PATH is keyed by the MD5 of tid.
            env.put("platform", platform).
                            put("deviceHeight", screenHeight).
                            put("deviceWidth", screenWidth).
                            put("dpr", density).
                            put("container",container).
                            put("brand",brand).
                            put("model",model).
                            put("screenHeight",screenHeight).
                            put("screenWidth",screenWidth).
                            put("statusBarHeight",statusBarHeight).
                            put("version",version).
                            put("system",system).
                            put("SDKVersion",SDKVersion).
                            put("tabBarHeight", 57).
                            put("headerHeight", 47).
                            put("USER_DATA_PATH",LightResourcePathUtils.generateGmuMiniAppLightResourcePath(GmuUtils.md5(tid),"","",""));
            // packageInfo is added only when an LmaManager already exists for tid. Type 2 gives
            // "offline" with whitelist ["*"]. Type 1 keeps "platform" with the server list, and a
            // read error leaves an empty array. Any other type gives "net" with ["*"].
            if(LmaManager.hasInstance(tid)){
                LmaManager instance = LmaManager.getInstance(tid);
                //packageType       1:daily测试，2:离线包，其他为默认的包
                int packageType = instance.getMiniAppPackageType();

                String sourceType="platform";
                JSONArray jsonArray = new JSONArray();

                if (packageType == 2){
                    sourceType = "offline";
                    jsonArray.put("*");
                }else if (packageType == 1){
                    try {

                        JSONArray serverList = ServerListManager.getServerList(tid);
                        // If getServerList returns null, JSONObject.put with a null value removes
                        // "whiteList" instead of storing it.
                        jsonArray = serverList;

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }else {
                    sourceType = "net";
                    jsonArray.put("*");
                }

                JSONObject packages = new JSONObject();
                packages.put("sourceType",sourceType);
                packages.put("whiteList",jsonArray);
                packages.put("debug",instance.isDebugMode());
                packages.put("syncConsoleLog",instance.isDebugGlobalLog());
                env.put("packageInfo",packages);
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return env.toString();
    }

    /**
     * Reading the flag also consumes it: true once, then false until setFirstLaunch re-arms it. An
     * empty id returns true without touching any flag. In multi-load mode an id missing from the
     * list always returns true.
     */
    public boolean isFirstLaunch(String id) {
        if(TextUtils.isEmpty(id))
        {
            return true;
        }
        if (isMultiLoadMode) {
            if (mMultiLoadList != null && mMultiLoadList.containsKey(id)) {
                if (mMultiLoadList.get(id).isFirstLaunch) {
                    mMultiLoadList.get(id).isFirstLaunch = false;
                    return true;
                }
                else {
                    return false;
                }
            }

            return true;
        }

        if (isFirstLaunch) {
            isFirstLaunch = false;
            return true;
        }

        return false;
    }

    /**
     * Re-arms the flag read by isFirstLaunch: the id's entry in multi-load mode, otherwise the
     * single global flag. An unknown or empty id in multi-load mode is ignored.
     */
    public void setFirstLaunch(String id) {
        if (isMultiLoadMode) {
            if(!TextUtils.isEmpty(id))
            {
                if (mMultiLoadList != null && mMultiLoadList.containsKey(id)) {
                    mMultiLoadList.get(id).isFirstLaunch = true;
                }
            }
        }
        else {
            isFirstLaunch = true;
        }
    }

    /**
     * Looks in "<transfer>stream/<mpKey>" and returns the canonical path of the subdirectory whose
     * name compareVersion ranks highest, or "" if none is found. The id is mapped through
     * getOriginalMpKey again even when the caller already mapped it.
     */
    private String getMaxVersionLocalPath(String id){

        String resultString = "";
        final String pString = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
        String mpKey = getOriginalMpKey(id);

        File fileParent = new File(pString+ "/" + mpKey);


        if (fileParent != null && fileParent.exists() && fileParent.isDirectory() && fileParent.listFiles() != null && fileParent.listFiles().length > 0) {

            // The non-empty check above counts plain files too. A folder holding only files leaves
            // this array empty, files[0] throws, and the catch in getOfflineMatchedRootPath turns
            // that into "".
            File[] files = fileParent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            String target = files[0].getName();

            // Linear scan keeping the name that compareVersion reports as greater than the current
            // best.
            for (File temp : files) {
                if (BaseTool.compareVersion(temp.getName(), target) == 1) {

                    target = temp.getName();
                }
            }

            File temp = new File(pString + File.separator + mpKey + File.separator + target + File.separator);

            if (temp != null && temp.exists()) {

                LogUtils.i("HSLight", "此widgetId=" + mpKey + "最高版本 version=" + target+ "对应的缓存文件存在，使用缓存文件");
                try {
                    resultString = temp.getCanonicalPath();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultString;

    }

    /**
     * Prefers the directory of the exact version recorded in the offline widget info. When that
     * info or that directory is missing, it falls back to the highest local version. Any exception
     * yields "".
     */
    private String getOfflineMatchedRootPath(String id)
    {

        if (TextUtils.isEmpty(id)) {
            return "";
        }

        String mpKey = getOriginalMpKey(id);

        String pString = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
        String resultString = "";
        try {
            JSONObject offlineWidgetInfo = GmuOfflinePackManager.getInstance().getOfflineWidgetInfo(mpKey);

            if (offlineWidgetInfo != null && !offlineWidgetInfo.optString("version").isEmpty()) {

                String widgetVersion = offlineWidgetInfo.optString("version", "");

                File temp = new File(pString + File.separator + mpKey + File.separator + widgetVersion + File.separator);

                if (temp != null && temp.exists()) {

                    LogUtils.i("HSLight", "此widgetID=" + mpKey + "version=" + widgetVersion+ " 对应的缓存文件存在，直接使用缓存文件");
                    resultString = temp.getCanonicalPath();
                }
                else {

                    LogUtils.i("HSLight", "此widgetID=" + mpKey + "version=" + widgetVersion + " 对应的缓存文件不存在，尝试获取本地最高版本");

                    resultString = getMaxVersionLocalPath(mpKey);
                }
            }
            else {

                LogUtils.i("HSLight", "此widgetID=" + mpKey + "离线包信息不存在，尝试获取本地最高版本");

                resultString = getMaxVersionLocalPath(mpKey);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resultString;
    }

    /**
     * getWebFileContent reports 1 with the content on success and 0 with "" otherwise.
     */
    public interface WebDataCallback {
        public void onResult(int errcode, String ds);
    }

    public JSONObject getLMAPackageInfo(){
        return getLMAPackageInfo(HybridCore.getInstance().getCurretnXUIKey());
    }


    /**
     * Built-in packages are read through LMAPackManager. Otherwise manifest.json under the offline
     * root supplies mpInfo, whose mpKey, version, showName, icon and introduction are copied into
     * the result. Returns null when neither source provides data. Example: "/data/stream/k/1.0"
     * becomes "/data/stream/k/1.0/manifest.json"; an empty root looks for a relative
     * "manifest.json".
     */
    public JSONObject getLMAPackageInfo(String appId){

        JSONObject lmaPackageInfo = null;
        //从内置包data目录中获取
        if(LMAPackManager.getInstance().checkLMAContain(appId)){
            lmaPackageInfo = LMAPackManager.getInstance().getLMAPackageInfo(appId);
        }else {
            //离线包
            String offlinePath = getOfflineMatchedRootPath(appId);
            if (!TextUtils.isEmpty(offlinePath) && !offlinePath.endsWith("/")) {
                offlinePath += "/";
            }
            File file = new File(offlinePath + "manifest.json");
            if (file.exists()) {
                JSONObject manifest = null;
                try {
                    String canonicalPath = file.getCanonicalPath();
                    manifest = LMAPackManager.getInstance().loadManifest(canonicalPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (manifest != null && manifest.has("mpInfo")) {
                    JSONObject mpInfo = manifest.optJSONObject("mpInfo");
                    // Both mpKey and version must be present before any fields are copied; the
                    // other three are optional.
                    if (mpInfo != null && (JOSNUtil.toString(mpInfo, "mpKey") != null && JOSNUtil.toString(mpInfo, "version") != null)){
                        lmaPackageInfo = new JSONObject();
                        try {
                            lmaPackageInfo.put("mpKey", JOSNUtil.optString(mpInfo, "mpKey"));
                            lmaPackageInfo.put("version", JOSNUtil.optString(mpInfo, "version")); // 获取磁盘上的对应版本号
                            lmaPackageInfo.put("showName", JOSNUtil.optString(mpInfo, "showName"));
                            lmaPackageInfo.put("icon", JOSNUtil.optString(mpInfo, "icon"));
                            lmaPackageInfo.put("introduction", JOSNUtil.optString(mpInfo, "introduction"));
                        } catch (JSONException e) {
                            LogUtils.i("HSLight", "getLMAPackageInfo: make jsonObject fail");
                        }
                    }
                }
            }
        }
        LogUtils.i("HSLight", "本地小程序信息 mpKey="+appId+"信息:" + (lmaPackageInfo == null ? "null" : lmaPackageInfo.toString()));
        return lmaPackageInfo;

    }
    /**
     * Ignores an empty id or a null callback, and replaces any callback already stored under the
     * same id.
     */
    public void registerGlobalJSOriCallback(String callbackid, IGMUGlobalJSCallback jsCallback)
    {
        if(mGlobalJSOriCallbackTable == null)
        {
            mGlobalJSOriCallbackTable = new Hashtable<String, IGMUGlobalJSCallback>();
        }

        if(!TextUtils.isEmpty(callbackid) && jsCallback != null)
        {
            mGlobalJSOriCallbackTable.put(callbackid,jsCallback);
        }
    }

    public IGMUGlobalJSCallback getGlobalJSOriCallback(String callbackid)
    {
        if(mGlobalJSOriCallbackTable != null)
        {
            return mGlobalJSOriCallbackTable.get(callbackid);
        }

        return null;
    }

    /**
     * Returns the removed callback, or null when the table was never created or held no such id.
     */
    public IGMUGlobalJSCallback removeGlobalJSOriCallback(String callbackid)
    {
        if(mGlobalJSOriCallbackTable != null)
        {
            return mGlobalJSOriCallbackTable.remove(callbackid);
        }

        return null;
    }

    /**
     * Handles only the "GMUGlobalJSCallback" type. The callback is removed before it is invoked,
     * so it fires at most once. Example: {"callbackid":"c1","appId":"a","code":0} calls onResult
     * with {"code":0}. Malformed JSON is printed and ignored.
     */
    public void doInMiniAppProcess(String type, String value)
    {
        if("GMUGlobalJSCallback".equals(type))
        {
            if(TextUtils.isEmpty(value))
            {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(value);
                String callbackid = jsonObject.optString("callbackid");

                if(!TextUtils.isEmpty(callbackid))
                {
                    IGMUGlobalJSCallback jsCallback = removeGlobalJSOriCallback(callbackid);

                    if(jsCallback != null)
                    {
                        jsonObject.remove("appId");
                        jsonObject.remove("callbackid");
                        jsCallback.onResult(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first matching prefix is checked, but String.replace removes every occurrence of
     * it. Example: "trial_abc_trial_x" becomes "abc_x". A null key, or one with no listed prefix,
     * is returned unchanged.
     */
    public String getRealMpKey(String key) {

        if (key != null && key.startsWith("trial_")) {
            return key.replace("trial_", "");
        }
        else if (key != null && key.startsWith("review_")) {
            return key.replace("review_", "");
        }
        else if (key != null && key.startsWith("release_")) {
            return key.replace("release_", "");
        }
        else if (key != null && key.startsWith("lightview_")) {
            return key.replace("lightview_", "");
        }
        else {

            return key;
        }
    }

    public String getCurrentPagePath(){

        return currentPagePath==null?"":currentPagePath;
    }
  /**
   * Keeps only the path part and copies each query parameter as a string; for repeated keys
   * getQueryParameter returns the first value. Example: "/pages/a?x=1&y=2" gives path "/pages/a"
   * and query {"x":"1","y":"2"}. A path with no query resets the query to an empty object.
   * Uri.parse rejects null.
   */
  public void setCurrentPagePath(String path){

        Uri uri = Uri.parse(path);
        this.currentPagePath = uri.getPath();

        Set<String> querySet = uri.getQueryParameterNames();
        JSONObject newJSON = new JSONObject();
        for(String key: querySet){
            try {
                newJSON.put(key,uri.getQueryParameter(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.currentPageQuery = newJSON;

    }

    public JSONObject getCurrentPageQuery(){

        return currentPageQuery==null?new JSONObject():currentPageQuery;
    }

    public void setCurrentPageQuery(JSONObject query){

        this.currentPageQuery = query;

    }

    /**
     * Parameters in path win when there are any; otherwise the given query is kept. Example:
     * "/p?id=7" with {"id":"9"} stores {"id":"7"}, while "/p" stores {"id":"9"}. The two
     * assignments just below are overwritten by the parsing that follows.
     */
    public void setCurrentPagePathAndQuery(String path,JSONObject query){

        this.currentPagePath = path;
        this.currentPageQuery = query;

        Uri uri = Uri.parse(path);
        this.currentPagePath = uri.getPath();

        Set<String> querySet = uri.getQueryParameterNames();
        JSONObject newJSON = new JSONObject();
        for(String key: querySet){
            try {
                newJSON.put(key,uri.getQueryParameter(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(newJSON.length()>0){
            this.currentPageQuery = newJSON;
        } else{
            this.currentPageQuery = query;
        }

    }

    public String getSubPagePath(String path){

        if(!TextUtils.isEmpty(path)){
            if(path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://"))
            {
                if (path.length() > 8) {
                    int index = path.indexOf("#", 8);
                    //只用#号后面的路径判断
                    if (index > 0) {
                        path = path.substring(index+1);
                    } else {
                        path = "/index";
                    }
                }

            }else {

                int startIndex = path.indexOf(".vhost.light.com");
                if(startIndex > 0) {
                    int endIndex = path.indexOf("#", startIndex);
                    if(endIndex > 0) {
                        path = path.substring(endIndex + 1);
                    }else{
                        path = "/index";
                    }

                } else {

                    int endIndex = path.indexOf("#");
                    if(endIndex > 0) {
                        path = path.substring(endIndex + 1);
                    }else{
                        path = "/index";
                    }
                }
            }
        }

        return path;
    }

    public String getOriginalMpKey(String id){
        return MiniAppNavigate.getInstance().getCurrentOriginalXUIKey(id);
    }

    /**
     * Resets multi-load state, the first-launch flag, the custom menu class, the overlay helper
     * and the global callback table. Bridges, event managers, root paths, MiniAppInfo entries,
     * per-tid JS callbacks and the debug flags are left untouched.
     */
    public void clearData()
    {
        isMultiLoadMode = false;
        isFirstLaunch = true;
        mMultiLoadList = null;
        mCurrentMultiLoadKey = "multiload";
        mCustomMenuClass = null;
        mOverlayHelper = null;
        if(mGlobalJSOriCallbackTable != null)
        {
            mGlobalJSOriCallbackTable.clear();
            mGlobalJSOriCallbackTable = null;
        }

    }

    public void release()
    {
        clearData();
    }

    /**
     * Reads the file both as raw bytes and as text, then returns the interceptor's decrypted form.
     * When a safety check is required, interceptFile is started and its listener shows the
     * recovery dialog on errCode 0. The returned content does not depend on that check's outcome.
     */
    public String getLocalFileData(final String appId, String path){
        byte[] encryData = GmuUtils.getByteFromUrl(path);
        String fileData = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), path);
        if(LMAInterceptor.getInstance().needMiniCheckSafe(appId, path))
        {
            LMAInterceptor.getInstance().interceptFile(appId, path, new IInterceptListener() {
                @Override
                public void onComplete(int errCode, String path) {

                    if (errCode == 0) {
                        //校验失败，显示错误提示
                        LMAInterceptor.getInstance().reCoverCompleteDialog(appId);
                    }
                }
            });
        }

        fileData = LMAInterceptor.getInstance().getDecryptContentByData(appId, path, fileData, encryData);
        return  fileData;
    }
}
