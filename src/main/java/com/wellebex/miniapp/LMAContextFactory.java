/*
 * Keeps two static pools of ready-made LMAContext objects, each bound to an LMAView, so a mini-app
 * page can open without building its web view first. The plain stack holds generic contexts up to
 * cacheCount, and presetCache holds, per qii, a context that has already started loading that
 * package's template page. getWebViewContainerCache hands out a preset entry first, or else a
 * pooled one, and one second later refills what it took through the view's message queue. All pool
 * changes run under the class lock, while hasPresetCache and getPresetCachePageId read presetCache
 * without it.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * 预加载框架
 */
public class LMAContextFactory {
    private static final String TAG = LMAContextFactory.class.getName();

    /**
     * Generic contexts with app ID "multiload" and no page info, filled by createCache and drained
     * by getWebViewContainerCache.
     */
    private static Stack<LMAContext> cache = new Stack<>();
    /**
     * Contexts preloaded for one package each, keyed by the qii string; a second preload for the
     * same qii replaces the first.
     */
    private static Map<String, LMAContext> presetCache = new HashMap<>();
    /**
     * Target size of the plain stack; createCache only adds entries up to this count and never
     * removes any.
     */
    private static int cacheCount = 1;

    public static void prepare(Context context, String[] hashKeys) {
        // Any exception from preloading is logged here and never reaches the caller.
        try {
            //缓存预加载业务包到内存
            LMAContextFactory.createPresetCache(context, hashKeys);
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare createPresetCache error", e);
        }
    }

    /**
     * 设置缓存数量
     */
    public static synchronized void setCacheCount(int count) {
        cacheCount = count;
    }

    /**
     * 创建LMAContext缓存
     */
    public static synchronized void createCache(Context context) {
        int size = cache.size();
        // Adds only the shortfall: with 0 cached and cacheCount 1, one context is built. A failed
        // cacheOne pushes nothing, so the stack can stay short until the next call.
        for (int i = size; i < cacheCount; i++) {
            cacheOne(context);
        }
    }

    /**
     * 清理缓存
     */
    public static synchronized void clearCache() {
        cache.clear();
    }

    /**
     * 当前QII包是否已经加载到cache
     */
    public static boolean hasPresetCache(String qii) {
        return presetCache.containsKey(qii);
    }

    /**
     * 返回预加载页面的pageId
     */
    public static String getPresetCachePageId(String qii) {
        // Returns "" when the qii has no preset entry.
        return presetCache.containsKey(qii) ? presetCache.get(qii).getPageInfo().getId() : "";
    }

    /**
     * 获取缓存的LMAContext，并延时补充缓存
     */
    public static synchronized LMAContext getWebViewContainerCache(final Context context, final String qii) {
        try {
            if (hasPresetCache(qii)) {
                // The entry is removed before it is returned, so one preloaded context is never
                // given to two callers.
                LMAContext lmaContext = presetCache.get(qii);
                presetCache.remove(qii);
                // After one second a new preset for the same qii is built on the taken view's
                // thread, ready for the next request.
                lmaContext.getContainer().getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            presetCacheOne(context.getApplicationContext(), qii);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "exception null package", e);
                        }
                    }
                }, 1000L);
                return lmaContext;

            } else if (cache.size() > 0) {
                LMAContext sc = cache.pop();
                // Taking from the stack schedules createCache one second later, which tops the
                // stack back up to cacheCount.
                sc.getContainer().getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LMAContextFactory.createCache(context.getApplicationContext());
                        } catch (Exception e) {
                            LogUtils.e(TAG, "exception null package", e);
                        }
                    }
                }, 1000L);
                return sc;
            } else {
                return null;
            }

        } catch (Exception e) {
            // Any failure, including a context with no container or view, yields null just like an
            // empty pool.
            return null;
        }
    }

    /**
     * 缓存一个lma跟container到内存中
     */
    private synchronized static void cacheOne(Context context) {
        LogUtils.d(TAG, "cacheOne start");
        try {
            LMAContext lmaContext = new LMAContext();
            lmaContext.setAppID("multiload");
            // No page info is passed here, so these pooled contexts carry no page ID until a
            // caller sets one.
            lmaContext.createInstance(context, null);
            LMAView webViewContainer = new LMAView();
            webViewContainer.bindLiteAppContext(lmaContext);
            cache.push(lmaContext);

            Log.v(TAG, "cache pool size" + cache.size());
        } catch (Exception e) {
            LogUtils.e(TAG, "base cache error", e);
        }
        LogUtils.d(TAG, "cacheOne finish");
    }

    /**
     * 指定前N个业务包加载到内存
     */
    public synchronized static void createPresetCache(Context context, String[] hashKeys) {

        File file = new File(AppConfig.QII_LOCAL_STREAM_PATH);
        String[] fileLists = file.list();

        // Does nothing when no keys are given or the local package directory is missing or empty.
        if (hashKeys == null || hashKeys.length <= 0 || fileLists == null || fileLists.length <= 0)
            return;

        // Only the first three keys are considered: for keys [a, b, c, d], d is never preloaded
        // even if its directory exists.
        int count = 3;
        int min = Math.min(hashKeys.length, count);
        for (int i = 0; i < min; i++) {
            String hashKey = hashKeys[i];

            //查找当前本地是否存在
            for (int j = 0; j < fileLists.length; j++) {
                // A key is preloaded only when an entry with exactly that name exists in the local
                // package directory.
                if (fileLists[j].equals(hashKeys[i])) {
                    // Builds a qii such as "<key>.vhost.light.com/app.miniapp.js";
                    // generateMultiloadKey takes its vhost branch and hashes this whole string.
                    String qii = hashKey + ".vhost.light.com/app.miniapp.js";
                    presetCacheOne(context, qii);
                    break;
                }
            }
        }
    }

    /**
     * 预缓存一个lma跟container到内存中
     */
    private synchronized static void presetCacheOne(Context context, String qii) {
        LogUtils.d(TAG, "cacheOne start");
        MutableContextWrapper mutableContextWrapper = new MutableContextWrapper(context.getApplicationContext());
        try {
            String multiloadKey = generateMultiloadKey(qii);
            boolean isFirstJS = false;
            // The JS bridge for a package is set up only once per multiload key; later preloads of
            // the same package reuse it and skip the bundle load below.
            if (LMAJSCoreManager.getInstance().getBridge(multiloadKey) == null) {
                isFirstJS = true;
                String widgetId = GmuOfflinePackManager.getInstance().getWidgetId(qii);
                LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(multiloadKey);
                LMAJSCoreManager.getInstance().addMultiLoadItem(multiloadKey, widgetId, qii);

                ILMAJSBridge miniAppInfo = LMAJSCoreManager.getInstance().initMiniApp(multiloadKey, true);
                // getPackVersion is handed the widget ID, which it treats as the package directory
                // name.
                String packVersion = getPackVersion(widgetId);
                miniAppInfo.getAppInfo().setBaseVersion(packVersion);
                LMAJSCoreManager.getInstance().checkBundleJSPath(multiloadKey, qii);
            }

            LMAContext lmaContext = new LMAContext();
            lmaContext.setAppID(multiloadKey);
            LMAInfo.PageDetail pageInfo = new LMAInfo.PageDetail();
            String pageId = "lightweb-" + UUID.randomUUID().toString();
            pageInfo.setId(pageId);

            lmaContext.createInstance(context, pageInfo);
            LMAView webViewContainer = new LMAView();
            webViewContainer.bindLiteAppContext(lmaContext);
            // Page info is given to createInstance and also set afterwards, so
            // getPresetCachePageId can read its generated ID.
            lmaContext.setPageInfo(pageInfo);

            // Exposes the passed context object to page scripts as window.callnativemethod.
            webViewContainer.getWebView().addJavascriptInterface(context, "callnativemethod");
            String url = LMAJSCoreManager.getInstance().getTemplateURL(multiloadKey);
            // The generated page ID is passed as the _pageId query parameter so the page and the
            // native context share the same ID.
            url += "?_pageId=" + pageId;
            webViewContainer.getWebView().loadUrl(url);
            webViewContainer.loadCss(LMAJSCoreManager.getInstance().getRootPath(multiloadKey) + "/app.miniapp.css");
            if (isFirstJS) {
                // The bundle JS is loaded into this context only when this call created the
                // bridge.
                LMAJSCoreManager.getInstance().getBridgeEventManager(multiloadKey).loadBundleJs(lmaContext, "lightweb", null);
            }
            // Stored only after every step above succeeds; any exception skips this, leaving no
            // preset entry for the qii.
            presetCache.put(qii, lmaContext);
            Log.v(TAG, "cache pool size" + cache.size());
        } catch (Exception e) {
            LogUtils.e(TAG, "base cache error", e);
        }
        LogUtils.d(TAG, "cacheOne finish");
    }

    /**
     * 获取业务包当前最新版本号
     */
    private static String getPackVersion(String hashKey) {
        String version = "";

        String localFileAbsolutePath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream/";
        String qiiPath = localFileAbsolutePath + hashKey;
        File file = new File(qiiPath);
        // Returns "" when the package directory is missing, is not a directory, or holds no
        // entries.
        if (!file.exists() || !file.isDirectory() || file.listFiles() == null || file.listFiles().length <= 0) {
            return version;
        }

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                }

                return false;
            }
        };

        // Only subdirectories count; each one's name is treated as a version string.
        File[] files = file.listFiles(fileFilter);
        if (files == null || files.length == 0) {
            return version;
        }
        version = files[0].getName();

        for (File tempFile : files) {
            // Starts from the first name and switches whenever BaseTool.compareVersion(candidate,
            // current) returns 1, so the result is the name that no later one beats under that
            // comparison.
            if (BaseTool.compareVersion(tempFile.getName(), version) == 1) {
                version = tempFile.getName();
            }
        }
        return version;
    }

    /**
     * 根据业务包路径获取multiloadKey
     */
    private static String generateMultiloadKey(String url) {
        // Used, hashed, when the URL matches none of the forms below.
        String multiloadKey = "multiload";
        try {
            if (url.startsWith("file://")) { //本地业务包进行特殊处理
                String[] subQii = url.substring(7).split("/");

                if (subQii != null && subQii.length > 9) {
                    multiloadKey = subQii[7] + ".vhost.light.com/";
                    for (int c = 9; c < subQii.length; c++) {
                        if (subQii[c].contains(".js")) {
                            // If the script segment contains "#", only its last character is
                            // dropped.
                            multiloadKey = subQii[c].contains("#") ? multiloadKey + subQii[c].substring(0, subQii[c].length()-1) : multiloadKey + subQii[c];
                            break;
                        }
                        multiloadKey += subQii[c] + "/";
                    }
                }
            } else {
                if (url.contains("#")) {
                    url = url.replaceAll("#", "");
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.length() > 8) {
                        int slashIndex = url.indexOf("/", 8);
                        if (slashIndex > 0) {
                            multiloadKey = url.substring(0, slashIndex);
                        }
                    }
                } else if (url.indexOf(".vhost.light.com") > 0) {
                    int js = url.indexOf(".js");
                    if (js > 0) {
                        // Cuts just after the first ".js", so "k.vhost.light.com/app.miniapp.js#x"
                        // becomes "k.vhost.light.com/app.miniapp.js", since "#" is already gone.
                        multiloadKey = url.substring(0, js+3);
                    }
                }
            }

            // Every key, including the default, ends up as its MD5 string.
            multiloadKey = MD5Utils.getInstance().getStringMD5(multiloadKey);
        } catch (Exception e) {
            // On an exception, such as a null URL, the key is returned as it stood before hashing.
            e.printStackTrace();
        }
        return multiloadKey;
    }
}
