/*
 * Hosts one page of a mini program or light web app in a fragment around a webview context.
 * onCreate reads the key and mode flags. onInitPage runs initData, then initEvent, then either
 * prepareMiniAppBridge with showMiniAppUi or loadLightWeb, which reaches showMiniAppUi directly or
 * from a network or offline-update callback. showMiniAppUi builds or reuses the webview context,
 * loads CSS and the bundle script, and registers the context with the JS bridge. Lifecycle, tab
 * bar, resize, pull-down and back events are forwarded to the bridge event manager. Fields such as
 * mBridge, mLMAContext, bridgeNotLoad and shouldLoadBundleJs are shared by these steps and reset
 * by local broadcasts for reload, load error and theme switch.
 */
package com.wellebex.miniapp;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.frameworkgmu.IGMUTabBarButtonClick;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.manager.LMABridgeEventManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAConfirmDialog;
import com.wellebex.miniapp.ui.LMARefreshView;
import com.wellebex.miniapp.ui.LMAToastView;
import com.wellebex.update.GmuOfflinePackManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.webview.manager.GmuCookieFactory;
import com.wellebex.miniapp.manager.LMASubPackManager;
import java.util.ArrayList;
import android.graphics.Color;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.JOSNUtil;
import java.util.Iterator;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.manager.ThemeManager;
import com.wellebex.gmubase.widget.GmuGifView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import com.wellebex.gmubase.Interface.IWindowSizeChanged;
import com.wellebex.gmubase.utils.ImageTool;
import android.view.WindowManager;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.miniapp.ui.LMAPopoverView;

/**
 * LMA框架 页面容器  主要包含webview
 */
/**
 * 轻应用容器
 *
 */
public class LMAFragment extends PageBaseFragment {
    private static final String TAG = LMAFragment.class.getSimpleName();
    /**
     * Folder of locally stored packages. loadLightWeb drops its first character before searching
     * offline paths for it, then reads the version from the segments that follow "stream/".
     */
    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
    /**
     * Webview context of this page. showMiniAppUi destroys any previous one before building the
     * next, so the fragment holds at most one. prepareToClose and onDestroy destroy it.
     */
    protected LMAContext mLMAContext;
    private String mUrl = null;
    private JSONObject mMiniAppConfig;
    /**
     * Key that selects this app's bridge, config, page manager and event manager. The value
     * "multiload" counts as unset, and initData replaces it with a derived key.
     */
    protected String mMultiLoadKey = "multiload";
    /**
     * JS bridge shared by every page with the same key. It is created by initMiniApp or fetched
     * with getBridge, and showMiniAppUi dereferences it without a null check, so it must be set
     * before that call.
     */
    private ILMAJSBridge mBridge;
    /**
     * Read from the "lmajumpto" config entry each time the app returns to the foreground. It is
     * passed along with every navigate-back event.
     */
    private String jumpUrl;

    /**
     * Built-in default loading view, created lazily by getLoadingView. It is cleared on theme
     * switch, after a remote bundle download succeeds, and in onDestroy.
     */
    private View loadingView;
    /**
     * Loading view supplied from outside through setNativeLoadingView. When set, getLoadingView
     * returns it instead of the default, and theme switches leave it alone.
     */
    private View nativeLoadingView;
    /**
     * Built-in default error view, created lazily by getErrorView from the theme error page or the
     * parent's default error page.
     */
    private View errorView;
    /**
     * Error view supplied from outside. It takes priority over errorView, and reload_MiniAPPJs
     * clears it after a successful local reload.
     */
    private View nativeErrorView;
    /**
     * Created once by showSubPageLoadError and laid over the content. Later failures only make it
     * visible again.
     */
    private View subPackErrorView;


    private String mOfflineWidgetId = "";              //离线包标识
    private String mOfflineVersion = "";              //离线包版本
    private boolean bridgeNotLoad = true;               //当前bridge是否需要重新载入
    /**
     * In light web mode this starts equal to bridgeNotLoad, so a reused bridge skips the bundle.
     * The "nlb" input parameter can override it, and loadBundlejs clears it after loading.
     */
    private boolean shouldLoadBundleJs = true;      //是否自动加载bundle.js
    private boolean isMiniappMode = false;              //当前页面加载模式，是否miniAppMode

    // 判断小程序页面是否已经加载完成
    private boolean isMiniAppPageLoadFinish = false;


    /**
     * Set from the "hastabbar" argument or setTabBarStyle. getWindowSize subtracts 57 from the
     * height when it is true.
     */
    private boolean mHasTabBar = false;
    /**
     * Recomputed on each getWindowSize call. When true, the status bar height in dp is subtracted
     * from the window height.
     */
    private boolean mHasStatusBar = false;
    /**
     * Recomputed on each getWindowSize call. When true, 47 is subtracted from the window height
     * for the header.
     */
    private boolean mHasHeader = false;
    /**
     * Gates pull-down refresh. Light web reads it from the gmu config in initData, and mini app
     * mode resets and recomputes it in every parseManifest call.
     */
    private boolean enablePullDownRefresh = false;      //下拉刷新
    /**
     * When true, a non-forced back press with no webview history shows a confirmation popover
     * instead of leaving.
     */
    private boolean enableAlertBeforeUnload = false;
    /**
     * Text of the leave confirmation. setEnableAlertBeforeUnload replaces it only with a non-empty
     * message.
     */
    private String mEnableAlertMessage = "离开此页面";

    /**
     * Copied from the core manager in onCreate. A reload broadcast in debug mode also restarts the
     * preview socket.
     */
    private boolean isDebugMode = false;            //是否debug模式

    /**
     * Cleared by the first getWindowSize call. Until then, sizes come from the stored
     * "realwidth"/"realheight" config rather than the live window.
     */
    private boolean isFirstRun = true;

    private LmaManager lmaManager;

    /**
     * A pending tab bar click, recorded from arguments or the tab bar listener. onVisible delivers
     * it once and resets it.
     */
    private boolean isTabBarClick = false;
    /**
     * Index of the pending tab bar click. -1 means none, and onVisible only sends the event for an
     * index other than -1.
     */
    private int mTabBarCurrentIndex = -1;
    /**
     * Read from the bridge's dynamic config key "lmainmain" in showMiniAppUi. parseManifest uses
     * it to decide whether the back button is hidden on the home page.
     */
    private boolean isInMain = false;
    /**
     * Navigation style of the current page. The value "custom" makes getWindowSize treat the page
     * as having neither header nor status bar.
     */
    private String mNavBarStyle = "default";
    private int navBarBackgroundColor;
    private String textStyle;
    private ScreenShotListenManager mScreenShotListenManager;
    private Boolean observeScreenShot = true;

    /**
     * Only the exact string "showTabBar" enables the tab bar. Any other value, including null,
     * disables it, which changes the computed window height by 57.
     */
    public void setTabBarStyle(String barStyle) {
        if ("showTabBar".equals(barStyle)) {
            mHasTabBar = true;
        } else {
            mHasTabBar = false;
        }
    }

    /**
     * Query last reported to the core manager together with currentPath. loadBundlejs and
     * onVisible set it.
     */
    private JSONObject currentPathQuery;
    /**
     * Page path last reported to the core manager. onVisible fills it only when empty, so a value
     * set by loadBundlejs is kept.
     */
    private String currentPath;
    /**
     * Created on the first handleBackButtonEvent call and released in onDestroy.
     */
    private SoftKeyboardStateWatcher keyboardStateWatcher;
    private LMAToastView mToastView;
    protected IWebviewInterface mWebView;
    protected LMARefreshView mRefreshView;

    /**
     * Preview-mode hint dialog, created at most once per fragment and dismissed in onDestroy.
     */
    private LMAConfirmDialog previewExitConfirmDialog;

    // 应用前后台切换时通知小程序 show/hide
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {
            // Without a key there is no bridge event manager to address, so nothing is sent.
            if (TextUtils.isEmpty(mMultiLoadKey)) {
                return;
            }
            PageManager pageManager;
            // Mini app pages live in a per-key page manager, while light web pages use the global
            // one.
            if (isMiniappMode) {
                pageManager = HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey);
            } else {
                pageManager = HybridCore.getInstance().getPageManager();
            }
            if (pageManager != null && pageManager.getCurrentPage() == LMAFragment.this) {
                String pagePath = getSubPagePath();
                JSONObject config = MiniAppInfo.getConfig(mMultiLoadKey);
                // Show events are skipped when the config marks the app as opened by another mini
                // app. jumpUrl is refreshed in both cases.
                boolean openByMiniApp = config.optBoolean("openbyminiapp");
                jumpUrl = config.optString("lmajumpto");
                if (!openByMiniApp) {
                    // Scene defaults to 1000 when the config has no "lmajumpscene" entry.
                    int scene = config.optInt("lmajumpscene", 1000);
                    JSONObject referrerInfo = config.optJSONObject("lmajumpreferrerInfo");
                    JSONObject query = config.optJSONObject("lmajumpquery");
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                            .sendOnMiniAppShow(pagePath, scene, query, "2", mPageId, referrerInfo, jumpUrl);
                }
            }
        }

        @Override
        public void onDeactivated() {
            if (TextUtils.isEmpty(mMultiLoadKey)) {
                return;
            }
            PageManager pageManager;
            if (isMiniappMode) {
                pageManager = HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey);
            } else {
                pageManager = HybridCore.getInstance().getPageManager();
            }
            if (pageManager != null && pageManager.getCurrentPage() == LMAFragment.this) {
                // Besides the hide event, "lmascreenon" is set to false in the dynamic config, so
                // the next setScreenOnOff call clears the keep-screen-on flag.
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnMiniAppHide(mPageId);
                if (mBridge != null) {
                    mBridge.getAppInfo().setDynamicConfig("lmascreenon", false);
                }
            }
        }
    };

    // 1：显示toast；2、3：隐藏toast
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                int what = msg.what;
                if (what != 2 && what != 3) {
                    if (what == 1) {
                        // A toast already on screen is hidden first, so a new show replaces it
                        // rather than stacking.
                        if (mToastView != null) {
                            mToastView.hide();
                            mToastView = null;
                        }
                        if (mToastView == null) {
                            mToastView = new LMAToastView(getActivity());
                            JSONObject params = (JSONObject) msg.obj;
                            String title = params.optString("title");
                            int duration = params.optInt("duration");
                            boolean mask = params.optBoolean("mask");
                            String image = params.optString("image");
                            // The mask flag is passed to show negated.
                            mToastView.show(getContainer(), title, !mask, image);
                            // A pending auto-hide from an earlier toast is dropped so it cannot
                            // hide this one early. For example, duration 1500 schedules message 3
                            // after 1.5 s, while Integer.MAX_VALUE keeps the toast until
                            // hideToast.
                            if (mHandler.hasMessages(3)) {
                                mHandler.removeMessages(3);
                            }
                            mHandler.sendEmptyMessageDelayed(3, duration);
                        }
                    }
                } else if (mToastView != null) {
                    mToastView.hide();
                    mToastView = null;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without "lma_key" the key keeps the "multiload" placeholder until initData derives
            // one.
            if (args.containsKey("lma_key")) {
                mMultiLoadKey = args.getString("lma_key");
            }
            if (args.containsKey("miniapp")) {
                isMiniappMode = true;
            }
            if (args.containsKey("hastabbar") && args.getBoolean("hastabbar")) {
                mHasTabBar = true;
            }
            if (args.containsKey("tabBarOnClick") && args.getBoolean("tabBarOnClick")) {
                isTabBarClick = true;
            }
            if (args.containsKey("tabBarCurrentIndex")) {
                mTabBarCurrentIndex = args.getInt("tabBarCurrentIndex");
            }
        }
        lmaManager = LmaManager.getInstance(mMultiLoadKey);
        // Debug mode is sampled once here. Later changes in the core manager are not seen by this
        // fragment.
        isDebugMode = LMAJSCoreManager.getInstance().isDebugMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The refresh view survives view recreation, keeping its listener and style settings.
        if (mRefreshView == null) {
            mRefreshView = new LMARefreshView(getActivity());
        }
        View content = super.onCreateView(inflater, container, savedInstanceState);
        mRefreshView.setContent(content);
        mRefreshView.setOnPullDownListener(new ILMAPullDownListener() {
            @Override
            public void onPullDown() {
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPullDownRefresh(getSubPagePath(), mPageId);
            }
        });
        return mRefreshView;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLoadingView();
    }

    @Override
    protected void onInitPage() {
        initData();
        initEvent();
        if (isMiniappMode) {
            prepareMiniAppBridge();
            showMiniAppUi();
        } else {
            loadLightWeb();
        }

        // 监听tabbar点击
        LmaManager.getInstance(mMultiLoadKey).addTabBarClickListener(mPageId, new ILmaTabBarClickListener() {
            @Override
            public void onTabBarClick(int index, String name, String pagePath) {
                LogUtils.d("miniapp_debug", "pageid=" + mPageId + ",onTabBarClick;index=" + index + ",path=" + pagePath);
                isTabBarClick = true;
                mTabBarCurrentIndex = index;
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // In mini app mode the manifest config is used, or an empty object when it is absent, so
        // parseManifest always has an object to read.
        if (isMiniappMode) {
            JSONObject lmaConfig = lmaManager.getLmaManifestData().getConfig();
            if (null != lmaConfig) {
                mMiniAppConfig = lmaConfig;
            } else {
                mMiniAppConfig = new JSONObject();
            }
            mNavBarStyle = lmaManager.getLmaManifestData().getNavBarStyle(getSubPagePath());


            //多开标识，为空则赋默认值
            if (TextUtils.isEmpty(mMultiLoadKey) || "multiload".equals(mMultiLoadKey)) {
                mMultiLoadKey = generateMiniMultiloadKey();
            }
            // A preloaded page does not claim the current key, so it does not displace the key of
            // the page the user sees.
            if (!isPreLoad()) {
                LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
            }

            mOfflineWidgetId = praseMPKey();
            // The version comes from an existing bridge's base version, else from the package info
            // "version" field. It stays "" when neither is available.
            bridgeNotLoad = (LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null);
            if (!bridgeNotLoad) {
                mOfflineVersion = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey).getAppInfo().getBaseVersion();
            } else {
                if (!TextUtils.isEmpty(mOfflineWidgetId)) {
                    JSONObject configInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mOfflineWidgetId);
                    if (null != configInfo) {
                        mOfflineVersion = configInfo.optString("version", "");//配置文件中读取离线包版本
                    }
                }
            }
        } else {
            // Only a real Boolean value is honoured. A string such as "true" or any other type
            // leaves pull-down refresh off.
            if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
                JSONObject config = mGmuConfig.getConfig();
                if (config.has("enablePullDownRefresh")) {
                    Object isPullRefreshObj = config.opt("enablePullDownRefresh");
                    if (isPullRefreshObj == null) {
                        enablePullDownRefresh = false;
                    } else if (isPullRefreshObj instanceof Boolean) {
                        enablePullDownRefresh = (Boolean) isPullRefreshObj;
                    } else {
                        enablePullDownRefresh = false;
                    }
                }
            }
            if (!TextUtils.isEmpty(mInputParam.optString("startPage"))) {
                //多开标识，为空则赋默认值
                String startPage = mInputParam.optString("startPage");
                // For light web the placeholder key is replaced by the MD5 of a string derived
                // from the start page; see generateMultiloadKey.
                if (TextUtils.isEmpty(mMultiLoadKey) || "multiload".equals(mMultiLoadKey)) {
                    mMultiLoadKey = generateMultiloadKey(startPage);
                }
                if (!isPreLoad()) {
                    LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
                }

                // The widget id is the text before ".vhost.light.com". For example,
                // "abc.vhost.light.com/index.html" gives "abc".
                int index = startPage.indexOf(".vhost.light.com");
                if (index > -1) {
                    mOfflineWidgetId = startPage.substring(0, index);
                }
                if (!isMiniappMode) {
                    LMAJSCoreManager.getInstance().addMultiLoadItem(mMultiLoadKey, mOfflineWidgetId, startPage);
                }
            }
            // In light web mode the bundle is loaded only when no bridge exists yet for the key. A
            // reused bridge already has it.
            bridgeNotLoad = (LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null);
            shouldLoadBundleJs = bridgeNotLoad;
            if (!shouldLoadBundleJs) {
                mOfflineVersion = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey).getAppInfo().getBaseVersion();
            } else {
                if (!TextUtils.isEmpty(mOfflineWidgetId)) {
                    // The offline widget map stores a JSON string under "<id>.vhost.light.com". A
                    // parse failure leaves the version at "".
                    if (GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null) {
                        String value = (String) GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get(mOfflineWidgetId + ".vhost.light.com");
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                JSONObject jsonObject = new JSONObject(value);
                                mOfflineVersion = jsonObject.optString("version", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // The "nlb" input parameter overrides the computed flag in both modes. When it is absent,
        // the computed value is kept.
        if (null != mInputParam) {
            shouldLoadBundleJs = mInputParam.optBoolean("nlb", shouldLoadBundleJs);
        }
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        //处理返回按钮事件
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
        if (!isMiniappMode) {
            initPreviewExitEvent();
            FragmentActivity activity = getActivity();
            if (activity != null && mInputParam != null) {
                try {
                    // Looked up by reflection so that any activity type can be used. An activity
                    // without setTabBarClickListener(String, IGMUTabBarButtonClick) raises
                    // NoSuchMethodException, which is printed and otherwise ignored.
                    Method method = activity.getClass().getMethod("setTabBarClickListener", String.class, IGMUTabBarButtonClick.class);
                    if (method != null) {
                        method.invoke(activity, mPageId, new IGMUTabBarButtonClick() {
                            @Override
                            public void onTabBarClick(int index) {
                                // Tab clicks are forwarded only once the parent reports the page
                                // is past its first run, and only for an index other than -1.
                                if (!isMiniappMode && !isFirstRun() && mInputParam != null && index != -1) {
                                    LMABridgeEventManager bridgeEventManager = LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey);
                                    if (bridgeEventManager != null) {
                                        bridgeEventManager.sendOnTabBarClick(index, getSubPagePath(), mPageId);
                                    }
                                }
                            }
                        });
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        if (getActivity() != null) {
            initBroadCast();
        }
    }

    /**
     * Registered in initBroadCast and unregistered in onDestroy. loadBundlejs also tests
     * debugReceiver for null to decide whether a failed remote download shows the error view.
     */
    public BroadcastReceiver switchThemeReceiver = null;
    public BroadcastReceiver debugReceiver = null;

    /**
     * In preview mode the "shake to exit" hint is shown until the "lightview-preview-alert"
     * preference is true. The preference is set right after showing, so later pages skip the
     * dialog.
     */
    private void initPreviewExitEvent() {
        boolean isAlert = SharedPreferencesManager.getBooleanPreferenceSaveValue("lightview-preview-alert");
        if (GmuManager.getInstance().getPreviewStatus() && !isAlert) {
            if (previewExitConfirmDialog == null) {
                previewExitConfirmDialog = new LMAConfirmDialog(getActivity());
                previewExitConfirmDialog.setButtonTextColor("#1578DD");
                previewExitConfirmDialog.show("退出预览请摇一摇手机", "确定", null, null);
            }
            SharedPreferencesManager.setPreferenceValue("lightview-preview-alert", true);
        }
    }

    /*
     * 准备miniAppBridge.
     */
    private void prepareMiniAppBridge() {
        if (bridgeNotLoad) {
            //初始化孵化bridge
            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
        } else {
            //从Manager中取得对应的bridge
            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
        }
        String envConfig = LMAJSCoreManager.getInstance().createEnvConfig(getActivity(), isMiniappMode ? "miniapp" : "lightweb", mMultiLoadKey);
        if (mBridge != null && mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setEnvConfig(envConfig);
        }
    }


    {
        // "multiload" is the placeholder value that initData treats as an unset key.
        mMultiLoadKey = "multiload";
    }

    /**
     * Picks one of three loading routes for a light web start page. An http(s) URL fetches a
     * remote manifest or reuses the bridge. A relative offline path without sync updates resolves
     * the local package, reads its version and rebuilds when the location changed. A sync-update
     * package is requested first, and the UI is built in the callback.
     */
    private void loadLightWeb() {
        String path = mInputParam.optString("startPage");
        String mPartType;

        if (path.startsWith("http://") || path.startsWith("https://")) {
            // startPage 为 url 时直接加载
            if (bridgeNotLoad) {
                initRemotePackage();
            } else {
                LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                showMiniAppUi();
            }

        } else {
            mPartType = GmuOfflinePackManager.getInstance().getVirtualDomain(path);
            final IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
            // The synchronous-update route is taken only when the start page maps to a virtual
            // domain, an update manager exists, and that domain is a sync pack.
            if (TextUtils.isEmpty(mPartType) || offlineUpdateManager == null || !offlineUpdateManager.isSyncPack(mPartType)) {
                //startPage 为离线包资源相对路径
                LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                // vhostUrl is where the package now lives. oldPath is the root path recorded for
                // the key's bridge, and comparing the two detects a moved package.
                String vhostUrl = LMAJSCoreManager.getInstance().getOfflinePath(mOfflineWidgetId);
                String oldPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
                LogUtils.d("HSLight", "vhostUrl = " + vhostUrl);
                LogUtils.d("HSLight", "oldPath = " + oldPath);
                //从离线包路径中解析版本号
                Uri uri = Uri.parse(vhostUrl);
                // The version is the third segment from "stream/" on. For example,
                // ".../stream/abc/1.2.0/index.html" splits into
                // ["stream","abc","1.2.0","index.html"], giving "1.2.0". At least three segments
                // are expected there.
                if (vhostUrl.contains(StreamDirectory.substring(1))) {
                    int index = vhostUrl.indexOf("stream/");
                    String afterStream = vhostUrl.substring(index);
                    String[] parts = afterStream.split("/");
                    mOfflineVersion = parts[2];
                } else if (vhostUrl.contains("fallback.qinglight.com") || vhostUrl.contains("fallback.lightyy.com") || vhostUrl.contains("fallback")) {
                    String absPath = uri.getPath();
                    // The path starts with "/", so element 0 of the split is empty. For example,
                    // "/p/q/2.1.0_5/x" gives element 3 "2.1.0_5", cut at "_" to "2.1.0".
                    if (uri.getHost().contains("fallback")) {
                        String version = absPath.split("/")[3];
                        mOfflineVersion = version.contains("_") ? version.substring(0, version.indexOf("_")) : version;
                    } else if (absPath.contains("fallback")) {
                        // Counting starts at "fallback". For example, "fallback/a/b/3.0_1/x" gives
                        // element 3 "3.0_1", which becomes "3.0".
                        int index = absPath.indexOf("fallback");
                        String afterStream = absPath.substring(index);
                        String[] parts = afterStream.split("/");
                        String version = parts[3];
                        mOfflineVersion = version.contains("_") ? version.substring(0, version.indexOf("_")) : version;
                    }
                }
                //判断当前离线包地址是否为新的离线包
                if (!vhostUrl.equals(oldPath)) {
                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                    if (mBridge != null) {
                        LMAContext webContainer = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                        if (webContainer != null) {
                            //先销毁缓存的webview容器
                            webContainer.destroy();
                        }
                        boolean needDestoryJsCore = LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey);
                        if (needDestoryJsCore) {
                            LogUtils.d("HSLight", "需要销毁jscore");
                            mBridge.disposeInstance();
                            LMAJSCoreManager.getInstance().removeMultiLoadItemByid(mMultiLoadKey);
                        }
                    }
                    bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                    if (bridgeNotLoad) {
                        // The key is added back to the load list only when the manager asks for
                        // it, with the widget id and the original start page.
                        boolean needAdd = LMAJSCoreManager.getInstance().needAddToLoadList(mMultiLoadKey);
                        if (needAdd) {
                            LMAJSCoreManager.getInstance().addMultiLoadItem(mMultiLoadKey, mOfflineWidgetId, path);
                        }
                        // A remote package location goes through the manifest fetch in
                        // initRemotePackage, while a local one builds the bridge at once.
                        if (vhostUrl.startsWith("http://") || vhostUrl.startsWith("https://")) {
                            initRemotePackage();
                        } else {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            showMiniAppUi();
                        }
                    } else {
                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        showMiniAppUi();
                    }
                } else {
                    //当前请求的地址和原始地址一样
                    if (bridgeNotLoad) {
                        if (vhostUrl.startsWith("http://") || vhostUrl.startsWith("https://")) {
                            initRemotePackage();
                        } else {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            showMiniAppUi();
                        }
                    } else {
                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        showMiniAppUi();
                    }
                }
            } else if (getActivity() != null) {
                //同步包请求逻辑
                offlineUpdateManager.requestOfflineData(this, mPartType, new IOfflineUpdateManager.Callback() {
                    @Override
                    public void result(OfflineResultData data) {
                        if (getLoadingView() != null) {
                            getLoadingView().setVisibility(View.GONE);
                            if (mRefreshView != null && isMiniappMode) {
                                mRefreshView.enablePullDown(true);
                            }
                        }
                        if (data.getErrorCode() == 1001) {
                            showErrorView();
                        } else if (data.getErrorCode() == 1000) {
                            // Nothing is rebuilt when this fragment already holds a bridge.
                            if (mBridge == null) {
                                // A newer version in the offline widget map takes precedence. If
                                // it differs from mOfflineVersion, the cached container is
                                // destroyed, the JS core may be disposed, and both load flags are
                                // forced on.
                                String offlineVersion = mOfflineVersion;
                                //动态获取版本号
                                if (!TextUtils.isEmpty(mOfflineWidgetId) && GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null) {
                                    String offWidgetStr = (String) GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get(mOfflineWidgetId + ".vhost.light.com");
                                    if (!TextUtils.isEmpty(offWidgetStr)) {
                                        JSONObject jsonObject;
                                        try {
                                            jsonObject = new JSONObject(offWidgetStr);
                                            offlineVersion = jsonObject.optString("version", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (!offlineVersion.equals(mOfflineVersion)) {
                                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                    if (mBridge != null && getActivity() != null) {
                                        LMAContext webContainer = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                                        if (webContainer != null) {
                                            webContainer.destroy();
                                        }
                                        boolean needDestoryJsCore = LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey);
                                        if (needDestoryJsCore) {
                                            mBridge.disposeInstance();
                                            mBridge = null;
                                        }
                                    }
                                    bridgeNotLoad = true;
                                    shouldLoadBundleJs = true;
                                    mOfflineVersion = offlineVersion;
                                }
                                // Light web recomputes the flags from whether the key still has a
                                // bridge, so the decision reflects any disposal done just above.
                                if (!isMiniappMode) {
                                    bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                                    shouldLoadBundleJs = bridgeNotLoad;
                                    if (bridgeNotLoad) {
                                        mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                                    } else {
                                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                    }
                                }
                                showMiniAppUi();
                                // onVisible sends page-appear only when mBridge is set, so a
                                // bridge that only arrives in this callback needs the context
                                // registration and appear event sent here.
                                if (mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null) {
                                    mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
                                    String pagePath = getSubPagePath();
                                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(pagePath, mLMAContext.getPageInfo().getId());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the page UI from the current bridge and applies its version. It obtains a webview
     * context from the light web cache, a preloaded webview or a new one. It then swaps the
     * context's view into the container, loads CSS and the bundle (after any sub-package
     * resources), and sets up cookies and back key handling. mBridge must not be null on entry.
     */
    private void showMiniAppUi() {
        if (mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setBaseVersion(mOfflineVersion);
            // "lmainmain" in the bridge's dynamic config marks the app as shown in the main
            // container; parseManifest reads the result.
            isInMain = mBridge.getAppInfo().getDynamicConfig().optBoolean("lmainmain", false);
        }
        if (mInputParam != null) {
            LMAJSCoreManager.getInstance().checkBundleJSPath(mMultiLoadKey, mInputParam.optString("startPage"));
        }
        // Only one context per fragment: the previous one is destroyed before a new one is
        // obtained.
        if (mLMAContext != null) {
            mLMAContext.destroy();
            mLMAContext = null;
        }
        if (!isMiniappMode) {
            // Light web first tries a cached container for the start page. Its URL is the template
            // URL plus "?_pageId=" and the container's own page id.
            mLMAContext = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
            if (mLMAContext != null) {
                mWebView = mLMAContext.getContainer().getWebView();
                mUrl = LMAJSCoreManager.getInstance().getTemplateURL(mMultiLoadKey) + "?_pageId=" + mLMAContext.getPageInfo().getId();
            }
        }
        LMAView lmaView = null;
        //取不到缓存容器时使用预加载或新建的webview
        if (mLMAContext == null) {
            // A preloaded webview is taken only when one exists, the key's template version is not
            // "1.0.0", and the global plugin script list is unchanged since the preload was
            // prepared.
            if (LmaWebViewCacheHolder.getInstance().isHasPreloadWebview()
                    && !"1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMultiLoadKey))
                    && !lmaManager.globalPluginJsListIsChange()) {
                lmaView = LmaWebViewCacheHolder.getInstance().acquireWebViewInternal(getActivity(), mMultiLoadKey);
                mLMAContext = lmaView.getBindContext();
                mLMAContext.setAppID(mMultiLoadKey);
                mLMAContext.setPageContext(getActivity());
                lmaView.loadVConsoleWithConfig();
            } else {
                // A changed plugin list resets the diff and drops prepared webviews, so a stale
                // preload is not reused later.
                if (lmaManager.globalPluginJsListIsChange()) {
                    lmaManager.resetDiffJsList();
                    LmaWebViewCacheHolder.getInstance().clearPrepareWebView();
                }
                mLMAContext = new LMAContext();
                mLMAContext.setAppID(mMultiLoadKey);
                mLMAContext.createInstance(getActivity(), null);
                lmaView = new LMAView();
                lmaView.bindLiteAppContext(mLMAContext);
                ArrayList<String> jsList = lmaManager.getGlobalPluginJsList();
                // Each global plugin script is injected as a call such as addJsNative('lib/a.js'),
                // in list order.
                for (String js : jsList) {
                    String evaluateJs = String.format("addJsNative('%s')", js);
                    lmaView.evaluatePluginJavaScript(evaluateJs);
                }
            }
            // When the page finishes loading, the next preload webview is prepared on the
            // handler's thread with the same plugin list and this context's loaded CSS paths.
            lmaView.setPageLoadCallback(new LMAView.IPageLoadCallback() {
                @Override
                public void onPageFinished() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareWebView();
                        }
                    });
                }
            });
            lmaView.setNativeMethod(new LMAView.INativeMethod() {
                @Override
                public void handleBackButtonEventCallBack(String closeWebView) {
                    // Only the exact string "true" closes the page. Any other value goes through
                    // normal back handling, which may navigate webview history first.
                    if ("true".equals(closeWebView)) {
                        handleBackButtonEvent(true);
                    } else {
                        handleBackButtonEvent(false);
                    }
                }

                @Override
                public void reloadCurrentPage() {
                    LMAFragment.this.reloadCurrentPage();
                }
            });
            mWebView = lmaView.getWebView();
            // The fragment's own page id is used here. For example, template URL T and page id
            // "p1" give "T?_pageId=p1".
            mUrl = LMAJSCoreManager.getInstance().getTemplateURL(mMultiLoadKey) + "?_pageId=" + mPageId;
            LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
            pageDetail.setPath(mUrl);
            pageDetail.setId(mPageId);
            mLMAContext.setPageInfo(pageDetail);
            mLMAContext.setCurPagePath(getSubPagePath());
            String encoding = parseUrlfromGmu();
            if (!TextUtils.isEmpty(encoding)) {
                // A preloaded view that has already finished loading its template is not loaded
                // again.
                if (!lmaView.isPreloadTemplateFinish()) {
                    loadUrl(mUrl);
                    LogUtils.d("miniapp_debug", "LmaFragment 加载weburl：" + mUrl);
                }
            }
            //补丁生效
            ArrayList<String> patchList = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey).queryPatchCache(mPageId);
            if (patchList != null && patchList.size() > 0) {
                for (int i = 0; i < patchList.size(); i++) {
                    lmaView.evaluateJavaScript(patchList.get(i));
                }
            }
            if (getHeader() != null) {
                mLMAContext.setTag("lma_native_title", getHeader().getTitle());
            }
        }
        // The app-state callback is registered here, so foreground and background events start
        // only after the UI exists.
        setAPPStateListener();
        // The loading view is hidden, and pull-down is re-enabled only when the page allows it.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            if (mRefreshView != null && enablePullDownRefresh) {
                mRefreshView.enablePullDown(true);
            }
        }
        //将webview的容器view，添加到Fragment的容器中
        if (getContainer() != null && this.mLMAContext != null && this.mLMAContext.getContainer() != null) {
            getContainer().removeAllViews();
            getContainer().addView(this.mLMAContext.getContainer().getView(), new ViewGroup.LayoutParams(-1, -1));
        }

        mLMAContext.setNativePageReady();
        // In sub-package mode the sub-package resources load first, with a loading toast kept up
        // by the Integer.MAX_VALUE duration until hideToast. On code 0 the CSS, sub-app script and
        // bundle load; any other code shows the sub-package error view.
        if (isMiniappMode && lmaManager.isSubPackMode()) {
            lmaManager.getLmaSubPackManager().loadSubPackResource(mMultiLoadKey, getSubPagePath(), new LMASubPackManager.CallBack() {
                @Override
                public void onLoadStart() {
                    showToast("加载中", Integer.MAX_VALUE, false, "loading");
                }

                @Override
                public void onLoadFinish(int code, boolean loadSubCss, String loadCssUrl) {
                    hideToast();
                    if (code == 0) {
                        loadCssAndSubAppJs(loadSubCss, loadCssUrl);
                        loadBundlejs();
                    } else {
                        showSubPageLoadError();
                    }
                }
            });
        } else {
            // Without sub-packages only CSS and plugin scripts are loaded (onlyLoadCss is true),
            // followed by the bundle.
            loadCssAndSubAppJs(true, "");
            loadBundlejs();
        }
        //将容器中的webview设置为刷新的view
        mRefreshView.setRealScrollView(mWebView.getInflateView());
        mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
        //允许cookie
        GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptCookie(true);
        // From API 21 on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this webview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptThirdPartyCookies(mWebView, true);
        }
        if (!isMiniappMode) {
            mWebView.requestFocus();
            // Light web handles the hardware back key itself. Only the key-up event is consumed,
            // and it goes through onBackButtonClicked, so webview history is used before the page
            // is left.
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 处理 硬件后退键
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && KeyEvent.ACTION_UP == event.getAction()) {
                        if (getHeader() != null) {
                            onBackButtonClicked(getHeader().getBackBtn());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Prepares the next preloaded webview for this key with the global plugin scripts wrapped as
     * addJsNative calls and the CSS paths this page loaded, so a later page can reuse it in
     * showMiniAppUi.
     */
    private void prepareWebView() {
        ArrayList<String> sourceList = lmaManager.getGlobalPluginJsList();
        ArrayList<String> realList = new ArrayList<>();
        for (String js : sourceList) {
            String evaluateJs = String.format("addJsNative('%s')", js);
            realList.add(evaluateJs);
        }
        LmaWebViewCacheHolder.getInstance().prepareWebView(mMultiLoadKey, realList, mLMAContext.getContainer().getLoadedCssPaths());
    }

    /**
     * Loads the app bundle and sends launch, show and navigate events. For a remote root the
     * navigate event goes out first and the bundle is downloaded when needed; the method then
     * returns. For a local root the bundle is loaded from the core manager, the launch and show
     * events follow, and the navigate event is sent last.
     */
    private void loadBundlejs() {
        String root = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
        JSONObject item = MiniAppInfo.getConfig(mMultiLoadKey);
        // Any http or https root takes the remote branch, which ends with the return below.
        if (root.startsWith("http://") || root.startsWith("https://")) {
            JSONObject queryInfo = item.optJSONObject("lmajumpquery");
            //\u7b2c\u4e00\u6b21\u8fdb\u5165
            if (mInputParam != null && mBridge != null) {
                String path = getSubPagePath();
                int scene = item.optInt("lmajumpscene", 1000);
                JSONObject referrerInfo = item.optJSONObject("lmajumpreferrerInfo");
                // Launch and show go out only on the key's first launch. A preloaded page sends
                // launch but not show.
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
                // The query is appended without encoding. For example, path "pages/a" with
                // {"x":"1","y":"2"} gives "pages/a?x=1&y=2&", and the trailing "&" is then
                // removed. Key order follows the JSONObject's iteration.
                StringBuilder builder = new StringBuilder(getSubPagePath());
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
                currentPath = getSubPagePath();
                currentPathQuery = queryInfo;
                LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                mLMAContext.getContainer().loadAllLogsToVConsole();
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendNavigate(builder.toString(), mLMAContext.getPageInfo().getId());
                try {
                    // The jump query is consumed: an empty object is saved back, so later navigate
                    // events for this key carry no query.
                    item.put("lmajumpquery", new JSONObject());
                    MiniAppInfo.setConfig(mMultiLoadKey, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendReSizeEvent(getOrientation(getActivity()));
            }
            // Remote bundle: light web shows its loading view while downloading. Status 1 loads
            // the script, status 0 handles failure, and any other status is ignored.
            if (shouldLoadBundleJs) {
                //\u4e0b\u8f7d\u8fdc\u7a0b\u7684js
                if (!isMiniappMode) {
                    showLoadingView();
                }
                LogUtils.d("miniapp_debug", "loadBundlejs \u7f51\u7edc\u5c0f\u7a0b\u5e8f \u51c6\u5907\u4e0b\u8f7dapp.miniapp.js");
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).loadDevJsIfNeed();
                LMAJSCoreManager.getInstance().getWebBundleJS(mMultiLoadKey, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int status, String bundlejs) {
                        if (status == 1) {
                            // On success, light web clears the container and drops all cached
                            // loading and error views, so they are rebuilt on next use. It then
                            // re-adds the context's view.
                            if (!isMiniappMode) {
                                if (getContainer() != null) {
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
                            shouldLoadBundleJs = false;
                        } else if (status == 0) {
                            LogUtils.d("HSLight", "\u4e0b\u8f7d\u8fdc\u7a0bjs\u5931\u8d25");
                            LogUtils.d("miniapp_debug", "loadBundlejs \u7f51\u7edc\u5c0f\u7a0b\u5e8f \u4e0b\u8f7dapp.miniapp.js\u5931\u8d25");
                            // On failure the loading view is hidden. The error broadcast is sent
                            // only when debugReceiver exists, because that receiver is what
                            // displays the error view.
                            if (!isMiniappMode) {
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
            // The local-bundle logic below is skipped for remote roots.
            return;
        }

        if (shouldLoadBundleJs) {
            if (!isMiniappMode) {
                // Light web without a cached local bundle stops here with a load error. Mini app
                // mode does not make this check.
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
            // After loading, the first launch sends launch and, unless preloaded, show. The
            // current path and query are reported in every case where a bridge is present.
            if (mInputParam != null) {
                String path = getSubPagePath();
                if (mBridge != null) {
                    int scene = item.optInt("lmajumpscene", 1000);
                    JSONObject referrerInfo = item.optJSONObject("lmajumpreferrerInfo");
                    JSONObject queryInfo = item.optJSONObject("lmajumpquery");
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
            // The bundle was already loaded by a reused bridge, so only the key's first launch
            // still needs launch and show events.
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

        // The navigate event is built and sent the same way as in the remote branch, and the jump
        // query is then cleared.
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
     * Collects CSS in order: page plugin CSS, global plugin CSS, the app CSS at root +
     * "/app.miniapp.css", then any sub-package CSS. Plugin scripts are injected immediately. For a
     * root of "/r" the app CSS is "/r/app.miniapp.css".
     */
    private void loadCssAndSubAppJs(boolean onlyLoadCss, String sourcePageResPath/*\u6e90\u6587\u4ef6\u8def\u5f84*/) {
        String appCssPath = (isMiniappMode ? lmaManager.getLmaSourceFileData().getMiniappSourceRootPath() : LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey)) + "/app.miniapp.css";
        ArrayList<String> cssArray = new ArrayList<>();
        ArrayList<String> plugResources = lmaManager.parsePagePluginResource(getSubPagePath());
        if (plugResources != null) {
            for (String str : plugResources) {
                if (str.endsWith(".js")) {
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

        // The sub-package branch runs only in mini app sub-package mode with onlyLoadCss false.
        // Its app script loads once per sub-package root, guarded by hasSubAppMiniAppJsLoaded.
        if (isMiniappMode && lmaManager.isSubPackMode() && !onlyLoadCss) {
            //loadSubAppJs
            LMASubPackManager subPackManager = lmaManager.getLmaSubPackManager();
            LMABridgeEventManager bridgeEventManager = LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey);
            String subRootPath = subPackManager.getSubPackRootPath(getSubPagePath());
            if (!bridgeEventManager.hasSubAppMiniAppJsLoaded(subRootPath)) {
                bridgeEventManager.loadSubAppMiniappJs(subRootPath, subPackManager.getSubMiniAppJsBySourcePath(sourcePageResPath));
            }

            //\u52a0\u8f7d\u5206\u5305css
            String subCssPath = subPackManager.getSubCssPathBySourcePath(sourcePageResPath);
            cssArray.add(appCssPath);
            cssArray.add(subCssPath);
            mLMAContext.getContainer().loadCss(cssArray.toArray(new String[]{}));
            // The sub-package CSS path is stored on the context under "page_subcss_path".
            mLMAContext.setTag("page_subcss_path", subCssPath);
        } else {
            cssArray.add(appCssPath);
            mLMAContext.getContainer().loadCss(cssArray.toArray(new String[]{}));
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        registerInputDisplayAdapter();
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", true);
        if (!isPreLoad()) {
            LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
        }
        if (mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null) {
            mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
            String path = getSubPagePath();
            // A page preloaded and not yet past its first run stays silent. Every other case
            // reports the path and sends the appear event.
            if (!isPreLoad() || !isFirstRun()) {
                if (TextUtils.isEmpty(currentPath)) {
                    currentPath = path;
                }
                LMAJSCoreManager.getInstance().setCurrentPagePathAndQuery(currentPath, currentPathQuery);
                mLMAContext.getContainer().loadAllLogsToVConsole();
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(path, mLMAContext.getPageInfo().getId());
                if (isTabBarClick && mTabBarCurrentIndex != -1) {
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
     * Applies a three-layer manifest: built-in defaults, then the "window" section, then the entry
     * under "pages" for this page's path. Invalid values in the per-page layer are ignored. The
     * result styles the navigation and status bars, sets orientation and buttons through an
     * ILMAPage activity, and configures the refresh view.
     */
    private void parseManifest(JSONObject miniAppConfig) {
        JSONObject item = new JSONObject();
        if (miniAppConfig != null)
            item = miniAppConfig;
        JSONObject config = item.optJSONObject("window");
        int bgColor = Color.parseColor("#ffffff");
        // Pull-down is reset on every call, so a page without the setting does not inherit the
        // previous page's value.
        enablePullDownRefresh = false;

        String navigationStyle;
        String navigationBarTitleText;
        String pageOrientation;
        boolean showBackButtonInHome;
        String pullDownRefreshIconPath;

        if (config != null) {
            navigationStyle = config.optString("navigationStyle", "default");
            String navigationBarBackgroundColor = config.optString("navigationBarBackgroundColor", "#3880FF");
            // The window color must start with '#', otherwise "#3880FF" is used. A parse failure
            // also falls back to "#3880FF".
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

            // A null from BaseTool.toBoolean leaves pull-down off.
            Boolean switchValue = BaseTool.toBoolean(config.opt("enablePullDownRefresh"));
            if (switchValue != null) {
                enablePullDownRefresh = switchValue;
            }

            switchValue = BaseTool.toBoolean(config.opt("showBackButtonInHome"));
            showBackButtonInHome = switchValue != null ? switchValue.booleanValue() : false;

            String bgcolorValue = config.optString("backgroundColor", "#ffffff");
            try {
                bgColor = Color.parseColor(bgcolorValue);
            } catch (Exception ex) {
                bgColor = Color.parseColor("#ffffff");
            }

            pullDownRefreshIconPath = config.optString("pullDownRefreshIconPath");
        } else {
            // Without a "window" section: blue bar, white text, portrait, empty title, default
            // style, no back button on home.
            navBarBackgroundColor = Color.parseColor("#3880FF");
            textStyle = "white";
            pageOrientation = "portrait";
            navigationBarTitleText = "";
            pullDownRefreshIconPath = "";
            navigationStyle = "default";
            showBackButtonInHome = false;
        }

        JSONObject pages = item.optJSONObject("pages");
        // Only the path part is used as the page key. For example, "pages/index?x=1" looks up
        // "pages/index".
        String path = Uri.parse(getSubPagePath()).getPath();
        if (pages != null && pages.has(path)) {
            JSONObject page = pages.optJSONObject(path);
            if (page != null) {
                if (page.has("navigationStyle")) {
                    String navigationStyle1 = page.optString("navigationStyle", "");
                    boolean isValidStyle = false;
                    // Only "custom" or "default" replace the window-level style.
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
                        // A page color that is empty, lacks '#', or fails to parse keeps the
                        // window-level color.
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
                    // Only "white" or "black" replace the window-level text style.
                    if ("white".equals(pageTextStyle) || "black".equals(pageTextStyle)) {
                        isValidStyle = true;
                    }
                    if (isValidStyle) {
                        textStyle = pageTextStyle;
                    }
                }
                if (page.has("navigationBarTitleText")) {
                    String title = JOSNUtil.toString(page, "navigationBarTitleText");
                    // A null title from JOSNUtil.toString keeps the window-level title.
                    if (title != null) {
                        navigationBarTitleText = title;
                    }
                }
                if (page.has("pageOrientation")) {
                    String orientation = page.optString("pageOrientation", "");
                    boolean isValid = false;
                    // Only "landscape", "portrait" or "auto" replace the window-level orientation.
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
                    try {
                        bgColor = Color.parseColor(bgcolorValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (page.has("pullDownRefreshIconPath")) {
                    pullDownRefreshIconPath = page.optString("pullDownRefreshIconPath");
                }

                // The loading indicator follows the page flag, defaulting to hidden.
                // showNavbarLoading also writes the value back into mMiniAppConfig.
                if (page.has("nav_show_loading")) {
                    boolean showLoading = page.optBoolean("nav_show_loading");
                    showNavbarLoading(showLoading);
                } else {
                    showNavbarLoading(false);
                }

                // A button object adds the right button. A missing or non-object value removes it.
                // A page with no entry in "pages" leaves both buttons as they were.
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
            // Status bar text is black only for "black", and white for every other style.
            if ("black".equals(textStyle)) {
                setStausBarTextColor(Color.BLACK);
            } else {
                setStausBarTextColor(Color.WHITE);
            }
            page.getNavigationBar().setTextStyle(textStyle);

            // On the main page the back button is hidden unless showBackButtonInHome is set. When
            // it is set, the back button is shown only if the home button is not visible.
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

        // The refresh view gets the manifest's text style for this path, the pull-down flag, the
        // background color, and an icon path resolved against the key's root path.
        setRefreshViewStyle(lmaManager.getLmaManifestData().getBackgroundTextStyle(path));
        mRefreshView.enablePullDown(enablePullDownRefresh);
        mRefreshView.setBGColor(bgColor);
        mRefreshView.setPullDownIconPath(LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey), pullDownRefreshIconPath);
    }

    /**
     * Sets orientation and shows or hides the navigation bar and its filler view. "custom" hides
     * both. Landscape hides the status bar, and portrait shows it with immersive mode for
     * "custom". The capsule control is placed 9dp from the top and 14dp from the right in
     * landscape. In portrait it is placed 9dp plus the status bar height from the top and flush
     * right; for example, density 3 gives 27 px and 42 px in landscape.
     */
    private void setOrientationAndNavStyle(ILMAPage lmaPage, String statusBarStyle, String orientation) {
        lmaPage.setNavBarStyle(statusBarStyle);

        if("landscape".equals(orientation)){
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if("custom".equals(statusBarStyle)){
                lmaPage.getNavigationBar().setVisibility(View.GONE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(true);
            }else{
                lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(true);
            }
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
            capsuleLP.setMargins(0,  (int) (9 * density), (int) (14 * density), 0);
            lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
        }else if("auto".equals(orientation)){
            // For "auto", the current shape is read from the display metrics. Without an activity
            // both sizes stay 0, and equal sizes take the landscape branch.
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            DisplayMetrics dm = new DisplayMetrics();
            if(getActivity() != null){
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (height > width){
                //竖屏
                if("custom".equals(statusBarStyle)){
                    lmaPage.getNavigationBar().setVisibility(View.GONE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(false);
                    setImmersiveMode(true);
                }else{
                    lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(false);
                }
                float density = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
                capsuleLP.setMargins(0,  (int) (9 * density) + lmaPage.getBaseLayout().getStatusBarHeight(), (int) (0 * density), 0);
                lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
            } else {
                if("custom".equals(statusBarStyle)){
                    lmaPage.getNavigationBar().setVisibility(View.GONE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(true);
                }else{
                    lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(true);
                }
                float density = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
                capsuleLP.setMargins(0,  (int) (9 * density), (int) (14 * density), 0);
                lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
            }
        }else{
            // Any orientation other than "landscape" or "auto" locks the page to portrait.
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if("custom".equals(statusBarStyle)){
                lmaPage.getNavigationBar().setVisibility(View.GONE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(false);
                setImmersiveMode(true);
            }else{
                lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(false);
            }
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
            capsuleLP.setMargins(0,  (int) (9 * density + lmaPage.getBaseLayout().getStatusBarHeight()), (int) (0 * density), 0);
            lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
        }
    }

    @Override
    public void onInVisible() {
        // Visibility is read before super.onInVisible() runs, so it reflects the state at entry.
        // The disappear event is sent only for a page that was visible.
        boolean pageVisible = isPageVisible();
        super.onInVisible();
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", false);
        if (!isPreLoad() && mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null && pageVisible){
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageDisappear(mLMAContext.getPageInfo().getId());
            mLMAContext.getContainer().hideVConsole();
        }

        if (!isPreLoad()){
            // The current key is released by setting it to "". The toast is hidden unless this
            // page is still the top page of its page manager.
            LMAJSCoreManager.getInstance().setCurrentMultiLoadKey("");
            String topPageId = HybridCore.getInstance().isMiniAppMode() ? HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey).getCurrentPageId() : HybridCore.getInstance().getPageManager().getCurrentPageId();
            if(TextUtils.isEmpty(topPageId) || !topPageId.equals(mPageId)){
                hideToast();
            }
        }

    }

    /**
     * Returns mUrl when already set. Otherwise the URL is composed from the "startPage" parameter
     * and the gmu config by the webview, then cached. It returns null without input parameters or
     * when composition yields null.
     */
    private String parseUrlfromGmu() {
        if (!TextUtils.isEmpty(mUrl)) {
            return mUrl;
        }
        if (mInputParam == null) {
            return null;
        }
        String startPage = mInputParam.optString("startPage");
        String url = mWebView.composeUrl(startPage, mGmuConfig);
        if (url != null) {
            mUrl = url;
            return url;
        }
        return null;
    }

    /**
     * An empty URL is ignored. Otherwise it is remembered in mUrl, which reloadCurrentPage uses.
     */
    private void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUrl = url;

        mWebView.loadUrl(mUrl);


    }

    private void setAPPStateListener() {
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
    }

    /**
     * Exposed to page scripts, so it may be called off the UI thread; the decision runs in
     * runOnUiThread and does nothing while the fragment is not visible. force leaves at once.
     * Otherwise webview history goes first, then the leave confirmation, then the parent's back
     * action.
     */
    @JavascriptInterface
    public void handleBackButtonEvent(final boolean force) {
        if (getActivity() == null) {
            return;
        }
        if (keyboardStateWatcher == null){
            // Created lazily. Each time the soft keyboard closes, the webview is made focusable in
            // touch mode and takes focus again.
            keyboardStateWatcher = new SoftKeyboardStateWatcher(getActivity().getWindow().getDecorView(), getActivity());
            keyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeight) {

                }

                @Override
                public void onSoftKeyboardClosed() {
                    if (mWebView != null){
                        mWebView.setFocusableInTouchMode(true);
                        mWebView.requestFocus();
                    }
                }
            });
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isVisible()) {
                    return;
                }
                if (force) {

                    if(getHeader() != null){
                        // The parent's handler is called directly, because this class's
                        // onBackButtonClicked override would lead back into this method.
                        LMAFragment.this.super$onBackButtonClicked(getHeader().getBackBtn());
                    }
                } else {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else if (enableAlertBeforeUnload) {
                        showBackAlertDialog();//提示要不要退出
                    } else if (getHeader() != null) {
                        LMAFragment.this.super$onBackButtonClicked(getHeader().getBackBtn());
                    }
                }
            }
        });

    }

    @JavascriptInterface
    public void reloadCurrentPage() {
        if (mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(mUrl);
                }
            });
        }

    }


    /**
     * Mini app key: the "id" parameter when present. Otherwise a start page containing the sandbox
     * "/stream/" prefix yields everything from the first "/" after the prefix. For example,
     * "app1/1.0/index.html" gives "/1.0/index.html". An http(s) start page yields the MD5 of the
     * URL. If none match, the empty "id" value is returned.
     */
    private String generateMiniMultiloadKey() {
        if (mInputParam == null) {
            return "multiload";
        }
        String result = "multiload";
        try {
            //使用appid作为key
            result = mInputParam.optString("id");
            if (TextUtils.isEmpty(result)) {
                String startPage = mInputParam.optString("startPage");
                String prefix = GmuUtils.getSandBoxPathNoSlash() + "/stream/";
                if (startPage.contains(prefix)) {
                    String path = startPage.substring(prefix.length(), startPage.length());
                    int initialLength = path.indexOf("/");
                    if (initialLength > 0) {
                        result = path.substring(initialLength);
                    }
                }else if (startPage.startsWith("http://") || startPage.startsWith("https://")){
                    //微应用可能没有id，使用url的md5
                    result =  MD5Utils.getInstance().getStringMD5(startPage);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same derivation as generateMiniMultiloadKey without the URL hash. With no "id" and no
     * matching stream path the result is "", which leaves the version lookups in initData skipped.
     */
    private String praseMPKey() {
        if (mInputParam == null) {
            return "";
        }
        String result = "";
        try {
            //使用appid作为key
            result = mInputParam.optString("id");
            if(TextUtils.isEmpty(result)){
                String startPage = mInputParam.optString("startPage");
                String prefix = GmuUtils.getSandBoxPathNoSlash() + "/stream/";
                if(startPage.contains(prefix)){
                    String path = startPage.substring(prefix.length(), startPage.length());
                    int initialLength = path.indexOf("/");
                    if (initialLength > 0) {
                        result = path.substring(initialLength);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据url生成multiload key的md5
     */
    private String generateMultiloadKey(String url) {
        String result = "multiload";
        try {
            if(url.startsWith("file://")){
                String[] arr = url.substring(7).split("/");
                if (arr != null && arr.length > 9) {
                    mOfflineWidgetId = arr[7];
                    result = arr[7]+".vhost.light.com/";
                    for (int i = 9; i < arr.length; i++) {
                        if(arr[i].contains(".js")){
                            if(arr[i].contains("#")){
                                result += arr[i].substring(0,  arr[i].indexOf("#"));
                            }else{
                                result += arr[i];
                            }
                            break;
                        }
                        result += (arr[i] + "/");
                    }
                }
            }else{
                url = url.contains("#") ? url.replaceAll("#", "") : url;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.length() > 8) {
                        int k = url.indexOf("/", 8);
                        if (k > 0) {
                            result = url.substring(0, k);
                        }
                    }
                }else if(url.indexOf(".vhost.light.com") > 0){
                    int knumber = url.indexOf(".js");
                    if(knumber > 0){
                        result = url.substring(0,knumber + 3);
                    }
                }
            }
            result = MD5Utils.getInstance().getStringMD5(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Mini app pages with an "id" use the "path" parameter as given. All other pages ask the core
     * manager to derive the path from "startPage". Without input parameters the result is "".
     */
    private String getSubPagePath(){
        String subPath = "";
        if(mInputParam != null){
            if (isMiniappMode){
                if (!TextUtils.isEmpty(mInputParam.optString("id"))){
                    //有id时直接返回path
                    subPath = mInputParam.optString("path");
                }else {
                    subPath = LMAJSCoreManager.getInstance().getSubPagePath(mInputParam.optString("startPage"));
                }
            }else {
                subPath = LMAJSCoreManager.getInstance().getSubPagePath(mInputParam.optString("startPage"));
            }
        }
        return subPath;
    }

    /**
     * If the webview's first child is a webview interface with history, it goes back inside that
     * child. Otherwise normal back handling runs. Without any webview the page is left by force.
     */
    @Override
    public void onBackButtonClicked(View view) {
        if(mWebView != null){
            int childCount = mWebView.getChildCount();
            if(mWebView.getChildAt(0) instanceof IWebviewInterface){
                IWebviewInterface iWebviewInterface = (IWebviewInterface) mWebView.getChildAt(0);
                if (childCount >= 1 && iWebviewInterface != null && iWebviewInterface.canGoBack()) {
                    iWebviewInterface.goBack();
                } else {
                    handleBackButtonEvent(false);
                }
            }else {
                handleBackButtonEvent(false);
            }
        }else {
            handleBackButtonEvent(true);
        }



    }

    /**
     * Retry entry used by the error page. For non-sync packages, a remote root rebuilds the bridge
     * and UI. A local root rebuilds the bridge and shows the UI only when a bundle exists,
     * otherwise it reports the error again. Sync packages are requested again behind the loading
     * view, with the same rebuild rules as loadLightWeb except that mini app mode always creates a
     * new bridge.
     */
    public void reload_MiniAPPJs() {
        if(getErrorView() != null){
            getErrorView().setVisibility(View.GONE);
        }
        String startPage = mInputParam.optString("startPage");
        String widgetId = GmuOfflinePackManager.getInstance().getVirtualDomain(startPage);
        IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
        // No sync update applies, so the package is rebuilt from the root path already known for
        // the key.
        if(TextUtils.isEmpty(widgetId) || offlineUpdateManager == null || !offlineUpdateManager.isSyncPack(widgetId)){
            //没有配置更新或者该更新跟小程序无关
            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
            LogUtils.d("HSLight","点击刷新,rootPath ="+rootPath);
            if (rootPath.startsWith("http://") || rootPath.startsWith("https://")){
                bridgeNotLoad = true;
                shouldLoadBundleJs = true;
                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                showMiniAppUi();
            }else {
                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                if(LMAJSCoreManager.getInstance().getBundleJS(mMultiLoadKey) == null){
                    showErrorView();
                }else {
                    nativeErrorView = null;
                    errorView = null;
                    bridgeNotLoad = true;
                    shouldLoadBundleJs = true;
                    showMiniAppUi();
                }
            }

            return;
        }

        if(getActivity() != null){
            showLoadingView();
            offlineUpdateManager.requestOfflineData(LMAFragment.this, widgetId, new IOfflineUpdateManager.Callback() {
                @Override
                public void result(OfflineResultData offlineResultData) {
                    if(getLoadingView() != null){
                        getLoadingView().setVisibility(View.GONE);
                        if(mRefreshView != null && isMiniappMode){
                            mRefreshView.enablePullDown(true);
                        }
                    }
                    if(offlineResultData.getErrorCode() == 1000){
                        if(mBridge == null){
                            String offlineVersion = mOfflineVersion;
                            //优先使用远端的版本号判断
                            if(!TextUtils.isEmpty(mOfflineWidgetId) && GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null){
                                String jsonData = (String) GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get(mOfflineWidgetId+".vhost.light.com");
                                if(!TextUtils.isEmpty(jsonData)){
                                    try {
                                        JSONObject jsonObject = new JSONObject(jsonData);
                                        offlineVersion = jsonObject.optString("version","");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if(!offlineVersion.equals(mOfflineVersion)){
                                mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                if(mBridge != null && getActivity() != null){
                                    LMAContext lmaContext = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                                    if(lmaContext != null){
                                        lmaContext.destroy();
                                    }
                                    //如果消息通道不需要销毁 只destorycontext，不destorybridge
                                    if(LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey)){
                                        mBridge.disposeInstance();
                                        mBridge = null;
                                    }
                                }
                                bridgeNotLoad = true;
                                shouldLoadBundleJs = true;
                                mOfflineVersion = offlineVersion;
                            }
                            if(!isMiniappMode){
                                bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                                shouldLoadBundleJs = bridgeNotLoad;
                                if(bridgeNotLoad){
                                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey,!isMiniappMode);
                                }else{
                                    LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                }
                            }else {
                                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            }
                            showMiniAppUi();
                            if(mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null){
                                mBridge.addToContextList(mLMAContext.getPageInfo().getId(),mLMAContext);
                                String currentPath = getSubPagePath();
                                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(currentPath,mLMAContext.getPageInfo().getId());
                            }
                        }
                    }else if(offlineResultData.getErrorCode() == 1001){
                        showErrorView();
                    }
                }
            });
        }

    }



    /**
     * A theme-provided loading view is preferred. getGmuLoadingView is the fallback when the theme
     * returns null.
     */
    private View getDefaultLoadingView(){
        View themeLoading = getThemeLoadingView();
        themeLoading = themeLoading == null ? getGmuLoadingView() : themeLoading;
        return themeLoading;
    }

    /**
     * A theme error page is preferred. The parent's default error page is the fallback when no
     * usable theme page exists.
     */
    private View getDefaultErrorView(){
        View themeError = getThemeErrorView();
        themeError = themeError == null ? getDefaultErrorWebPage() : themeError;
        return themeError;
    }

    /** 供错误页调用的 JS 接口 **/
    class MywebviewInterface {
        @JavascriptInterface
        public void reloadCurrentPage() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reload_MiniAPPJs();
                }
            });
        }
    }

    /**
     * Puts the loading view into the container and disables pull-down. The view is first removed
     * from any previous parent, because a view can only be added to one parent.
     */
    private void showLoadingView() {
        if (getContainer() != null) {
            //显示Loading View
            View loadingView = getLoadingView();
            if (loadingView != null) {
                if(loadingView.getParent() != null && loadingView.getParent() instanceof ViewGroup) {
                    ((ViewGroup)(loadingView.getParent())).removeAllViews();
                }
                getContainer().removeAllViews();
                getContainer().addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        //禁用下拉刷新
        if(mRefreshView != null) {
            mRefreshView.enablePullDown(false);
        }
    }

    /**
     * 显示Error View，并广播加载错误。
     */
    private void showErrorView() {
        //禁用下拉刷新
        if(mRefreshView != null) {
            mRefreshView.enablePullDown(false);
        }

        //广播加载错误
        Intent intent = new Intent();
        intent.setAction("MINIAPP_LOAD_ERROR");
        intent.putExtra("lmabridgeid", mMultiLoadKey);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * 显示二级小程序加载失败 View
     */
    private void showSubPageLoadError() {
        if (subPackErrorView == null) {
            subPackErrorView = lmaManager.getLmaSubPackManager().createErrorWebView(getActivity(), new LMASubPackManager.OnReloadListener() {
                @Override
                public void onReloadClick() {
                    // 重新加载资源，并显示加载弹框
                    lmaManager.getLmaSubPackManager().loadSubPackResource(mMultiLoadKey, getSubPagePath(), new LMASubPackManager.CallBack() {
                        @Override
                        public void onLoadStart() {
                            showToast("加载中", Integer.MAX_VALUE, false, "big_Loading");
                        }
                        @Override
                        public void onLoadFinish(int type, boolean isReborn, String subCssAndJsPath) {
                            hideToast();
                            if(type == 0) {
                                hideSubPageErrorView();
                                loadCssAndSubAppJs(isReborn, subCssAndJsPath);
                            }
                            else {
                                showSubPageLoadError();
                            }
                        }
                    });
                }
            });
            getContainer().addView(subPackErrorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else {
            subPackErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏二级小程序加载失败 View
     */
    private void hideSubPageErrorView() {
        if(subPackErrorView != null && subPackErrorView.isShown()) {
            subPackErrorView.setVisibility(View.GONE);
        }
    }


    /**
     * 获取根控件Laoding View
     * 优先自定义LoadingView，其次是内置LoadingView。
     */
    private View getLoadingView() {
        View view = null;
        if(nativeLoadingView != null ) {
            view = nativeLoadingView;
        }
        else if(loadingView != null ) {
            view = loadingView;
        }
        else {
            //使用默认的loading View
            loadingView = getDefaultLoadingView();
            view = loadingView;
        }
        return view;
    }

    /**
     * 默认的错误页面为内置的错误页，
     * 如果客户设置了自己的Error页，就用他们设置的。
     */
    private View getErrorView() {
        View view = null;
        if(nativeErrorView != null ) {
            view = nativeErrorView;
        }
        else if(errorView != null) {
            view = errorView;
        }
        else {
            //使用默认的error View
            errorView = getDefaultErrorView();
            view = errorView;
        }
        return view;
    }


    /**
     * 获取gmu_icon下面定制的Loading图片
     */
    private View getGmuLoadingView(){
        if(getActivity() == null){
            return null;
        }
        if(mGmuConfig != null
                && mGmuConfig.getConfig() != null
                && mGmuConfig.getConfig().has("disableShowLoading")
                && "true".equals(mGmuConfig.getConfig().optString("disableShowLoading"))){
            return null;
        }
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        if(mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
            String filepath = GmuUtils.getSandBoxPathNoSlash() + "/gmu/gmu_icon/" + mGmuConfig.getConfig().optString("preload_icon");
            boolean isExist = false;
            File file = new File(filepath);
            if(!file.exists()){
                String inPath = GmuUtils.constructAssetName("gmu/gmu_icon");
                //文件夹在内置文件夹里
                filepath = "file:///android_asset/" + inPath + "/" + mGmuConfig.getConfig().optString("preload_icon");
                isExist = GmuUtils.assetExists(inPath, mGmuConfig.getConfig().optString("preload_icon"));
                if(!isExist){
                    addDefaultAnimationView(relativeLayout);
                    return relativeLayout;
                }
            }
            View imgView;
            RelativeLayout.LayoutParams layoutParams;
            try {
                InputStream is;
                if(filepath.startsWith("file:///android_asset")){
                    is = HybridCore.getInstance().getContext().getAssets().open(filepath.replace("file:///android_asset/", ""));
                }else{
                    is = new FileInputStream(filepath);
                }
                // A path containing ".gif", in any case, is shown as an animation. Any other image
                // is decoded as a bitmap.
                if(filepath.toLowerCase().contains(".gif")) {
                    // 如果是gif动画格式的图片，这时就通过Gif加载器去实现效果
                    imgView = new GmuGifView(getActivity());
                    layoutParams = ((GmuGifView)imgView).setImage4RelativeLayout(is);
                }
                else {
                   imgView = new ImageView(getActivity());
                    //设置图片，根据直径属性，计算图片缩放比率，然后设置图片。
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int dimen = GmuUtils.dip2px(getActivity(),50);
                    //设置图片宽高
                    if((width < dimen) && (height < dimen)) {
                        layoutParams = new RelativeLayout.LayoutParams(
                                width, height);
                    }
                    else {
                        layoutParams = new RelativeLayout.LayoutParams(
                                dimen, (int)((float)height / width * dimen));
                    }
                }
                if(layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imgView.setLayoutParams(layoutParams);
                }
                relativeLayout.addView(imgView);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            addDefaultAnimationView(relativeLayout);
        }

        return relativeLayout;
    }

    //设置默认的动画view，用于显示loading状态。
    private void addDefaultAnimationView(RelativeLayout relativeLayout){
        if(getActivity() != null) {
            GmuGifView pro = new GmuGifView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (30 * getResources().getDisplayMetrics().density),
                    (int) (30 * getResources().getDisplayMetrics().density));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            pro.setLayoutParams(params);

            pro.setMovieMovieResourceId(R.drawable.hlma_loading);

            relativeLayout.addView(pro);
        }
    }

    //获取主题路径下定制的Loading图片
    private View getThemeLoadingView(){
        if(getActivity() == null){
            return null;
        }

        boolean disableShowLoad = false;
        try {
            disableShowLoad =
                mGmuConfig != null
                    && mGmuConfig.getConfig() != null
                    && mGmuConfig.getConfig().has("disableShowLoading")
                    && "true".equals(mGmuConfig.getConfig().getString("disableShowLoading"));
            if (disableShowLoad) {
                return null;
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        View loadingView = null;
        RelativeLayout relativeLayout = null;

        try {
            if (mGmuConfig != null
                            && mGmuConfig.getConfig() != null
                            && mGmuConfig.getConfig().has("preload_icon")) {
                String loadFile = mGmuConfig.getConfig().getString("preload_icon");
                String filepath = ThemeManager.getInstance().getCurrentThemePathWithFileName(loadFile);
                LogUtils.d("HSLight", "获取到的主题loading路径：" + filepath);
                // A missing theme file returns null rather than an empty layout, so the gmu lookup
                // gets its turn.
                if(filepath == null || !(new File(filepath).exists())) {
                    return null;
                }

                relativeLayout = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams layoutParams = null;

                try {
                    File file = new File(filepath);
                    InputStream is = new FileInputStream(file);
                    // Here the gif test is case-sensitive and checks the configured file name
                    // rather than the full path.
                    if (loadFile.contains(".gif")) {
                        // 如果是gif动画格式的图片，这时就通过Gif加载器去实现效果
                        loadingView = new GmuGifView(getActivity());
                        layoutParams = ((GmuGifView)loadingView).setImage4RelativeLayout(is);
                    } else {
                        loadingView = new ImageView(getActivity());
                        //设置图片，根据直径属性，计算图片缩放比率，然后设置图片。
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int dimen = GmuUtils.dip2px(getActivity(),50);
                        //设置图片宽高
                        if((width < dimen) && (height < dimen)) {
                            layoutParams = new RelativeLayout.LayoutParams(
                                    width, height);
                        }
                        else {
                            layoutParams = new RelativeLayout.LayoutParams(
                                    dimen, (int)((float)height / width * dimen));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If decoding failed, layoutParams is still null, and an empty layout is returned.
                if (layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    loadingView.setLayoutParams(layoutParams);
                    relativeLayout.addView(loadingView);
                }
            } else {
                relativeLayout = new RelativeLayout(getActivity());
                final int size = (int) (30 * getResources().getDisplayMetrics().density);
                loadingView = new GmuGifView(getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        size, size);

                ((GmuGifView)loadingView).setMovieMovieResourceId(R.drawable.hlma_loading);

                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);
                relativeLayout.addView(loadingView);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return relativeLayout;
    }

    private View getThemeErrorView() {
        WebView webView =  createWebView();

        //获取主题路径里面特定的文件
        String errorow_filepath = ThemeManager.getInstance().getCurrentThemePathWithFileName("lightweberror.html");
        File errorPage = new File(errorow_filepath);
        LogUtils.d("HSLight", "获取到的Error主题路径:" + errorow_filepath);
        if(!errorPage.exists()) {
            errorow_filepath = null;
        }
        String weberror_html = null;
        if(!TextUtils.isEmpty(errorow_filepath)) {
            weberror_html = GmuUtils.getString(errorow_filepath);
        }
        if (weberror_html != null && weberror_html.length() > 0) {
            int size = weberror_html.length();
            int index = weberror_html.lastIndexOf("</html>");
            //在</html>之前注入桥接脚本
            String bodyBridge = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
            weberror_html = weberror_html.substring(0, index) + "<script>" + bodyBridge + "</script>"
                    + weberror_html.substring(index, size);
            webView.loadDataWithBaseURL("file://" + errorow_filepath, weberror_html
                    , "text/html", "charset=UTF-8", null);
        }
        else {
            return null;
        }

        return webView;
    }

    /**
     * Webview for theme error pages, or null without an activity. JavaScript, file access and DOM
     * storage are on, and text zoom is fixed at 100.
     */
    private WebView createWebView() {
        if (getActivity() == null) {
            return null;
        }
        WebView tempWebView = new WebView(getActivity());
        tempWebView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = tempWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // 设置可以访问文件
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        webSetting.setDomStorageEnabled(true); // 增强sessionStorage,localStorage
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSetting.setUseWideViewPort(true);
        // 设置字体缩放比例
        webSetting.setTextZoom(100);
        // 设置默认字符编码
        webSetting.setDefaultTextEncodingName("UTF -8");
        // 缩放操作
        webSetting.setSupportZoom(true); // 支持缩放
        tempWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bridge script is evaluated after every page load. It returns early when
                // window.LightJSBridge already exists, so repeated injection only logs. API 19 and
                // later use evaluateJavascript; older versions load a "javascript:" URL.
                super.onPageFinished(view, url);
                String bridgeJs = " (function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                if (Build.VERSION.SDK_INT >= 19) {
                    tempWebView.evaluateJavascript(bridgeJs, null);
                } else {
                    tempWebView.loadUrl("javascript:" + bridgeJs);
                }
            }
        });


        tempWebView.addJavascriptInterface(new MywebviewInterface(), "callnativemethod");
        return tempWebView;
    }

    public View getNativeErrorView() {
        return nativeErrorView;
    }

    /**
     * A view set here takes priority over the built-in error view. It is kept across theme
     * switches and cleared in onDestroy.
     */
    public void setNativeErrorView(View nativeErrorView) {
        this.nativeErrorView = nativeErrorView;
    }

    public View getNativeLoadingView() {
        return nativeLoadingView;
    }

    /**
     * A view set here takes priority over the built-in loading view. It is kept across theme
     * switches and cleared in onDestroy.
     */
    public void setNativeLoadingView(View nativeLoadingView) {
        this.nativeLoadingView = nativeLoadingView;
    }
    /*loadingView、errorView并不是始终为空，当主题改变的时候，必须将View删除
     *
     */
    public JSONObject getWindowSize() {
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity == null) {
            JSONObject window = new JSONObject();
            try {
                String width = HybridCore.getInstance().readConfig("realwidth");
                String height = HybridCore.getInstance().readConfig("realheight");
                if(!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)){
                    window.put("height", Integer.valueOf(height));
                    window.put("width", Integer.valueOf(width));
                } else {
                    window.put("height", 0);
                    window.put("width", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return window;
        }
        //使用activity进行判断是否具备状态栏，自定义标题栏高度
        if (isMiniappMode) {
            if("custom".equals(mNavBarStyle)) {
                mHasHeader = false;
                mHasStatusBar = false;
            } else {
                mHasHeader =true;
                mHasStatusBar = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            }
        } else if(!isPreLoad() && isPageVisible()){
            mHasHeader = getHeader() != null && getHeader().getVisibility() != View.GONE;
            if(activity instanceof PageBaseActivity){
                mHasStatusBar = ((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().getVisibility() != View.GONE;
            }
        }else{
            mHasStatusBar = getDefaultHasStatusBar();
            mHasHeader = getDefaultHasHeader();
        }
        // 状态栏的高度
        int statusHeight = BaseTool.getStatusBarHeight();
        float density = activity.getResources().getDisplayMetrics().density;
        // The pixel height is converted to dp and rounded to nearest. For example, 74 px at
        // density 3 is 24.67 + 0.5, which gives 25.
        int statusHeightDP = (int) (statusHeight / density + 0.5);
        int width;
        int height;
        // Live window size is used only after the first run and while visible. Otherwise the
        // stored config size is preferred, falling back to the current activity's size.
        if(!isFirstRun && isPageVisible()){
            int[] windowSize = BaseTool.getValidSize(activity);
            width = windowSize[0];
            height = windowSize[1];
        } else{
            //首次运行或页面不可见时，优先使用配置中的宽高
            String widthString = HybridCore.getInstance().readConfig("realwidth");
            String heightString = HybridCore.getInstance().readConfig("realheight");
            if(!TextUtils.isEmpty(heightString) && !TextUtils.isEmpty(widthString)){
                width = Integer.valueOf(widthString);
                height = Integer.valueOf(heightString);
            }else{
                int[] windowSize = BaseTool.getValidSize(HybridCore.getInstance().getCurrentActivity());
                width = windowSize[0];
                height = windowSize[1];
            }
        }
        if (isFirstRun) {
            isFirstRun = false;
        }

        float topbarHeight =0;
        float tabHeight = 0;
        float y = 0;
        if (!mHasStatusBar) {
            y = 0;
        } else {
            y = statusHeightDP;
        }

        topbarHeight = y + (mHasHeader ? 47 : 0);
        tabHeight = (mHasTabBar ? 57 : 0);

        float windowHeight= height - topbarHeight - tabHeight;
        float windowWidth = width;

        JSONObject result = new JSONObject();
        try {
            result.put("height", windowHeight);
            result.put("width", windowWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * save some param to the config object
     * @param key
     * @param value
     */
    public void save2MiniAppConfig(String key, Object value){
        if(key == null){
            return;
        }
        try {
            String path = getSubPagePath();
            if (mMiniAppConfig == null) {
                mMiniAppConfig = new JSONObject();
            }
            if (!mMiniAppConfig.has("pages") || mMiniAppConfig.isNull("pages") || !(mMiniAppConfig.opt("pages") instanceof JSONObject)) {
                mMiniAppConfig.put("pages", new JSONObject());
            }
            JSONObject pages = mMiniAppConfig.getJSONObject("pages");
            if (!pages.has(path) || pages.isNull(path) || !(pages.opt(path) instanceof JSONObject)) {
                pages.put(path, new JSONObject());
            }
            JSONObject pathObj = pages.getJSONObject(path);
            switch (key) {
                case "navigationBarTitleText":
                    pathObj.put(key, value);
                    break;
                case "navigationBarBackgroundColor":
                    pathObj.put(key, value);
                    break;
                case "navigationBarTextStyle":
                    pathObj.put(key, value);
                    break;
                case "navigationBar_left_item":
                    pathObj.put(key, value);
                    break;
                case "navigationBar_right_item":
                    pathObj.put(key, value);
                    break;
                case "nav_show_loading":
                    pathObj.put(key, value);
                    break;
                case "backgroundColor":
                    pathObj.put(key, value);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls refreshAction on the preview manager class by reflection. Any failure, including the
     * class being absent, is only logged, with the cause of a wrapped exception unwrapped first.
     */
    private void reStartDebugSocket() {
		try {
            Class localClass = Class.forName("com.wellebex.lightview.apppreview.AppPreviewManager");
			Method localMethod = localClass.getMethod("refreshAction");
			localMethod.invoke(localClass);
		} catch (Exception e) {
			Throwable throwable = e.getCause() != null ? e.getCause() : e;
			throwable.printStackTrace();
            LogUtils.e("HSLight","Throwable" + throwable.toString());
		}
    }
    /**
     * Shows a toast only when this page is the current page of its page manager. A pending show is
     * replaced, and the parameters travel to the handler as a JSONObject in message 1.
     */
    public void showToast(String title, int duration, boolean mask, String image) {
        String currentPageId;
        if (HybridCore.getInstance().isMiniAppMode()) {
            currentPageId = HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey)
                    .getCurrentPageId();
        } else {
            currentPageId = HybridCore.getInstance().getPageManager().getCurrentPageId();
        }
        if (TextUtils.isEmpty(currentPageId) || !currentPageId.equals(mPageId)) {
            //当前页面不是小程序页面
            return;
        }
        Message msg;
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        msg = Message.obtain(mHandler);
        msg.what = 1;
        JSONObject param = new JSONObject();
        try {
            param.put("title", title);
            param.put("duration", duration);
            param.put("mask", mask);
            param.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = param;
        mHandler.sendMessage(msg);
    }
    /**
     * Sends message 2, so pending hide requests collapse into one.
     */
    public void hideToast() {
        if (mHandler.hasMessages(2)) {
            mHandler.removeMessages(2);
        }
        mHandler.sendEmptyMessage(2);
    }
    public void setBackgroundColor(int bgColor) {
        if (mRefreshView != null) {
            mRefreshView.setBGColor(bgColor);
        }
    }

    public void startPullDown() {
        // Pull-down starts or stops only when the current page has pull-down enabled.
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.startPullDown();
        }
    }

    public void stopPullDown() {
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.stopPullDown();
        }
    }

    /**
     * Toggles the navigation bar loading indicator and records the value for this page in
     * mMiniAppConfig. It acts only when the activity implements ILMAPage and has a navigation bar.
     */
    public void showNavbarLoading(boolean show) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                save2MiniAppConfig("nav_show_loading", show);
                if (show) {
                    navBar.getLoadingView().setVisibility(View.VISIBLE);
                } else {
                    navBar.getLoadingView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Registers two local receivers. One handles reload, load error and debug refresh for this
     * key. The other drops cached default loading and error views on theme switch. Both are
     * unregistered in onDestroy.
     */
    private void initBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("RELOAD_MINIAPP");
        filter.addAction("MINIAPP_LOAD_ERROR");
        filter.addAction("debugRefresh");
        IntentFilter filet = new IntentFilter();
        filet.addAction("SwitchTheme");
        //reload broadcast
        debugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("RELOAD_MINIAPP".equals(intent.getAction())) {
                    String key = intent.getStringExtra("lmabridgeid");
                    // A reload applies only to this key and only when a bridge is held. If it is
                    // the registered bridge it is disposed and rebuilt. Otherwise mini app mode
                    // adopts the registered bridge and redraws at once, while light web keeps
                    // bridgeNotLoad as it was and continues below.
                    if (mMultiLoadKey.equals(key) && mBridge != null) {
                        if (mBridge.equals(LMAJSCoreManager.getInstance().getBridge(key))) {
                            mBridge.disposeInstance();
                            mBridge = null;
                            bridgeNotLoad = true;
                            shouldLoadBundleJs = true;
                        } else if(isMiniappMode){
                            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                            bridgeNotLoad = false;
                            shouldLoadBundleJs = true;
                            showMiniAppUi();
                            return;
                        }
                        if (bridgeNotLoad) {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                        } else {// multi load
                            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        }
                        if(isDebugMode){
                            reStartDebugSocket();
                        }
                        showMiniAppUi();
                    }
                } else if ("MINIAPP_LOAD_ERROR".equals(intent.getAction())) {
                    String key = intent.getStringExtra("lmabridgeid");
                    // The error view replaces the container content. The held bridge is disposed
                    // only when it is the one registered for the key.
                    if (key.equals(mMultiLoadKey)) {
                        if (getContainer() == null) {
                            return;
                        }
                        View errorView = getErrorView();
                        if(errorView.getParent()!=null && errorView.getParent() instanceof ViewGroup){
                            ((ViewGroup)(errorView.getParent())).removeAllViews();
                        }
                        getContainer().removeAllViews();
                        getContainer().addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        errorView.setVisibility(View.VISIBLE);
                        if (mBridge != null && mBridge.equals(LMAJSCoreManager.getInstance().getBridge(key))) {
                            mBridge.disposeInstance();
                            mBridge = null;
                        }
                    }
                } else if ("debugRefresh".equals(intent.getAction())) {
                    // A debug refresh carries no key, so every registered page reloads its bundle
                    // using its current bridge.
                    bridgeNotLoad = false;
                    shouldLoadBundleJs = true;
                    loadBundlejs();
                }
            }
        };
        switchThemeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("SwitchTheme".equals(intent.getAction())) {
                    /* 当，插件设置的又不为空，原生为空时，重新赋值
                    *  需要将清空主要应用在此处*/
                    if(nativeLoadingView == null){
                        // A visible default loading view is rebuilt at once from the new theme. A
                        // hidden one is only dropped, to be rebuilt on next use.
                        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.setVisibility(View.GONE);
                            loadingView = null;
                            showLoadingView();
                        } else {
                            loadingView = null;
                        }
                    }
                    if(nativeErrorView == null) {
                        // A visible default error view is dropped and the error broadcast is sent
                        // again, so the receiver builds the view from the new theme.
                        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
                            errorView.setVisibility(View.GONE);
                            errorView = null;
                            showErrorView();
                        } else {
                            errorView = null;
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(debugReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(switchThemeReceiver, filet);
    }
    private void initRemotePackage(){
        if (isMiniappMode) {// if the miniapp filemode ,don't need load remote package.
            return;
        }
        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(true);
        String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
        String urlPath = rootPath + "manifest.json";
        if (!rootPath.endsWith("/")) {
            urlPath = rootPath + "/" + "manifest.json";
        }
        LMAJSCoreManager.getInstance().getWebFileContent(urlPath, new LMAJSCoreManager.WebDataCallback() {
            @Override
            public void onResult(int result, String content) {
                if (result == 1) {
                    //初始化manifest文件内容，版本和地址、templateversion
                    try {
                        JSONObject manifestObject = new JSONObject(content);
                        LMAInfo appinfo = new LMAInfo();
                        String version = manifestObject.optString("version");
                        appinfo.setVersion(version);
                        //远程包也可定制从何处获取 bundle.js 和 main.css
                        String bundlejsPath = manifestObject.optString("bundleJS");
                        String maincssPath = manifestObject.optString("bundleCSS");
                        // Missing entries fall back to "/app.miniapp.js", "/app.miniapp.css" and
                        // template "1.0.0". That template version also prevents reuse of preloaded
                        // webviews in showMiniAppUi.
                        if (TextUtils.isEmpty(bundlejsPath)) {
                            bundlejsPath = "/app.miniapp.js";
                        }
                        if (TextUtils.isEmpty(maincssPath)) {
                            maincssPath = "/app.miniapp.css";
                        }
                        appinfo.setBundlejsPath(bundlejsPath);
                        appinfo.setMaincssPath(maincssPath);
                        String templateVersion = manifestObject.optString("templateVersion");
                        if (TextUtils.isEmpty(templateVersion)) {
                            templateVersion = "1.0.0";
                        }
                        appinfo.setTemplateVersion(templateVersion);
                        LMATemplateManager.getInstance().putAppInfo(mMultiLoadKey, appinfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A manifest that fails to parse still leads to bridge creation. Only a failed
                    // fetch shows the error.
                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                    showMiniAppUi();
                } else {
                    showErrorView();
                }
            }
        });
    }
    private void addNavBarBtn(String which, String buttonId, String url) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                if (TextUtils.isEmpty(url)) {
                    navBar.setNavBarBtn(which, buttonId, null);
                } else {
                    try {
                        if (url.startsWith("base64://")) {
                            Bitmap bitmap = ImageTool.base64ToBitmap(url.substring(9));
                            navBar.setNavBarBtn(which, buttonId, bitmap);
                        } else if (url.startsWith("http://") || url.startsWith("https://")) {
                            setRemoteIcon(navBar, which, url, buttonId);
                        } else {
                            InputStream f =
                                    HybridCore.getInstance()
                                            .getContext()
                                            .getAssets()
                                            .open(String.format(
                                                    GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png",
                                                    url));
                            if (f == null) {
                                navBar.setNavBarBtn(which, buttonId, null);
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeStream(f);
                                navBar.setNavBarBtn(which, buttonId, bitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Downloads the icon on the shared thread pool and sets the button on the UI thread, passing
     * the result even when it is null.
     */
    private void setRemoteIcon(final LMANavBarLayout header, final String where, final String url, final String buttonId) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String imgUrl = params[0];
                return ImageTool.getImageFromUrl(imgUrl);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                header.setNavBarBtn(where, buttonId, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * "left" or "right" match case-insensitively. Any other value changes nothing.
     */
    private void removeNavBarBtn(String which) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                if ("left".equalsIgnoreCase(which)) {
                    navBar.removeLeftButton();
                } else if ("right".equalsIgnoreCase(which)) {
                    navBar.removeRightButton();
                }
            }
        }
    }

    /*-----------------------小程序窗口属性调整------------------------------*/

    @Override
    public void registerInputDisplayAdapter() {
        // Adds a listener that sends a resize event with the current orientation whenever the
        // window size changes, but only while the page is visible.
        super.registerInputDisplayAdapter();
        getSoftInputAdapter().setWindowSizeChangedListener(new IWindowSizeChanged() {
            @Override
            public void onChanged(int oldW, int newW) {
                // only the visible page
                if(!isPageVisible()){
                    return;
                }
                int ori = getOrientation(getActivity());
                sendReSizeEvent(ori);
            }
        });
    }

    /**
     * @return 1 for Portrait and 0 for Landscape
     */
    public int getOrientation(Context ctx){
        // Portrait returns 1 and any other orientation 0. Without a context it also returns 1.
        if(ctx != null){
            if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                return 1;
            }else{
                return 0;
            }
        }
        return 1;
    }

    /**
     * 发送大小变化事件，例如设备旋转或者页面的键盘显示状态改变
     * @param orientation
     */
    public void sendReSizeEvent(int orientation){
        // 1 maps to "portrait" and any other value to "landscape". The four sizes come from
        // getReSizeData.
        String orientationStr = orientation == 1 ? "portrait" : "landscape";
        int[] size = getReSizeData(getActivity());
        LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                .sendResize(mPageId, orientationStr, size[0], size[1], size[2], size[3]);
    }

    /**
     *
     * @param activity
     * @return 0:屏幕有效宽度，1：屏幕有效高度，2：小程序窗口宽度，3：小程序窗口高度
     */
    public int[] getReSizeData(Activity activity){
        // Returns the valid screen width and height, then the page width and height from
        // getWindowSize. For example, a 1080x2340 screen with page size 360x672 gives [1080, 2340,
        // 360, 672]. Without an activity it returns four zeros.
        if(activity != null){
            int[] size = BaseTool.getValidSize(activity);
            JSONObject windowSize = getWindowSize();
            int[] res = new int[4];
            res[0] = size[0];
            res[1] = size[1];
            res[2] = windowSize.optInt("width");
            res[3] = windowSize.optInt("height");
            return res;
        }
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public void prepareToClose() {
        if (mBridge != null && mLMAContext != null) {
            String path = getSubPagePath();
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendNavigateBack(path, mLMAContext.getPageInfo().getId(), jumpUrl);
        }
        if (mLMAContext != null) {
            mLMAContext.destroy();
            mLMAContext = null;
        }
        super.prepareToClose();
    }

    @Override
    public void onDestroy() {
        // Hides the overlay, removes the light web load item and the app-state callback, then
        // tears down the context. Receivers are unregistered and all cached views and the dialog
        // are released.
        super.onDestroy();
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", false);
        if (!isMiniappMode) {
            LMAJSCoreManager.getInstance().removeMultiLoadItem(mMultiLoadKey);
        }
        HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);

        if (mLMAContext != null) {
            mLMAContext.destroy();
            // Navigate-back is sent here only when prepareToClose did not already run, since that
            // method leaves the context null.
            if (mBridge != null && mLMAContext != null) {
                String subPath = getSubPagePath();
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                        .sendNavigateBack(subPath, mLMAContext.getPageInfo().getId(), jumpUrl);
            }
        }

        if (debugReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(debugReceiver);
            debugReceiver = null;
        }

        if (switchThemeReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(switchThemeReceiver);
            switchThemeReceiver = null;
        }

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

        if (previewExitConfirmDialog != null) {
            previewExitConfirmDialog.dismiss();
            previewExitConfirmDialog = null;
        }

        if (keyboardStateWatcher != null) {
            keyboardStateWatcher.releaseWatcher();
        }
    }

    /**
     * 设置离开页面前是否弹窗及弹窗信息
     *
     * @param flag    是否弹窗
     * @param message 弹窗信息，为空时保留原信息
     */
    public void setEnableAlertBeforeUnload(boolean flag, String message) {
        enableAlertBeforeUnload = flag;
        if (!TextUtils.isEmpty(message)) {
            mEnableAlertMessage = message;
        }
    }

    /**
     * 展示返回警告
     */
    private void showBackAlertDialog() {
        if (enableAlertBeforeUnload) {
            LMAPopoverView popoverView = new LMAPopoverView(getActivity());
            popoverView.setContent(mEnableAlertMessage);
            popoverView.showPopover();
            popoverView.setCancelable(false);
            popoverView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
                @Override
                public void onConfirm(JSONObject config) {
                    // The flag is cleared before the back action, so that back (run at once on
                    // this thread) and later back presses leave without asking again.
                    enableAlertBeforeUnload = false;
                    onBackButtonClicked(getHeader().getBackBtn());
                }

                @Override
                public void onCancel(JSONObject config) {

                }

                @Override
                public void onBackButton() {

                }
            });
        }
    }


    /**
     * Applies the style to the refresh view and stores it in the manifest data under currentPath.
     */
    public void setRefreshViewStyle(String style) {
        if (mRefreshView != null) {
            mRefreshView.setStyle(style);
        }

        if (lmaManager != null) {
            lmaManager.getLmaManifestData().setBackgroundTextStyle(currentPath, style);
        }
    }


    /**
     * Keep-screen-on follows "lmascreenon" in the bridge's dynamic config. When the key is absent
     * the window is left unchanged, and the flag is added or cleared only when its state differs.
     */
    public void setScreenOnOff() {
        if (getActivity() != null && mBridge != null) {
            JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
            if (dynamicConfig != null && dynamicConfig.has("lmascreenon")) {
                boolean screenOn = dynamicConfig.optBoolean("lmascreenon");
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                if (screenOn) {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        }
    }

    /**
     * "lmascreenbrightness" is stored as a string and parsed as a float before being applied. When
     * the key is absent, brightness is left unchanged.
     */
    public void setScreenBrightness() {
        if (getActivity() != null && mBridge != null) {
            JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
            if (dynamicConfig != null && dynamicConfig.has("lmascreenbrightness")) {
                String brightness = dynamicConfig.optString("lmascreenbrightness");
                ScreenUtils.changeAppBrightness(Float.parseFloat(brightness));
            }
        }
    }

    /**
     * Runs the parent's back handling directly, so handleBackButtonEvent can leave the page
     * without re-entering this class's override.
     */
    private void super$onBackButtonClicked(View view) {
        super.onBackButtonClicked(view);
    }
}
