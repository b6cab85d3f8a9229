/*
 * Parses a mini-app manifest JSON string once, in the constructor, and answers configuration
 * queries from it: navigation-bar style, per-page settings merged over window settings and
 * defaults, debug and hot-reload flags, and which plugin asset files to load. The constructor
 * caches the config, pages and window objects, then derives the global plugin CSS/JS lists and
 * adds a tab bar if none is declared. Later getters read these cached objects, and setPageConfig
 * edits the cached pages object in place. A static list keeps the global JS list of the previous
 * manifest, so each new instance can report which JS files changed.
 */
package com.wellebex.miniapp.bean;

import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAManifestData {
    /**
     * config and gmuAssets are read from the manifest root; pages, window, tabBar and gmuPlugins
     * are read from inside config, and gmuPlugins also from inside each page entry.
     */
    public static final String KEY_CONFIG = "config";
    public static final String KEY_PAGES = "pages";
    public static final String KEY_WINDOW = "window";
    public static final String KEY_TAB_BAR = "tabBar";
    public static final String KEY_GMU_PLUGINS = "gmuPlugins";
    public static final String KEY_GMU_ASSETS = "gmuAssets";

    /**
     * getPageConfig seeds defaults for all of these except the title text and pull-down icon path,
     * so those two never appear in its result.
     */
    public static final String KEY_NAVI_BAR_TITLE_TEXT = "navigationBarTitleText";
    public static final String KEY_NAVI_BAR_BG_COLOR = "navigationBarBackgroundColor";
    public static final String KEY_NAVI_BAR_TEXT_STYLE = "navigationBarTextStyle";
    public static final String KEY_NAVI_STYLE = "navigationStyle";
    public static final String KEY_PAGE_ORIENTATION = "pageOrientation";
    public static final String KEY_EN_PULLDOWN = "enablePullDownRefresh";
    public static final String KEY_HIDE_MENU = "hideOptionMenu";
    public static final String KEY_PULLDOWN_ICON_PATH = "pullDownRefreshIconPath";
    public static final String KEY_SHOW_BACK_BTN_IN_HOME = "showBackButtonInHome";
    public static final String KEY_DIS_DEVICE_BACK = "disableDeviceBack";
    public static final String KEY_BG_TEXT_STYLE = "backgroundTextStyle";


    /**
     * Null only when the input was non-empty but not valid JSON.
     */
    private JSONObject manifestJson;
    /**
     * configJson, pagesJson and windowJson stay null when their section is absent or is not a JSON
     * object.
     */
    private JSONObject configJson;
    /**
     * Both are set by parseGlobalPluginResource and read by parsePagePluginResource. gmuAssetsData
     * maps a plugin name to an array of file paths.
     */
    private JSONArray gmuPluginsArray = null;
    private JSONObject gmuAssetsData = null;

    /**
     * True only for a null or empty input string; unparsable JSON leaves it false.
     */
    private boolean isEmpty;

    /**
     * When config.pages exists this is the same object, so setPageConfig edits also show in
     * configJson. If it is created on demand instead, it is held only here.
     */
    private JSONObject pagesJson;
    private JSONObject windowJson;

    private ArrayList<String> globalPluginCssList = new ArrayList<>();
    private ArrayList<String> globalPluginJsList = new ArrayList<>();
    /**
     * JS paths found in only one of this instance's JS list and the previous manifest's list.
     */
    private ArrayList<String> globalPluginDiffJsList = new ArrayList<>();


    /**
     * Shared by all instances: the JS list of the last instance whose plugin parse ran to the end,
     * which the next instance diffs against.
     */
    private static ArrayList<String> oldGlobalPluginJsList = new ArrayList<>();

    public JSONObject getManifestJson(){
        return manifestJson;
    }

    public boolean isEmpty(){
        return isEmpty;
    }

    public JSONObject getConfig() {
        return configJson;
    }

    public LMAManifestData(String manifestJsonString) {
        // Empty input yields an empty manifest with every section null, and plugin parsing and tab
        // insertion are skipped entirely.
        if (TextUtils.isEmpty(manifestJsonString)) {
            manifestJson = new JSONObject();
            isEmpty = true;
            return;
        }
        try {
            manifestJson = new JSONObject(manifestJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (manifestJson != null && manifestJson.has(KEY_CONFIG)) {
            configJson = manifestJson.optJSONObject(KEY_CONFIG);
        }

        if (configJson != null && configJson.has(KEY_PAGES)) {
            pagesJson = configJson.optJSONObject(KEY_PAGES);
        }

        if (configJson != null && configJson.has(KEY_WINDOW)) {
            windowJson = configJson.optJSONObject(KEY_WINDOW);
        }

        // Both steps read configJson, so they must run after it is extracted.
        parseGlobalPluginResource();
        insertFirstPageToTabsIfNoTabList();

    }

    /**
     * 给无tabbar配置的增加firstPage
     */
    private void insertFirstPageToTabsIfNoTabList() {
        // Only a non-empty JSONArray at tabBar.list counts as a tab list; a missing key, a
        // non-array or an empty array all trigger the synthesized tab bar.
        Object listObj = JSONUtil.getJsonData(configJson, KEY_TAB_BAR + ".list");
        boolean hasTabList = false;
        if (listObj instanceof JSONArray) {
            hasTabList = ((JSONArray) listObj).length() > 0;
        }

        if (!hasTabList) {
            JSONArray listTab = new JSONArray();
            JSONObject objTab = new JSONObject();
            // firstPage is read from the manifest root, not from config; without it no tab bar is
            // added.
            String startPageUrl = JSONUtil.optString(manifestJson, "firstPage");
            if (configJson != null && !TextUtils.isEmpty(startPageUrl)) {
                try {
                    objTab.put("pagePath", startPageUrl);
                    // Fixed label meaning "Home page" for the single synthesized tab.
                    objTab.put("text", "首页");
                    listTab.put(objTab);
                    JSONObject tabBarJson = new JSONObject();
                    tabBarJson.put("list", listTab);
                    // configJson is only non-null if manifest parsing found a config object;
                    // without one this step is skipped.
                    configJson.put(KEY_TAB_BAR, tabBarJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Resolves navigationStyle for a page. A page value overrides the window value only when it is
     * exactly "custom" or "default"; for example, window "custom" with page "foo" gives "custom".
     * Without a window object the result is "default" even if the page sets a style.
     */
    public String getNavBarStyle(String appPath) {
        if (configJson == null) {
            return "default";
        }

        JSONObject optWindowJson = configJson.optJSONObject(KEY_WINDOW);
        if (optWindowJson == null) {
            return "default";
        }
        String windowStyle = optWindowJson.optString(KEY_NAVI_STYLE, "default");// navigationStyle
        // Pages are read from configJson here, not from the cached field, so a pages object
        // created by setPageConfig is not seen.
        JSONObject pagesJson = configJson.optJSONObject(KEY_PAGES);
        if (pagesJson != null && pagesJson.has(appPath)) {
            JSONObject pageConfig = pagesJson.optJSONObject(appPath);
            if (pageConfig == null) {
                return windowStyle;
            }
            if (pageConfig.has(KEY_NAVI_STYLE)) {
                String style = pageConfig.optString(KEY_NAVI_STYLE, "");
                if ("custom".equals(style) || "default".equals(style)) {
                    return style;
                } else {
                    return windowStyle;
                }
            } else {
                return windowStyle;
            }
        } else {
            return windowStyle;
        }
    }


    /**
     * 获取页面配置：优先取页面配置，其次取window配置，否则为默认值
     */
    public JSONObject getPageConfig(String appPath) {
        // Returns null for an empty path, so callers such as getBackgroundTextStyle must pass a
        // non-empty one.
        if (TextUtils.isEmpty(appPath)) {
            return null;
        }

        // Defaults fix the set of keys that can be returned; page or window values for other keys
        // are ignored.
        JSONObject page = new JSONObject();
        try {
            page.put(KEY_NAVI_BAR_BG_COLOR, "#3880FF");
            page.put(KEY_NAVI_BAR_TEXT_STYLE, "white");
            page.put(KEY_NAVI_STYLE, "default");
            page.put(KEY_PAGE_ORIENTATION, "portrait");
            page.put(KEY_EN_PULLDOWN, false);
            page.put(KEY_HIDE_MENU, false);
            page.put(KEY_SHOW_BACK_BTN_IN_HOME, false);
            page.put(KEY_DIS_DEVICE_BACK, false);
            page.put(KEY_BG_TEXT_STYLE, "dark");
        } catch (JSONException e) {
            LogUtils.d("HSLight", e.getMessage());
        }


        JSONObject optJSONObject = null;
        if (pagesJson != null) {
            optJSONObject = pagesJson.optJSONObject(appPath);
        }

        // Precedence per key is page, then window, then default. For example, window
        // backgroundTextStyle "light" with no page value gives "light", and a page value "dark"
        // would win over it. Putting an existing key does not add keys, so iterating while writing
        // only replaces values.
        Iterator<String> iterator = page.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                if (optJSONObject != null && optJSONObject.has(key)) {
                    page.put(key, optJSONObject.opt(key));
                    continue;
                } else if (windowJson != null && windowJson.has(key)) {
                    page.put(key, windowJson.opt(key));
                    continue;
                }
            } catch (JSONException e) {
                LogUtils.d("HSLight", e.getMessage());
            }
        }

        return page;
    }

    public void setPageConfig(String appPath, String key, Object value) {
        if (TextUtils.isEmpty(appPath)) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (value == null) {
            return;
        }

        // A pages object created here is not put into configJson, so hasPagePath and
        // getNavBarStyle do not see it.
        if (pagesJson == null) {
            pagesJson = new JSONObject();
        }

        // An existing page object is edited in place; a new one is attached by the put below.
        JSONObject appPathJson = pagesJson.optJSONObject(appPath);
        if (appPathJson == null) {
            appPathJson = new JSONObject();
        }

        try {
            appPathJson.put(key, value);
            pagesJson.put(appPath, appPathJson);
        } catch (JSONException e) {
            LogUtils.d("HSLight", e.getMessage());
        }

    }


    public String getBackgroundTextStyle(String appPath) {
        return getPageConfig(appPath).optString(KEY_BG_TEXT_STYLE);
    }

    public void setBackgroundTextStyle(String appPath, String value) {
        setPageConfig(appPath, KEY_BG_TEXT_STYLE, value);
    }

    /**
     * Reads only the window-level flag; per-page values of the same key are not consulted.
     */
    public boolean showBackButtonInMain() {
        if (configJson != null) {
            JSONObject optWindowJson = configJson.optJSONObject(KEY_WINDOW);
            if (optWindowJson != null) {
                return optWindowJson.optBoolean(KEY_SHOW_BACK_BTN_IN_HOME, false);
            }
        }
        return false;
    }

    public boolean hasSubPackages() {
        // Accepts both the camel-case and the all-lower-case key.
        return configJson != null && (configJson.has("subPackages") || configJson.has("subpackages"));
    }

    public boolean isDebugMode() {
        // optBoolean yields false when the key is missing or not boolean-like.
        return configJson != null && configJson.optBoolean("debugMode");
    }

    public boolean isDebugGlobalLog() {
        return configJson != null && configJson.optBoolean("syncConsoleLog");
    }

    public boolean hasPagePath(String appPath) {
        if (configJson == null) {
            return false;
        }
        // Checks key presence only; a page entry whose value is not an object still counts.
        JSONObject pages = configJson.optJSONObject("pages");
        if (pages != null && pages.has(appPath)) {
            return true;
        }
        return false;
    }

    /**
     * 当配置文件中projectConfig-pluginConfig-hot 为true时，为热更新
     */
    public boolean isHotReloadMode() {
        // Path is projectConfig.pluginConfig.hot at the manifest root; any missing level means
        // false.
        if (manifestJson != null && manifestJson.has("projectConfig")) {
            JSONObject projectConfigJson = manifestJson.optJSONObject("projectConfig");
            if (projectConfigJson != null && projectConfigJson.has("pluginConfig")) {
                JSONObject pluginConfigJson = projectConfigJson.optJSONObject("pluginConfig");
                if (pluginConfigJson != null && pluginConfigJson.has("hot")) {
                    return pluginConfigJson.optBoolean("hot");
                }
            }
        }
        return false;
    }

    /**
     * 解析Plugin(app.json内容)
     *
     * @return 当前 application.json 中App页面对应的 gmuPlugins 资源集合
     */
    private ArrayList<String> parseGlobalPluginResource() {
        // Resets state first so that any early return leaves empty lists and no app-level plugin
        // array.
        gmuPluginsArray = null;
        globalPluginCssList.clear();
        globalPluginJsList.clear();

        ArrayList<String> applicationPlugins = new ArrayList<>();
        if (configJson == null) {
            return applicationPlugins;
        }

        if (configJson == null) {
            return applicationPlugins;
        }

        JSONObject gmuAssets;
        // gmuAssets is read from the manifest root, while gmuPlugins is read from config.
        if (manifestJson != null && manifestJson.has(KEY_GMU_ASSETS)) {
            gmuAssets = manifestJson.optJSONObject(KEY_GMU_ASSETS);
        } else {
            gmuAssets = null;
        }
        if (gmuAssets == null) {
            return applicationPlugins;
        }

        this.gmuAssetsData = gmuAssets;

        if (configJson.has(KEY_GMU_PLUGINS)) {
            JSONArray gmuPlugins = configJson.optJSONArray(KEY_GMU_PLUGINS);
            if (gmuPlugins == null) {
                return applicationPlugins;
            }

            gmuPluginsArray = gmuPlugins;

            // Each plugin name is looked up in gmuAssets, and its files are sorted by suffix. For
            // example, ["a.css","a.js","a.png"] adds one path to the CSS list and one to the JS
            // list, and all three go to the returned list. Names with no assets entry are skipped.
            for (int i = 0; i < gmuPlugins.length(); i++) {
                String packageName = gmuPlugins.optString(i);
                if (!TextUtils.isEmpty(packageName)) {
                    JSONArray assetFiles = gmuAssets.optJSONArray(packageName);
                    for (int j = 0; assetFiles != null && j < assetFiles.length(); j++) {
                        String filePath = assetFiles.optString(j);
                        if (!TextUtils.isEmpty(filePath)) {
                            if (filePath.endsWith(".css")) {
                                globalPluginCssList.add(filePath);
                            }

                            if (filePath.endsWith(".js")) {
                                globalPluginJsList.add(filePath);
                            }

                            applicationPlugins.add(filePath);
                        }
                    }
                }
            }
        }
        /**记录本次加载的js和上次加载的js之间的差异*/
        globalPluginDiffJsList = diffJsList(globalPluginJsList, oldGlobalPluginJsList);
        // The static reference now points at this instance's own list. Each early return above
        // skips this step, leaving the diff list at its initial empty value and the previous list
        // unchanged.
        oldGlobalPluginJsList = globalPluginJsList;

        return applicationPlugins;
    }

    /**
     * 比较旧的文件集合和新的文件集合，返回只在其中一个集合中出现的文件
     */
    public ArrayList<String> diffJsList(ArrayList<String> list, ArrayList<String> oldList) {
        // Computes a symmetric difference with nested scans, with new-only items first, then
        // old-only items. For example, new [a.js,b.js] and old [b.js,c.js] give [a.js,c.js]. Empty
        // strings are ignored, and an unmatched item repeated in one list appears once per
        // occurrence.
        ArrayList<String> diffList = new ArrayList<>();
        boolean isChaned = false;
        for (String newItem : list) {
            isChaned = false;
            if (TextUtils.isEmpty(newItem)) {
                continue;
            }
            for (String oldItem : oldList) {
                if (TextUtils.isEmpty(oldItem)) {
                    continue;
                }
                if (oldItem.equals(newItem)) {
                    isChaned = true;
                }
            }
            if (!isChaned) {
                diffList.add(newItem);
            }
        }

        for (String oldItem : oldList) {
            isChaned = false;
            if (TextUtils.isEmpty(oldItem)) {
                continue;
            }
            for (String newItem : list) {
                if (TextUtils.isEmpty(newItem)) {
                    continue;
                }
                if (newItem.equals(oldItem)) {
                    isChaned = true;
                }
            }
            if (!isChaned) {
                diffList.add(oldItem);
            }
        }
        return diffList;
    }


    /**
     * 判断当前的js是否和之前加载的js 包含不同内容
     */
    public boolean globalPluginJsListIsChange() {
        // Also false after resetDiffJsList, until a new instance computes its own diff.
        return globalPluginDiffJsList != null && globalPluginDiffJsList.size() > 0;
    }

    public void resetDiffJsList() {
        globalPluginDiffJsList = null;
    }


    /**
     * 获取全局 gmuPlugins 中的css文件
     */
    public ArrayList<String> getGlobalPluginCssList() {
        // Returns the live list, so changes by callers affect later reads.
        return globalPluginCssList;
    }

    public ArrayList<String> getGlobalPluginJsList() {
        return globalPluginJsList;
    }


    /**
     * 解析Pages下某个页面需要依赖的插件
     *
     * @param appPath 以pages为根目录的URI相对路径
     * @return 某个页面的 gmuPlugins 资源集合
     */
    public ArrayList<String> parsePagePluginResource(String appPath) {
        ArrayList<String> pagePlugins = new ArrayList<>();
        JSONObject configJson = this.configJson;
        if (configJson == null) {
            return pagePlugins;
        }

        JSONObject pagesJson = configJson.optJSONObject(KEY_PAGES);
        if (!TextUtils.isEmpty(appPath)) {
            // Keeps only the path part, dropping any query or fragment; for example,
            // "pages/index?id=1" becomes "pages/index" before the lookup.
            appPath = Uri.parse(appPath).getPath();
        }
        if (pagesJson != null && pagesJson.has(appPath)) {
            JSONObject pagePathJson = pagesJson.optJSONObject(appPath);
            if (pagePathJson != null && pagePathJson.has(KEY_GMU_PLUGINS)) {
                JSONArray newPagePlugins = pagePathJson.optJSONArray(KEY_GMU_PLUGINS);

                // app.json 与 page.json 对比，决策需要有效传递的js
                JSONArray applicationPlugins = gmuPluginsArray;
                if (applicationPlugins == null)
                    applicationPlugins = new JSONArray();

                JSONArray validPlugins = new JSONArray();
                for (int i = 0; newPagePlugins != null && i < newPagePlugins.length(); i++) {
                    String packageName = newPagePlugins.optString(i);
                    if (!TextUtils.isEmpty(packageName)) {
                        boolean contains = false;
                        for (int j = 0; j < applicationPlugins.length(); j++) {
                            String pluginName = applicationPlugins.optString(j);
                            if (packageName.equals(pluginName)) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            validPlugins.put(packageName);
                        }
                    }
                }

                JSONObject gmuAssets = this.gmuAssetsData;
                // gmuAssetsData is null when the manifest had no gmuAssets object or no config at
                // construction; then no page files are returned.
                if (gmuAssets == null) {
                    return pagePlugins;
                }

                // Unlike the global parse, files of every suffix go into one list with no CSS/JS
                // split.
                for (int i = 0; i < validPlugins.length(); i++) {
                    String packageName = validPlugins.optString(i);
                    if (!TextUtils.isEmpty(packageName)) {
                        JSONArray assets = gmuAssets.optJSONArray(packageName);
                        for (int j = 0; assets != null
                                && j < assets.length(); j++) {
                            String filePath = assets.optString(j);
                            if (!TextUtils.isEmpty(filePath)) {
                                pagePlugins.add(filePath);
                            }
                        }
                    }
                }

            }
        }
        return pagePlugins;
    }
}
