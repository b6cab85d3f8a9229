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

public class LMAFragment extends PageBaseFragment {
    private static final String TAG = LMAFragment.class.getSimpleName();
    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
    protected LMAContext mLMAContext;
    private String mUrl = null;
    private JSONObject mMiniAppConfig;
    protected String mMultiLoadKey = "multiload";
    private ILMAJSBridge mBridge;
    private String jumpUrl;

    private View loadingView;
    private View nativeLoadingView;
    private View errorView;
    private View nativeErrorView;
    private View subPackErrorView;


    private String mOfflineWidgetId = "";              //离线包标识
    private String mOfflineVersion = "";              //离线包版本
    private boolean bridgeNotLoad = true;               //当前bridge是否需要重新载入
    private boolean shouldLoadBundleJs = true;      //是否自动加载bundle.js
    private boolean isMiniappMode = false;              //当前页面加载模式，是否miniAppMode

    // 判断小程序页面是否已经加载完成
    private boolean isMiniAppPageLoadFinish = false;


    private boolean mHasTabBar = false;
    private boolean mHasStatusBar = false;
    private boolean mHasHeader = false;
    private boolean enablePullDownRefresh = false;      //下拉刷新
    private boolean enableAlertBeforeUnload = false;
    private String mEnableAlertMessage = "离开此页面";

    private boolean isDebugMode = false;            //是否debug模式

    private boolean isFirstRun = true;

    private LmaManager lmaManager;

    private boolean isTabBarClick = false;
    private int mTabBarCurrentIndex = -1;
    private boolean isInMain = false;
    private String mNavBarStyle = "default";
    private int navBarBackgroundColor;
    private String textStyle;
    private ScreenShotListenManager mScreenShotListenManager;
    private Boolean observeScreenShot = true;

    public void setTabBarStyle(String barStyle) {
        if ("showTabBar".equals(barStyle)) {
            mHasTabBar = true;
        } else {
            mHasTabBar = false;
        }
    }

    private JSONObject currentPathQuery;
    private String currentPath;
    private SoftKeyboardStateWatcher keyboardStateWatcher;
    private LMAToastView mToastView;
    protected IWebviewInterface mWebView;
    protected LMARefreshView mRefreshView;

    private LMAConfirmDialog previewExitConfirmDialog;

    // 应用前后台切换时通知小程序 show/hide
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {
            // With no multiload key there is no bridge to notify, so the show event is skipped.
            if (TextUtils.isEmpty(mMultiLoadKey)) {
                return;
            }
            PageManager pageManager;
            if (isMiniappMode) {
                pageManager = HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey);
            } else {
                pageManager = HybridCore.getInstance().getPageManager();
            }
            // Only the page that is currently on top of its page manager reports show. Other
            // fragments that share the key stay silent.
            if (pageManager != null && pageManager.getCurrentPage() == LMAFragment.this) {
                String pagePath = getSubPagePath();
                JSONObject config = MiniAppInfo.getConfig(mMultiLoadKey);
                // A page opened by another mini app does not send onMiniAppShow when the app
                // returns to the foreground. jumpUrl is still refreshed from the config.
                boolean openByMiniApp = config.optBoolean("openbyminiapp");
                jumpUrl = config.optString("lmajumpto");
                if (!openByMiniApp) {
                    // The scene defaults to 1000 when the config does not carry lmajumpscene.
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
            // As in onActivated, only the top page sends hide, which avoids one hide event per
            // open fragment.
            if (pageManager != null && pageManager.getCurrentPage() == LMAFragment.this) {
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnMiniAppHide(mPageId);
                if (mBridge != null) {
                    // The screen is marked off in the bridge's app info so that later reads of
                    // lmascreenon see the background state.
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
                // Messages 2 and 3 both hide and drop the current toast. Message 1 replaces any
                // visible toast, then schedules a 3 to hide it after the requested duration.
                if (what != 2 && what != 3) {
                    if (what == 1) {
                        // A toast that is still showing is hidden before a new one is built, so
                        // there is never more than one toast per fragment.
                        if (mToastView != null) {
                            mToastView.hide();
                            mToastView = null;
                        }
                        if (mToastView == null) {
                            mToastView = new LMAToastView(getActivity());
                            // msg.obj must be a JSONObject for message 1. Any other object type
                            // throws ClassCastException, and null throws NullPointerException.
                            JSONObject params = (JSONObject) msg.obj;
                            String title = params.optString("title");
                            int duration = params.optInt("duration");
                            boolean mask = params.optBoolean("mask");
                            String image = params.optString("image");
                            mToastView.show(getContainer(), title, !mask, image);
                            // A pending hide from an earlier toast is dropped first, so it cannot
                            // close the new toast before its own duration runs out.
                            if (mHandler.hasMessages(3)) {
                                mHandler.removeMessages(3);
                            }
                            // A duration that is missing or not a number reads as 0, so the toast
                            // is hidden on the next pass of the message loop.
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
            if (args.containsKey("lma_key")) {
                mMultiLoadKey = args.getString("lma_key");
            }
            if (args.containsKey("miniapp")) {
                isMiniappMode = true;
            }
            // containsKey is checked first, so an absent flag keeps the default false.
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
        // The manager is looked up with the key as it stands here. initData may later replace a
        // default "multiload" key with a generated one, and this manager is not looked up again.
        lmaManager = LmaManager.getInstance(mMultiLoadKey);
        isDebugMode = LMAJSCoreManager.getInstance().isDebugMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRefreshView == null) {
            mRefreshView = new LMARefreshView(getActivity());
        }
        // The page content is wrapped in the refresh view, and the wrapper is what gets attached.
        // Callers of getView receive the LMARefreshView, not the raw content.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        mRefreshView.setContent(content);
        mRefreshView.setOnPullDownListener(new ILMAPullDownListener() {
            @Override
            public void onPullDown() {
                // The pull-down event goes to the bridge that is registered under the current
                // multiload key.
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPullDownRefresh(getSubPagePath(), mPageId);
            }
        });
        return mRefreshView;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment starts on the loading view. The real content replaces it once a page is
        // loaded.
        return getLoadingView();
    }

    @Override
    protected void onInitPage() {
        // initData must run first. It resolves mMultiLoadKey and bridgeNotLoad, and the event and
        // bridge setup below depend on both.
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
        if (isMiniappMode) {
            // If the manifest has no config, an empty object is used so later reads through
            // mMiniAppConfig do not hit a null.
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
            // Preloaded pages must not take over the current key, because they are not yet
            // visible.
            if (!isPreLoad()) {
                LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
            }

            mOfflineWidgetId = praseMPKey();
            // An existing bridge means the package is already running, so its version is read from
            // the bridge rather than from the package info.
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
            if (mGmuConfig != null && mGmuConfig.getConfig() != null) {
                JSONObject config = mGmuConfig.getConfig();
                // Only a real Boolean enables pull-down refresh. Strings such as "true" and JSON
                // null both leave it disabled.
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
            // Without a startPage there is no key to generate and no offline package id, so those
            // fields keep their defaults.
            if (!TextUtils.isEmpty(mInputParam.optString("startPage"))) {
                //多开标识，为空则赋默认值
                String startPage = mInputParam.optString("startPage");
                if (TextUtils.isEmpty(mMultiLoadKey) || "multiload".equals(mMultiLoadKey)) {
                    mMultiLoadKey = generateMultiloadKey(startPage);
                }
                if (!isPreLoad()) {
                    LMAJSCoreManager.getInstance().setCurrentMultiLoadKey(mMultiLoadKey);
                }

                // The offline widget id is the host prefix before ".vhost.light.com". For example,
                // "abc.vhost.light.com/index.html" gives "abc". A startPage without that suffix
                // leaves the id empty.
                int index = startPage.indexOf(".vhost.light.com");
                if (index > -1) {
                    mOfflineWidgetId = startPage.substring(0, index);
                }
                if (!isMiniappMode) {
                    LMAJSCoreManager.getInstance().addMultiLoadItem(mMultiLoadKey, mOfflineWidgetId, startPage);
                }
            }
            bridgeNotLoad = (LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null);
            // The bundle is loaded only when no bridge exists yet for this key.
            shouldLoadBundleJs = bridgeNotLoad;
            if (!shouldLoadBundleJs) {
                mOfflineVersion = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey).getAppInfo().getBaseVersion();
            } else {
                if (!TextUtils.isEmpty(mOfflineWidgetId)) {
                    if (GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null) {
                        // The widget map is keyed by the full host name, so the suffix is appended
                        // back to the id.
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
        if (null != mInputParam) {
            // An "nlb" input parameter overrides the computed decision in both modes. When it is
            // absent, the computed value is kept.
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
                    // setTabBarClickListener is looked up by reflection, so host activities
                    // without it are tolerated. In that case NoSuchMethodException is caught and
                    // the listener is never set.
                    Method method = activity.getClass().getMethod("setTabBarClickListener", String.class, IGMUTabBarButtonClick.class);
                    if (method != null) {
                        method.invoke(activity, mPageId, new IGMUTabBarButtonClick() {
                            @Override
                            public void onTabBarClick(int index) {
                                // Tab clicks are forwarded only after the first run, and never for
                                // an index of -1.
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

        // The broadcast receivers need an activity, so none are registered while the fragment is
        // detached.
        if (getActivity() != null) {
            initBroadCast();
        }
    }

    public BroadcastReceiver switchThemeReceiver = null;
    public BroadcastReceiver debugReceiver = null;

    private void initPreviewExitEvent() {
        // The preview hint is shown only once. The stored flag stays true afterwards, even if the
        // dialog is never shown again.
        boolean isAlert = SharedPreferencesManager.getBooleanPreferenceSaveValue("lightview-preview-alert");
        if (GmuManager.getInstance().getPreviewStatus() && !isAlert) {
            // An existing dialog is not shown again, although the preference is still written.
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
        // A new bridge is created only when initData found none for this key. Otherwise the
        // existing one is reused, and the multiload mode is set to match.
        if (bridgeNotLoad) {
            //初始化孵化bridge
            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
        } else {
            //从Manager中取得对应的bridge
            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
        }
        // The environment config is rebuilt on every page init, even when the bridge is reused. It
        // is applied only when the bridge and its app info exist.
        String envConfig = LMAJSCoreManager.getInstance().createEnvConfig(getActivity(), isMiniappMode ? "miniapp" : "lightweb", mMultiLoadKey);
        if (mBridge != null && mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setEnvConfig(envConfig);
        }
    }

}
