/*
 * Runs one page of a mini app inside an Android activity. It reads the mini app key and page path
 * from the launching intent, and takes either a preloaded cached LMAView or a new one whose web
 * view renders a shared template page. It wraps that view in a pull-to-refresh container and
 * builds a custom navigation bar plus a floating more/close capsule, styled from the manifest's
 * window block and the matching per-page block. onInitPage loads the template, stylesheets and
 * plugin scripts, after a sub-package download when sub-package mode is on, then sends navigate
 * and resize events through the bridge event manager. Lifecycle callbacks send appear, disappear,
 * navigate-back, show and hide events to the JS side, and the close paths either pop the
 * host-process page stack or move the task backwards. A single Handler queues toast show and hide
 * messages, and a local RELOAD_MINIAPP broadcast rebuilds the web view in place.
 */
package com.wellebex.miniapp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IWindowSizeChanged;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.miniapp.manager.NativePluginManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.manager.GmuCookieFactory;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.manager.LMABridgeEventManager;
import com.wellebex.miniapp.manager.LMASubPackManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMADefaultMenuView;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import com.wellebex.miniapp.ui.LMAPopoverView;
import com.wellebex.miniapp.ui.LMARefreshView;
import com.wellebex.miniapp.ui.LMAToastView;
import com.wellebex.miniapp.util.MonitorHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAActivity extends PageBaseActivity implements ILMAPage {
    /**
     * mLayout scroll wrap
     */
    protected LMARefreshView mRefreshView;
    /**
     * Created lazily by showErrorPage on the first failed sub-package load and added on top of
     * mLayout. Later failures only make it visible again, and hideErrorPage hides it after a
     * successful retry.
     */
    private WebView errorWebView;

    /**
     * configuration
     */
    private String mNavBarStyle;
    /**
     * Either "white" or "black" in the values the code acts on. Any other value gives white status
     * bar text in parseManifest, while the raw string is still passed on to the navigation bar and
     * the capsule.
     */
    private String textStyle;
    /**
     * ARGB value from Color.parseColor. It falls back to #3880FF when the window entry is missing,
     * lacks a leading '#', or fails to parse.
     */
    private int navBarBackgroundColor;
    /**
     * Path read back from LMAJSCoreManager after onCreate stores mSubPathWithQuery there. It keys
     * sub-package loading and the page plugin resource lookup, and stays null when the intent
     * carries no non-empty lmaPageid.
     */
    private String pagePath;
    /**
     * Taken from the "lma_key" intent extra. It keys the MiniAppInfo config, the LmaManager
     * instance, the bridge lookup and the mini app page manager.
     */
    private String mMiniAppKey = null;
    /**
     * Template URL from LMAJSCoreManager, set in onSetContentView. parseUrlfromGmu composes a URL
     * from the input parameters only while this is empty, and loadUrl overwrites it with whatever
     * it loads.
     */
    private String mUrl = null;
    /**
     * Keeps any query string. Manifest page lookups first strip it with Uri.getPath, but
     * save2MiniAppConfig uses it unchanged as a key.
     */
    private String mSubPathWithQuery = null;//子包路径
    /**
     * Header
     */
    private TextView mTitleView;
    private ImageView mBackButton;
    private LMAToastView mToastView;
    /**
     * Floating more/close capsule added to the base layout. Its margins are recomputed on every
     * orientation or style change, and its position is reported to JS as nav_control_rect.
     */
    LMANavBarContorlView mNavBarControlView;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    private LMANavBarLayout mHeader;
    /**
     * Stays true unless this class's finish() runs. An onDestroy reached without finish()
     * therefore also disposes the bridge, drops the mini app's page manager and clears native
     * plugins.
     */
    private boolean isCloseFromRecent = true;
    /**
     * When true, pageOut and finish apply the hold/exit transition pair instead of the base
     * page-out behaviour.
     */
    private boolean isQuitMiniApp = false; // 区分退出动画
    /**
     * Deep copy of the manifest config, made by a toString round trip. save2MiniAppConfig can then
     * add per-page entries without changing the manager's own object.
     */
    private JSONObject mMiniAppConfig;
    private LmaManager lmaManager;
    /**
     * splashPage value from the mini app config. It is prefixed to this activity's short component
     * string to name the page in the multi-process showPage and hidePage calls.
     */
    private String mBaseActivity;
    /**
     * Filled by parseManifest, first from the window block and then from the page block.
     * startPullDown and stopPullDown do nothing while it is false.
     */
    boolean enablePullDownRefresh = false;
    /**
     * When true and the web view has no history, a back action opens the confirm popover instead
     * of closing the page. It is cleared once the user confirms.
     */
    boolean enableAlertBeforeUnload = false;
    /**
     * Either the context bound to a preloaded view or a newly created one. reloadMiniapp destroys
     * it and replaces it, so other objects should not keep the old reference across a reload.
     */
    private LMAContext mLMAContext;
    private IWebviewInterface mWebView;
    private ILMAJSBridge mBridge;
    private LMAView lmaView;
    /**
     * Once set, onPause no longer sends the page-disappear event.
     */
    private boolean isFinising = false; //prepareToClose的标识位
    /**
     * When true, hardware back through onBackPressed and through the web view's key listener set
     * in onInitPage is ignored. The on-screen back button still works.
     */
    private boolean disableDeviceBack = false;
    /**
     * Set on the first window focus. Until then getWindowSize and getNavBarControlViewRect use
     * values stored earlier in HybridCore config or the bridge's dynamic config.
     */
    private boolean hasWindowFocused = false;
    /**
     * Set by setOrientation(-2) and cleared by -3. While it is set, every other requested
     * orientation is dropped.
     */
    private boolean isOrientationLocked = false;
    /**
     * Optional listener that onConfigurationChanged notifies with the new configuration
     * orientation.
     */
    private OrientationEventListener mOriL = null;

    //是否是小程序的主框架
    private boolean isInMain = false;

    /**
     * When false, navigateBackMiniapp sends an empty extraData back to the caller. The back and
     * close buttons clear it, and every navigateBackMiniapp call resets it to true at the end.
     */
    private boolean mKeepExtraData = true;

    /**
     * Read from "anim_type" at the end of onSetContentView. "right" suppresses the hold/exit
     * transition and leads miniappInMainPageOutWithAnim to clearAllPages.
     */
    private String animationType;//进入动画方向

    /**
     * Returns to whatever opened this mini app. If fromAppId is set, the caller's config gets the
     * passed extraData as lmajumpdata, or an empty object. If the scene is 1037, the caller's
     * config is also rewritten to scene 1038 with a referrer block, and then the caller's task is
     * brought to front, or the host-process page stack is popped with an animation. Otherwise the
     * method leaves XUI mode and either pops the in-main stack or sends this task backwards.
     */
    public void navigateBackMiniapp(JSONObject options) {
        JSONObject minappConfig = MiniAppInfo.getConfig(mMiniAppKey);
        int lmajumpscene = minappConfig.optInt("lmajumpscene");
        String fromPageComponent = minappConfig.optString("fromPageComponent");
        String fromAppId = minappConfig.optString("fromAppId");
        Object object = null;
        if (options != null && options.has("extraData")) {
            object = options.opt("extraData");
        }
        // Only a JSONObject value is kept. Arrays, strings and JSONObject.NULL all become null
        // here, so the caller then receives an empty object.
        JSONObject extraData = object instanceof JSONObject ? (JSONObject) object : null;
        if (!TextUtils.isEmpty(fromAppId)) {
            JSONObject config = MiniAppInfo.getConfig(fromAppId);
            try {
                if (extraData != null && extraData != JSONObject.NULL) {
                    config.put("lmajumpdata", extraData);
                } else {
                    config.put("lmajumpdata", new JSONObject());
                }
                MiniAppInfo.setConfig(fromAppId, config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //从全局参数里获取这个appId,然后修改lmajumpscene为中途回退，referer为当前appID和extraData
        if (!TextUtils.isEmpty(fromAppId) && lmajumpscene == 1037) {
            try {
                JSONObject fromMinappConfig = MiniAppInfo.getConfig(fromAppId);
                try {
                    fromMinappConfig.put("lmajumpscene", 1038);
                    fromMinappConfig.put("fromAppId", mMiniAppKey);
                    JSONObject referrerInfo = new JSONObject();
                    referrerInfo.put("appId", mMiniAppKey);
                    referrerInfo.put("extraData", extraData != null ? extraData : new JSONObject());
                    // The close and back buttons clear mKeepExtraData. In that case both
                    // lmajumpdata and the referrer's extraData are overwritten with empty objects,
                    // undoing the values set just above.
                    if (!mKeepExtraData) {
                        fromMinappConfig.put("lmajumpdata", new JSONObject());
                        referrerInfo.put("extraData", new JSONObject());
                    }
                    fromMinappConfig.put("lmajumpreferrerInfo", referrerInfo);
                    MiniAppInfo.setConfig(fromAppId, fromMinappConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //判断是在状态栈里的位置，查找后切换到前面去
                if (!isInMain) {
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Scans at most 30 running tasks and skips index 0. The first task of this
                    // package whose base or top activity short string equals fromPageComponent is
                    // moved to front, and the scan stops there.
                    List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(30);
                    String pkgName = getPackageName();
                    for (int i = 1; i < list.size(); i++) {
                        if (pkgName.equals(list.get(i).topActivity.getPackageName())) {
                            if (list.get(i).baseActivity.toShortString().equals(fromPageComponent) || list.get(i).topActivity.toShortString().equals(fromPageComponent)) {
                                manager.moveTaskToFront(list.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                                // The hold/exit transition is applied unless the page was opened
                                // with the "right" animation type.
                                if (!animationType.equals("right")) {
                                    overridePendingTransition(R.anim.hlma_miniapp_hold,//进场动画
                                            R.anim.hlma_miniapp_exit);// 退场动画
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // runOnUiThread lets callers invoke this method from any thread, while the
                    // keyboard hiding and the page-stack change still run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            }
                            miniappInMainPageOutWithAnim();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception from the task search or the config update is only logged, so
                // mKeepExtraData is still reset below.
                LogUtils.e("LMAGMU", e.getMessage());
            }

        } else {
            // Leaves multi-process XUI mode first. A RemoteException is only printed and does not
            // stop the rest of the exit.
            try {
                ILMAJSBridge bridge = mBridge;
                if (bridge != null && bridge.getMultiProcessJSAPI() != null) {
                    bridge.getMultiProcessJSAPI().exitXUIMode();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (isInMain) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                        miniappInMainPageOutWithAnim();
                    }
                });
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                //设置应用在后台运行
                if (Build.VERSION.SDK_INT <= 27) {
                    ActivityManager activityManager = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    int TaskId = 0;
                    List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(30);
                    for (int i = 0; i < runningTaskInfos.size(); i++) {
                        if (!runningTaskInfos.get(i).baseActivity.getShortClassName().contains("LMA")) {
                            TaskId = runningTaskInfos.get(i).id;
                            break;
                        }
                    }
                    activityManager.moveTaskToFront(TaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                } else {
                    moveTaskToBack(true);
                }
            }
            if (!animationType.equals("right")) {
                overridePendingTransition(R.anim.hlma_miniapp_hold,//进场动画
                        R.anim.hlma_miniapp_exit);// 退场动画
            }
        }
        // Reset so that the next call keeps extraData unless a button clears the flag again.
        mKeepExtraData = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate because the overridden hooks onSetContentView
        // and onInitPage read mMiniAppKey, lmaManager and mSubPathWithQuery. Without an lma_key
        // extra, LmaManager.getInstance receives null.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("lma_key")) {
            mMiniAppKey = b.getString("lma_key");
        }
        lmaManager = LmaManager.getInstance(mMiniAppKey);
        if (b != null && b.containsKey("lmaPageid")) {
            String newSubPathWithQuery = b.getString("lmaPageid");
            if (!TextUtils.isEmpty(newSubPathWithQuery)) {
                mSubPathWithQuery = newSubPathWithQuery;
                // pagePath is read back from the core manager instead of copied, so it holds
                // whatever form setCurrentPagePath stores.
                LMAJSCoreManager.getInstance().setCurrentPagePath(mSubPathWithQuery);
                pagePath = LMAJSCoreManager.getInstance().getCurrentPagePath();
            }
        }
        // The manifest orientation is requested before any content exists, so the first layout
        // already uses it.
        parseManifestScreenOrientation(lmaManager.getLmaManifestData().getConfig());

        if (savedInstanceState != null) {
            //如果有bundle则阻断初始化并finish
            LogUtils.d("lackMemoryRestart", "LmaActivity finish");
            interruptInit = true;
            // This finish() runs this class's override while mBridge is still null, so no
            // navigate-back event is sent. It also sets isCloseFromRecent to false.
            finish();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the page's views. It picks a web view, wires its callbacks, wraps it in the refresh
     * view, installs the custom header and capsule, registers the reload receiver and applies the
     * manifest styling. It ends by marking the native page ready and reading the animation type.
     */
    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {

        LogUtils.d("miniapp_debug", "sub activity on onSetContentView!-" + mPageId);
        // A preloaded view is reused only if one exists, the matched template version for this app
        // is not "1.0.0", and the global plugin script list has not changed. Otherwise a new
        // context and view are built and every global plugin script is injected.
        if (LmaWebViewCacheHolder.getInstance().isHasPreloadWebview() && !("1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey)) || lmaManager.globalPluginJsListIsChange())) {
            lmaView = LmaWebViewCacheHolder.getInstance().acquireWebViewInternal(this, mMiniAppKey);
            mLMAContext = lmaView.getBindContext();
            mLMAContext.setAppID(mMiniAppKey);
            mLMAContext.setPageContext(this);
        } else {
            //通过添加缓存的全局插件js,来判断是否更新预热webview
            if (lmaManager.globalPluginJsListIsChange()) {
                // A changed plugin list drops the stored difference and any prepared web view, so
                // a view prepared later includes the new scripts.
                lmaManager.resetDiffJsList();
                LmaWebViewCacheHolder.getInstance().clearPrepareWebView();
            }
            mLMAContext = new LMAContext();
            mLMAContext.setAppID(mMiniAppKey);
            mLMAContext.createInstance(this, null);
            lmaView = new LMAView();
            lmaView.bindLiteAppContext(mLMAContext);
            //加载全局插件js
            for (String pluginJsPath : lmaManager.getGlobalPluginJsList()) {
                // Each global plugin script path is injected as an addJsNative('path') call in the
                // new view.
                lmaView.evaluatePluginJavaScript(String.format("addJsNative('%s')", pluginJsPath));
            }
        }
        //设置pageloadcallback回调
        lmaView.setPageLoadCallback(new LMAView.IPageLoadCallback() {
            @Override
            public void onPageFinished() {
                // Once a page finishes loading, prepareWebView is posted through mHandler to warm
                // another web view with the same plugins and stylesheets for the next page.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepareWebView();
                    }
                });
            }
        });
        //设置nativemethod的回调
        lmaView.setNativeMethod(new LMAView.INativeMethod() {
            @Override
            public void handleBackButtonEventCallBack(String backHandler) {
                // Only the exact string "true" forces the base back handling. Anything else goes
                // through the history and alert checks in handleBackButtonEvent.
                handleBackButtonEvent("true".equals(backHandler));
            }

            @Override
            public void reloadCurrentPage() {
                LMAActivity.this.reloadCurrentPage();
            }
        });

        mWebView = lmaView.getWebView();
        mUrl = LMAJSCoreManager.getInstance().getTemplateURL(mMiniAppKey);
        // The page detail holds the template URL and this page's id. Later bridge events read the
        // id from it through mLMAContext.
        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setPath(mUrl);
        pageDetail.setId(mPageId);

        mLMAContext.setCurPagePath(mSubPathWithQuery);
        mLMAContext.setPageInfo(pageDetail);
        mRefreshView = new LMARefreshView(this);
        // A pull-down is forwarded to JS only while a bridge is bound, using the current path with
        // its query and the page id.
        mRefreshView.setOnPullDownListener(new ILMAPullDownListener() {
            @Override
            public void onPullDown() {
                if (mBridge != null) {
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnPullDownRefresh(mSubPathWithQuery,mLMAContext.getPageInfo().getId());
                }
            }
        });
        // After this, mLayout holds only the refresh view. reloadMiniapp later swaps the web view
        // inside the refresh view's child at index 1.
        mLayout.removeAllViews();
        mLayout.addView(mRefreshView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (contentView != null) {
            contentView.addView(lmaView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRefreshView.setContent(contentView);
        mRefreshView.setRealScrollView(mWebView.getInflateView());

        // Header
        mHeader = new LMANavBarLayout(context);
        mTitleView = mHeader.getTitleView();
        mBackButton = mHeader.getBackButton();
        //LMAPage的导航栏不显示
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(mHeader);
        mNavBarControlView = new LMANavBarContorlView(context);
        mMoreButton = mNavBarControlView.getmMoreButton();
        mQuitButton = mNavBarControlView.getmQuitButton();
        // The capsule's initial position comes from the status bar height. parseManifest then sets
        // its margins again for the page's orientation.
        int statusHeight = getBaseLayout().getStatusBarHeight();
        final RelativeLayout.LayoutParams controlViewParams = mNavBarControlView.initParams(statusHeight);
        getBaseLayout().addView(mNavBarControlView, controlViewParams);
        // Immersive mode starts off. parseManifest turns it on only for the custom navigation
        // style in portrait.
        setImmersiveMode(false);
        // White status bar with black text is the default on API 23+. parseManifest then applies
        // the manifest colours on all versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //设置默认时，标题栏的颜色和黑色字体
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }
        //接收刷新App消息的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("RELOAD_MINIAPP");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. finish or onDestroy unregisters it, whichever runs first, and nulls the field so
        // it is not unregistered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, filter);

        JSONObject epappConfig = lmaManager.getLmaManifestData().getConfig();
        // page config
        mMiniAppConfig = new JSONObject();
        if (epappConfig != null) {
            try {
                // A parse failure leaves mMiniAppConfig as the empty object created above, so
                // parseManifest uses all defaults.
                mMiniAppConfig = new JSONObject(epappConfig.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parseManifest(mMiniAppConfig);

        mNavBarControlView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //这里没有判断屏幕方向，目前的判断手段可能不严谨
                if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
                    // Edges are converted from px to dp with rounding. At density 3, a top of 132
                    // px gives 132/3 + 0.5 = 44.5, which becomes 44.
                    float density = getResources().getDisplayMetrics().density;
                    int top_dp = (int) (top / density + 0.5f);
                    int left_dp = (int) (left / density + 0.5f);
                    int right_dp = (int) (right / density + 0.5f);
                    int bottom_dp = (int) (bottom / density + 0.5f);
                    JSONObject dynamicConfig = new JSONObject();
                    try {
                        dynamicConfig.put("left", left_dp);
                        dynamicConfig.put("top", top_dp);
                        dynamicConfig.put("right", right_dp);
                        dynamicConfig.put("bottom", bottom_dp);
                        // Width and height are fixed at 87 and 28 dp whatever the measured size.
                        // getNavBarControlViewRect uses the same constants.
                        dynamicConfig.put("width", 87);
                        dynamicConfig.put("height", 28);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The rect is stored only once the capsule has a non-zero top and left and the
                    // bridge exposes app info. getNavBarControlViewRect returns this stored value
                    // before the window first gains focus.
                    if (top != 0 && left != 0 && mBridge != null && mBridge.getAppInfo() != null) {
                        mBridge.getAppInfo().setDynamicConfig("nav_control_rect", dynamicConfig);
                    }
                }
            }
        });

        // The native page is reported ready only after all views exist.
        mLMAContext.setNativePageReady();
        JSONObject minappConfig = MiniAppInfo.getConfig(mMiniAppKey);
        // optString turns a missing anim_type into an empty string, which selects the default
        // branches elsewhere.
        animationType = minappConfig.optString("anim_type");
    }

    /**
     * Asks the cache holder to prepare a web view for the next page. It passes the same
     * addJsNative calls for the global plugins and the stylesheet paths already loaded in this
     * page's container, so a reused view starts with matching resources.
     */
    private void prepareWebView() {
        ArrayList<String> pluginList = lmaManager.getGlobalPluginJsList();
        ArrayList<String> jsList = new ArrayList<>();
        //js插件
        for (String pluginJsPath : pluginList) {
            jsList.add(String.format("addJsNative('%s')", pluginJsPath));
        }
        LmaWebViewCacheHolder.getInstance().prepareWebView(mMiniAppKey, jsList, mLMAContext.getContainer().getLoadedCssPaths());
    }

    /**
     * Merges page styling in two levels and then applies it. Window-level values are read first
     * with defaults. The pages entry for the current path, query removed, overrides them field by
     * field with validation. The result sets the status bar, the navigation bar, the capsule,
     * orientation-dependent visibility and margins, and the refresh view.
     */
    private void parseManifest(JSONObject epappConfig) {
        // parse
        JSONObject config = new JSONObject();
        if (epappConfig != null)
            config = epappConfig;

        JSONObject window = config.optJSONObject("window");
        int backgroundColor = Color.parseColor("#ffffff");
        String pageOrientation = "portrait";
        String navigationStyle = "default";
        String title = "";
        String navbarColor = "#3880FF";
        String pullDownRefreshIconPath = "";
        Boolean hideOptionMenu = false;
        Boolean hideMoreOption = false;
        Boolean hideCloseOption = false;

        if (window != null) {
            // A window-level navigationStyle is taken as any string. Only page-level values are
            // limited to "custom" or "default".
            navigationStyle = window.optString("navigationStyle", "default");
            // page style
            navbarColor = window.optString("navigationBarBackgroundColor", "#3880FF");
            // Values without a leading '#' are replaced with the default before parsing. For
            // example, "red" becomes #3880FF, even though Color.parseColor accepts named colours.
            if (TextUtils.isEmpty(navbarColor) || navbarColor.charAt(0) != '#') {
                navbarColor = "#3880FF";
            }
            try {
                navBarBackgroundColor = Color.parseColor(navbarColor);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                navBarBackgroundColor = Color.parseColor("#3880FF");
            }
            textStyle = window.optString("navigationBarTextStyle", "white");
            title = JOSNUtil.optString(window, "navigationBarTitleText");
            // No default is given, so a missing key yields "". The final else branch below treats
            // "" as portrait.
            pageOrientation = window.optString("pageOrientation");
            // A null result from BaseTool.toBoolean leaves the field's current value unchanged.
            // The same rule applies to the other boolean switches below.
            Boolean enablePullDown = BaseTool.toBoolean(window.opt("enablePullDownRefresh"));
            if (enablePullDown != null) {
                enablePullDownRefresh = enablePullDown;
            }
            Boolean disDeviceBack = BaseTool.toBoolean(window.opt("disableDeviceBack"));
            if (disDeviceBack != null) {
                disableDeviceBack = disDeviceBack;
            }

            Boolean hideOption = BaseTool.toBoolean(window.opt("hideOptionMenu"));
            if (hideOption != null) {
                hideOptionMenu = hideOption;
            }

            Boolean hideMoreOptionMenu = BaseTool.toBoolean(window.opt("hideMoreOptionMenu"));
            if (hideMoreOptionMenu != null) {
                hideMoreOption = hideMoreOptionMenu;
            }

            Boolean hideCloseOptionMenu = BaseTool.toBoolean(window.opt("hideCloseOptionMenu"));
            if (hideCloseOptionMenu != null) {
                hideCloseOption = hideCloseOptionMenu;
            }

            // Hiding both the more and close items hides the whole right side of the capsule.
            if (hideMoreOption && hideCloseOption) {
                hideOptionMenu = true;
            }

            // background
            String background = window.optString("backgroundColor", "#ffffff");
            try {
                backgroundColor = Color.parseColor(background);
            } catch (Exception e) {
                // An unparseable window backgroundColor falls back to white.
                backgroundColor = Color.parseColor("#ffffff");
            }
            pullDownRefreshIconPath = window.optString("pullDownRefreshIconPath");

        } else {
            // Without a window block only the bar colour and text style are reset.
            // enablePullDownRefresh and disableDeviceBack keep whatever they already held.
            navBarBackgroundColor = Color.parseColor("#3880FF");
            textStyle = "white";
        }
        JSONObject pages = config.optJSONObject("pages");
        //如果是子包模式，需要获取当前id的path
        String pagePath = mSubPathWithQuery;
        if (!TextUtils.isEmpty(pagePath)) {
            // Drops the query before the pages lookup. For example, "pages/index?id=3" becomes
            // "pages/index".
            pagePath = Uri.parse(pagePath).getPath();
        }
        // overwrite page style, 子包模式下，读取当前id的path
        if (pages != null && pages.has(pagePath)) {
            JSONObject pageConfig = pages.optJSONObject(pagePath);
            if (pageConfig != null) {
                String value;
                //page
                if (pageConfig.has("navigationStyle")) {
                    value = pageConfig.optString("navigationStyle", "");
                    // Other page-level values are ignored and the window-level style stays.
                    if ("custom".equals(value) || "default".equals(value)) {
                        navigationStyle = value;
                    }
                }
                if (pageConfig.has("navigationBarBackgroundColor")) {
                    value = pageConfig.optString("navigationBarBackgroundColor", "");
                    if (!TextUtils.isEmpty(value)) {
                        // A page-level colour needs a leading '#'. A parse failure is logged and
                        // the previous colour is kept.
                        if (value.charAt(0) == '#') {
                            try {
                                navBarBackgroundColor = Color.parseColor(value);
                            } catch (Exception e) {
                                LogUtils.e("LMAGMU", e.getMessage());
                            }
                        }
                    }
                }
                if (pageConfig.has("navigationBarTextStyle")) {
                    value = pageConfig.optString("navigationBarTextStyle", "");
                    if ("white".equals(value) || "black".equals(value)) {
                        textStyle = value;
                    }
                }
                if (pageConfig.has("navigationBarTitleText")) {
                    value = JOSNUtil.toString(pageConfig, "navigationBarTitleText");
                    // JOSNUtil.toString returning null keeps the window-level title.
                    if (value != null) {
                        title = value;
                    }
                }
                if (pageConfig.has("pageOrientation")) {
                    value = pageConfig.optString("pageOrientation", "");
                    // Only these three values override the window-level orientation.
                    if ("landscape".equals(value)
                            || "portrait".equals(value) || "auto".equals(value)) {
                        pageOrientation = value;
                    }
                }
                if (pageConfig.has("enablePullDownRefresh")) {
                    Boolean enablePullDown = BaseTool.toBoolean(pageConfig.opt("enablePullDownRefresh"));
                    if (enablePullDown != null) {
                        enablePullDownRefresh = enablePullDown;
                    }
                }
                if (pageConfig.has("disableDeviceBack")) {
                    Boolean disDeviceBack = BaseTool.toBoolean(pageConfig.opt("disableDeviceBack"));
                    if (disDeviceBack != null) {
                        disableDeviceBack = disDeviceBack;
                    }
                }
                //backgroundcolor
                if (pageConfig.has("backgroundColor")) {
                    String background = pageConfig.optString("backgroundColor", "#ffffff");
                    try {
                        // A page-level parse failure keeps the background colour chosen so far.
                        backgroundColor = Color.parseColor(background);
                    } catch (Exception e) {
                        // color parse error
                        e.printStackTrace();
                    }
                }

                if (pageConfig.has("pullDownRefreshIconPath")) {
                    pullDownRefreshIconPath = pageConfig.optString("pullDownRefreshIconPath");

                }
            }
        }
        // apply
        if ("black".equals(textStyle)) {
            setStausBarTextColor(Color.BLACK);
        } else {
            setStausBarTextColor(Color.WHITE);
        }

        getNavigationBar().setTextStyle(textStyle);
        // 按钮设置
        mNavBarControlView.setTextStyle(textStyle);

        if (hideOptionMenu) {
            mNavBarControlView.getRightLayout().setVisibility(View.GONE);
        } else {
            mNavBarControlView.getRightLayout().setVisibility(View.VISIBLE);
            // When the capsule is visible, its single-button layout follows the separate more and
            // close hide flags.
            mNavBarControlView.setSingleNavBarControlStyle(textStyle, hideMoreOption, hideCloseOption);
        }

        setStausBarColor(navBarBackgroundColor);
        getNavigationBar().getRootLayout().setBackgroundColor(navBarBackgroundColor);
        getNavigationBar().getTitleView().setText(title);
        // 设置标题
        mLMAContext.setTag("lma_native_title", title);
        mNavBarStyle = navigationStyle;

        // Landscape hides the status bar for both navigation styles. The capsule gets a 9 dp top
        // and 14 dp right margin, which at density 2 is 18 px and 28 px.
        if ("landscape".equals(pageOrientation)) {
            if ("custom".equals(navigationStyle)) {
                //没有导航栏模式 横屏
                getNavigationBar().setVisibility(View.GONE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(true);
            } else {
                //屏幕方向横屏的情况下，为了给别的设备适配，都隐藏statusBar
                getNavigationBar().setVisibility(View.VISIBLE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(true);
            }
            float density = getResources().getDisplayMetrics().density;
            int dpToPxMarginRight = (int) (14 * density);
            int dpToPxMarginTop = (int) (9 * density + 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
            params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
            mNavBarControlView.setLayoutParams(params);
        } else if ("auto".equals(pageOrientation)) {
            //设置自动适应屏幕
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            //横屏
            if (screenHeight <= screenWidth) {
                if ("custom".equals(navigationStyle)) {
                    //没有导航栏模式 横屏
                    getNavigationBar().setVisibility(View.GONE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(true);
                } else {
                    //屏幕方向横屏的情况下，为了给别的设备适配，都隐藏statusBar
                    getNavigationBar().setVisibility(View.VISIBLE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(true);
                }
                float density = getResources().getDisplayMetrics().density;
                int dpToPxMarginRight = (int) (14 * density);
                int dpToPxMarginTop = (int) (9 * density + 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
                params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
                mNavBarControlView.setLayoutParams(params);
            } else { //竖屏
                if ("custom".equals(navigationStyle)) {
                    //没有导航栏模式 竖屏
                    getNavigationBar().setVisibility(View.GONE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(false);
                    setImmersiveMode(true);
                } else {
                    getNavigationBar().setVisibility(View.VISIBLE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(false);
                }
                // Portrait places the capsule 9 dp below the status bar with no right margin. At
                // density 3 with a 72 px status bar, the top margin is 27 + 72 = 99 px.
                float density = getResources().getDisplayMetrics().density;
                int dpToPxMarginRight = (int) (0 * density);
                int dpToPxMarginTop = (int) (9 * density) + getBaseLayout().getStatusBarHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
                params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
                mNavBarControlView.setLayoutParams(params);
            }
        } else {
            // Any other orientation value, including "" and "portrait", gets the portrait layout.
            if ("custom".equals(navigationStyle)) {
                //没有导航栏模式 竖屏
                getNavigationBar().setVisibility(View.GONE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(false);
                setImmersiveMode(true);
            } else {
                getNavigationBar().setVisibility(View.VISIBLE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(false);
            }
            float density = getResources().getDisplayMetrics().density;
            int dpToPxMarginRight = (int) (0 * density);
            int dpToPxMarginTop = (int) (9 * density + getBaseLayout().getStatusBarHeight());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
            params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
            mNavBarControlView.setLayoutParams(params);
        }

        //应用页面widget的style
        setRefreshViewStyle(lmaManager.getLmaManifestData().getBackgroundTextStyle(pagePath));
        // pullDown enable/disable
        mRefreshView.enablePullDown(enablePullDownRefresh);
        mRefreshView.setBGColor(backgroundColor);
        // The custom pull-down icon path is resolved against the mini app's root path.
        mRefreshView.setPullDownIconPath(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey), pullDownRefreshIconPath);
    }

    /**
     * Applies the same window-then-page lookup as parseManifest, but only for the orientation, and
     * maps it to a requested orientation. A window block without pageOrientation yields "" and a
     * missing window block yields "portrait", and both end as portrait.
     */
    private void parseManifestScreenOrientation(JSONObject epappConfig) {
        // parse
        JSONObject config = new JSONObject();
        if (epappConfig != null)
            config = epappConfig;

        JSONObject window = config.optJSONObject("window");
        String pageOrientation = window != null ? window.optString("pageOrientation") : "portrait";

        JSONObject pages = config.optJSONObject("pages");
        String pagePath = mSubPathWithQuery;
        if (!TextUtils.isEmpty(pagePath)) {
            pagePath = Uri.parse(pagePath).getPath();
        }
        if (pages != null && pages.has(pagePath)) {
            JSONObject pageConfig = pages.optJSONObject(pagePath);
            if (pageConfig != null && pageConfig.has("pageOrientation")) {
                String value = pageConfig.optString("pageOrientation", "");
                if ("landscape".equals(value)
                        || "portrait".equals(value) || "auto".equals(value)) {
                    pageOrientation = value;
                }
            }
        }

        if ("landscape".equals(pageOrientation)) {
            // "landscape" allows either landscape direction by sensor, and "auto" follows the
            // user's rotation setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("auto".equals(pageOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The title button hook only re-reads lma_key from the intent and enters XUI mode. The actual
     * button listeners are wired in onInitPage.
     */
    @Override
    protected void setTitleButtonClickListener() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("lma_key")) {
            mMiniAppKey = b.getString("lma_key");
        }
        HybridCore.getInstance().enterXUIMode(mMiniAppKey);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent is marked with isFromNotifacation=true before the base class sees it.
        // An empty bundle is created when the intent has no extras.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isFromNotifacation", true);
        intent.putExtras(bundle);
        super.onNewIntent(intent);

    }

    @Override
    public void pageOut() {
        if (isQuitMiniApp) {
            overridePendingTransition(R.anim.hlma_miniapp_hold,//进场动画
                    R.anim.hlma_miniapp_exit);// 退场动画
        } else {
            super.pageOut();
        }
    }

    /**
     * Finds the splash page and the bridge, decides whether the page runs in the host process, and
     * announces it through the host page manager or the multi-process JS API. It then loads the
     * page resources and wires the cookie, back, more and close handling.
     */
    @Override
    protected void onInitPage() {
        LogUtils.d("miniapp_debug", "sub activity on initpage!-" + mPageId);
        mBaseActivity = MiniAppInfo.getConfig(mMiniAppKey).optString("splashPage");
        mBridge = LMAJSCoreManager.getInstance().getBridge(mMiniAppKey);
        if (mBridge != null) {
            isInMain = mBridge.getAppInfo().getDynamicConfig().optBoolean("lmainmain", false);
        }
        if (isInMain) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).showPage(mPageId);
        } else {
            // showPage is sent now if the multi-process API is available, and again from the
            // onBind callback registered under mPageId. Calls are skipped whenever the bridge or
            // its API is null.
            LMAJSCoreManager.getInstance().setMultiProcessOnBind(mPageId, new IMultiProcessOnBind() {
                @Override
                public void onBind() {
                    try {
                        if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                            mBridge.getMultiProcessJSAPI().showPage(mMiniAppKey, mBaseActivity + getComponentName().toShortString());
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                    mBridge.getMultiProcessJSAPI().showPage(mMiniAppKey, mBaseActivity + getComponentName().toShortString());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (lmaManager.isSubPackMode()) {
            //如果是子包模式，注册下载callback，进行子包判断和加载
            lmaManager.getLmaSubPackManager().loadSubPackResource(mMiniAppKey, pagePath, new LMASubPackManager.CallBack() {
                @Override
                public void onLoadStart() {
                    // The loading toast uses Integer.MAX_VALUE ms, about 24.8 days, so in practice
                    // it stays until hideToast runs in onLoadFinish.
                    showToast("加载中", Integer.MAX_VALUE, false, "big_Loading");
                }

                @Override
                public void onLoadFinish(int code, boolean isSubPackExit, String sourcePath) {
                    hideToast();
                    // Code 0 means the sub-package resources are ready. Any other code shows the
                    // error page, whose reload button calls reloadSubPack.
                    if (code == 0) {
                        loadUrlCssAndSendEvent(isSubPackExit, sourcePath);
                    } else {
                        showErrorPage();
                    }
                }
            });
        } else {
            // Without sub-packages the page is loaded as if the sub-package were already present,
            // with an empty source path, so no sub-package script or stylesheet is added.
            loadUrlCssAndSendEvent(true, "");
        }

        // APP State listener
        setAPPStateListener();
        GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptCookie(true);// 允许接受Cookie

        // On API 21+ mixed HTTP/HTTPS content is always allowed and third-party cookies are
        // accepted for this web view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptThirdPartyCookies(mWebView, true);
        }
        //webview的back事件
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_UP of the back key is consumed. The DOWN event returns false and
                // passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && KeyEvent.ACTION_UP == event.getAction()) {
                    if (!disableDeviceBack && getHeader() != null) {
                        onBackButtonClicked(getHeader().getBackBtn());
                    }
                    return true;
                }

                return false;
            }

        });
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //防止快速重复点击
                v.setEnabled(false);
                onBackButtonClicked(v);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 300);

            }
        });

        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In program mode the close button does nothing.
                if (lmaManager.isMiniApppProgramMode()) {
                    return;
                }
                HybridCore.getInstance().exitXUIMode();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                JSONObject minappConfig = MiniAppInfo.getConfig(mMiniAppKey);
                int lmajumpscene = minappConfig.optInt("lmajumpscene");
                String fromAppId = minappConfig.optString("fromAppId");
                // A mini app opened from another one with scene 1037 returns to that caller, with
                // the extraData cleared.
                if (!TextUtils.isEmpty(fromAppId) && lmajumpscene == 1037) {
                    //从哪个小程序打开的，返回当前小程序后做返回操作
                    mKeepExtraData = false;
                    navigateBackMiniapp(null);
                } else {
                    if (isInMain) {
                        miniappInMainPageOutWithAnim();
                    } else {
                        //设置应用在后台运行
                        if (Build.VERSION.SDK_INT <= 27) {
                            ActivityManager activityManager = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
                            int TaskId = 0;
                            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(30);
                            for (int i = 0; i < runningTaskInfos.size(); i++) {
                                if (!runningTaskInfos.get(i).baseActivity.getShortClassName().contains("LMA")) {
                                    TaskId = runningTaskInfos.get(i).id;
                                    break;
                                }
                            }
                            activityManager.moveTaskToFront(TaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                        } else {
                            moveTaskToBack(true);
                        }
                        if (!animationType.equals("right")) {
                            overridePendingTransition(R.anim.hlma_miniapp_hold,//进场动画
                                    R.anim.hlma_miniapp_exit);// 退场动画
                        }
                    }

                }
            }
        });
        //初始化，是否可以显示返回按钮
        int pageCount = HybridCore.getInstance().getPageManager().getPageCount();
        if (pageCount > 1) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.GONE);
        }
    }

    //退出小程序
    private void miniappInMainPageOutWithAnim() {
        // Each anim_type maps to an exit animation that mirrors its entry. "top" leaves through
        // in_bottom/out_top, "bottom" through in_top/out_bottom and "left" through
        // in_right/out_left. "right", an empty string and any unknown value fall through to
        // clearAllPages without an animation pair.
        int i;
        switch (animationType) {
            case "left":
                i = 3;
                break;
            case "top":
                i = 0;
                break;
            case "right":
                i = 1;
                break;
            case "bottom":
                i = 2;
                break;
            default:
                i = -1;
        }
        switch (i) {
            case 0:
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).backWithAnim(-1, R.anim.hlma_activity_in_bottom, R.anim.hlma_activity_out_top);
                break;
            case 1:
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).clearAllPages();
                break;
            case 2:
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).backWithAnim(-1, R.anim.hlma_activity_in_top, R.anim.hlma_activity_out_bottom);
                break;
            case 3:
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).backWithAnim(-1, R.anim.hlma_activity_in_right, R.anim.hlma_activity_out_left);
                break;
            default:
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).clearAllPages();
                break;
        }
    }

    //加载模板页、页面插件资源和样式，并发送页面加载与尺寸事件
    private void loadUrlCssAndSendEvent(boolean isSubPackExit, String sourcePath) {
        // The template URL is loaded only when one is known and the view has not already finished
        // loading a preloaded template.
        if (!TextUtils.isEmpty(parseUrlfromGmu()) && !lmaView.isPreloadTemplateFinish()) {
            loadUrl(mUrl);
        }
        // parse page plugin resources
        ArrayList<String> cssList = new ArrayList<String>();
        // Page plugin resources: .js files are injected immediately, .css files are collected, and
        // other extensions are ignored.
        ArrayList<String> pageResourceList = lmaManager.parsePagePluginResource(pagePath);
        if (pageResourceList != null) {
            for (String path : pageResourceList) {
                if (path.endsWith(".js")) {
                    mLMAContext.getContainer().evaluatePluginJavaScript(String.format("addJsNative('%s')", path));
                } else if (path.endsWith(".css")) {
                    cssList.add(path);
                }
            }
        }
        ArrayList<String> globalPluginCssList = lmaManager.getGlobalPluginCssList();
        if (globalPluginCssList.size() > 0) {
            cssList.addAll(globalPluginCssList);
        }
        String wxssPath = "";
        // Without source file data the app stylesheet path stays empty, but it is still added to
        // the list.
        if (lmaManager.getLmaSourceFileData() != null) {
            wxssPath = lmaManager.getLmaSourceFileData().getMiniappSourceRootPath() + "/app.miniapp.css";
        }
        //子包加载一次
        if (lmaManager.isSubPackMode() && !isSubPackExit) {
            final LMASubPackManager pkgManager = lmaManager.getLmaSubPackManager();
            LMABridgeEventManager lmaBridgeEventManager = LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey);
            String subPackRootPath = pkgManager.getSubPackRootPath(pagePath);
            if (!lmaBridgeEventManager.hasSubAppMiniAppJsLoaded(subPackRootPath)) {
                lmaBridgeEventManager.loadSubAppMiniappJs(subPackRootPath, pkgManager.getSubMiniAppJsBySourcePath(sourcePath));
            }
            //子包的样式路径，同时把小程序的样式也传进来添加进去
            String subPkgCssPath = pkgManager.getSubCssPathBySourcePath(sourcePath);
            cssList.add(wxssPath);
            cssList.add(subPkgCssPath);
            mLMAContext.getContainer().loadCss(cssList.toArray(new String[0]));
        } else{
            // Without a sub-package the order is page plugin CSS, global plugin CSS, then app CSS.
            cssList.add(wxssPath);
            mLMAContext.getContainer().loadCss(cssList.toArray(new String[0]));
        }
        //输出日志到vConsole
        mLMAContext.getContainer().loadAllLogsToVConsole();

        //发送页面加载事件
        if (LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey) != null) {
            // The navigate event carries the path with its query. The resize event that follows
            // reports the current orientation and sizes.
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendNavigate(mSubPathWithQuery,mPageId);
        }

        //发送横竖屏切换事件 宽高信息
        int orientation = getOrientation();
        sendReSizeEvent(orientation);
    }

    private void showErrorPage() {
        if (errorWebView == null) {
            errorWebView = lmaManager.getLmaSubPackManager().createErrorWebView(this, new LMASubPackManager.OnReloadListener() {
                @Override
                public void onReloadClick() {
                    reloadSubPack();
                }
            });
            mLayout.addView(errorWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            errorWebView.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorPage() {
        if (errorWebView != null && errorWebView.isShown()) {
            errorWebView.setVisibility(View.GONE);
        }
    }

    private void reloadSubPack() {
        // Retries the sub-package download from the error page. On success it hides the error
        // page, loads the resources and also sends page-appear for the current path and page id.
        lmaManager.getLmaSubPackManager().loadSubPackResource(mMiniAppKey, pagePath, new LMASubPackManager.CallBack() {
            @Override
            public void onLoadStart() {
                showToast("加载中", Integer.MAX_VALUE, false, "loading");
            }

            @Override
            public void onLoadFinish(int code, boolean isSubPackExit, String sourcePath) {
                hideToast();
                if (code == 0) {
                    hideErrorPage();
                    loadUrlCssAndSendEvent(isSubPackExit, sourcePath);
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnPageAppear(mSubPathWithQuery,mLMAContext.getPageInfo().getId());
                } else {
                    showErrorPage();
                }
            }
        });
    }


    /**
     * 收到RELOAD_MINIAPP广播时重新加载小程序页面
     */
    public void reloadMiniapp() {
        // Destroys the current context and takes a preloaded view or builds a new one, then
        // rewires the load and native callbacks. It swaps the view into the refresh container and
        // reloads the template and stylesheets. When a bridge is bound, it sends mini app show,
        // navigate and resize events again.
        LogUtils.d("miniapp_debug", "sub activity reloadMiniapp!");
        //先销毁之前的
        if (mLMAContext != null) {
            mLMAContext.destroy();
            mLMAContext = null;
        }

        if (LmaWebViewCacheHolder.getInstance().isHasPreloadWebview() && !"1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey))) {
            lmaView = LmaWebViewCacheHolder.getInstance().acquireWebViewInternal(this, mMiniAppKey);
            mLMAContext = lmaView.getBindContext();
            mLMAContext.setAppID(mMiniAppKey);
            mLMAContext.setPageContext(this);
        } else {
            mLMAContext = new LMAContext();
            mLMAContext.setAppID(mMiniAppKey);
            mLMAContext.createInstance(this, null);
            lmaView = new LMAView();
            lmaView.bindLiteAppContext(mLMAContext);
            //加载全局插件js
            for (String pluginJsPath : lmaManager.getGlobalPluginJsList()) {
                lmaView.evaluatePluginJavaScript(String.format("addJsNative('%s')", pluginJsPath));
            }
        }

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
            public void handleBackButtonEventCallBack(String backHandler) {
                handleBackButtonEvent("true".equals(backHandler));
            }

            @Override
            public void reloadCurrentPage() {
                LMAActivity.this.reloadCurrentPage();
            }
        });
        mWebView = lmaView.getWebView();
        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setPath(mUrl);
        pageDetail.setId(mPageId);
        mLMAContext.setPageInfo(pageDetail);
        // The new view is attached only if the refresh view has a child at index 1, which is cast
        // to LinearLayout. Otherwise the view stays detached.
        if (mRefreshView.getChildAt(1) != null) {
            ((LinearLayout) mRefreshView.getChildAt(1)).removeAllViews();
            ((LinearLayout) mRefreshView.getChildAt(1)).addView(lmaView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRefreshView.setRealScrollView(mWebView.getInflateView());

        if (!TextUtils.isEmpty(parseUrlfromGmu()) && !lmaView.isPreloadTemplateFinish()) {
            loadUrl(mUrl);
        }
        // Stylesheets here are the global plugin CSS followed by app.miniapp.css under the mini
        // app's root path.
        ArrayList<String> cssList = new ArrayList<>();
        ArrayList<String> globalPluginCssList = lmaManager.getGlobalPluginCssList();
        if (globalPluginCssList.size() > 0) {
            cssList.addAll(globalPluginCssList);
        }
        String wxssPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey) + "/app.miniapp.css";
        cssList.add(wxssPath);
        mLMAContext.getContainer().loadCss(cssList.toArray(new String[0]));
        GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptCookie(true);// 允许接受Cookie

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptThirdPartyCookies(mWebView, true);
        }
        //webview的back事件
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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

        JSONObject minappConfig = MiniAppInfo.getConfig(mMiniAppKey);
        // The scene defaults to 1000 when missing. Referrer info is passed both as an object,
        // which may be null, and as a string that falls back to "{}".
        int lmajumpscene = minappConfig.optInt("lmajumpscene", 1000);
        JSONObject jumpreferrerInfo = minappConfig.optJSONObject("lmajumpreferrerInfo");
        JSONObject jumpquery = minappConfig.optJSONObject("lmajumpquery");
        String referrerInfo = "{}";
        if (jumpreferrerInfo != null) {
            referrerInfo = jumpreferrerInfo.toString();
        }
        if (mBridge != null) {
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppShow(mSubPathWithQuery, lmajumpscene, jumpquery, "", mPageId, jumpreferrerInfo, referrerInfo);
            //输出日志到vConsole
            mLMAContext.getContainer().loadAllLogsToVConsole();
            //发送页面加载事件
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendNavigate(mSubPathWithQuery,mPageId);
            //发送横竖屏切换事件 宽高信息
            int orientation = getOrientation();
            sendReSizeEvent(orientation);
        }
    }

    /**
     * Returns the cached mUrl if set. Otherwise it composes a URL from startPage in mInputParam
     * with mGmuConfig and caches it on success. It returns null when there are no input parameters
     * or composing fails.
     */
    public String parseUrlfromGmu() {
        if (!TextUtils.isEmpty(mUrl)) {
            return mUrl;
        }
        if (mInputParam == null) {
            return null;
        }
        String startPage = mInputParam.optString("startPage");
        String ret = mWebView.composeUrl(startPage, mGmuConfig);
        if (ret != null) {
            mUrl = ret;
            return ret;
        }
        return null;
    }

    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        mUrl = url;
        // Non-file URLs load the bundled asset miniapp/template.html with the part before
        // "/template.html" as base URL. For example, ".../app/template.html" gives a base of
        // ".../app", against which relative resources resolve. Such a URL without "/template.html"
        // makes indexOf return -1 and substring throw.
        if (!mUrl.startsWith("file://")) {
            String baseUrl = mUrl.substring(0, mUrl.indexOf("/template.html"));
            mWebView.loadDataWithBaseURL(baseUrl, GmuUtils.readFileFromAssets(this, "miniapp/template.html"),
                    "text/html", "utf-8", null);
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("miniapp_debug", "sub activity on resume!-" + mPageId);
        // XUI mode is entered only once a context exists.
        if (mLMAContext != null) {
            HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        }
        final JSONObject minapp = MiniAppInfo.getConfig(mMiniAppKey);
        if (minapp != null) {
            String newminiappid = minapp.optString("lmajumpto");
            boolean openbyminiapp = minapp.optBoolean("openbyminiapp");
            // If the config says this app was opened by another mini app, or has a lmajumpto
            // target together with openbyapp, the config is written back and the page manager
            // receives backForward(99).
            if (openbyminiapp || (!TextUtils.isEmpty(newminiappid) && minapp.optBoolean("openbyapp"))) {
                MiniAppInfo.setConfig(mMiniAppKey, minapp);
                HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).backForward(99);
            }
        }
        mLMAContext.getContainer().loadAllLogsToVConsole();
        if (mBridge != null) {
            // Page-appear is sent on every resume while a bridge is bound. The screen-on flag,
            // brightness, monitor and capture effect are then applied again from current settings.
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnPageAppear(mSubPathWithQuery,mLMAContext.getPageInfo().getId());
            LogUtils.d("miniapp_debug", "sub activity send page appear!-" + mPageId);
        }
        setScreenOnOff();
        setScreenBrightness();
        showPerMonitor();

        LmaManager.getInstance(mMiniAppKey).setVisualEffectOnCapture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("miniapp_debug", "sub activity on pause!-" + mPageId);
        if (mBridge != null) {
            LogUtils.d("miniapp_debug", "sub activity on pause!isFinishing:" + isFinising);
            // During a prepareToClose-driven close, page-disappear is skipped. finish then sends
            // navigate-back instead.
            if (!isFinising) {
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnPageDisappear(mLMAContext.getPageInfo().getId());
            }
        }
        mLMAContext.getContainer().hideVConsole();
        // XUI mode is left through the host or the multi-process API, matching how onInitPage
        // showed the page.
        if (isInMain) {
            HybridCore.getInstance().exitXUIMode();
        } else {
            try {
                if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                    mBridge.getMultiProcessJSAPI().exitXUIMode();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On every focus gain, the valid screen size is stored as strings in HybridCore config,
        // which getWindowSize reads before the first focus. The input display adapter is also
        // registered again.
        if (hasFocus) {
            //获取全屏尺寸，区分全面屏机和非全面屏机
            int[] wh = BaseTool.getValidSize(this);
            HybridCore.getInstance().writeConfig("realwidth", "" + wh[0]);
            HybridCore.getInstance().writeConfig("realheight", "" + wh[1]);
            registerInputDisplayAdapter();
            if (!hasWindowFocused) {
                hasWindowFocused = true;
            }

        }
    }

    @Override
    public void prepareToClose() {
        super.prepareToClose();
        LogUtils.d("miniapp_debug", "sub activity prepareToClose!-" + mPageId);
        isFinising = true;
    }

    @Override
    public void finish() {
        LogUtils.d("miniapp_debug", "sub activity finish!-" + mPageId);
        super.finish();
        if (mBridge != null) {
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendNavigateBack(mSubPathWithQuery,mLMAContext.getPageInfo().getId(), "");
            LogUtils.d("miniapp_debug", "sub activity send navigate back!-" + mPageId);
        }
        if (isInMain) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).hidePage(mPageId);
        } else {
            try {
                if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                    mBridge.getMultiProcessJSAPI().hidePage(mMiniAppKey, mBaseActivity + getComponentName().toShortString());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (isQuitMiniApp) {
            overridePendingTransition(R.anim.hlma_miniapp_hold,//进场动画
                    R.anim.hlma_miniapp_exit);// 退场动画
        }
        isCloseFromRecent = false;
        // 注销刷新广播
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);
        hideToast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d("miniapp_debug", "sub activity on destroy!-" + mPageId);
        hideMenu();
        if (mLMAContext != null) {
            mLMAContext.destroy();
        }

        if (isCloseFromRecent) {
            HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);
            hideToast();
            // Full teardown happens only when finish() never ran. The key "multiload" and an empty
            // key skip the bridge disposal and page-manager removal, but native plugins are
            // cleared in every case.
            if (!TextUtils.isEmpty(mMiniAppKey) && !"multiload".equals(mMiniAppKey)) {
                if (mBridge != null) {
                    mBridge.disposeInstance();
                }
                //clean apppagemanager
                PageManager removePageManager = HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);
                if (removePageManager != null) {
                    removePageManager.clearAllPages();
                }
            }
            NativePluginManager.getInstance().clear();
        }
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        // 注销刷新广播
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }

        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

    }


    /**
     * The app-state callback registered here is removed again in finish, or in onDestroy when
     * finish never ran.
     */
    private void setAPPStateListener() {
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
    }

    @Override
    public void onBackButtonClicked(View v) {
        // If the web view's first child is an IWebviewInterface with history, back navigates
        // inside it. Otherwise back goes through handleBackButtonEvent(false) and the extraData
        // for the caller is cleared.
        View view = mWebView.getChildAt(0);
        if (view instanceof IWebviewInterface) {
            int count = mWebView.getChildCount();
            IWebviewInterface webview = (IWebviewInterface) view;
            if (count >= 1 && webview != null && webview.canGoBack()) {
                webview.goBack();
                return;
            }
        }
        handleBackButtonEvent(false);
        mKeepExtraData = false;
    }

    /**
     * 监听返回键，直接使用super方法会关闭小程序
     */

    @Override
    public void onBackPressed() {
        // With disableDeviceBack set, the hardware back press is swallowed.
        if (!disableDeviceBack) {
            super.onBackPressed();
        }
    }

    /**
     * 监听横竖屏切换
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the status bar and the capsule margins are updated here, with the same values
        // parseManifest uses. Navigation bar visibility is not changed. Any open menu is hidden,
        // and mOriL receives newConfig.orientation.
        super.onConfigurationChanged(newConfig);

        //屏幕方向横屏的情况下，为了给别的设备适配，都隐藏statusBar
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        //横屏
        if (screenHeight <= screenWidth) {
            setStatusBarHidden(true);
            float density = getResources().getDisplayMetrics().density;
            int dpToPxMarginRight = (int) (14 * density);
            int dpToPxMarginTop = (int) (9 * density + 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
            params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
            mNavBarControlView.setLayoutParams(params);
        } else {
            if ("custom".equals(mNavBarStyle)) {
                //没有导航栏模式 竖屏
                setStatusBarHidden(false);
                setImmersiveMode(true);
            } else {
                setStatusBarHidden(false);
            }
            float density = getResources().getDisplayMetrics().density;
            int dpToPxMarginRight = (int) (0 * density);
            int dpToPxMarginTop = (int) (9 * density) + getBaseLayout().getStatusBarHeight();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavBarControlView.getLayoutParams();
            params.setMargins(0, dpToPxMarginTop, dpToPxMarginRight, 0);
            mNavBarControlView.setLayoutParams(params);
        }
        hideMenu();
        if (mOriL != null) {
            mOriL.onOrientationChanged(newConfig.orientation);
        }
    }

    /**
     * First attaches a keyboard watcher that gives focus back to the web view when the keyboard
     * closes. The decision is posted to the web view's queue and dropped unless the page state is
     * enabled. The order is: force goes to base back, then web view history, then the unload
     * alert, then base back.
     */
    public void handleBackButtonEvent(final boolean force) {
        if (getActivity() != null) {
            SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(getActivity().getWindow().getDecorView(), getActivity());
            softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                }

                @Override
                public void onSoftKeyboardClosed() {
                    if (mWebView != null) {
                        mWebView.setFocusableInTouchMode(true);
                        mWebView.requestFocus();
                    }
                }
            });
        }
        mWebView.post(new Runnable() {
            @Override
            public void run() {

                if (!isStateEnable()) {
                    //not resume then return
                    return;
                }

                if (force) {
                    if (getHeader() != null) {
                        LMAActivity.super.onBackButtonClicked(getHeader().getBackBtn());
                    }
                } else if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else if (enableAlertBeforeUnload) {
                    showBackAlertDialog();
                } else {
                    if (getHeader() != null) {
                        LMAActivity.super.onBackButtonClicked(getHeader().getBackBtn());
                    }
                }
            }
        });
    }

    @Override
    public void registerInputDisplayAdapter() {
        super.registerInputDisplayAdapter();
        //绑定键盘高度的adapter
        getSoftInputAdapter().setKeyBoardStateListener(new IKeyBoardHeightChanged() {
            @Override
            public void onChanged(int height) {
                if (mBridge != null) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Keyboard height is converted from px to dp with rounding. At density 2.625,
                    // 840 px gives 320.5, which becomes 320.
                    int yValue = (int) (height / dm.density + 0.5);
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnKeyboardHeightChange(mPageId, yValue);
                }
            }
        });
        getSoftInputAdapter().setWindowSizeChangedListener(new IWindowSizeChanged() {
            // Any window size change resends the resize event with the current orientation.
            @Override
            public void onChanged(int maxWidth, int maxHeight) {
                int orientation = getOrientation();
                sendReSizeEvent(orientation);
            }
        });
    }

    /**
     * 刷新webview，重载当前页面
     */
    public void reloadCurrentPage() {
        // Posted to the web view, so the template reload runs on its thread after pending work. It
        // reloads whatever mUrl holds at that moment.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(mUrl);
            }
        });
    }


    /****************************************************/
    //JSBridge

    @Override
    public LMANavBarLayout getNavigationBar() {
        return mHeader;
    }

    @Override
    public LMAHomeButtonView getHomeButtonView() {
        return null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Computes the page size reported to JS. Width and height are swapped whenever the
     * configuration is not portrait. For the default style, the status bar height in dp and 47 are
     * subtracted: a 360x780 size with a 72 px status bar at density 3 gives 780 - 24 - 47 = 709.
     * The custom style keeps the full height.
     */
    public JSONObject getWindowSize() {
        int statusBarHeight = 0;
        int otherHeight = "custom".equals(mNavBarStyle) ? 0 : 1;
        int displayWidth;
        int displayHeight;
        if (hasWindowFocused) {
            int[] wh = BaseTool.getValidSize(this);
            displayWidth = wh[0];
            displayHeight = wh[1];
        } else {
            // Before the first focus, values stored by onWindowFocusChanged are parsed. If nothing
            // is stored yet, Integer.valueOf throws NumberFormatException.
            displayWidth = Integer.valueOf(HybridCore.getInstance().readConfig("realwidth"));
            displayHeight = Integer.valueOf(HybridCore.getInstance().readConfig("realheight"));
        }
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            int tmpWidth = displayWidth;
            displayWidth = displayHeight;
            displayHeight = tmpWidth;
        }
        statusBarHeight = (int) (BaseTool.getStatusBarHeight() / getResources().getDisplayMetrics().density + 0.5);
        float pageHeight = displayHeight - (otherHeight == 0 ? 0 : statusBarHeight)
                - (otherHeight == 0 ? 0 : 47);
        float pageWidth = displayWidth;
        JSONObject result = new JSONObject();
        try {
            result.put("height", pageHeight);
            result.put("width", pageWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    public void setNavBarTextStyle(String textStyle) {
        // Only "black" and "white" are applied. Any other value leaves the bars unchanged.
        if ("black".equals(textStyle)) {
            setStausBarTextColor(Color.BLACK);
            getNavigationBar().setTextStyle(textStyle);
            mNavBarControlView.setTextStyle(textStyle);
        } else if ("white".equals(textStyle)) {
            setStausBarTextColor(Color.WHITE);
            getNavigationBar().setTextStyle(textStyle);
            mNavBarControlView.setTextStyle(textStyle);
        }
    }

    @Override
    public boolean isCached() {
        return true;
    }

    //save to MiniAppConfig

    public void save2MiniAppConfig(String field, Object value) {
        // Stores one of four style fields under mSubPathWithQuery, query included, in the copied
        // config. A missing, null or non-object entry is replaced with a new object first. Other
        // field names are ignored. A null path makes put throw, and the exception is printed with
        // nothing stored.
        if (field == null) {
            return;
        }
        try {
            if (mMiniAppConfig == null) {
                mMiniAppConfig = new JSONObject();
            }
            if (!mMiniAppConfig.has(mSubPathWithQuery) || mMiniAppConfig.isNull(mSubPathWithQuery) || !(mMiniAppConfig.opt(mSubPathWithQuery) instanceof JSONObject)) {
                mMiniAppConfig.put(mSubPathWithQuery, new JSONObject());
            }
            JSONObject page = mMiniAppConfig.getJSONObject(mSubPathWithQuery);
            switch (field) {
                case "navigationBarTitleText":
                    page.put("navigationBarTitleText", value);
                    break;
                case "navigationBarBackgroundColor":
                    page.put("navigationBarBackgroundColor", value);
                    break;
                case "navigationBarTextStyle":
                    page.put("navigationBarTextStyle", value);
                    break;
                case "backgroundColor":
                    page.put("backgroundColor", value);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public LMANavBarContorlView getNavBarControlView() {
        return mNavBarControlView;
    }

    @Override
    public void setNavBarStyle(String style) {
        this.mNavBarStyle = style;
    }

    @Override
    public void setOrientation(int orientation) {
        //-2 lock current orientation
        //-3 unlock
        if (-2 == orientation) {
            isOrientationLocked = true;
            return;
        }
        if (-3 == orientation) {
            isOrientationLocked = false;
            return;
        }
        // A lock does not change the current orientation. It only blocks further requests until -3
        // arrives.
        if (isOrientationLocked) {
            return;
        }
        setRequestedOrientation(orientation);

    }

    @Override
    public void setOrintationChangedListener(OrientationEventListener orientationEventListener) {
        this.mOriL = orientationEventListener;
    }

    @Override
    public String getMiniAppKey() {
        return mMiniAppKey;
    }


    ILMAMenuView menuView;

    @Override
    public void hideMenu() {
        // menuView is created lazily by showMenu and kept for later calls, so hiding only needs it
        // to exist.
        if (menuView != null) {
            menuView.hide();
        }
    }


    public void showMenu() {
        // A custom menu class from LMAJSCoreManager is created through its no-argument
        // constructor. If that fails or the object is not an ILMAMenuView, menuView stays null and
        // nothing is shown, and the next tap tries again. Without a custom class the default menu
        // is used.
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getCustomMenuViewClass() != null) {
                Class c = LMAJSCoreManager.getInstance().getCustomMenuViewClass();
                Object o;
                try {
                    o = c.newInstance();
                    if (o instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) o;
                        menuView.show(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
            menuView = new LMADefaultMenuView();
            menuView.show(this);
            return;
        }
        menuView.show(this);
    }

    @Override
    public void applyGmuConfigForTitleBar() {
    }

    /**
     * Posts message 1 carrying the toast parameters. A pending show message is removed first, so
     * only the latest request is shown.
     */
    public void showToast(String title, int duration, boolean mask, String image) {
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        Message msg = Message.obtain(mHandler);
        msg.what = 1;
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            obj.put("duration", duration);
            obj.put("mask", mask);
            obj.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    public void hideToast() {
        if (mHandler != null) {
            // Message 2 hides the toast. A delayed message 3 from an earlier toast is left queued
            // but has nothing to hide once the toast is gone.
            if (mHandler.hasMessages(2)) {
                mHandler.removeMessages(2);
            }
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Created during activity construction, so it runs on the main thread's looper. Message 1
     * replaces any visible toast, shows a new one in mLayout and schedules message 3 after
     * duration ms. Message 2 or 3 hides the toast. The mask flag is passed inverted to show.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 2 || msg.what == 3) {
                    if (mToastView != null) {
                        mToastView.hide();
                        mToastView = null;
                    }
                } else if (msg.what == 1) {
                    if (mToastView != null) {
                        mToastView.hide();
                        mToastView = null;
                    }
                    if (mToastView == null) {
                        mToastView = new LMAToastView(getActivity());
                        JSONObject obj = (JSONObject) msg.obj;
                        String title = obj.optString("title");
                        int duration = obj.optInt("duration");
                        boolean mask = obj.optBoolean("mask");
                        String image = obj.optString("image");
                        mToastView.show(mLayout, title, !mask, image);
                        if (mHandler.hasMessages(3)) {
                            mHandler.removeMessages(3);
                        }
                        mHandler.sendEmptyMessageDelayed(3, duration);
                    }
                }
            }
        }
    };

    public void setBackgroundColor(int bgColor) {
        if (mRefreshView != null) {
            mRefreshView.setBGColor(bgColor);
        }
    }

    public void startPullDown() {
        // Ignored while pull-down is disabled for this page, as is stopPullDown below.
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.startPullDown();
        }
    }

    public void stopPullDown() {
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.stopPullDown();
        }
    }

    //显示navbar上的loading
    public void showNavbarLoading(boolean visible) {
        if (mHeader == null) {
            return;
        }
        if (visible) {
            mHeader.getLoadingView().setVisibility(View.VISIBLE);
        } else {
            mHeader.getLoadingView().setVisibility(View.GONE);
        }
    }

    @Override
    public JSONObject getNavBarControlViewRect() {
        // After focus, the capsule's global position is converted to dp and the fixed 87x28 size
        // is added. At density 3, top 120 px and left 840 px give top 40.5 and left 280.5, so the
        // result is top 40, left 280, right 367, bottom 68. Before focus, the stored
        // nav_control_rect or null is returned.
        if (hasWindowFocused) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Rect outRect = new Rect();
            mNavBarControlView.getGlobalVisibleRect(outRect);
            int navBarControlTopPx = outRect.top;
            int navBarControlLeftPx = outRect.left;
            //获得高度密度
            float ddf = dm.density;
            float top = navBarControlTopPx / ddf + 0.5f;
            float left = navBarControlLeftPx / ddf + 0.5f;
            float right = left + 87;
            float bottom = top + 28;
            //获得View的左右边坐标
            JSONObject dynamicConfig = new JSONObject();
            try {
                dynamicConfig.put("left", (int) left);
                dynamicConfig.put("top", (int) top);
                dynamicConfig.put("right", (int) right);
                dynamicConfig.put("bottom", (int) bottom);
                dynamicConfig.put("width", 87);
                dynamicConfig.put("height", 28);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dynamicConfig;
        } else {
            if (mBridge != null && mBridge.getAppInfo() != null) {
                return mBridge.getAppInfo().getDynamicConfig().optJSONObject("nav_control_rect");
            }
            return null;
        }
    }

    @Override
    public void hideKeyboard() {
        if (getSoftInputAdapter() != null) {
            getSoftInputAdapter().hideSoftInputWindow();
        }
    }


    public void closeCurrentMiniapp() {
        //发送按钮点击事件
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clicking the close button reuses its whole handler, including the program-mode
                // no-op, on the UI thread.
                mQuitButton.performClick();
            }
        });
    }

    private void showPerMonitor() {
        MonitorHelper.showMonitor(this);
    }

    public int getOrientation() {
        int currentOrientation;
        // Returns 1 for portrait and 0 for any other configuration value, including undefined.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = 1;
        } else {
            currentOrientation = 0;
        }
        return currentOrientation;
    }

    //发送横竖屏切换事件 宽高信息
    public void sendReSizeEvent(int orientation) {
        String orientationType;
        if (orientation == 1) {
            orientationType = "portrait";
        } else {
            orientationType = "landscape";
        }
        // The payload is the valid screen width and height followed by the page width and height
        // from getWindowSize, truncated to ints by optInt.
        int[] resize_data = getReSizeData();
        if (mBridge != null) {
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendResize(mPageId, orientationType, resize_data[0], resize_data[1], resize_data[2], resize_data[3]);
        }
    }

    private int[] getReSizeData() {
        int[] realSize = BaseTool.getValidSize(this);
        int realwidth = realSize[0];
        int realheight = realSize[1];
        JSONObject jsonObject = this.getWindowSize();
        int windowWidth = jsonObject.optInt("width");
        int windowHeight = jsonObject.optInt("height");
        return new int[]{realwidth, realheight, windowWidth, windowHeight};
    }

    //添加提示
    String mEnableAlertMessage = "离开此页面";

    public void setEnableAlertBeforeUnload(boolean enable, String message) {
        enableAlertBeforeUnload = enable;
        if (!TextUtils.isEmpty(message)) {
            mEnableAlertMessage = message;
        }
    }

    private void showBackAlertDialog() {
        if (enableAlertBeforeUnload) {
            // The popover cannot be cancelled. On confirm, onBackButtonClicked posts its work to
            // the web view, so the flag is already false when that work runs, and the page closes
            // instead of showing the dialog again.
            LMAPopoverView dialog = new LMAPopoverView(this);
            // set popover content
            dialog.setContent(mEnableAlertMessage);
            dialog.showPopover();
            dialog.setCancelable(false);
            dialog.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
                @Override
                public void onCancel(JSONObject data) {

                }

                @Override
                public void onConfirm(JSONObject data) {
                    onBackButtonClicked(getHeader().getBackBtn());
                    enableAlertBeforeUnload = false;
                }

                @Override
                public void onBackButton() {

                }

            });
        }
    }

    public void setRefreshViewStyle(String textStyle) {
        //设置刷新下LOGO的颜色
        if (mRefreshView != null) {
            mRefreshView.setStyle(textStyle);
        }
    }

    public void setScreenOnOff() {
        if (getActivity() == null || mBridge == null) {
            return;
        }
        // The keep-screen-on flag changes only when lmascreenon is present and differs from the
        // window's current flag. onDeactivated writes false there, so the next resume clears the
        // flag.
        JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
        if (dynamicConfig != null && dynamicConfig.has("lmascreenon")) {
            boolean isScreenOn = dynamicConfig.optBoolean("lmascreenon");
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (isScreenOn) {
                if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            } else {
                if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        }
    }

    public void setScreenBrightness() {
        if (getActivity() == null || mBridge == null) {
            return;
        }
        JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
        if (dynamicConfig != null && dynamicConfig.has("lmascreenbrightness")) {
            // The brightness is stored as a string and parsed here. A non-numeric value throws
            // NumberFormatException out of onResume.
            float v = Float.parseFloat(dynamicConfig.optString("lmascreenbrightness"));
            ScreenUtils.changeAppBrightness(v);
        }
    }

    /**
     * Reloads only for a broadcast whose lmabridgeid matches this app's key, and only if a bridge
     * was already bound. The bridge reference is fetched again before the rebuild.
     */
    public BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RELOAD_MINIAPP".equals(intent.getAction())) {
                String appid = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(appid)) {
                    if (mBridge != null) {
                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMiniAppKey);
                        reloadMiniapp();
                    }
                }
            }
        }
    };
    //接口自己监听状态回调
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        // When the app returns to the foreground, show is sent only if this activity is its page
        // manager's current page, a bridge is bound, and the app was not opened by another mini
        // app. The scene defaults to 1000.
        @Override
        public void onActivated() {
            if (TextUtils.isEmpty(mMiniAppKey)) {
                return;
            }
            PageManager pm = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
            if (pm != null && pm.getCurrentPage() == LMAActivity.this && mBridge != null) {
                JSONObject minappConfig = MiniAppInfo.getConfig(mMiniAppKey);
                boolean open = minappConfig.optBoolean("openbyminiapp");
                if (!open) {
                    //app回到前台时通知小程序显示
                    int lmajumpscene = minappConfig.optInt("lmajumpscene", 1000);
                    JSONObject referrerInfo = minappConfig.optJSONObject("lmajumpreferrerInfo");
                    JSONObject query = minappConfig.optJSONObject("lmajumpquery");
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppShow(mSubPathWithQuery, lmajumpscene, query, "", mPageId, referrerInfo, "");
                    LogUtils.d("miniapp_debug", "sub activity send miniapp show!-" + mPageId);
                }
            }
        }

        @Override
        public void onDeactivated() {
            if (TextUtils.isEmpty(mMiniAppKey)) {
                return;
            }
            //先判断当前页面
            if (HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey) != null && HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getCurrentPage() == LMAActivity.this &&
                    mBridge != null) {
                //发送小程序隐藏事件
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppHide(mPageId);
                LogUtils.d("miniapp_debug", "sub activity send miniapp hide!-" + mPageId);
                if (mBridge != null) {
                    mBridge.getAppInfo().setDynamicConfig("lmascreenon", false);
                }
            }
        }
    };

}
