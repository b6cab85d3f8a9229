/*
 * Keeps one manager per mini-app key in a static map. getInstance creates it on demand, and
 * release or releaseSelf disposes its bridge and drops it, so the next getInstance starts fresh. A
 * manager holds the source file paths, the parsed manifest, an optional subpackage manager,
 * options set through the API, a debug log cache, and listener maps. The usual flow is
 * setLmaSourceFileData, then loadManifestJsonData, whose listener content is passed to
 * setLmaManifestData. That parse reads the package type and API debug settings, so those must be
 * set first to affect subpackage mode and log caching.
 */
package com.wellebex.miniapp.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.IntDef;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageInfoItem;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILmaTabBarClickListener;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LmaLifeCycleListener;
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.miniapp.bean.LMASourceFileData;
import com.wellebex.miniapp.bean.LmaApiData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LmaManager {

    /**
     * A plain HashMap keyed by mini-app key; at most one manager exists per key.
     */
    private static final HashMap<String, LmaManager> INSTANCE_LIST = new HashMap<>();

    private LmaLogCacheManager lmaLogCacheManager;

    /**
     * lmamanifest.json 文件的内容
     */
    private JSONObject lmaManifestJson = null;

    /**
     * lma解析后的manifestData
     */
    private LMAManifestData lmaManifestData;
    /**
     * lma各个文件的路径存放
     */
    private LMASourceFileData lmaSourceFileData;

    /**
     * lma分包管理器持有
     */
    private LMASubPackManager lmaSubPackManager;


    /**
     * 用于接收小程序提供的api参数
     */
    private LmaApiData lmaApiData = new LmaApiData();
    /**
     * 档前加载的小程序包类型
     */
    private int miniAppPackageType;

    /**
     * 当前这个小程序是否为小程序programmode模式
     */
    private boolean isMiniApppProgramMode = false;

    private ArrayList<PageInfoItem> mLastPageRoute = null;

    private String miniAppKey; // 记录下创建时使用的MiniAppKey

    /**
     * 小程序启动失败状态
     */
    private boolean isStartFromError = false;

    /**
     * 平台包
     */
    public static final int MINI_PACKAGE_TYPE_PLATFORM = 1;//1:平台提供
    /**
     * 离线包
     */
    public static final int MINI_PACKAGE_TYPE_OFFLINE = 2;//2:离线包
    /**
     * 网络下载包
     */
    public static final int MINI_PACKAGE_TYPE_NETWORK = 3;//3:网络下载

    /**
     * Source-retained IntDef, so lint limits setMiniAppPackageType arguments to the three
     * constants.
     */
    @IntDef({MINI_PACKAGE_TYPE_PLATFORM, MINI_PACKAGE_TYPE_OFFLINE, MINI_PACKAGE_TYPE_NETWORK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PackageType {
    }

    private HashMap<String, ILmaTabBarClickListener> mLmaTabBarClickMaps = null;
    private HashMap<String, LmaLifeCycleListener> mLmaLifeCycleMaps = null;

    public static boolean hasInstance(String miniAppKey) {
        return INSTANCE_LIST.containsKey(miniAppKey);
    }

    public static LmaManager getInstance(String miniAppKey) {
        if (!INSTANCE_LIST.containsKey(miniAppKey)) {
            LmaManager manager = new LmaManager(miniAppKey);
            INSTANCE_LIST.put(miniAppKey, manager);
            return manager;
        } else {
            return INSTANCE_LIST.get(miniAppKey);
        }
    }


    public LmaManager(String miniAppKey) {
        this.miniAppKey = miniAppKey;
    }

    public boolean isSubPackMode() {
        // Network packages never use subpackage mode, even when the manifest declares subpackages.
        return getLmaManifestData().hasSubPackages()
                && miniAppPackageType != MINI_PACKAGE_TYPE_NETWORK;
    }

    public boolean isDebugMode() {// debug开关首先以api设置为准；若没有设置则以manifest.json里debugMode配置为准
        String lmaGlobalLog = getLmaApiData().getDebugEnableStatus(miniAppKey);
        boolean isDebug;
        // An API value of "debug_on" or "debug_off" wins; any other value, including none, falls
        // back to the manifest.
        if ("debug_on".equals(lmaGlobalLog)) {
            isDebug = true;
        }else if ("debug_off".equals(lmaGlobalLog)){
            isDebug = false;
        }else{
            isDebug = getLmaManifestData().isDebugMode();
        }
        return isDebug;
    }

    public boolean isDebugGlobalLog() {
        boolean isGlobalLog = false;
        String lmaGlobalLog = getLmaApiData().getSyncConsoleLog(miniAppKey);
        // The API sync setting wins. Otherwise the manifest global-log flag counts only in debug
        // mode; for example, with debug on through the API and the manifest flag true, the result
        // is true.
        if ("debug_on".equals(lmaGlobalLog)) {
            isGlobalLog = true;
        }else if ("debug_off".equals(lmaGlobalLog)){
            isGlobalLog = false;
        }else{
            if (isDebugMode()){
                isGlobalLog = getLmaManifestData().isDebugGlobalLog();
            }
        }
        return isGlobalLog;
    }

    public LMASubPackManager getLmaSubPackManager() {
        return lmaSubPackManager;
    }

    public void setLmaSubPackManager(LMASubPackManager lmaSubPackManager) {
        this.lmaSubPackManager = lmaSubPackManager;
    }

    /**
     * The listener always receives a string, empty when there is no source data or a remote fetch
     * fails. It is called from the web callback for http(s) paths, and before this method returns
     * in the other two cases.
     */
    public void loadManifestJsonData(LoadingFileContentListener listener) {
        if (getLmaSourceFileData() != null) {
            String manifestJsonFilePath = getLmaSourceFileData().getMiniAppManifestJsonFilePath();
            if (manifestJsonFilePath.startsWith("http")) {
                // 在此处处理manifest.json文件无法正常获取的场景
                LMAJSCoreManager.getInstance().getWebFileContent(manifestJsonFilePath, new LMAJSCoreManager.WebDataCallback() {

                    @Override
                    public void onResult(int code, String data) {
                        // Code 1 is the only success result; any other code gives the listener an
                        // empty string.
                        if (code == 1) {
                            listener.onFileLoaded(data);
                        } else {
                            listener.onFileLoaded("");
                        }
                    }
                });
            } else {

                // The interceptor is asked to check the local file before its content is read and
                // handed to the listener.
                LMAInterceptor.getInstance().checkLocalFileRightAsyncAndReloadIfError(miniAppKey, manifestJsonFilePath);
                listener.onFileLoaded(LMAInterceptor.getInstance().getDecryptContentByLocalFilePath(miniAppKey,manifestJsonFilePath));
            }

        } else {
            listener.onFileLoaded("");
        }
    }

    public LMASourceFileData getLmaSourceFileData() {
        return lmaSourceFileData;
    }

    public void setLmaSourceFileData(LMASourceFileData lmaSourceFileData) {
        this.lmaSourceFileData = lmaSourceFileData;
    }

    public void recordLog(String msg, String pageId) {
        // Logs are kept only if the cache was created, which happens when debug mode held during
        // setLmaManifestData, and global logging is currently on.
        if (lmaLogCacheManager != null && isDebugGlobalLog()) { // 开启记录日志的开关
            lmaLogCacheManager.addLog(msg, pageId);
        }
    }

    public String getCacheLogScript(String pageId) {
        if (lmaLogCacheManager != null) {
            // On a change, the page is recorded first and the full script is built, which clears
            // the flag. A repeat call from the same page then returns "" until the page id
            // changes.
            if (lmaLogCacheManager.isHasLogChange(pageId)) {
                lmaLogCacheManager.setLastAddLogPageId(pageId);
                String log = lmaLogCacheManager.getAllLogScript();
                return log;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public void clearCacheLog() {
        if (lmaLogCacheManager != null && isDebugGlobalLog()) { // 开启记录日志的开关
            // Setting the last page to "" marks a change unless it was already "", so the next
            // page asking receives the emptied buffer.
            lmaLogCacheManager.setLastAddLogPageId("");
            lmaLogCacheManager.clear();
        }
    }

    public int getMiniAppPackageType() {
        return miniAppPackageType;
    }

    public void setMiniAppPackageType(@PackageType int miniAppPackageType) {
        this.miniAppPackageType = miniAppPackageType;
    }

    public boolean isStartFromError() {
        return isStartFromError;
    }

    public void setStartFromError(boolean startFromError) {
        isStartFromError = startFromError;
    }

    public void setLmaManifestData(String fileContent) {
        lmaManifestData = new LMAManifestData(fileContent);

        // Runs after the new manifest is stored, since isSubPackMode reads it together with the
        // current package type.
        if (isSubPackMode()) {
            JSONObject config = lmaManifestData.getConfig();
            JSONObject pages = new JSONObject();
            if (config.has("pages")) {
                pages = config.optJSONObject("pages");
            }
            JSONArray subpackages = new JSONArray();
            // Both "subpackages" and "subPackages" are accepted; the lowercase key wins if both
            // are present. Missing keys give an empty pages object or subpackage array.
            if (config.has("subpackages")) {
                subpackages = config.optJSONArray("subpackages");
            } else if (config.has("subPackages")) {
                subpackages = config.optJSONArray("subPackages");
            }

            LMASubPackManager lmaSubPackManager = new LMASubPackManager(this, pages, subpackages);
            setLmaSubPackManager(lmaSubPackManager);
        }

        // The log cache exists only if debug mode holds at parse time; otherwise recordLog and
        // clearCacheLog do nothing.
        if (isDebugMode()) {
            lmaLogCacheManager = new LmaLogCacheManager();
        }

    }

    public LMAManifestData getLmaManifestData() {
        // Before parsing, callers get a manager built from empty content, so this method never
        // returns null.
        if (lmaManifestData == null) {
            return new LMAManifestData("");
        }
        return lmaManifestData;
    }

    public static void release(String miniAppKey) {
        // Static form of releaseSelf for a key; after removal, getInstance for the key builds a
        // new manager.
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(miniAppKey);
        if (bridge != null) {
            bridge.disposeInstance();
        }
        INSTANCE_LIST.remove(miniAppKey);
    }

    public void releaseSelf() {
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(miniAppKey);
        if (bridge != null) {
            bridge.disposeInstance();
        }
        INSTANCE_LIST.remove(miniAppKey);
    }

    public boolean reloadMiniResource(String lmabridgeid) {
        PageManager pageManager;
        // Mini-app mode uses the per-app page manager; otherwise the shared one is used.
        if (HybridCore.getInstance().isMiniAppMode()) {
            pageManager = HybridCore.getInstance().getMiniAppPageManager(lmabridgeid);
        } else {
            pageManager = HybridCore.getInstance().getPageManager();
        }

        if (pageManager == null) {
            return false;
        }
        pageManager.backForward(999);

        // LocalBroadcastManager delivers RELOAD_MINIAPP_SOURCE, carrying the bridge id, only to
        // receivers inside this app process.
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP_SOURCE");
        intent.putExtra("lmabridgeid", lmabridgeid);
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);

        return true;
    }

    public boolean isMiniApppProgramMode() {
        return isMiniApppProgramMode;
    }

    public void setMiniApppProgramMode(boolean miniApppProgramMode) {
        isMiniApppProgramMode = miniApppProgramMode;
    }

    public boolean isAvailablePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri animalUrl = Uri.parse(url); // 解析URL
        String path = animalUrl.getPath();
        // Subpackage paths are checked first and with the leading slash kept.
        if (isSubPackMode() && getLmaSubPackManager().isSubPackagePath(path)) {
            return true;
        }

        // Manifest page paths have no leading slash. For example, "/pages/index/index?x=1" parses
        // to "/pages/index/index" and is looked up as "pages/index/index".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return getLmaManifestData().hasPagePath(path);
    }

    // Api设置的窗口高级特性，需要在native activity上显示。
    public void setVisualEffectOnCapture() {
        LmaApiData lmaApiData = getLmaApiData();
        if (lmaApiData != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            // "hidden" adds FLAG_SECURE and "none" clears it; any other value leaves the current
            // activity's window unchanged.
            if ("hidden".equals(lmaApiData.getVisualEffectOnCapture())) {
                // FLAG_SECURE 将当前窗口内容标记为安全，阻止截屏及在非安全显示器上显示
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else if ("none".equals(lmaApiData.getVisualEffectOnCapture())) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    public LmaApiData getLmaApiData() {
        return lmaApiData;
    }

    public void resetDiffJsList() {
        // The plugin methods below act only on a parsed manifest; before parsing they return
        // false, an empty list, or do nothing.
        if (lmaManifestData != null) {
            lmaManifestData.resetDiffJsList();
        }
    }

    public boolean globalPluginJsListIsChange() {
        if (lmaManifestData != null) {
            return lmaManifestData.globalPluginJsListIsChange();
        }
        return false;
    }


    public ArrayList<String> getGlobalPluginCssList() {
        if (lmaManifestData != null) {
            return lmaManifestData.getGlobalPluginCssList();
        }
        return new ArrayList<>();
    }

    public ArrayList<String> getGlobalPluginJsList() {
        if (lmaManifestData != null) {
            return lmaManifestData.getGlobalPluginJsList();
        }
        return new ArrayList<>();
    }

    public ArrayList<String> parsePagePluginResource(String path) {
        if (lmaManifestData != null) {
            return lmaManifestData.parsePagePluginResource(path);
        }
        return new ArrayList<>();
    }

    public void addTabBarClickListener(String key, ILmaTabBarClickListener listener) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The map is created on first use. Each key holds one listener, and a later add with the
        // same key replaces the earlier one.
        if (mLmaTabBarClickMaps == null) {
            mLmaTabBarClickMaps = new HashMap<>();
        }
        mLmaTabBarClickMaps.put(key, listener);
    }

    public void sendTabBarClickEvent(int index, String key, String pagePath) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // A click with no registered listener for the key is ignored.
        if (mLmaTabBarClickMaps == null || mLmaTabBarClickMaps.size() == 0) {
            return;
        }
        ILmaTabBarClickListener listener = mLmaTabBarClickMaps.get(key);
        if (listener != null) {
            listener.onTabBarClick(index, key, pagePath);
        }
    }

    public void setLmaLifeCycleListener(String url, LmaLifeCycleListener listener) {
        // Empty URLs and null listeners are ignored, so a stored listener is never null.
        if (TextUtils.isEmpty(url) || listener == null) {
            return;
        }
        if (mLmaLifeCycleMaps == null) {
            mLmaLifeCycleMaps = new HashMap<>();
        }
        mLmaLifeCycleMaps.put(url, listener);
    }

    public LmaLifeCycleListener getLmaLifeCycleListener(String url) {
        if (TextUtils.isEmpty(url) || mLmaLifeCycleMaps == null || !mLmaLifeCycleMaps.containsKey(url)) {
            return null;
        }
        return mLmaLifeCycleMaps.get(url);
    }

}
