package com.wellebex.miniapp;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.manager.LMABridgeEventManager;
import com.wellebex.miniapp.manager.LMASubPackManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMARefreshView;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LMA框架 页面容器  主要包含webview
 */
public class LMAFragment extends PageBaseFragment {
    /**
     * Key naming which loaded mini-app this page belongs to; every LMAJSCoreManager, MiniAppInfo
     * and bridge-event lookup in this class is scoped by it.
     */
    protected String mMultiLoadKey = "multiload";
    private View errorView;
    private View loadingView;
    private View nativeErrorView;
    private View nativeLoadingView;

    private int navBarBackgroundColor;
    private String textStyle;
    private JSONObject mMiniAppConfig;
    private ILMAJSBridge mBridge;

    private String currentPath;
    private JSONObject currentPathQuery;

    protected LMAContext mLMAContext;
    /**
     * Cleared once loadBundleJs has been issued, so the bundle is injected into this page's
     * context at most once and later visits only replay lifecycle events.
     */
    private boolean shouldLoadBundleJs = true;
    private boolean isMiniappMode = false;
    private boolean enablePullDownRefresh = false;
    private boolean isFirstRun = true;
    private boolean isTabBarClick = false;
    private int mTabBarCurrentIndex = -1;
    private boolean isInMain = false;
    private String mNavBarStyle = "default";

    protected LMARefreshView mRefreshView;
    private LmaManager lmaManager;

    public BroadcastReceiver debugReceiver = null;

    private void loadBundlejs() {
        String root = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
        JSONObject item = MiniAppInfo.getConfig(mMultiLoadKey);
        if (root.startsWith("http://") || root.startsWith("https://")) {
            // Read before any reset so the launch, show and navigate events of this entry all
            // carry the same jump query.
            JSONObject queryInfo = item.optJSONObject("lmajumpquery");
            //\u7b2c\u4e00\u6b21\u8fdb\u5165
            if (mInputParam != null && mBridge != null) {
                String path = getSubPagePath();
                int scene = item.optInt("lmajumpscene", 1000);
                JSONObject referrerInfo = item.optJSONObject("lmajumpreferrerInfo");
                // Launch and show are sent only on the first launch of this mini-app key. Show is
                // held back while the page is preloaded, so a hidden page is not reported as
                // shown.
                if (LMAJSCoreManager.getInstance().isFirstLaunch(mMultiLoadKey)) {
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                            .sendOnLaunch(path, scene, queryInfo, "", mPageId, referrerInfo);
                    if (!isPreLoad()) {
                        LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                                .sendOnMiniAppShow(path, scene, queryInfo, "", mPageId, referrerInfo, "");
                    }
                }
            }
            //\u7b2c\u4e8c\u6b21\u8fdb\u5165\uff0c\u4f9d\u7136\u8981\u89e6\u53d1navigate\u4e8b\u4ef6
            if (mInputParam != null) {
                // Builds "path?k1=v1&k2=v2" from the jump query. Values are appended as they are,
                // without URL encoding. An empty or missing query leaves just the path.
                StringBuilder builder = new StringBuilder(getSubPagePath());
                if (queryInfo != null && queryInfo.length() > 0) {
                    builder.append("?");
                    Iterator<String> keys = queryInfo.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = queryInfo.optString(key, "");
                        builder.append(key).append("=").append(value.toString()).append("&");
                    }
                    // Drops the trailing '&' left by the loop. This runs only when at least one
                    // pair was appended, so it never removes a character of the path.
                    builder.deleteCharAt(builder.length() - 1);
                }
                currentPath = getSubPagePath();
                currentPathQuery = queryInfo;
                LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                // Flushes the buffered logs into this page's console before the navigate event, so
                // earlier log lines appear ahead of the navigation.
                mLMAContext.getContainer().loadAllLogsToVConsole();
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendNavigate(builder.toString(), mLMAContext.getPageInfo().getId());
                try {
                    // Clears the jump query after it has been delivered, so a later entry that
                    // reads the same config does not replay the old query.
                    item.put("lmajumpquery", new JSONObject());
                    MiniAppInfo.setConfig(mMultiLoadKey, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendReSizeEvent(getOrientation(getActivity()));
            }
            // The navigate event above is sent on every entry. Only the download and bundle
            // injection are skipped once the bundle has been loaded.
            if (shouldLoadBundleJs) {
                //\u4e0b\u8f7d\u8fdc\u7a0b\u7684js
                if (!isMiniappMode) {
                    showLoadingView();
                }
                LogUtils.d("miniapp_debug", "loadBundlejs \u7f51\u7edc\u5c0f\u7a0b\u5e8f \u51c6\u5907\u4e0b\u8f7dapp.miniapp.js");
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadDevJsIfNeed();
                // The callback may fire after the fragment's views have changed, so getContainer()
                // and the placeholder views are checked again here.
                LMAJSCoreManager.getInstance().getWebBundleJS(mMultiLoadKey, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int status, String bundlejs) {
                        // Status 1 means downloaded and status 0 means failed. Any other status is
                        // ignored.
                        if (status == 1) {
                            if (!isMiniappMode) {
                                if (getContainer() != null) {
                                    // In lightweb mode the loading and error placeholders are
                                    // removed and the web container view is added in their place.
                                    // The references are cleared so later code does not act on
                                    // views that are no longer attached.
                                    getContainer().removeAllViews();
                                    if (nativeErrorView != null) {
                                        nativeErrorView = null;
                                    }
                                    if (nativeLoadingView != null) {
                                        nativeLoadingView = null;
                                    }
                                    if (errorView != null) {
                                        errorView = null;
                                    }
                                    if (loadingView != null) {
                                        loadingView = null;
                                    }
                                    // Pull-down is switched on only after the real content is
                                    // attached, and only if the manifest enabled it.
                                    if (mRefreshView != null && enablePullDownRefresh) {
                                        mRefreshView.enablePullDown(true);
                                    }
                                    if (mLMAContext != null && mLMAContext.getContainer() != null) {
                                        getContainer().addView(mLMAContext.getContainer().getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                }
                            }
                            LogUtils.d("HSLight", "\u4e0b\u8f7d\u8fdc\u7a0bjs\u6210\u529f");
                            LogUtils.d("miniapp_debug", "loadBundlejs \u7f51\u7edc\u5c0f\u7a0b\u5e8f \u4e0b\u8f7dapp.miniapp.js\u6210\u529f");
                            if (isMiniappMode) {
                                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadBundleJs(mLMAContext, "miniapp", bundlejs);
                            } else {
                                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadBundleJs(mLMAContext, "lightweb", bundlejs);
                            }
                            // Set only on success, so a failed download is tried again the next
                            // time loadBundlejs runs.
                            shouldLoadBundleJs = false;
                        } else if (status == 0) {
                            LogUtils.d("HSLight", "\u4e0b\u8f7d\u8fdc\u7a0bjs\u5931\u8d25");
                            LogUtils.d("miniapp_debug", "loadBundlejs \u7f51\u7edc\u5c0f\u7a0b\u5e8f \u4e0b\u8f7dapp.miniapp.js\u5931\u8d25");
                            if (!isMiniappMode) {
                                // On failure the loading view is always hidden, but the error view
                                // is shown only while debugReceiver is set.
                                if (getLoadingView() != null) {
                                    getLoadingView().setVisibility(View.GONE);
                                }
                                if (debugReceiver != null) {
                                    showErrorView();
                                }
                            }
                        }
                    }
                });
            }
            return;
        }

        if (shouldLoadBundleJs) {
            if (!isMiniappMode) {
                // For a local bundle in lightweb mode, a missing bundle ends the load with the
                // error view, and no lifecycle events are sent. Miniapp mode passes null and
                // leaves the lookup to the bridge manager.
                if (LMAJSCoreManager.getInstance().getBundleJS(mMultiLoadKey) == null) {
                    showErrorView();
                    return;
                }
            }
            if (isMiniappMode) {
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadBundleJs(mLMAContext, "miniapp", null);
            } else {
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadBundleJs(mLMAContext, "lightweb", null);
            }
            shouldLoadBundleJs = false;
            if (mInputParam != null) {
                String path = getSubPagePath();
                if (mBridge != null) {
                    int scene = item.optInt("lmajumpscene", 1000);
                    JSONObject referrerInfo = item.optJSONObject("lmajumpreferrerInfo");
                    JSONObject queryInfo = item.optJSONObject("lmajumpquery");
                    // The first launch sends launch and also show unless preloaded. A later load
                    // only records the current path and query.
                    if (LMAJSCoreManager.getInstance().isFirstLaunch(mMultiLoadKey)) {
                        LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                                .sendOnLaunch(path, scene, queryInfo, "", mPageId, referrerInfo);
                        if (!isPreLoad()) {
                            currentPath = path;
                            currentPathQuery = queryInfo;
                            LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                                    .sendOnMiniAppShow(path, scene, queryInfo, "", mPageId, referrerInfo, "");
                        }
                    } else {
                        currentPath = path;
                        currentPathQuery = queryInfo;
                        LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                    }
                }
            }
        } else {
            // The bundle was already loaded by an earlier call, but the app has not been launched
            // for this key yet. Launch and show are sent here without the preload check.
            if (LMAJSCoreManager.getInstance().isFirstLaunch(mMultiLoadKey)) {
                String path = getSubPagePath();
                int scene = item.optInt("lmajumpscene", 1000);
                JSONObject referrerInfo = item.optJSONObject("lmajumpreferrerInfo");
                JSONObject queryInfo = item.optJSONObject("lmajumpquery");
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                        .sendOnLaunch(path, scene, queryInfo, "", mPageId, referrerInfo);
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                        .sendOnMiniAppShow(path, scene, queryInfo, "", mPageId, referrerInfo, "");
            }
        }

        // Same navigate sequence as the remote branch, run for every local entry that has input
        // parameters.
        if (mInputParam != null) {
            StringBuilder builder = new StringBuilder(getSubPagePath());
            JSONObject queryInfo = item.optJSONObject("lmajumpquery");
            if (queryInfo != null && queryInfo.length() > 0) {
                builder.append("?");
                Iterator<String> keys = queryInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = queryInfo.optString(key, "");
                    builder.append(key).append("=").append(value.toString()).append("&");
                }
                builder.deleteCharAt(builder.length() - 1);
            }
            mLMAContext.getContainer().loadAllLogsToVConsole();
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendNavigate(builder.toString(), mLMAContext.getPageInfo().getId());
            try {
                item.put("lmajumpquery", new JSONObject());
                MiniAppInfo.setConfig(mMultiLoadKey, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendReSizeEvent(getOrientation(getActivity()));
        }
    }

    /**
     * Injects plugin JS and loads the page CSS. When onlyLoadCss is false in sub-package miniapp
     * mode, it also loads the sub-package app JS. CSS order is page-plugin CSS, then global plugin
     * CSS, then app.miniapp.css, and in sub-package mode the sub-package CSS last.
     */
    private void loadCssAndSubAppJs(boolean onlyLoadCss, String sourcePageResPath/*\u6e90\u6587\u4ef6\u8def\u5f84*/) {
        String appCssPath = (isMiniappMode ? lmaManager.getLmaSourceFileData().getMiniappSourceRootPath() : LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey)) + "/app.miniapp.css";
        ArrayList<String> cssArray = new ArrayList<>();
        ArrayList<String> plugResources = lmaManager.parsePagePluginResource(getSubPagePath());
        if (plugResources != null) {
            for (String str : plugResources) {
                if (str.endsWith(".js")) {
                    // Plugin paths are placed in a single-quoted JS string without escaping. A
                    // path that contains a quote would break the generated call.
                    mLMAContext.getContainer().evaluatePluginJavaScript(String.format("addJsNative('%s')", str));
                } else if (str.endsWith(".css")) {
                    cssArray.add(str);
                }
            }

        }
        ArrayList<String> globalCssArray = lmaManager.getGlobalPluginCssList();
        if (globalCssArray.size() > 0) {
            cssArray.addAll(globalCssArray);
        }

        if (isMiniappMode && lmaManager.isSubPackMode() && !onlyLoadCss) {
            //loadSubAppJs
            LMASubPackManager subPackManager = lmaManager.getLmaSubPackManager();
            LMABridgeEventManager bridgeEventManager = LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey);
            String subRootPath = subPackManager.getSubPackRootPath(getSubPagePath());
            // A sub-package JS is loaded at most once per sub-package root, however many of its
            // pages are opened.
            if (!bridgeEventManager.hasSubAppMiniAppJsLoaded(subRootPath)) {
                bridgeEventManager.loadSubAppMiniappJs(subRootPath, subPackManager.getSubMiniAppJsBySourcePath(sourcePageResPath));
            }

            //\u52a0\u8f7d\u5206\u5305css
            String subCssPath = subPackManager.getSubCssPathBySourcePath(sourcePageResPath);
            cssArray.add(appCssPath);
            cssArray.add(subCssPath);
            mLMAContext.getContainer().loadCss(cssArray.toArray(new String[]{}));
            // Stores the sub-package CSS path on the context under "page_subcss_path".
            mLMAContext.setTag("page_subcss_path", subCssPath);
        } else {
            cssArray.add(appCssPath);
            mLMAContext.getContainer().loadCss(cssArray.toArray(new String[]{}));
        }
    }

    /**
     * Runs each time the page becomes visible. It re-registers this page's context, updates the
     * current key and path, and sends page-appear and any pending tab-bar click.
     */
    @Override
    public void onVisible() {
        super.onVisible();
        registerInputDisplayAdapter();
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", true);
        if (!isPreLoad()) {
            // A preloaded page does not take over the current mini-app key.
            LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
        }
        if (mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null) {
            mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
            String path = getSubPagePath();
            // A preloaded page on its first run sends no appear event. It is reported once it is
            // really shown or revisited.
            if (!isPreLoad() || !isFirstRun()) {
                // Keeps a path set by loadBundlejs, including its query. The plain sub-page path
                // is used only when none was set.
                if (TextUtils.isEmpty(currentPath)) {
                    currentPath = path;
                }
                LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                mLMAContext.getContainer().loadAllLogsToVConsole();
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(path, mLMAContext.getPageInfo().getId());
                if (isTabBarClick && mTabBarCurrentIndex != -1) {
                    // A tab-bar click is reported once, after page-appear. The flag and the index
                    // are then reset so a later visibility change does not report it again.
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnTabBarClick(mTabBarCurrentIndex, currentPath, mPageId);
                    isTabBarClick = false;
                    mTabBarCurrentIndex = -1;
                }
            }
        }
        setScreenOnOff();
        setScreenBrightness();
        if (getActivity() != null && getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setBackButtonClickListener(new PageBaseActivity.IBackButtonClick() {
                @Override
                public void onClick() {
                    if (getHeader() != null) {
                        onBackButtonClicked(getHeader().getBackBtn());
                    }
                }
            });
        }
    }

    @Override
    public void applyGmuConfigForTitleBar() {

        // Lightweb pages use the GMU title bar config. Miniapp pages build the title bar from the
        // manifest instead.
        if (!isMiniappMode) {
            super.applyGmuConfigForTitleBar();
            if (mLMAContext != null && getHeader() != null) {
                mLMAContext.setTag("lma_native_title", getHeader().getTitle());
            }
        } else {
            parseManifest(mMiniAppConfig);
        }
    }

    /**
     * Applies the manifest's "window" defaults and then the overrides for the current page from
     * "pages". The page entry is looked up by the sub-page path with its query stripped, for
     * example "pages/index?a=1" becomes "pages/index". Page overrides with values other than the
     * allowed ones are ignored and the window value is kept.
     */
    private void parseManifest(JSONObject miniAppConfig) {
        JSONObject item = new JSONObject();
        if (miniAppConfig != null)
            item = miniAppConfig;
        JSONObject config = item.optJSONObject("window");
        int bgColor = Color.parseColor("#ffffff");
        enablePullDownRefresh = false;

        String navigationStyle;
        String navigationBarTitleText;
        String pageOrientation;
        boolean showBackButtonInHome;
        String pullDownRefreshIconPath;

        if (config != null) {
            navigationStyle = config.optString("navigationStyle", "default");
            String navigationBarBackgroundColor = config.optString("navigationBarBackgroundColor", "#3880FF");
            // Only '#'-prefixed colors are accepted. Anything else, and any color that fails to
            // parse, falls back to #3880FF.
            if (TextUtils.isEmpty(navigationBarBackgroundColor) || navigationBarBackgroundColor.charAt(0) != '#') {
                navigationBarBackgroundColor = "#3880FF";
            }
            try {
                navBarBackgroundColor = Color.parseColor(navigationBarBackgroundColor);
            } catch (Exception ex) {
                LogUtils.e("LMAGMU", ex.getMessage());
                navBarBackgroundColor = Color.parseColor("#3880FF");
            }

            textStyle = config.optString("navigationBarTextStyle", "white");
            navigationBarTitleText = JOSNUtil.optString(config, "navigationBarTitleText");
            pageOrientation = config.optString("pageOrientation");

            Boolean switchValue = BaseTool.toBoolean(config.opt("enablePullDownRefresh"));
            if (switchValue != null) {
                enablePullDownRefresh = switchValue;
            }

            switchValue = BaseTool.toBoolean(config.opt("showBackButtonInHome"));
            // A value that BaseTool.toBoolean cannot read counts as false.
            showBackButtonInHome = switchValue != null ? switchValue.booleanValue() : false;

            String bgcolorValue = config.optString("backgroundColor", "#ffffff");
            try {
                bgColor = Color.parseColor(bgcolorValue);
            } catch (Exception ex) {
                bgColor = Color.parseColor("#ffffff");
            }

            pullDownRefreshIconPath = config.optString("pullDownRefreshIconPath");
        } else {
            navBarBackgroundColor = Color.parseColor("#3880FF");
            textStyle = "white";
            // Without a "window" object the orientation defaults to portrait. With a "window"
            // object an absent pageOrientation gives the empty string.
            pageOrientation = "portrait";
            navigationBarTitleText = "";
            pullDownRefreshIconPath = "";
            navigationStyle = "default";
            showBackButtonInHome = false;
        }

        JSONObject pages = item.optJSONObject("pages");
        String path = Uri.parse(getSubPagePath()).getPath();
        if (pages != null && pages.has(path)) {
            JSONObject page = pages.optJSONObject(path);
            if (page != null) {
                if (page.has("navigationStyle")) {
                    String navigationStyle1 = page.optString("navigationStyle", "");
                    boolean isValidStyle = false;
                    if ("custom".equals(navigationStyle1) || "default".equals(navigationStyle1)) {
                        isValidStyle = true;
                    }
                    if (isValidStyle) {
                        navigationStyle = navigationStyle1;
                    }
                }

                if (page.has("navigationBarBackgroundColor")) {
                    String color = page.optString("navigationBarBackgroundColor", "");
                    try {
                        if (!TextUtils.isEmpty(color) && color.charAt(0) == '#') {
                            navBarBackgroundColor = Color.parseColor(color);
                        }
                    } catch (Exception ex) {
                        LogUtils.e("LMAGMU", ex.getMessage());
                    }
                }

                if (page.has("navigationBarTextStyle")) {
                    String pageTextStyle = page.optString("navigationBarTextStyle", "");
                    boolean isValidStyle = false;
                    if ("white".equals(pageTextStyle) || "black".equals(pageTextStyle)) {
                        isValidStyle = true;
                    }
                    if (isValidStyle) {
                        textStyle = pageTextStyle;
                    }
                }
                if (page.has("navigationBarTitleText")) {
                    // A title that is present but resolves to null leaves the window title in
                    // place.
                    String title = JOSNUtil.toString(page, "navigationBarTitleText");
                    if (title != null) {
                        navigationBarTitleText = title;
                    }
                }
                if (page.has("pageOrientation")) {
                    String orientation = page.optString("pageOrientation", "");
                    boolean isValid = false;
                    if ("landscape".equals(orientation) || "portrait".equals(orientation) || "auto".equals(orientation)) {
                        isValid = true;
                    }
                    if (isValid) {
                        pageOrientation = orientation;
                    }
                }

                if (page.has("enablePullDownRefresh")) {
                    Boolean switchValue = BaseTool.toBoolean(page.opt("enablePullDownRefresh"));
                    if (switchValue != null) {
                        enablePullDownRefresh = switchValue;
                    }
                }

                if (page.has("backgroundColor")) {
                    String bgcolorValue = page.optString("backgroundColor", "#ffffff");
                    // An unparsable page background color keeps the window value.
                    try {
                        bgColor = Color.parseColor(bgcolorValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (page.has("pullDownRefreshIconPath")) {
                    pullDownRefreshIconPath = page.optString("pullDownRefreshIconPath");
                }

                // The navbar loading indicator and the left and right buttons are reset for every
                // page that has an entry, so values from a previous page do not carry over.
                if (page.has("nav_show_loading")) {
                    boolean showLoading = page.optBoolean("nav_show_loading");
                    showNavbarLoading(showLoading);
                } else {
                    showNavbarLoading(false);
                }

                if (page.has("navigationBar_right_item")) {
                    JSONObject items = page.optJSONObject("navigationBar_right_item");
                    if (items != null) {
                        String url = items.optString("navigationBar_btn_icon");
                        String text = items.optString("navigationBar_btn_text");
                        addNavBarBtn("right", text, url);
                    } else {
                        removeNavBarBtn("right");
                    }
                } else {
                    removeNavBarBtn("right");
                }

                if (page.has("navigationBar_left_item")) {
                    JSONObject items = page.optJSONObject("navigationBar_left_item");
                    if (items != null) {
                        String url = items.optString("navigationBar_btn_icon");
                        String text = items.optString("navigationBar_btn_text");
                        addNavBarBtn("left", text, url);
                    } else {
                        removeNavBarBtn("left");
                    }
                } else {
                    removeNavBarBtn("left");
                }
            }
        }

        mNavBarStyle = navigationStyle;


        if (getActivity() != null && getActivity() instanceof ILMAPage) {
            ILMAPage page = (ILMAPage) getActivity();
            if ("black".equals(textStyle)) {
                setStausBarTextColor(Color.BLACK);
            } else {
                setStausBarTextColor(Color.WHITE);
            }
            page.getNavigationBar().setTextStyle(textStyle);

            // On the home page the back button is hidden unless showBackButtonInHome is set. With
            // it set, the back button is shown only while the home button is not visible.
            if (isInMain) {
                if (showBackButtonInHome) {
                    if (page.getHomeButtonView() != null) {
                        if (page.getHomeButtonView().getHomeButton() != null) {
                            if (page.getHomeButtonView().getHomeButton().getVisibility() != View.VISIBLE) {
                                page.getNavigationBar().getBackButton().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    page.getNavigationBar().getBackButton().setVisibility(View.GONE);
                }
            }
            setStausBarColor(navBarBackgroundColor);
            page.getNavigationBar().setBackgroundColor(navBarBackgroundColor);
            page.getNavigationBar().setTitle(navigationBarTitleText);
            if (mLMAContext != null && getHeader() != null) {
                mLMAContext.setTag("lma_native_title", navigationBarTitleText);
            }
            setOrientationAndNavStyle(page, navigationStyle, pageOrientation);
        }

        // mRefreshView must already exist here. It is dereferenced without a null check, even when
        // the page has no "pages" entry.
        setRefreshViewStyle(lmaManager.getLmaManifestData().getBackgroundTextStyle(path));
        mRefreshView.enablePullDown(enablePullDownRefresh);
        mRefreshView.setBGColor(bgColor);
        mRefreshView.setPullDownIconPath(LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey), pullDownRefreshIconPath);
    }

}
