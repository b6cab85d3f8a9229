/*
 * Feeds one mini app's JavaScript runtime through its bridge: it loads the framework, optional dev
 * and bundle scripts, then turns native events into `__thread__.triggerEvent(...)` calls. Scripts
 * sent through executeScript are queued until both the framework flag and the bundle flag are set;
 * each bundle loader sets the second flag and then drains the queue in FIFO order. Page events
 * (ready, appear, tab click, resize) are held a second time, per page id, until setJsPageLoad
 * marks that page loaded. Navigation and page events also fire callbacks on a native lifecycle
 * listener found by page id or path through dispatchToNative.
 */
package com.wellebex.miniapp.manager;

import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAContext;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.LmaLifeCycleListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMABridgeEventManager {
    /**
     * Key used for every lookup in the LmaManager, LMAJSCoreManager, LMATabBarManager and
     * LMAInterceptor singletons, so all resources read here belong to this one mini app.
     */
    private final String miniappKey;
    /**
     * One half of the global gate, set only by loadTemplateCoreJs; executeScript runs a script
     * directly only when this and appMiniappJsLoadFinish are both true. Neither flag is ever
     * reset.
     */
    private boolean templateJsLoadFinish = false;
    /**
     * Other half of the gate, set by the bundle loaders and setAppMiniappjsLoadFinish; each of
     * them drains mScriptBuffer right after setting it.
     */
    private boolean appMiniappJsLoadFinish = false;
    /**
     * Set only when a non-empty dev script has been downloaded and run, so after a failed download
     * a later loadDevJsIfNeed call downloads again.
     */
    private boolean devJsLoadFinish = false;
    /**
     * Global FIFO of scripts received while the gate was closed; flashCacheScript empties it.
     */
    private final ConcurrentLinkedQueue<String> mScriptBuffer = new ConcurrentLinkedQueue<>();
    /**
     * Page ids passed to sendNavigate; sendNavigateBack acts only on ids found here and removes
     * one occurrence per call.
     */
    private final ArrayList<String> navigatePageId= new ArrayList<>();

    /**
     * Per-page buffer and loaded flag, created by setJsPageLoad or by the first page event cached
     * for an unknown id, and dropped on navigate back.
     */
    private final ConcurrentHashMap<String, PageJsLoadHelper> jsPageLoadMap = new ConcurrentHashMap<>();
    private final Set<String> subPackAppMiniappJsLoadSet = new HashSet<>();            //记录已经加载过的子包小程序

    /**
     * Aliases that dispatchToNative maps to native callbacks: load, show, hide, ready and unload,
     * in that order.
     */
    private static final String ACTION_ON_LOAD = "onload";
    private static final String ACTION_ON_SHOW = "onshow";
    private static final String ACTION_ON_HIDE = "onhide";
    private static final String ACTION_ON_READY = "onready";
    private static final String ACTION_ON_UNLOAD = "onunload";
    /**
     * May be null; executeScript then drops scripts without queueing them.
     */
    private final ILMAJSBridge jsBridge;

    public LMABridgeEventManager(String miniappKey, ILMAJSBridge jsBridge) {
        this.miniappKey = miniappKey;
        this.jsBridge = jsBridge;
    }

    /**
     * Empty scripts and calls with no bridge are dropped, not queued. When the gate is open the
     * queue is drained first, so order holds: scripts A and B queued before the bundle loaded and
     * C sent afterwards run as A, B, C.
     */
    public void executeScript(final String script) {
        if (TextUtils.isEmpty(script) || jsBridge == null) {
            return;
        }
        if (templateJsLoadFinish && appMiniappJsLoadFinish) {
            flashCacheScript();
            LogUtils.d("miniapp_debug", "BridgeEvent:executeScript 执行事件：" + script);
            jsBridge.executeScript(script);
        } else {
            LogUtils.d("miniapp_debug", "BridgeEvent:executeScript 缓存事件：" + script);
            mScriptBuffer.add(script);
        }
    }

    /**
     * Checks neither gate flag itself; it is called right after appMiniappJsLoadFinish is set or
     * while the gate is already open, and runs everything queued at that moment through the
     * bridge.
     */
    private void flashCacheScript() {
        while (!mScriptBuffer.isEmpty()) {
            String cacheScript = mScriptBuffer.poll();
            LogUtils.d("miniapp_debug", "BridgeEvent:executeScript 执行事件：" + cacheScript);
            jsBridge.executeScript(cacheScript);
        }
    }

    /**
     * Runs at once, bypassing both the gate and the queue, and does not check for a null bridge or
     * an empty script.
     */
    public void loadEnvConfigJS(String envConfig){
        jsBridge.executeScript(envConfig);
    }

    /**
     * 加载appservice层的Js
     */
    public void loadTemplateCoreJs() {
        // Acts only once. In debug mode the flag is set without any framework script being run
        // here; otherwise the framework script for this key is executed before the flag is set.
        if (!templateJsLoadFinish) {
            if (LMAJSCoreManager.getInstance().isDebugMode()) {
                templateJsLoadFinish = true;
                return;
            }
            String frameworkJs = LMAJSCoreManager.getInstance().getFrameworkJS(miniappKey);
            //先提交frameworkJS
            LogUtils.d("miniapp_debug", "BridgeEvent:loadTemplateCoreJs " + frameworkJs.substring(0, 50));
            jsBridge.executeScript(frameworkJs);
            templateJsLoadFinish = true;
        } else {
            LogUtils.d("miniapp_debug", "BridgeEvent:loadTemplateCoreJs 重复提交");
        }
    }

    //热更新模式下下载并执行devJs
    public void loadDevJsIfNeed() {
        // Only in hot-reload mode. The download is asynchronous and the result runs straight
        // through the bridge, not through the gate, so it can run before or after queued events.
        if (LmaManager.getInstance(miniappKey).getLmaManifestData().isHotReloadMode()) {
            if (!devJsLoadFinish) {
                LogUtils.d("miniapp_debug", "BridgeEvent:loadDevJs 发现有devjs，开始下载");
                LMAJSCoreManager.getInstance().getWebDevJS(miniappKey, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int code, String data) {
                        if (!TextUtils.isEmpty(data)) {
                            LogUtils.d("miniapp_debug", "BridgeEvent:devjs下载成功");
                            jsBridge.executeScript(data);
                            devJsLoadFinish = true;
                        } else {
                            LogUtils.d("miniapp_debug", "BridgeEvent:devjs下载失败");
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载打包后的小程序js
     */
    public void loadBundleJs(LMAContext lmaContext, String appType, String currentJs) {
        // In debug mode the bundle is handed to jsBridge.loadBundlejs once, then the gate is
        // opened and the queue drained. Otherwise a "miniapp" package whose type is not 3 is
        // checked and decrypted, and the result goes to loadAppMiniappJs; "lightweb" goes to
        // loadLightWebMiniappJs undecrypted. Any other appType loads nothing, so the gate stays
        // closed.
        if (LMAJSCoreManager.getInstance().isDebugMode()) {
            //debug 模式下直接交给jsBridge加载
            if (!appMiniappJsLoadFinish) {
                jsBridge.loadBundlejs(lmaContext, appType, currentJs);
                appMiniappJsLoadFinish = true;
                flashCacheScript();
            }
        } else {
            // 包类型不为3时需要进行校验和解密
            if ("miniapp".equals(appType) && LmaManager.getInstance(miniappKey).getMiniAppPackageType() != 3) {
                // 校验core包是否有损坏
                String bundleUrl = LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey);
                // When the stored bundle fails the check, the interceptor restores it
                // asynchronously. On code 0 the bundle content and URL are read again from
                // LMAJSCoreManager, decrypted with a signature derived from the URL, and loaded.
                boolean check = LMAInterceptor.getInstance().checkMiniFile(miniappKey, bundleUrl);
                if (!check) {
                    LogUtils.d("HSLight", "小程序" + miniappKey + "文件校验失败,需要进行恢复");
                    // 拦截器回调，对content进行解密。
                    LMAInterceptor.getInstance().interceptCoreFile(miniappKey, bundleUrl, new IInterceptListener() {
                        @Override
                        public void onComplete(int code, String data) {
                            if (code == 0) {
                                LogUtils.d("HSLight", "小程序" + miniappKey + "恢复操作执行完成");
                                String content = LMAJSCoreManager.getInstance().getBundleJS(miniappKey);
                                String url = LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey);
                                byte[] signature = GmuUtils.getByteFromUrl(url);
                                content = LMAInterceptor.getInstance().getDecryptContentByData(miniappKey,url, content, signature);
                                loadAppMiniappJs(content);
                            }
                        }
                    });
                    // Returns so the currentJs passed in is not used on this path. If the restore
                    // reports a non-zero code nothing loads, and the gate stays closed with events
                    // left queued.
                    return;
                }
                // 对content进行解密。
                String url = LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey);
                byte[] signature = GmuUtils.getByteFromUrl(url);
                // The signature bytes come from the bundle URL, and the decrypted text replaces
                // currentJs before it is loaded below.
                currentJs = LMAInterceptor.getInstance().getDecryptContentByData(miniappKey,url, currentJs, signature);
            }
            if ("miniapp".equals(appType)) {
                loadAppMiniappJs(currentJs);
            } else if ("lightweb".equals(appType)) {
                loadLightWebMiniappJs(currentJs);
            }
        }
    }

    /**
     * 加载appservice层的小程序的JS包。
     */
    public void loadAppMiniappJs(String bundleJs) {
        if (!appMiniappJsLoadFinish) {
            //进行tabbar的处理
            JSONArray tabArray = LMATabBarManager.getInstance(miniappKey).getCurrentTabArray();
            // With no tab array an empty list is used, so the bundle still loads and the global
            // gate still opens.
            if (tabArray == null || tabArray.length() == 0) {
                tabArray = new JSONArray();
            }
            String tabJsCode = "__base__.appJSON = {tabBar:{list:" + (tabArray == null ? "[]" : tabArray) + "}};";
            String rootPath = LMAJSCoreManager.getInstance().getRootPath(miniappKey);
            if (!rootPath.startsWith("http://") && !rootPath.startsWith("https://")) {
                tabJsCode += "__base__.bundleUrl='file://" + LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey) + "';";
            } else {
                tabJsCode += "__base__.bundleUrl='" + LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey) + "';";
            }

            // An empty argument falls back to the bundle stored in LMAJSCoreManager for this key.
            if (TextUtils.isEmpty(bundleJs)) {
                tabJsCode += LMAJSCoreManager.getInstance().getBundleJS(miniappKey);
            } else {
                tabJsCode += bundleJs;
            }
            LogUtils.d("miniapp_debug", "BridgeEvent:loadAppMiniappJs " + tabJsCode.substring(0, 50));
            // Returning here leaves appMiniappJsLoadFinish false, so queued events stay queued
            // until a later load succeeds.
            if (jsBridge == null) {
                LogUtils.e("miniapp_debug", "BridgeEvent:loadAppMiniappJs jsBridge is null");
                return;
            }
            jsBridge.executeScript(tabJsCode);
            // The flag is set before the queue drains so that scripts sent during the drain run at
            // once rather than being queued again.
            appMiniappJsLoadFinish = true;
            flashCacheScript();
        } else {
            LogUtils.d("miniapp_debug", "BridgeEvent:loadAppMiniappJs 重复提交");
        }
    }

    /**
     * 加载appservice层的轻应用的JS包。
     * 轻应用不区分tabbar
     */
    public void loadLightWebMiniappJs(String bundleJs) {
        // Same prefix as loadAppMiniappJs but without tab bar config, and with no already-loaded
        // guard, so each call runs the bundle again and drains the queue.
        String pathCode = "";
        String rootPath = LMAJSCoreManager.getInstance().getRootPath(miniappKey);
        if (!rootPath.startsWith("http://") && !rootPath.startsWith("https://")) {
            pathCode += "__base__.bundleUrl='file://" + LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey) + "';";
        } else {
            pathCode += "__base__.bundleUrl='" + LMAJSCoreManager.getInstance().getBundleJSUrl(miniappKey) + "';";
        }
        if (TextUtils.isEmpty(bundleJs)) {
            pathCode += LMAJSCoreManager.getInstance().getBundleJS(miniappKey);
        } else {
            pathCode += bundleJs;
        }
        if (jsBridge == null) {
            LogUtils.e("miniapp_debug", "BridgeEvent:loadAppMiniappJs jsBridge is null");
            return;
        }

        jsBridge.executeScript(pathCode);
        appMiniappJsLoadFinish = true;
        flashCacheScript();
    }

    /**
     * 加载appservice层的小程序的JS包(子包)。
     */
    public void loadSubAppMiniappJs(String subPackRoot, String minappJsContent) {
        // Keyed by the raw root. Only the path lookup uses underscores, for example "pkg/sub"
        // becomes "pkg_sub". The decrypted script runs directly, bypassing the global gate, and
        // the root is recorded only after it has run.
        if (!subPackAppMiniappJsLoadSet.contains(subPackRoot)) {
            String subRoot = subPackRoot.replace("/", "_");
            String url = LmaManager.getInstance(miniappKey).getLmaSubPackManager().getSubMiniAppJsPathBySubRootKey(subRoot);
            byte[] signature = GmuUtils.getByteFromUrl(url);
            // 对content进行解密。
            String content = LMAInterceptor.getInstance().getDecryptContentByData(miniappKey,url, minappJsContent, signature);
            LogUtils.d("miniapp_debug", "BridgeEvent:loadSubAppMiniappJs " + content.substring(0, 50));
            jsBridge.executeScript(content);
            subPackAppMiniappJsLoadSet.add(subPackRoot);
        }
    }

    /**
     * 查看子包小程序（包含app）js是否加载
     * @param subPackRoot
     * @return
     */
    public boolean hasSubAppMiniAppJsLoaded(String subPackRoot) {
        return subPackAppMiniappJsLoadSet.contains(subPackRoot);
    }

    /**
     * Opens the bundle half of the gate without running any bundle, and drains the queue even if
     * loadTemplateCoreJs has not set its flag.
     */
    public void setAppMiniappjsLoadFinish() {
        appMiniappJsLoadFinish = true;
        flashCacheScript();
    }

    public boolean isAppMiniappJsLoadFinish() {
        return appMiniappJsLoadFinish;
    }

    /**
     * 小程序启动事件
     */
    public void sendOnLaunch(String path, int scene, JSONObject query, String shareTicket, String pageId, JSONObject referrerInfo) {
        // A null query or referrerInfo becomes {}. The external.restartFromError value comes from
        // LmaManager. A JSONException is printed and the partly filled payload is still sent.
        JSONObject data = new JSONObject();
        JSONObject external = new JSONObject();
        try {
            data.put("path", path);
            data.put("scene", scene);
            data.put("query", query == null ? new JSONObject() : query);
            data.put("shareTicket", shareTicket);
            data.put("pageId", pageId);
            data.put("referrerInfo", referrerInfo == null ? new JSONObject() : referrerInfo);
            external.put("restartFromError", LmaManager.getInstance(miniappKey).isStartFromError());
            data.put("external", external);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnLaunch " + data);
        // The payload is spliced in as a JSON literal, for example
        // `__thread__.triggerEvent('onLaunch',{"path":"p","scene":1,...})`. It goes through the
        // global gate.
        executeScript("__thread__.triggerEvent('onLaunch'," + data + ")");
    }

    /**
     * 小程序重新显示时的触发事件
     */
    public void sendOnMiniAppShow(String path, int scene, JSONObject query, String shareTicket, String pageId, JSONObject referrerInfo, String jumpUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("path", path);
            data.put("scene", scene);
            data.put("query", query == null ? new JSONObject() : query);
            data.put("shareTicket", shareTicket);
            data.put("pageId", pageId);
            data.put("referrerInfo", referrerInfo == null ? new JSONObject() : referrerInfo);
            // jumpUrl is added only when it is non-empty, so the key is absent rather than empty.
            if(!TextUtils.isEmpty(jumpUrl)){
                data.put("jumpUrl", jumpUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnMiniAppShow " + data);
        executeScript("__thread__.triggerEvent('onMiniAppShow'," + data + ")");
    }

    /**
     * 小程序隐藏时的触发事件
     */
    public void sendOnMiniAppHide(String pageId){
        JSONObject data = new JSONObject();
        try {
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnMiniAppHide " + data);
        executeScript("__thread__.triggerEvent('onMiniAppHide'," + data + ")");
    }

    /**
     * 页面跳转事件
     */
    public void sendNavigate(String path, String pageId) {
        // Native onLoad is fired at once, even if the navigate script was only queued behind the
        // global gate.
        JSONObject data = new JSONObject();
        try {
            data.put("path", path);
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendNavigate " + data);
        executeScript("__thread__.triggerEvent('navigate'," + data + ")");
        navigatePageId.add(pageId);
        dispatchToNative(pageId, ACTION_ON_LOAD);
    }

    /**
     * 页面返回事件，只对跳转过的页面生效
     */
    public void sendNavigateBack(String path, String pageId, String jumpUrl) {
        // Ids never passed to sendNavigate are ignored entirely, so no script runs and no native
        // unload is fired.
        if (navigatePageId.contains(pageId)) {
            JSONObject data = new JSONObject();
            try {
                data.put("path", path);
                data.put("pageId", pageId);
                data.put("jumpUrl", jumpUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.d("miniapp_debug", "BridgeEvent:sendNavigateBack " + data);
            executeScript("__thread__.triggerEvent('navigateBack'," + data + ")");
            navigatePageId.remove(pageId);
            // Dropping the page helper discards any events still cached for the page; a later
            // event with the same id starts a new, unloaded helper.
            jsPageLoadMap.remove(pageId);
            dispatchToNative(pageId, ACTION_ON_UNLOAD);
        }
    }

    /**
     * 页面ready事件
     */
    public void sendPageReady(String pageId, String path) {
        JSONObject data = new JSONObject();
        try {
            data.put("pageId", pageId);
            data.put("path", path);
        } catch (JSONException e) {
            // Unlike the other senders, a JSONException here is rethrown as a RuntimeException
            // instead of being printed.
            throw new RuntimeException(e);
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendPageReady " + data);
        // Held per page until that page's script has loaded; native onReady fires when the script
        // is executed, under both the page id and the path.
        executeJsAfterLoaded(ACTION_ON_READY, pageId, path, "__thread__.triggerEvent('onPageReady'," + data + ")");
    }

    /**
     * Synchronized with executeJsAfterLoaded on this instance, so a page event cannot be cached
     * between the loaded check and the drain. After this call, events for the page run
     * immediately.
     */
    public synchronized void setJsPageLoad(String pageId) {
        PageJsLoadHelper pageHelper = jsPageLoadMap.get(pageId);
        if (pageHelper == null) {
            pageHelper = new PageJsLoadHelper(pageId);
            jsPageLoadMap.put(pageId, pageHelper);
        }
        pageHelper.setPageLoaded();
        pageHelper.execute();
    }

    /**
     * 页面显示时的触发事件
     */
    public void sendOnPageAppear(String path, String pageId) {
        JSONObject data = new JSONObject();
        try {
            data.put("path", path);
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnPageAppear " + data);
        // Native onShow fires only when the script is executed, either here or when the page cache
        // is replayed.
        executeJsAfterLoaded(ACTION_ON_SHOW, pageId, path, "__thread__.triggerEvent('onPageAppear'," + data + ")");
    }

    /**
     * 页面隐藏时的触发事件
     */
    public void sendOnPageDisappear(String pageId) {
        JSONObject data = new JSONObject();
        try {
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnPageDisappear " + data);
        // Uses only the global gate, and native onHide is fired at once, whether the script ran or
        // was queued.
        executeScript("__thread__.triggerEvent('onPageDisappear'," + data + ")");
        dispatchToNative(pageId, ACTION_ON_HIDE);
    }

    /**
     * 页面的下拉刷新
     */
    public void sendOnPullDownRefresh(String path, String pageId) {
        JSONObject data = new JSONObject();
        try {
            data.put("path", path);
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnPullDownRefresh " + data);
        executeScript("__thread__.triggerEvent('onPullDownRefresh'," + data + ")");
    }

    /**
     * 底部Tabbar的点击事件
     */
    public void sendOnTabBarClick(int index, String path, final String pageId) {
        JSONObject data = new JSONObject();
        try {
            data.put("index", index);
            data.put("path", path);
            data.put("pageId", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendOnTabBarClick " + data);
        // The empty action maps to no native callback in dispatchToNative, so this event is only
        // held per page.
        executeJsAfterLoaded("", pageId, path, "__thread__.triggerEvent('onTabBarClick'," + data + ")");
    }

    /**
     * 横竖屏切换事件通知
     */
    public void sendResize(String pageId, String orientation, int screenWidth, int screenHeight, int windowWidth, int windowHeight) {
        JSONObject data = new JSONObject();
        try {
            data.put("pageId", pageId);
            data.put("orientation", orientation);
            data.put("screenWidth", screenWidth);
            data.put("screenHeight", screenHeight);
            data.put("windowWidth", windowWidth);
            data.put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("miniapp_debug", "BridgeEvent:sendResize " + data);
        // An empty path leaves the helper's stored path unchanged when the event is cached.
        executeJsAfterLoaded("", pageId, "", "__thread__.triggerEvent('onResize'," + data + ")");
    }

    /**
     * 键盘高度变化事件回调
     */
    public void sendOnKeyboardHeightChange(String pageId, int height) {
        JSONObject data = new JSONObject();
        try {
            data.put("pageId", pageId);
            data.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes through the global gate only, with no per-page hold and no logging.
        executeScript("__thread__.triggerEvent('onKeyboardHeightChange'," + data + ")");
    }

    /**
     * 重新启动
     */
    public void sendRelaunch() {
        executeScript("__thread__.triggerEvent('reLaunch',{})");
    }

    /**
     * Only beans whose scope equals pageId are sent. For example, beans scoped p1, p2 and p1 with
     * pageId p1 give two emits entries, each with its callbackId and the same args string. When
     * none match, no script is sent.
     */
    public void sendOnEventChannelEmit(String eventName, ArrayList<EventBean> eventBeans, String args, String pageId) {
        JSONArray data = new JSONArray();
        JSONObject receiveData = new JSONObject();
        for (EventBean eventBean : eventBeans) {
            //只处理作用域为当前page的事件回调
            if (eventBean.getScope().equals(pageId)) {
                JSONObject eventObject = new JSONObject();
                try {
                    eventObject.put("callbackId", eventBean.getCallBackId());
                    eventObject.put("args", args);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(eventObject);
            }
        }
        if (data.length() > 0) {
            try {
                receiveData.put("emits", data);
                receiveData.put("eventName", eventName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            executeScript("__thread__.triggerEvent('onEventchannelEmit'," + receiveData + ")");
        }
    }

    /**
     * 取消订阅事件
     *
     * @param eventName
     * @param pageId
     */
    public void sendOnEventChannelOff(String eventName, String pageId) {
        // The page id is sent under the key offId.
        JSONObject receiveData = new JSONObject();
        try {
            receiveData.put("offId", pageId);
            receiveData.put("eventName", eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executeScript("__thread__.triggerEvent('onEventchannelOff'," + receiveData + ")");
    }

    /**
     * 通知小程序内嵌的原生插件事件
     *
     * @param type   事件类型
     * @param pageId 触发事件的原生插件id
     * @param data   事件参数
     */
    public void sendOnNativePluginEvent(String type, String pageId, JSONObject data) {
        // Goes through the global gate only, and no native lifecycle callback is fired.
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("type", type);
            sendData.put("pageId", pageId);
            sendData.put("params", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executeScript("__thread__.triggerEvent('onNativePluginEvent'," + sendData + ")");
    }

    /*---------------------Dispatch to Native Listener------------------------*/

    public void dispatchToNative(String pageId, String actionAlias) {
        // The key may be a page id or a page path; when no listener is registered for it, nothing
        // happens.
        LmaLifeCycleListener lmaLifeCycleListener = LmaManager.getInstance(miniappKey).getLmaLifeCycleListener(pageId);
        if (lmaLifeCycleListener != null) {
            // An alias matching none of the constants, such as the empty action used for tab
            // clicks and resize, keeps -1 and fires no callback.
            int actionMode = -1;
            switch (actionAlias) {
                case ACTION_ON_LOAD:
                    actionMode = 0;
                    break;
                case ACTION_ON_SHOW:
                    actionMode = 1;
                    break;
                case ACTION_ON_HIDE:
                    actionMode = 2;
                    break;
                case ACTION_ON_READY:
                    actionMode = 3;
                    break;
                case ACTION_ON_UNLOAD:
                    actionMode = 4;
                    break;
            }
            switch (actionMode) {
                case 0:
                    lmaLifeCycleListener.onLoad();
                    break;
                case 1:
                    lmaLifeCycleListener.onShow();
                    break;
                case 2:
                    lmaLifeCycleListener.onHide();
                    break;
                case 3:
                    lmaLifeCycleListener.onReady();
                    break;
                case 4:
                    lmaLifeCycleListener.onUnload();
                    break;
            }
        }
    }

    /**
     * 在页面js加载完成后再执行事件，否则先缓存，每个页面互不影响
     *
     * @param pageId
     * @param action
     */
    private synchronized void executeJsAfterLoaded(String action, String pageId, String pagePath, String scriptStr) {
        // When the page is loaded the script still passes through executeScript, so it can wait in
        // the global queue, while the native callbacks below fire at once under the id and under
        // the path.
        PageJsLoadHelper pageHelper = jsPageLoadMap.get(pageId);
        if (pageHelper != null && pageHelper.isPageLoaded()) {
            executeScript(scriptStr);
            dispatchToNative(pageId, action);
            dispatchToNative(pagePath, action);
        } else {
            LogUtils.d("miniapp_debug", "BridgeEvent:因为jsPageLoad未完成，缓存：" + scriptStr);
            // A page event can arrive before setJsPageLoad, so the helper is created here
            // unloaded, and setJsPageLoad later marks it loaded and drains it.
            if (pageHelper == null) {
                pageHelper = new PageJsLoadHelper(pageId);
                jsPageLoadMap.put(pageId, pageHelper);
            }
            pageHelper.cacheScript(scriptStr, pagePath);
        }
    }

    /**
     * Per-page holding area: a FIFO of scripts, a loaded flag that is set once and never cleared,
     * and the last path seen, which is used for native callbacks on replay.
     */
    private class PageJsLoadHelper {
        private boolean isPageLoaded = false;
        private String pageId = "";
        private String pagePath = "";

        private ConcurrentLinkedQueue<String> mScriptBuffer = null;

        public PageJsLoadHelper(String pageId) {
            mScriptBuffer = new ConcurrentLinkedQueue<>();
            this.pageId = pageId;
        }

        public boolean isPageLoaded() {
            return isPageLoaded;
        }

        public void setPageLoaded() {
            this.isPageLoaded = true;
        }

        /**
         * Empty scripts are not stored. A non-empty path replaces the stored one, so the last path
         * seen is the one used on replay.
         */
        public void cacheScript(String script, String path) {
            if (!TextUtils.isEmpty(script))
                mScriptBuffer.add(script);
            if (!TextUtils.isEmpty(path))
                pagePath = path;
        }

        /**
         * Drains the cached scripts in FIFO order. Native ready/show is chosen by searching for
         * the event name inside the script text, and on replay it is sent under pageId and under
         * the page's path, as an event that runs at once is.
         */
        public void execute() {
            while (!mScriptBuffer.isEmpty()) {
                String scriptStr = mScriptBuffer.poll();
                if (!TextUtils.isEmpty(scriptStr)) {
                    // A replayed script still goes through the global gate. Tab-click and resize
                    // scripts match neither name below, so on replay they fire no native callback.
                    executeScript(scriptStr);
                    //缓存的事件执行后需要回调原生生命周期
                    if (scriptStr.contains("onPageReady")) {
                        //onPageReady后需要回调页面ready
                        dispatchToNative(pageId, ACTION_ON_READY);
                        dispatchToNative(pagePath, ACTION_ON_READY);
                    } else if (scriptStr.contains("onPageAppear")) {
                        //onPageAppear后需要回调页面show
                        dispatchToNative(pageId, ACTION_ON_SHOW);
                        dispatchToNative(pagePath, ACTION_ON_SHOW);
                    }
                }
            }
        }
    }
}
