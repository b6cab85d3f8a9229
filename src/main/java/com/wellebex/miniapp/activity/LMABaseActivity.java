/*
 * Hosts one mini app in an activity and builds its chrome and tab bar from its manifest. onCreate
 * parses the launch config, and onSetContentView adds the custom header, the more/quit control,
 * the home button and the loading overlay. On the first onInitPage the package source is chosen:
 * the key's own root, a preview download, an offline package, or an update by key. Each path ends
 * in initMiniapp, which loads the manifest and hands it to parseManifest to create tab buttons and
 * pick mHomeIndex. Every tab change runs through beforeTabChange, which opens the page with
 * openGmu and redraws through updateTabBarSelection. A local broadcast receiver drives updates,
 * reloads, badges, overlay removal and script-error pages, and finish or onDestroy releases the
 * pages, the receiver and the bridge.
 */
package com.wellebex.miniapp.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAMenuView;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAErrorView;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMALoadingView;
import com.wellebex.miniapp.LMANavBarContorlView;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import com.wellebex.miniapp.util.ImageDownloader;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.inputmethod.InputMethodManager;
import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.miniapp.IMultiProcessOnBind;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.bean.LMASourceFileData;
import com.wellebex.miniapp.manager.LoadingFileContentListener;
import com.wellebex.miniapp.network.LMAUpdateManager;
import java.util.List;
import android.webkit.WebView;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.PageManager;
import java.io.File;
import java.util.Set;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.update.LMAPackManager;
import org.json.JSONArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.manager.MiniAppNavigate;
import com.wellebex.miniapp.manager.NativePluginManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;
import java.lang.reflect.Method;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.decode.ApngParser;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.miniapp.manager.LMAInterceptor;
import android.content.res.Configuration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import java.io.IOException;
import java.lang.reflect.Field;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.text.TextPaint;
import android.webkit.JavascriptInterface;
import com.wellebex.miniapp.LMAErrorDetialPage;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.ui.LMADefaultMenuView;
import com.wellebex.miniapp.util.MonitorHelper;
import com.wellebex.update.GmuOfflinePackManager;

/**
 * LMA小程序容器
 * 该页面根据配置信息(Json格式)在容器内创建TabBar, 并通过Fragment方式加载不同页面
 */
public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    /**
     * The same literal is what onActivityResult looks up, so a fragment that wants activity
     * results must be added under exactly this tag.
     */
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    /**
     * Static, so one callback is shared by every instance of this class and its subclasses, and
     * the last setTabBarCallback call replaces it for all of them.
     */
    private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;

    /**
     * Non-null only while an error page is on screen. onResume returns early while it is set, and
     * dissmissErrorPage destroys its WebView and clears the field.
     */
    LMAErrorView mErrorView;
    /**
     * The loading overlay. Null means no overlay is shown: dismissOverlayView sets it to null,
     * reloadTabs only rebuilds while it is null, and posted runnables check it before touching it.
     */
    LmaBaseLoadingView mLoadingView;
    /**
     * The more/quit control at the top right. Its position, in dp, is published to the bridge as
     * nav_control_rect.
     */
    LMANavBarContorlView mNavBarContorlView;

    /**
     * Created on first use by showMenu or supplied through setCustomMenuView. It is hidden on
     * destroy and on every configuration change.
     */
    ILMAMenuView menuView;
    /**
     * Screen width in pixels divided by the tab count, set in parseManifest. Tab widths and
     * jutting button left margins are computed from it.
     */
    private int buttonWidth;
    /**
     * Taken from homeButtonView the first time openJumpFragment succeeds. While it is VISIBLE, a
     * non-tab jump page is on top and the footer is hidden.
     */
    private ImageView mHomeButton;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    /**
     * Bound to ht's looper once a preview package download starts, so preview progress messages
     * are handled off the UI thread.
     */
    private Handler handler = null;
    /**
     * Started when a preview resource request is made. finish quits its looper and onDestroy quits
     * the thread.
     */
    private HandlerThread ht;
    /**
     * Message code that MyThreadHandler acts on; every other code, including
     * DOWNLOAD_MINIPACK_ERROR, is ignored by that handler.
     */
    private static final int DOWNLOAD_MINIPACK_SUCCESS = 111;
    private static final int DOWNLOAD_MINIPACK_ERROR = 222;
    /**
     * Taken from inputParams.standaloneMpAnimationType in onCreate and defaulting to "bottom" only
     * when inputParams exists; without it the field stays null. Any value other than "right" gets
     * the hold/exit transition when leaving.
     */
    private String animationType;
    /**
     * One JSON object per tab, copied from the manifest list with "page", "icon" and
     * "iconSelected" added. Index i matches child i of the tab bar.
     */
    private JSONObject[] mButtons = null;
    /**
     * Sized to the tab count in parseManifest, and each slot is reset to null there.
     */
    private Object[] mGmuObjects = null;
    /**
     * Sent as the page id of the onMiniAppShow event in openHomePage; it starts as null.
     */
    private String mPageId = null;
    /**
     * Tab count, 0 until parseManifest runs. Loops over tabs and the width divisions all use it,
     * so code running before the manifest is parsed sees no tabs.
     */
    private int mMenusLength = 0;
    /**
     * Text colours for the selected and unselected tab. parseManifest replaces both with the
     * manifest tabBar colours, and setTabBarStyle can change them later.
     */
    private int highLightColor = -8158333;
    private int normalColor = -1564897;
    /**
     * Created while the activity is constructed, so it posts to the main looper. It runs the 5
     * second overlay safety timers, the 800 ms delayed dismiss and the 300 ms click re-enable.
     */
    private Handler postDelayHandler = new Handler();

    /**
     * Set through setOrintationChangedListener. onConfigurationChanged passes the new
     * configuration orientation to it.
     */
    private OrientationEventListener mOriL = null;
    /**
     * Holds a tab index whose open returned -12. onMessage replays it after "onLoginSuccess"; -1
     * means nothing is pending.
     */
    private int switchTempIndex = -1;
    private TextView mTitleView;
    private ImageView mBackButton;
    /**
     * A value of "custom" makes the portrait branch of onConfigurationChanged turn immersive mode
     * on.
     */
    private String mNavBarStyle = "default";
    /**
     * Set by checkDelayDismissOverlay for landscape pages. It turns overlay removal into two
     * steps: the loading view first, then the overlay 800 ms later.
     */
    private boolean isDelayDismissLoading = false;
    /**
     * Set and cleared by setOrientation with -2 and -3. While it is set, requested orientation
     * changes are ignored.
     */
    private boolean isOrientationLocked = false;
    /**
     * Index of the tab currently open. -1 means none yet, which beforeTabChange treats as the
     * first load and which also stops a repeat open from being skipped as a same-tab click.
     */
    private int mCurrentIndex = -1;
    /**
     * Tab chosen at launch and the one the home button returns to. It is 0 unless a start page or
     * jump target matches a tab.
     */
    private int mHomeIndex = 0;
    /**
     * Page id of the open jump page, built as path plus current milliseconds. The home button and
     * reloads remove that page and set this to null.
     */
    private String mJumpToFragmentPageid = "";
    /**
     * Runtime class name, so each subclass gets its own ".lmaTab" page id prefix.
     */
    private final String CLASSNAME = this.getClass().getName();

    /**
     * Read from the "lma_key" extra in setTitleButtonClickListener. Many methods call contains or
     * startsWith on it, so it must be set before onInitPage runs.
     */
    private String mMiniAppKey = null;
    /**
     * Set in initMiniAppInfo to the input "id" or, for vhost start pages, to the key. Empty sends
     * onInitPage down the remote path.
     */
    private String mOfflineWidgetId = null;
    /**
     * Makes the package resolution in onInitPage run once per activity instance.
     */
    private boolean isFirstOnResume = true;
    /**
     * Stays true unless finish ran. onDestroy uses it to tell a removal without finish apart and
     * do the cleanup itself.
     */
    private boolean isCloseFromRecent = true;
    /**
     * Cleared while preview info is being requested, so onInitPage does not start a second preview
     * resource download.
     */
    private boolean isGetedInfo = true;
    /**
     * User name and id from the launch extras, sent with every update-by-key and info request.
     */
    private String mUserName = "";
    private String mUserId = "";
    /**
     * Cleared by the back button and by quitting back to a calling mini app. navigateBackMiniapp
     * empties the jump data when it is false and then sets it back to true.
     */
    private boolean mKeepExtraData = true;
    /**
     * The manifest tabBar.custom flag. When true, the footer and the jutting buttons stay hidden
     * even after tab changes or the home button.
     */
    private boolean customTab = false;
    /**
     * Written in onResume and onPause and read by the broadcast receiver to decide whether a
     * reload or JS-error handling can act now.
     */
    private volatile boolean isOnResume = false;
    /**
     * A tab reload that could not run yet. onResume clears it and calls reloadTabs(true).
     */
    private volatile boolean isReloadTabs = false;
    /**
     * The "edinfo" text from the last lma.jscore.excp broadcast, shown by the detail page that
     * showInfoDetail opens.
     */
    private String mLastV8ErrorMessage = "";
    // The page could not be started; tab changes are refused then (nothing in the app sets it).
    private boolean isStartException = false;
    //是否首次加载tabbar
    private boolean isFirstLoadTabbar = true;
    /**
     * True only inside switchTab(int), so beforeTabChange can tell a programmatic switch from a
     * tap and skip the click events.
     */
    private boolean isCallbySwitchTab = false;
    /**
     * Created and registered in onInitPage. finish or onDestroy unregisters it and sets the field
     * to null.
     */
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    /**
     * Replaces the base layout's header and is returned by getNavigationBar.
     */
    private LMANavBarLayout mHeader;
    /**
     * Per-key manager fetched in setTitleButtonClickListener. It holds the package type (1 to 3),
     * the source file data and the parsed manifest.
     */
    private LmaManager lmaManager;

    /**
     * Remote icon paths collected in parseManifest for getRemoteIcons. It is set to null at the
     * start of each parse and rebuilt during it.
     */
    private ArrayList<String> mIconImageList;
    /**
     * Tab bar view. parseManifest declares a local JSONObject with the same name, so it has to
     * reach this field as this.tabBar.
     */
    private TabBarGroup tabBar;
    /**
     * Jutting buttons keyed by tab index. They are added to mLayout over an ImageView placeholder
     * in the bar, so clearing the bar does not remove them.
     */
    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;
    /**
     * One badge slot per tab, created in parseManifest. Only the badge broadcasts fill its
     * entries.
     */
    private BadgeRedView[] mRedPointView;
    /**
     * The tag set in parseManifest carries the tab index. setChecked then goes through the tab bar
     * listener, which is beforeTabChange.
     */
    private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int index = (Integer) v.getTag();
                tabBar.setChecked(index);
            }
        }
    };
    /**
     * Added to the base layout in onSetContentView. openJumpFragment takes mHomeButton from it.
     */
    private LMAHomeButtonView homeButtonView;
    /**
     * JS bridge for this key. initMiniapp creates it when it is missing or has no app info, and
     * the reload paths dispose it.
     */
    private ILMAJSBridge mBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The GMU config JSON in the extras is parsed into a GmuConfig and written back into the
        // intent before super.onCreate runs.
        Bundle bundle = getIntent().getExtras();
        String gmuConfig = bundle.getString(GmuManager.KEY_GMU_CONFIG);
        if (!TextUtils.isEmpty(gmuConfig)) {
            try {
                JSONObject gmuConfigJson = new JSONObject(gmuConfig);
                JSONObject inputParams = gmuConfigJson.optJSONObject("inputParams");
                if (inputParams != null) {
                    // animationType is only assigned when inputParams is present; a config without
                    // it leaves the field null.
                    animationType = inputParams.optString("standaloneMpAnimationType", "bottom");
                }
                GmuConfig config = new GmuConfig(gmuConfigJson);
                bundle.putParcelable("bundle_key_gmu_config", config);
                getIntent().putExtras(bundle);
            } catch (JSONException e) {
                LogUtils.e("LMAGMU", "onCreate getBundle:" + e.getMessage());
            }
        }
        // mMiniAppKey is read right after this call; it is assigned in
        // setTitleButtonClickListener.
        super.onCreate(savedInstanceState);
        //设置最近任务列表中显示的名称和图标（安卓5及以上）
        if (Build.VERSION.SDK_INT >= 21) {
            String showName = "";
            String pngUrl = "";
            // Task name and icon come from cached package info first, and otherwise from lma_info
            // in the input params. Both stay empty when the key is empty.
            if (!TextUtils.isEmpty(mMiniAppKey)) {
                JSONObject pkg = LMAJSCoreManager.getInstance().getLMAPackageInfo(mMiniAppKey);
                if (pkg != null && pkg.length() != 0) {
                    showName = pkg.optString("showName");
                    pngUrl = pkg.optString("icon");
                } else if (mInputParam != null && mInputParam.has("lma_info")) {
                    JSONObject info = mInputParam.optJSONObject("lma_info");
                    if (info != null) {
                        showName = info.optString("showName");
                        pngUrl = info.optString("icon");
                    }
                }
            }
            // With no listener the drawable is returned straight away, and null means no task icon
            // is set.
            Drawable ico = ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey), pngUrl, null);
            if (ico != null) {
                // Sets the label and icon shown for this task in the recent-apps list.
                ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(showName, ((BitmapDrawable) ico).getBitmap());
                setTaskDescription(td);
            }
        }
        // Subclass hook, run after the base activity has been created and before debug mode is
        // set.
        closePreLoadServiceAndOpenNext();
        // A non-empty lmadebugurl switches the JS core into debug mode and points it at that
        // remote proxy.
        String debug_url = mInputParam.optString("lmadebugurl");
        if (!TextUtils.isEmpty(debug_url)) {
            LMAJSCoreManager.getInstance().setDebugMode(true, false);
            LMAJSCoreManager.getInstance().setRemoteDebugProxyUrl(debug_url);
        }

        //准备小程序默认模板
        LMATemplateManager.getInstance().prepareDefaultTemplate();
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {
        // 初始化底部布局
        View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter());

        // 清除本地缓存
        if (!LMAJSCoreManager.getInstance().isFirstLaunch(mMiniAppKey)) {
            // Shared data is cleared on every launch of this key after the first; the first launch
            // only records the key as launched.
            LMAJSCoreManager.getInstance().clearData();
        } else {
            LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
        }

        // 初始化头部布局
        mHeader = new LMANavBarLayout(context);
        // Title and back button come from the custom header. The back button starts hidden, and
        // onInitPage shows it when more than one page is open.
        mTitleView = mHeader.getTitleView();
        mBackButton = mHeader.getBackButton();
        mBackButton.setVisibility(View.GONE);
        // The base header is hidden and the custom one put in its place, so getNavigationBar
        // returns mHeader.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(mHeader);
        mNavBarContorlView = new LMANavBarContorlView(context);

        // 获取更多按钮以及退出按钮
        mMoreButton = mNavBarContorlView.getmMoreButton();
        mQuitButton = mNavBarContorlView.getmQuitButton();

        // Status bar height, passed to the control view and the home button so both are placed
        // below the status bar.
        int navbar_height = getBaseLayout().getStatusBarHeight();

        RelativeLayout.LayoutParams params1 = mNavBarContorlView.initParams(navbar_height);
        homeButtonView = new LMAHomeButtonView(context);
        RelativeLayout.LayoutParams params2 = homeButtonView.initParams(navbar_height);
        getBaseLayout().addView(homeButtonView, params2);

        // Immersive mode is off. On API 23 and later the status bar is white with black text.
        setImmersiveMode(false);
        if (Build.VERSION.SDK_INT >= 23) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }
        /**
         * Loading界面添加到父layout里面
         */
        initMiniAppInfo();
        //先用默认的Loading界面
        LMALoadingView lmaLoadingViewDefault = LMALoadingView.build(LMABaseActivity.this, mMiniAppKey);
        //由回调替换Loading页面
        mLoadingView = LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null ? LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeStartBlock(lmaLoadingViewDefault) : null;
        // The loading callback may replace the default view; returning null keeps the default.
        if (mLoadingView == null) {
            //如果接口没有返回，则使用默认的
            mLoadingView = lmaLoadingViewDefault;
        }
        // The overlay is full size and added on top of the base layout, covering the pages while
        // they load.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        getBaseLayout().addView(mLoadingView, params);
        getBaseLayout().setBackgroundColor(Color.WHITE);
        // Run only after mLoadingView is set, because it writes name and icon into that view.
        initLoadingView();

        // 把nav的view添加到布局文件里面
        getBaseLayout().addView(mNavBarContorlView, params1);
        // Whenever the control view's bounds change, its position is sent to the bridge as
        // nav_control_rect in dp.
        mNavBarContorlView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
                    float density = getResources().getDisplayMetrics().density;
                    // Pixels are converted to dp with rounding. For example, top 120 px at density
                    // 3 gives 40.5, stored as 40.
                    int dipTop = (int) ((top / density) + 0.5f);
                    int dispLeft = (int) ((left / density) + 0.5f);
                    int dispRight = (int) ((right / density) + 0.5f);
                    int dispBottom = (int) ((bottom / density) + 0.5f);
                    JSONObject rect = new JSONObject();
                    try {
                        rect.put("left", dispLeft);
                        rect.put("top", dipTop);
                        rect.put("right", dispRight);
                        rect.put("bottom", dispBottom);
                        // Width and height are the fixed 87 × 28 dp used in
                        // getNavBarControlViewRect too, not the view's measured size.
                        rect.put("width", 87);
                        rect.put("height", 28);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A rect with top or left at 0 is not published, so the layout pass before the
                    // view is placed does not overwrite the config.
                    if (top != 0 && left != 0) {
                        if (mBridge != null && mBridge.getAppInfo() != null) {
                            mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rect);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setTitleButtonClickListener() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Key, user id and nick name come from the launch extras, and the per-key manager is
            // fetched once the key is known.
            mMiniAppKey = bundle.getString("lma_key");
            lmaManager = LmaManager.getInstance(mMiniAppKey);
            mUserId = bundle.getString("lma_user_id");
            mUserName = bundle.getString("lma_nick_name");
            // XUI mode is entered here and again in every onResume, and left in onPause and on
            // quit.
            HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing extras bundle is replaced, so the "isFromNotifacation" flag can always be
        // added before the base class handles the intent.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isFromNotifacation", true);
        intent.putExtras(bundle);
        super.onNewIntent(intent);
    }

    @Override
    public void pageOut() {
        // A null animationType also gets the hold/exit transition, because the literal is compared
        // first.
        if (!"right".equals(animationType)) {
            overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
        }

    }

    /**
     * 初始化小程序
     */
    private void initMiniAppInfo() {
        // Jump state is recorded for the key before the package type is chosen.
        MiniAppInfo.takeJump(mMiniAppKey, mInputParam, false);
        if (mInputParam != null) {
            // The branch sets two type values that always differ by one: the MiniAppInfo type 0, 1
            // or 2 and the LmaManager type 1, 2 or 3.
            String offlineId = mInputParam.optString("id");
            if (!TextUtils.isEmpty(offlineId)) {
                MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance().getMiniAppInfo(offlineId);

                // An "offline-miniapp" input gives MiniAppInfo type 1 and manager type 2
                // (offline). Any other input with an id gives 0 and 1.
                if (mInputParam.optString("type").equals("offline-miniapp")) {
                    miniAppInfo.setPackageType(1);
                    lmaManager.setMiniAppPackageType(2);
                } else {
                    miniAppInfo.setPackageType(0);
                    lmaManager.setMiniAppPackageType(1);
                }

                // The widget id doubles as the lookup key for this MiniAppInfo and picks the
                // offline branch in onInitPage.
                mOfflineWidgetId = offlineId;
                miniAppInfo.setOfflineWidgetId(mOfflineWidgetId);
                miniAppInfo.setUrl(mInputParam.optString("startPage"));

                JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
                if (config != null) {
                    try {
                        // Reads back the package type just stored, so fromPackageType in the
                        // config is 1 or 0.
                        config.put("fromPackageType", LMAJSCoreManager.getInstance().getMiniAppInfo(mOfflineWidgetId).getPackageType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MiniAppInfo.setConfig(mMiniAppKey, config);
                }
                LMAJSCoreManager.getInstance().putMiniAppInfo(offlineId, miniAppInfo);
            } else if (mInputParam.optString("startPage").contains(".vhost.light.com")) {
                mOfflineWidgetId = mMiniAppKey;
                MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance().getMiniAppInfo(mMiniAppKey);
                miniAppInfo.setOfflineWidgetId(mOfflineWidgetId);
                miniAppInfo.setUrl(mInputParam.optString("startPage"));
                miniAppInfo.setPackageType(1);
                lmaManager.setMiniAppPackageType(2);

                JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
                if (config != null) {
                    try {
                        config.put("fromPackageType", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MiniAppInfo.setConfig(mMiniAppKey, config);
                }

                LMAJSCoreManager.getInstance().putMiniAppInfo(mMiniAppKey, miniAppInfo);
            } else {
                // Anything else is a remote package: MiniAppInfo type 2, manager type 3 and
                // fromPackageType 2. No widget id is set, so onInitPage takes the remote path.
                MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance().getMiniAppInfo(mMiniAppKey);
                miniAppInfo.setPackageType(2);
                lmaManager.setMiniAppPackageType(3);
                miniAppInfo.setUrl(mInputParam.optString("startPage"));

                JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
                if (config != null) {
                    try {
                        config.put("fromPackageType", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MiniAppInfo.setConfig(mMiniAppKey, config);
                }

                LMAJSCoreManager.getInstance().putMiniAppInfo(mMiniAppKey, miniAppInfo);
            }
        }
    }

    // Runs the light preview package update on the "packManager" thread
    static class MyThreadHandler extends Handler {
        /**
         * The handler processes messages on the looper passed in, which here is the packManager
         * thread.
         */
        MyThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only message 111 triggers the light preview package update; other messages are
            // ignored.
            if (message.what == DOWNLOAD_MINIPACK_SUCCESS) {
                GmuUtils.updateLightPreviewPackage();
            }
        }
    }

    @Override
    protected void onInitPage() {
        // The dots start animating before the package is resolved and stop when the overlay is
        // dismissed.
        mLoadingView.startDotsAnimator();
        // This activity is the tab listener, so every setChecked call goes through
        // beforeTabChange.
        tabBar = getTabBarGroup();
        tabBar.setOnCheckedChangeListener(this);

        // Launch mode and the anim_type config entry must be written before the receiver and
        // buttons are set up, so later reads of the config see them.
        MiniAppInfo.setMiniAppLaunchMode(mMiniAppKey, true);
        JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
        try {
            config.put("anim_type", animationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiniAppInfo.setConfig(mMiniAppKey, config);
        // Event channel data is cleared only for keys that do not contain "gmuMiniSuffix".
        if (!mMiniAppKey.contains("gmuMiniSuffix")) {
            // 清除通道数据
            EventChannelManager.getInstance()
                    .clearData(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
        }
        // Actions have to be added before register(), because the filter is built from the list at
        // that moment.
        mBroadcastReceiver = new LMASplashBroadCastReceiver();
        // Package type 3 never listens for pack updates.
        if (lmaManager.getMiniAppPackageType() != 3) {
            mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
        }
        mBroadcastReceiver.addAction("RELOAD_MINIAPP");
        mBroadcastReceiver.addAction("RELOAD_MINIAPP_SOURCE");
        mBroadcastReceiver.addAction("RELOAD_MINIAPP_TAB");
        mBroadcastReceiver.addAction("lma.add_tabbarBadge");
        mBroadcastReceiver.addAction("lma.remove_tabbarBadge");
        mBroadcastReceiver.addAction("pageLoad");// 页面加载完成
        mBroadcastReceiver.addAction("lma.jscore.excp");// 捕获单线程 JavaScript执行脚本报错
        mBroadcastReceiver.register();
        // The more button opens the menu created or reused by showMenu.
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // Quit leaves the mini app without finishing the activity: it exits XUI mode, hides the
        // keyboard, then returns to the caller or moves the task.
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The remote call is skipped when the bridge or its multi-process API is
                    // missing.
                    if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                        mBridge.getMultiProcessJSAPI().exitXUIMode();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
                // A missing jump scene reads as 0, which takes the task-moving path below.
                int launchType = config.optInt("lmajumpscene");
                String fromAppId = "";
                if (mInputParam != null) {
                    fromAppId = mInputParam.optString("fromAppId");
                }
                // Only when opened by another mini app (fromAppId set and jump scene 1037) does
                // quit return to the caller; mKeepExtraData is cleared first so navigateBackMiniapp sees false.
                if (!TextUtils.isEmpty(fromAppId) && launchType == 1037) {// launched from another mini app
                    mKeepExtraData = false;
                    navigateBackMiniapp();
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        // Starts at 0 and is replaced by the id of the first running task whose
                        // base activity name lacks "LMA".
                        int taskId = 0;
                        ActivityManager activityManager =
                                (ActivityManager) HybridCore.getInstance().getContext()
                                        .getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningTasks =
                                activityManager.getRunningTasks(30);
                        for (int i = 0; i < runningTasks.size(); i++) {
                            if (!runningTasks.get(i).baseActivity
                                    .getShortClassName()
                                    .contains("LMA")) {
                                taskId = runningTasks.get(i).id;
                                break;
                            }
                        }
                        // On Android 8.1 and below, bring the first running task whose base
                        // activity's short class name lacks "LMA" to the front, leaving the mini
                        // app task behind; if none of up to 30 tasks matches, taskId stays 0.
                        activityManager.moveTaskToFront(taskId,
                                ActivityManager.MOVE_TASK_NO_USER_ACTION);
                    } else {
                        // From Android 9 on, the whole task is sent to the back instead of
                        // scanning running tasks.
                        moveTaskToBack(true);
                    }
                    // Any animation type other than "right" gets the hold/exit transition;
                    // animationType must be non-null here or equals throws.
                    if (!animationType.equals("right")) {
                        overridePendingTransition(R.anim.hlma_miniapp_hold,
                                R.anim.hlma_miniapp_exit);
                    }
                }
            }
        });

        // The back button shows only when more than one page is open.
        if (HybridCore.getInstance().getPageManager().getPageCount() > 1) {
            // Uses the app-wide page manager, not the per-key one, to count open pages.
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.GONE);
        }
        // First-resume work (bind callback, package resolution) runs once per activity instance;
        // the flag is cleared at the end of this block.
        if (isFirstOnResume) {

            // Registered under the simple class name. When the multi-process side binds, it is
            // told to show this key with this activity's component.
            LMAJSCoreManager.getInstance().setMultiProcessOnBind(this.getClass().getSimpleName(),
                    new IMultiProcessOnBind() {
                        @Override
                        public void onBind() {
                            try {
                                if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                                    mBridge.getMultiProcessJSAPI().showPage(mMiniAppKey,
                                            LMABaseActivity.this.getComponentName().toShortString());
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // An empty offline widget id means the key's own root path is used; otherwise the
            // branch depends on preview mode and package type.
            if (TextUtils.isEmpty(mOfflineWidgetId)) {
                // No offline widget id means a remote package, loaded from the key's registered
                // root path.
                initRemoteMiniapp();
            } else if (mInputParam.optBoolean("isMiniPreview")) {
                // The handler thread is created only once here and is named "packManager";
                // MyThreadHandler reacts to message 111 on it.
                if (isGetedInfo) {
                    ht = new HandlerThread("packManager");
                    ht.start();
                    handler = new MyThreadHandler(ht.getLooper());
                    GmuManager.getInstance()
                            .getPreviewUpdateManager()
                            .requestMiniResource(mInputParam, handler);
                }

            } else if (lmaManager.getMiniAppPackageType() == 2) {
                // Offline package: the offline manager is asked for the
                // "<widgetId>.vhost.light.com" host and answers through the result codes below.
                if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                    GmuManager.getInstance()
                            .getOfflineUpdateManager()
                            .requestOfflineData(LMABaseActivity.this, mOfflineWidgetId + ".vhost.light.com",
                                    new IOfflineUpdateManager.Callback() {
                                        @Override
                                        public void result(OfflineResultData offlineResultData) {
                                            // Offline result codes: 1000 loads from the returned
                                            // root path, 1001 shows the error page, 1002 switches
                                            // to the fallback path, marks the package type 3 and
                                            // loads as remote; other codes do nothing.
                                            if (offlineResultData.getErrorCode() == 1000) {
                                                initMiniapp(offlineResultData.getOfflineFileRootPath());
                                                // The overlay is dismissed 5 seconds after loading
                                                // starts, whether or not the manifest has finished
                                                // loading.
                                                postDelayHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dismissOverlayView();
                                                    }
                                                }, 5000);
                                            } else if (offlineResultData.getErrorCode() == 1001) {
                                                showErrorPage();
                                            } else if (offlineResultData.getErrorCode() == 1002) {
                                                LMAJSCoreManager.getInstance()
                                                        .setRootPath(
                                                                mMiniAppKey,
                                                                offlineResultData.getFallbackPath());
                                                // Type 3 is set before initRemoteMiniapp so later
                                                // logic treats this app as the fallback package
                                                // type.
                                                lmaManager.setMiniAppPackageType(3);
                                                initRemoteMiniapp();
                                            }
                                        }
                                    });
                } else {
                    // Without an offline manager, the widget id's registered root path is loaded
                    // directly.
                    String rootPath = LMAJSCoreManager.getInstance().getRootPath(mOfflineWidgetId);
                    initMiniapp(rootPath);// 使用离线包
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000);
                }
            } else {
                // Update by key needs the update manager and a widget id with no "/" or "#";
                // anything else shows the error page.
                if (LMAUpdateManager.getInstance() != null
                        && !mOfflineWidgetId.contains("/")
                        && !mOfflineWidgetId.contains("#")) {
                    // Keys prefixed "trial_", "review_" or "release_" go through preMPUpdateByKey
                    // with the prefix stripped and envVersion set; e.g. "trial_abc" is sent as
                    // "abc" with envVersion "trial".
                    if (mMiniAppKey.startsWith("trial_")) {
                        // The JSON sent for a prefixed key carries envVersion, user id, user name
                        // and the input previewId as versionNum.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("envVersion", "trial");
                            jsonObject.put("userId", mUserId);
                            jsonObject.put("userName", mUserName);
                            jsonObject.put("versionNum", mInputParam.optString("previewId"));
                        } catch (JSONException e) {
                            LogUtils.d("LMAGMU", "trial:" + e.getMessage());
                        }
                        LMAUpdateManager.getInstance()
                                .preMPUpdateByKey(LMABaseActivity.this,
                                        mMiniAppKey.replace("trial_", ""),
                                        jsonObject);
                    } else if (mMiniAppKey.startsWith("review_")) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("envVersion", "review");
                            jsonObject.put("userId", mUserId);
                            jsonObject.put("userName", mUserName);
                            jsonObject.put("versionNum", mInputParam.optString("previewId"));
                        } catch (JSONException e) {
                            LogUtils.d("LMAGMU", "review:" + e.getMessage());
                        }
                        LMAUpdateManager.getInstance()
                                .preMPUpdateByKey(LMABaseActivity.this,
                                        mMiniAppKey.replace("review_", ""),
                                        jsonObject);
                    } else if (mMiniAppKey.startsWith("release_")) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("envVersion", "release");
                            jsonObject.put("userId", mUserId);
                            jsonObject.put("userName", mUserName);
                            jsonObject.put("versionNum", mInputParam.optString("previewId"));
                        } catch (JSONException e) {
                            LogUtils.d("LMAGMU", "release:" + e.getMessage());
                        }
                        LMAUpdateManager.getInstance()
                                .preMPUpdateByKey(LMABaseActivity.this,
                                        mMiniAppKey.replace("release_", ""),
                                        jsonObject);
                    } else {
                        // Keys without an environment prefix only send user id and name, with no
                        // envVersion or versionNum.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("userId", mUserId);
                            jsonObject.put("userName", mUserName);
                        } catch (JSONException e) {
                            LogUtils.d("LMAGMU", "inApp:" + e.getMessage());
                        }
                        // Unprefixed keys are updated under the full key, and the LMA_PACK_UPDATE
                        // broadcast then triggers initMiniapp.
                        LMAUpdateManager.getInstance().mpUpdateByKey(this, mMiniAppKey, jsonObject);
                    }
                } else {
                    showErrorPage();
                }
            }
            // Cleared only after every branch has started, so a later onInitPage does not resolve
            // the package again.
            isFirstOnResume = false;
        }

        // Makes the content area white, including the area behind the overlay.
        mLayout.getContent().setBackgroundColor(Color.parseColor("#ffffffff"));

    }

    @Override
    public void registerInputDisplayAdapter() {
        super.registerInputDisplayAdapter();
        getSoftInputAdapter()
                .setKeyBoardStateListener(
                        new IKeyBoardHeightChanged() {
                            @Override
                            public void onChanged(int height) {
                                // The keyboard height is reported for whichever page the key's
                                // page manager has as current.
                                String currentPageId =
                                        HybridCore.getInstance()
                                                .getMiniAppPageManager(mMiniAppKey)
                                                .getCurrentPageId();

                                // The keyboard height is sent only when the bridge exists and has
                                // a context for the current page id.
                                if (mBridge != null && mBridge.getContextByID(currentPageId) != null) {
                                    // Pixels are converted to dp with rounding. For example, 840
                                    // px at density 2.625 gives 320.
                                    int heightInDp =
                                            (int)
                                                    (height / getResources().getDisplayMetrics().density
                                                            + 0.5);
                                    LMAJSCoreManager.getInstance()
                                            .getBridgeEventManager(mMiniAppKey)
                                            .sendOnKeyboardHeightChange(currentPageId, heightInDp);
                                }
                            }
                        });
    }

    /**
     * Loads with an empty root path, so the key's registered root path is used.
     */
    private void initMiniapp() {
        initMiniapp("");
    }

    /**
     * Loads the manifest from rootPath, or from the key's registered root when rootPath is empty.
     * On success it parses the manifest, makes sure a bridge exists and records preview and
     * template info.
     */
    private void initMiniapp(final String rootPath) {

        // 如果更新完成，则取消广播
        mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");

        String rootPathTmp = rootPath;
        // An empty rootPath falls back to the root path registered for the mini app key.
        if (TextUtils.isEmpty(rootPathTmp)) {
            rootPathTmp = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        }
        LogUtils.d("miniapp_debug", "rootPath = " + rootPathTmp);
        // The source file data is stored in the manager before loading, because
        // loadManifestJsonData and parseManifest read the root from it.
        LMASourceFileData lmaSourceFileData = new LMASourceFileData(rootPathTmp);
        lmaManager.setLmaSourceFileData(lmaSourceFileData);
        final String resolvedRootPath = rootPathTmp;
        // The manifest arrives through a callback; the steps after the call here do not wait for
        // it.
        lmaManager.loadManifestJsonData(
                new LoadingFileContentListener() {
                    @Override
                    public void onFileLoaded(String content) {
                        // Empty or non-JSON manifest content first tries the fallback handler and
                        // shows the error page only if that declines.
                        if (TextUtils.isEmpty(content)) {
                            if (!underTakeForFallbackError(resolvedRootPath)) {
                                showErrorPage();
                            }
                        } else {
                            // Content that is not JSON goes to the fallback handler first and ends
                            // the callback there.
                            boolean isJson = JSONUtil.isJSONString(content);
                            if (!isJson) {
                                if (!underTakeForFallbackError(resolvedRootPath)) {
                                    showErrorPage();
                                }
                                return;
                            }
                            // The raw manifest is stored first and then parsed from the manager's
                            // parsed copy, so the tabs are built before the bridge is created.
                            lmaManager.setLmaManifestData(content);
                            parseManifest(lmaManager.getLmaManifestData());
                            // The bridge is created only when missing or lacking app info, so a
                            // reload reuses an existing bridge.
                            if (mBridge == null || mBridge.getAppInfo() == null) {
                                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                            }
                            // The update actions are dropped once a manifest has loaded, so a
                            // later update broadcast does not reload over the running app.
                            if (mBroadcastReceiver != null) {
                                mBroadcastReceiver.removeAction(
                                        "LMA_PACK_UPDATE");
                                mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                            }

                            LMAInfo appInfo =
                                    LMATemplateManager.getInstance().getAppInfo(mMiniAppKey);
                            // Preview status is written only when app info exists for the key.
                            boolean isPreviewStatus = mInputParam.optBoolean("isMiniPreview");
                            if (appInfo != null) {
                                appInfo.setPreviewStatus(isPreviewStatus);
                            }

                            // 如果传了mptestTmpVersion的话将版本号特殊标记
                            String mptestTmpVersion = mInputParam.optString("mptestTmpVersion");
                            // A non-empty mptestTmpVersion replaces the template version with
                            // "gmutstmp-" plus its value, e.g. "5" becomes "gmutstmp-5".
                            if (!TextUtils.isEmpty(mptestTmpVersion) && appInfo != null) {
                                appInfo.setTemplateVersion("gmutstmp-" + mptestTmpVersion);
                            }
                            // appInfo is put back even when null.
                            LMATemplateManager.getInstance().putAppInfo(mMiniAppKey, appInfo);
                        }
                    }
                });
    }

    /**
     * Remote packages load from the key's registered root, so this passes an empty root path.
     */
    private void initRemoteMiniapp() {
        initMiniapp();
    }

    /**
     * The error view's WebView history is cleared and the WebView destroyed before the reference
     * is dropped; calling this with no error view does nothing.
     */
    private void dissmissErrorPage() {
        if (mErrorView != null) {
            mLayout.removeView(mErrorView);
            mErrorView.getWebView().clearHistory();
            mErrorView.getWebView().destroy();
            mErrorView = null;
        }
    }

    /**
     * Prefers an error page found under the offline root over the one passed in; a null or empty
     * page is loaded as it is, without the bridge.
     */
    private void loadErrorPage(WebView webView,String errorPage,String errorPageName) {
        // The offline copy is looked up under the file name given, for example "badnet" under
        // QII_LOCAL_PATH.
        File file = new File(AppConfig.QII_LOCAL_PATH + errorPageName);
        //1 判断离线包里有无这个错误页,有的话用离线包中的页面,没有的话使用网页传进来的
        if (file.exists()) {
            // When the offline copy exists, its text replaces the page passed in.
            errorPage = GmuUtils.getString(AppConfig.QII_LOCAL_PATH + errorPageName);
        }
        // 2有错误页的话需要在错误页里注入bridge
        if (errorPage != null && errorPage.length() > 0) {
            // The bridge is only spliced into a non-empty page.
            int len = errorPage.length();
            // lastIndexOf picks the final closing tag, so a literal "</html>" earlier in the page
            // text does not split the document there.
            int bodyIndex = errorPage.lastIndexOf("</html>");
            // 没有</html>时把bridge追加到末尾
            if (bodyIndex < 0) {
                bodyIndex = len;
            }
            // The page is rebuilt as the text before the cut, then the bridge script, then the
            // rest from the cut to the end.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(errorPage.substring(0,bodyIndex));
            // The bridge script is spliced in just before the last closing html tag so it runs
            // inside the page; it returns early if window.LightJSBridge already exists, so
            // injecting twice does not reset callbacks.
            stringBuilder.append("<script>(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();</script>");
            stringBuilder.append(errorPage.substring(bodyIndex, len));
            errorPage = stringBuilder.toString();
        }
        // 3 离线包中有错误页时用其绝对路径作为baseURL显示
        String pageContent = errorPage;
        if (file.exists()) {
            // With an offline copy, the base URL is that file's own path so relative links in the
            // page resolve against the offline directory.
            webView.loadDataWithBaseURL("file://" + AppConfig.QII_LOCAL_PATH + errorPageName, pageContent, "text/html", "charset=UTF-8", null);
        } else {
            //使用默认路径
            webView.loadDataWithBaseURL(webView.getUrl(), pageContent, "text/html", "charset=UTF-8", webView.getUrl());
        }
    }

    private void addErrorPage() {
        // The error view is added over the content, with dark status and nav text and a
        // load-failure title.
        mLayout.addView(mErrorView);
        setStausBarTextColor(Color.BLACK);
        getNavigationBar().setTextStyle("black");
        mNavBarContorlView.setTextStyle("black");
        mTitleView.setText("加载失败");
        // The right-hand controls are shown even when the manifest hid them, so the user can still
        // leave the error page.
        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
    }

    // 显示无应用错误页面
    private void showErrorNoAppPage() {
        // Used when the preview service reports "noData" or the update reports -3 with no local
        // package.
        showErrorPage("noapp");
    }
    private void showErrorPage() {
        // Default error page for network and load failures.
        showErrorPage("badnet");
    }

    /**
     * Shows error page errorPageName ("noapp", "badnet", "jsexcp") over the mini app: the file of
     * that name under AppConfig.QII_LOCAL_PATH when there is one, else a plain page with the
     * error's text. The page reaches ErrorPageJSInterface as window.callnativemethod. The loading
     * overlay goes, so the page is not left under it.
     */
    private void showErrorPage(String errorPageName) {
        // Any earlier error view is destroyed first, so only one is ever attached.
        dissmissErrorPage();
        mErrorView = new LMAErrorView(this);
        mErrorView.getWebView().addJavascriptInterface(new ErrorPageJSInterface(), "callnativemethod");
        // The fallback page text is picked by name: noapp, jsexcp, and badnet for anything else.
        int text = "noapp".equals(errorPageName) ? R.string.hlma_error_noapp
                : "jsexcp".equals(errorPageName) ? R.string.hlma_error_jsexcp : R.string.hlma_error_badnet;
        String page = "<html><body style=\"text-align:center;padding-top:40%\"><p>" + getString(text)
                + "</p><p><a href=\"javascript:LightJSBridge.reloadCurrentPage()\">" + getString(R.string.hlma_error_reload)
                + "</a></p></body></html>";
        loadErrorPage(mErrorView.getWebView(), page, errorPageName);
        addErrorPage();
        // The overlay is removed, or the error page would stay hidden under it.
        dismissOverlayView();
    }

    private void reloadTabs(boolean needReLaunchUrl) {
        // An update already being processed for this key skips the whole reload, so the loading
        // view and tabs stay as they are.
        if(LMAUpdateManager.getInstance().isProcessedPackUpdate(mMiniAppKey)){
            return;
        }
        try {
            // The keyboard class is looked up by reflection so this compiles and runs without that
            // module; if it is absent the exception is only logged.
            Class KeyboardManager = Class.forName("com.wellebex.safekeyboardgmu.keyboard.KeyboardManager");
            // getInstance is called statically and hide on the returned instance.
            Object keyboardManager = KeyboardManager.getMethod("getInstance").invoke(null);
            KeyboardManager.getMethod("hide").invoke(keyboardManager);
        } catch (Exception e) {
            LogUtils.d("HSLight","not find keyboardgmu");
        }

        // The error page is dropped before the reload so the new loading view shows over clean
        // content.
        dissmissErrorPage();
        try {

            // The reload body runs only while no loading view is shown, so repeated calls during a
            // reload do nothing.
            if (null == mLoadingView) {
                // A fresh default loading view is built for the reload, as in onSetContentView.
                LMALoadingView loadingView = LMALoadingView.build(this,mMiniAppKey);
                if (LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null){
                    // The callback may substitute its own loading view; if it returns null, the
                    // built-in view is used instead.
                    mLoadingView = LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeStartBlock(loadingView);
                }else {
                    mLoadingView = null;
                }
                if(mLoadingView == null) {
                    mLoadingView = loadingView;
                }
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                // Inserted below the topmost child so that child stays above the loading view;
                // Math.max keeps the index at 0 on an empty layout.
                getBaseLayout().addView(mLoadingView,
                        Math.max(getBaseLayout().getChildCount() - 1, 0), layoutParams);
                // Name and icon are filled in before the dots start, as at first launch.
                initLoadingView();
                mLoadingView.startDotsAnimator();
                // 启动时显示loading页的时候在js设置跳转状态传入首次启动标示
                LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
                // The tab state is reset, so the next setChecked is handled as the first load with
                // the home tab at 0.
                mCurrentIndex = -1;
                mHomeIndex = 0;
                // Tab page ids follow the pattern class name + ".lmaTab" + index, e.g. ".lmaTab0"
                // through ".lmaTab2" for three menus; they are removed from both the visible and
                // the hidden page lists.
                for (int i = 0; i < mMenusLength; i++) {
                    String fragmentPageId = CLASSNAME + ".lmaTab" + i;
                    HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(fragmentPageId);
                    HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(fragmentPageId);
                }
                // On a relaunch, a type-3 (remote) package keeps its disposed bridge object; every
                // other case drops the reference.
                if (needReLaunchUrl && mBridge != null) {
                    mBridge.disposeInstance();
                    mBridge.clearData();
                    if(this.lmaManager.getMiniAppPackageType() != 3){
                        mBridge = null;
                    }
                }
                if(!needReLaunchUrl && mBridge != null){
                    mBridge.disposeInstance();
                    mBridge.clearData();
                    mBridge = null;
                }
                if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
                    mHomeButton.setVisibility(View.GONE);
                    PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
                    if (pageManager != null) {
                        pageManager.removePage(mJumpToFragmentPageid);
                    }
                    // The footer and the jutting tab return only when there is more than one menu
                    // and the tab bar is not custom.
                    if (mMenusLength > 1 && !customTab) {
                        mLayout.getFooter().setVisibility(View.VISIBLE);
                        showJuttingTab(0);
                    }
                    mJumpToFragmentPageid = null;
                }
                // The tab bar is emptied and the listener set again. parseManifest adds new
                // buttons when the manifest loads.
                getTabBarGroup().removeAllViews();
                tabBar = getTabBarGroup();
                tabBar.setOnCheckedChangeListener(this);

                // Jutting buttons sit on mLayout, not in the tab bar, so clearing the tab bar
                // leaves them; each has to be removed by hand.
                if(mJuttingButton != null){
                    Set<Integer> keySet = mJuttingButton.keySet();
                    for (Integer key : keySet) {
                        mLayout.removeView(mJuttingButton.get(key));
                    }
                }
                //重新加载离线包后清空之前的配置数据
                mBroadcastReceiver.addAction("pageLoad");
                // Deleting the stored app info makes the next manifest load register it again.
                LMATemplateManager.getInstance().deleteAppInfo(mMiniAppKey);

                // Takes this key's bridge out of the shared list and disposes it, so init below
                // starts with a fresh one.
                ILMAJSBridge bridge = (ILMAJSBridge) LMAJSCoreManager.getInstance().getBridgeList().remove(mMiniAppKey);
                if(bridge != null){
                    bridge.disposeInstance();
                }

                // Type 3 loads remotely, type 2 asks the offline manager, and any other type asks
                // the update manager and waits for the LMA_PACK_UPDATE broadcast.
                if(this.lmaManager.getMiniAppPackageType() == 3){
                    initRemoteMiniapp();
                }else if(this.lmaManager.getMiniAppPackageType() == 2){

                    // The offline branch asks again for the original key's vhost package. Without
                    // an offline manager it shows the error page.
                    IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
                    if(offlineUpdateManager != null){

                        // The host name is built from the original key plus ".vhost.light.com".
                        offlineUpdateManager.requestOfflineData(this, LMAJSCoreManager.getInstance().getOriginalMpKey(mOfflineWidgetId) + ".vhost.light.com", new IOfflineUpdateManager.Callback() {
                            @Override
                            public void result(OfflineResultData result) {

                                // 1000 means the data is ready, 1001 shows the bad-network page,
                                // and 1002 switches to the fallback path as a remote (type 3)
                                // package. Any other code does nothing here and relies on the 5
                                // second timer below.
                                if(result.getErrorCode() == 1000){
                                    LMABaseActivity.this.initMiniapp(result.getOfflineFileRootPath());

                                    LMABaseActivity.this.postDelayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LMABaseActivity.this.dismissOverlayView();
                                        }
                                    }, 5000L);

                                }else if(result.getErrorCode() == 1001){
                                    LMABaseActivity.this.showErrorPage();
                                }else if(result.getErrorCode() == 1002){
                                    LMAJSCoreManager.getInstance().setRootPath(LMABaseActivity.this.mMiniAppKey, result.getFallbackPath());
                                    LMABaseActivity.this.lmaManager.setMiniAppPackageType(3);
                                    LMABaseActivity.this.initRemoteMiniapp();
                                }
                            }
                        });
                    }else{
                        showErrorPage();
                    }

                } else {
                    mBroadcastReceiver.addAction("LMA_PACK_UPDATE");

                    JSONObject userInfo = new JSONObject();
                    try {
                        userInfo.put("userId", mUserId);
                        userInfo.put("userName", mUserName);
                    } catch (JSONException e) {
                        LogUtils.d("LMAGMU","platMiniApp" + e.getMessage());
                    }

                    // The update request uses the original key, not the possibly prefixed one.
                    LMAUpdateManager.getInstance().mpUpdateByKey(this, LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey), userInfo);
                }

                // A safety net that removes the loading overlay after 5 seconds if it is still
                // there, whether or not init has finished.
                this.postDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(LMABaseActivity.this.mLoadingView != null)
                            LMABaseActivity.this.dismissOverlayView();
                    }
                }, 5000L);
            }

        } catch (Exception e) {
            // Any exception in the reload is only printed. State reset before the failure stays as
            // it is.
            e.printStackTrace();
        }
    }

	/**
	 * Builds the tab bar from the manifest. It handles web-mode app info, nav bar options, tab
	 * colours, the tab list, start and jump targets, and the tab and jutting buttons, then selects
	 * the home tab. Any exception shows the error page.
	 */
	private void parseManifest(LMAManifestData manifestData) {
		// Cleared first, so an early exit leaves no icon list from the previous parse.
		mIconImageList = null;
		String sourecRootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		try {
			JSONObject manifest = manifestData.getManifestJson();
			// An http or https root is web mode. The bundle JS and CSS paths and the template
			// version are registered for the key here.
			if (sourecRootPath != null && (sourecRootPath.startsWith("http://") || sourecRootPath.startsWith("https://"))) {
				LMAInfo info = new LMAInfo();
				info.setVersion(manifest.optString("version"));
				//web模式，
				String bundlejsPath = manifest.optString("bundleJS");
				String maincssPath = manifest.optString("bundleCSS");
				if(TextUtils.isEmpty(bundlejsPath)) {
					// 兼容模式
					bundlejsPath = "/app.miniapp.js";
				}
				if(TextUtils.isEmpty(maincssPath)) {
					// 兼容模式
					maincssPath = "/app.miniapp.css";
				}
				info.setBundlejsPath(bundlejsPath);
				info.setMaincssPath(maincssPath);
                String temp = manifest.optString("templateVersion");
                if(TextUtils.isEmpty(temp)){
                    // 兼容模式 当包 没有templateVersion字段时，给他默认为1.0.0版本。
                    temp = "1.0.0";
                }
                info.setTemplateVersion(temp);
				LMATemplateManager.getInstance().putAppInfo(mMiniAppKey, info);
			}

			JSONObject config = manifest.optJSONObject("config");
			JSONObject tabBar = null;
			if (config != null) {
				tabBar = config.optJSONObject("tabBar");
				// The config is stored for the key, or an empty object when the manifest has none,
				// so readers always find one.
				HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, config);
				// navbar配置信息
				JSONObject navConfig = config.optJSONObject("window");
				if (navConfig != null) {
					// Nav text style defaults to "white" when the window config leaves it out.
					String textStyle = navConfig.optString("navigationBarTextStyle", "white");

					boolean hideOptionMenu = false;
					// toBoolean can return null for values it cannot read, and null keeps the
					// default false.
					Boolean hideOpt = BaseTool.toBoolean(navConfig.opt("hideOptionMenu"));
					if (hideOpt != null) {
						hideOptionMenu = hideOpt.booleanValue();
					}
					boolean hideOptMoreMenu = false;
					Boolean hideOptMore = BaseTool.toBoolean(navConfig.opt("hideMoreOptionMenu"));
					if (hideOptMore != null) {
						hideOptMoreMenu = hideOptMore.booleanValue();
					}
					boolean hideOptCloseMenu = false;
					Boolean hideOptClose = BaseTool.toBoolean(navConfig.opt("hideCloseOptionMenu"));
					if (hideOptClose != null) {
						hideOptCloseMenu = hideOptClose.booleanValue();
					}
					// Hiding both the more and the close entry hides the whole right-hand control,
					// as hideOptionMenu does.
					if (hideOptMoreMenu && hideOptCloseMenu) {
						hideOptionMenu = true;
					}
					mNavBarContorlView.setTextStyle(textStyle);
					if (hideOptionMenu) {
						mNavBarContorlView.getRightLayout().setVisibility(View.GONE);
					} else {
						mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
						// The single-control style gets the text style and both hide flags, so it
						// can drop one of the two buttons.
						mNavBarContorlView.setSingleNavBarControlStyle(textStyle, hideOptMoreMenu, hideOptCloseMenu);
					}
					
				}

			}else{
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, new JSONObject());
            }
			// 如果没有tabBar配
			if (tabBar == null) {
				tabBar = new JSONObject();
			}
			// 是否自定义tab栏
			customTab = tabBar.optBoolean("custom");

			String color = tabBar.optString("color", "#000000");
			// A colour has to start with "#" to be parsed; a value such as "red" falls back to the
			// default.
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#000000";
			}
			try {
				// parseColor throws for bad hex, and the fallback is the same black as the default
				// string.
				normalColor = Color.parseColor(color);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				normalColor = 0xFF000000;
			}
			color = tabBar.optString("selectedColor", "#3880ff");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#3880ff";
			}
			try {
				highLightColor = Color.parseColor(color);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				// Fallback equal to the "#3880ff" default.
				highLightColor = 0xFF3880ff;
			}
			color = tabBar.optString("backgroundColor", "#ffffff");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#ffffff";
			}
			try {
				int backColor = Color.parseColor(color);
				// this.tabBar is the view; the plain name here is the local JSON object.
				this.tabBar.setBackgroundColor(backColor);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				this.tabBar.setBackgroundColor(0xFFFFFFFF);
			}

			JSONArray array = null;
			// A tab list pushed through the JS API outranks both the cached config and the
			// manifest list. It is cleared after one read, so only the next parse sees it.
			if (LMATabBarManager.jsApiTempMpTab != null) {
			    // 说明回调过tabbar信息
			    array = LMATabBarManager.jsApiTempMpTab;
			    // 使用一次后置为null
			    LMATabBarManager.jsApiTempMpTab = null;
            }else {
    			// 首先从本地找到对应更新包的版本号, 如果不存在就从配置文件中取
    			String localUrl = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(mMiniAppKey);
    			// "0.0.0" is the version key used when no matching local package is found.
    			String bundleVersion = "0.0.0";
    			String finalOriMpKey = LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey);
    			if(!TextUtils.isEmpty(localUrl)) {
    				// Takes the text after "<original key>/" in the local package path as the
    				// bundle version, which keys the cached tab list below. If the key is not in
    				// the path, indexOf returns -1 and the cut starts at key length, so the result
    				// is not a version.
    				bundleVersion = localUrl.substring(localUrl.indexOf(finalOriMpKey) + finalOriMpKey.length() + 1);
    				// If the remainder still holds a separator anywhere, only the final character
    				// is dropped; this assumes the separator is a single trailing one.
    				if(bundleVersion.lastIndexOf(File.separator) != -1) {
    					// For example, "1.2.0/" left after the key in the path becomes "1.2.0".
    					bundleVersion = bundleVersion.substring(0, bundleVersion.length() - 1);
    				}
    			}
    			if (TextUtils.isEmpty(bundleVersion)) {
    				bundleVersion = "0.0.0";
    			}
    			
    			// The cached tab config is shared across processes under "jsapi_mp_cachedconfig_"
    			// plus the original key.
    			String cachedConfig = MultiProcessDataHelper.getInstance().get(
    					"jsapi_mp_cachedconfig_" + finalOriMpKey);
    			
    			if(!TextUtils.isEmpty(cachedConfig)) {
    				// The cached config maps bundle versions to tab-list JSON strings. A list
    				// cached for another bundle version is ignored, and the manifest "list" is
    				// used instead.
    				HashMap<String, String> cachedConfigMap = (HashMap<String, String>) LMATabBarManager.transStringToMap(cachedConfig);
    				String cachedList = cachedConfigMap.get(bundleVersion);
    				if(!TextUtils.isEmpty(cachedList)) {
    					// A cached list that is not valid JSON throws here, and the outer catch
    					// shows the error page.
    					array = new JSONArray(cachedList);
    				}else {
    					array = tabBar.optJSONArray("list");
    				}
    			}else {
    				array = tabBar.optJSONArray("list");
    			}
            }

			// An empty or missing list becomes one "/index" page, so mMenusLength is never zero
			// and the width division below cannot divide by zero. The same default is stored in
			// LMATabBarManager so later tab lookups find a list.
			if (array == null || array.length() == 0) {
				// 添加默认页面
				array = new JSONArray();
				JSONObject defPage = new JSONObject();
				// The default tab points at "/index", the same path an empty pagePath falls back
				// to.
				defPage.put("pagePath", "/index");
				array.put(defPage);
				//如果tabBar不存在，那么直接设置一个固定的JSON到LMATabBarManager中。防止tabBar没有设置
				JSONArray arrayJSON = new JSONArray();
				arrayJSON.put(defPage);
				LMATabBarManager.getInstance(mMiniAppKey).setCurrentTabArray(arrayJSON);
			}

			// 如果小程序只有一个页面，则不需要显示tab栏，直接显示
			if (array.length() == 1) {
				// One tab means no tab bar: the footer and the jutting buttons are hidden.
				mLayout.getFooter().setVisibility(View.GONE);
				showJuttingTab(View.GONE);
			} else {
				mLayout.getFooter().setVisibility(View.VISIBLE);
				showJuttingTab(View.VISIBLE);
			}
			mMenusLength = array.length();
			// Badge, button and object arrays are all sized to the final tab count.
			mRedPointView = new BadgeRedView[mMenusLength];
			int width = getResources().getDisplayMetrics().widthPixels;
			// Every tab gets an equal share of the screen width. For example, 1080 px across 4
			// tabs gives 270 px per button, and integer division drops any remainder.
			buttonWidth = width / mMenusLength;
			mButtons = new JSONObject[mMenusLength];
			mGmuObjects = new Object[mMenusLength];
			mIconImageList = new ArrayList<String>();
			// 判断是否直接跳到某个页面
			String lmajumpto = MiniAppInfo.getConfig(mMiniAppKey).optString("lmajumpto");
			if (TextUtils.isEmpty(lmajumpto) && mInputParam !=null) {
				lmajumpto = mInputParam.optString("lmajumpto");
			}
			// mInputParam is dereferenced here without the null check used just above, so a start
			// page needs mInputParam to be set.
			String startPage = mInputParam.optString("startPage");
			if (!TextUtils.isEmpty(startPage)) {
				// Only the part after "#" counts as the start page. A value with no "#" is
				// cleared, so it can neither match a tab nor be opened.
				int index = startPage.indexOf("#");
				if (index != -1) {
					startPage = startPage.substring(index + 1);
				} else {
					startPage = "";
				}
			}

			boolean isTabBarRender = false;// 是否跳转到了tabbar上

			float screenDensity = getResources().getDisplayMetrics().density;
			for (int i = 0; i < mMenusLength; i++) {
				// Each slot is reset before the matching button is read.
				mGmuObjects[i] = null;
				JSONObject button = array.optJSONObject(i);
				// A list entry that is not an object stops the build at that point and shows the
				// error page.
				if (button == null) {
					showErrorPage();
					return;
				}
				// Path is trimmed, and an empty one becomes "/index".
				String pagePath = JOSNUtil.optString(button, "pagePath").trim();
				if (TextUtils.isEmpty(pagePath)) {
					pagePath = "/index";
				}
				// 去掉startPage中的参数项
				int index = startPage.indexOf("?");
				String startPagePath = startPage;
				if (index != -1) {
					startPagePath = startPage.substring(0, index);
				}
				if (!TextUtils.isEmpty(startPagePath)) {
					if (!startPagePath.startsWith("/")) {
						startPagePath = "/" + startPagePath;
					}
				}
				// Tab path and jump target both get a leading "/" so they compare with the
				// normalised start page.
				String tabPagePath = pagePath;
				if (!TextUtils.isEmpty(tabPagePath)) {
					if (!tabPagePath.startsWith("/")) {
						tabPagePath = "/" + tabPagePath;
					}
				}
				String jumpPath = lmajumpto;
				if (!TextUtils.isEmpty(jumpPath)) {
					if (!jumpPath.startsWith("/")) {
						jumpPath = "/" + jumpPath;
					}
				}
				// The last tab that matches the start page or the jump target becomes the home
				// index. Until a match is found, mHomeIndex keeps its earlier value, which starts
				// at 0.
				if ((!TextUtils.isEmpty(startPagePath) && startPagePath.equals(tabPagePath)) || (!TextUtils.isEmpty(jumpPath) && tabPagePath.equals(jumpPath))) {
					isTabBarRender = true;
					mHomeIndex = i;
				}

				// The manifest's iconPath and selectedIconPath are copied into "icon" and
				// "iconSelected", the keys every later method reads; "page" holds the trimmed
				// path.
				button.put("page", pagePath);
				button.put("icon", button.optString("iconPath"));
				button.put("iconSelected", button.optString("selectedIconPath"));
				mButtons[i] = button;
				// Remote roots rewrite both icon paths into the relative form that the icon cache
				// uses.
				if (!TextUtils.isEmpty(sourecRootPath)
						&& (sourecRootPath.startsWith("http://") || sourecRootPath.startsWith("https://"))) {// 远程文件
					String iconPathStr = (String) mButtons[i].optString("icon");
					String iconSelectPathStr = (String) mButtons[i].optString("iconSelected");

					if (!TextUtils.isEmpty(iconPathStr)) {
						// Remote icon paths are made relative by stripping one leading "." and
						// then one leading "/". For example, "./img/a.png" becomes "img/a.png",
						// which is the form collected for getRemoteIcons.
						if (iconPathStr.startsWith(".")) {
							iconPathStr = iconPathStr.substring(1);
						}
						if (iconPathStr.startsWith("/")) {
							iconPathStr = iconPathStr.substring(1);
						}
						mIconImageList.add(iconPathStr);
						mButtons[i].put("icon", iconPathStr);
					}

					if (!TextUtils.isEmpty(iconSelectPathStr)) {
						if (iconSelectPathStr.startsWith(".")) {
							iconSelectPathStr = iconSelectPathStr.substring(1);
						}
						if (iconSelectPathStr.startsWith("/")) {
							iconSelectPathStr = iconSelectPathStr.substring(1);
						}

						mIconImageList.add(iconSelectPathStr);
						mButtons[i].put("iconSelected", iconSelectPathStr);
					}
				}
				// Every tab page is opened with caching enabled.
				mButtons[i].put("bundle_key_need_cache", true);

				if (button.optBoolean("jutting")) {// 如果是裂块
					// The placeholder takes an equal share of the bar through weight 1.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.weight = 1;

					// An ImageView placeholder holds this tab's slot in the bar. The real jutting
					// button is laid over mLayout at the same horizontal position.
					ImageView img = new ImageView(this);
					img.setMinimumWidth(buttonWidth);
					img.setMinimumHeight(buttonWidth);
					img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					img.setId(ResUtil.generateId());
					img.setLayoutParams(params);
					this.tabBar.addView(img, params);

					// With a single tab the bar is hidden, so no jutting button is made.
					if (mMenusLength != 1) {
						if (mJuttingButton == null) {
							mJuttingButton = new HashMap<Integer, JuttingTabBarButton>();
						}
						JuttingTabBarButton juttingBtn = new JuttingTabBarButton(this);
						// 46 dp is the base height of a jutting button.
						int h = (int) (46 * screenDensity);
						juttingBtn.setMinimumHeight(h);
						// The tag holds the tab index, which mJuttingButtonOnClick passes to
						// setChecked.
						juttingBtn.setTag(Integer.valueOf(i));
						if (!TextUtils.isEmpty(button.optString("text"))) {
							juttingBtn.getText().setText(button.optString("text"));
							// Colours are chosen against mHomeIndex as it stands at this
							// iteration. A later tab can still become home, and then the earlier
							// tab keeps the highlight colour until the selection is updated.
							if (i == mHomeIndex) {
								juttingBtn.getText().setTextColor(highLightColor);
							} else {
								juttingBtn.getText().setTextColor(normalColor);
							}
							juttingBtn.getText().setWidth(buttonWidth);
						} else {
							juttingBtn.getText().setVisibility(View.GONE);
						}
						android.view.ViewGroup.LayoutParams tempParam = juttingBtn.getText().getLayoutParams();
						// The label is always 18 dp tall, the height added to the icon in the size
						// formulas below.
						tempParam.height = (int) (18 * screenDensity);
						juttingBtn.getText().setLayoutParams(tempParam);
						mJuttingButton.put(Integer.valueOf(i), juttingBtn);
						// Buttons are anchored to the bottom-left of mLayout and moved sideways
						// through leftMargin.
						RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						// 获取裂块的突出比例
						double juttedPercent = 0.375;
						// Only numeric values from 0 to 0.5 are accepted as the share of the
						// button that sticks out. Anything else keeps 0.375, and the value used is
						// written back to the button.
						if(button.has("juttedPercent") && button.opt("juttedPercent") instanceof Number) {
							double inputJuttedPercent = button.optDouble("juttedPercent");
							if(inputJuttedPercent >= 0.0d && inputJuttedPercent <= 0.5d) {
								juttedPercent = inputJuttedPercent;
							}
						}
						mButtons[i].put("juttedPercent", juttedPercent);


						if ("selected".equals(button.optString("type"))) {
							// In the "selected" type only the first tab gets the enlarged jutting
							// size; the others stay flat.
							if (i == 0) {// 第一个
								if (juttingBtn.getText().getVisibility() == View.VISIBLE) {
									layoutparams.bottomMargin = (int) (7 * screenDensity);
									// The icon is sized so that its in-bar part stays 32 dp. At
									// 0.375 this gives 32 / 0.625 = 51.2 dp, and 18 dp is added
									// for the label.
									double val = 32.0 / (1 - juttedPercent);
									layoutparams.height = (int) (screenDensity * (val + 18));
									layoutparams.width = buttonWidth;
									RelativeLayout.LayoutParams imgLayoutParam = (RelativeLayout.LayoutParams) juttingBtn.getImage().getLayoutParams();
									imgLayoutParam.width = (int) (screenDensity * val);
									imgLayoutParam.height = imgLayoutParam.width;
									juttingBtn.getImage().setLayoutParams(imgLayoutParam);
								} else {
									// Without a label, the 57 dp base grows the same way: 57 /
									// 0.625 = 91.2 dp, and the width is set equal to make it
									// square.
									layoutparams.height = (int) (screenDensity * (57.0 / (1 - juttedPercent)));
									layoutparams.width = layoutparams.height;
								}
							} else { // 其他
								// Other "selected"-type tabs sit flat: 46 dp tall, one slot wide,
								// 7 dp above the bottom.
								layoutparams.bottomMargin = (int) (7 * screenDensity);
								layoutparams.height = h;
								layoutparams.width = buttonWidth;
							}
						} else {
							// A button that is not "selected" type is always enlarged: with a
							// label it is one slot wide, and without one it is square.
							if (juttingBtn.getText().getVisibility() == View.VISIBLE) {
								layoutparams.bottomMargin = (int) (7 * screenDensity);
								layoutparams.height = (int) ((32.0 / (1 - juttedPercent) + 18) * screenDensity);
								layoutparams.width = buttonWidth;
							} else {
								layoutparams.height = (int) (screenDensity * (57.0 / (1 - juttedPercent)));
								layoutparams.width = layoutparams.height;
							}
						}
						// The button is centred on its slot. For example, with a 270 px slot, i =
						// 2 and a 300 px button, the left margin is 540 − 15 = 525.
						layoutparams.leftMargin = i * buttonWidth - (layoutparams.width - buttonWidth) / 2; //当宽度变化时，从中间扩散
						// Added to mLayout rather than the bar, so it can stick out above it.
						mLayout.addView(juttingBtn, layoutparams);
						juttingBtn.setOnClickListener(mJuttingButtonOnClick);

						// Only "event"-type jutting tabs get the parsed transform animation.
						if (!TextUtils.isEmpty(button.optString("type")) && "event".equals(button.optString("type"))) {
							if (!TextUtils.isEmpty(button.optString("transform"))) {
								juttingBtn.setButtonAnimation(GMUAnimationUtil.parse(button.optString("transform")));
							}
						}
					}
				} else {
					// A normal tab is 49 dp tall and takes an equal share of the bar through
					// weight 1.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this, 49));
					params.weight = 1;
					TabBarButton tabButton = new TabBarButton(this);
					tabButton.getButtonText().setText(button.optString("title"));
					// The home index at this iteration picks the colour. updateTabBarSelection
					// recolours every tab later anyway.
					if (i == mHomeIndex) {
						tabButton.getButtonText().setTextColor(highLightColor);
					} else {
						tabButton.getButtonText().setTextColor(normalColor);
					}

					// beforeTabChange matches the clicked id against this generated id to find the
					// tab index.
					tabButton.setId(ResUtil.generateId());
					tabButton.setWidth(buttonWidth);
					// Labels are 12 dp, on one line, cut with an ellipsis at the end.
					tabButton.getButtonText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					tabButton.getButtonText().setEllipsize(TextUtils.TruncateAt.END);//超出长度省略
					tabButton.setGravity(Gravity.CENTER);
					tabButton.setBackgroundColor(0x00);
					tabButton.setPadding(0, 0, 0, 0);
					tabButton.getButtonText().setSingleLine(true);
					
					tabButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					getTabBarGroup().addView(tabButton, params);

					// Any non-empty type together with a transform gives the tab an animation.
					if (!TextUtils.isEmpty(button.optString("type"))) {
						if (!TextUtils.isEmpty(button.optString("transform"))) {
							getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(button.optString("transform")));
						}
					}
				}

				// Orientation is only checked for the home tab's page, and that check decides
				// whether the loading overlay is dismissed later.
				if (i == mHomeIndex) {// 如果是tabbar上面的入口
					checkDelayDismissOverlay(config, pagePath);
				}
			}

			// 如果tabbar上面不包括入口页时，则直接渲染
			if (!TextUtils.isEmpty(lmajumpto) && !isTabBarRender) {
				// A jump target or start page that is not a tab is opened straight away. A return
				// of 0 ends the parse before the tab bar is checked and before any custom hiding.
				if (openJumpFragment(lmajumpto, true) == 0) {
					return;
				}
			}

			if (!TextUtils.isEmpty(startPage) && !isTabBarRender) {
				if (openJumpFragment(startPage, true) == 0) {
					return;
				}
			}

			// Remote here means the source data has a root path and the package type is 3.
			String remote = lmaManager.getLmaSourceFileData().getMiniappSourceRootPath();
			if (!TextUtils.isEmpty(remote) && lmaManager.getMiniAppPackageType() == 3) {// 远程文件
				// For remote packages the home tab is selected only after the icons have been
				// fetched. The result code is not checked.
				LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList,remote,new LMAJSCoreManager.WebDataCallback() {

					@Override
					public void onResult(int code, String result) {
						updateTabBarSelection(mHomeIndex);
						LMABaseActivity.this.tabBar.setChecked(mHomeIndex);
					}
				});
			} else {
				// Selecting the home tab runs beforeTabChange, which opens its page.
				this.tabBar.setChecked(mHomeIndex);
			}

			// 如果是custom,tabbar隐藏
			if (customTab) {
				if (mLayout != null && mLayout.getFooter() != null) {
					mLayout.getFooter().setVisibility(View.GONE);
				}
				showJuttingTab(View.GONE);
			}
		} catch (Exception e) {
			// The stack trace is printed and the error page replaces whatever was built before the
			// failure.
			e.printStackTrace();
			showErrorPage();
		}
	}

	@Override
	public Object onMessage(String action, Object param) {
		if ("onLoginSuccess".equalsIgnoreCase(action)) {
			// A tab switch held back for login is replayed once, and then reset to -1 so it does
			// not run again.
			if (this.switchTempIndex >= 0) {
				int pendingIndex = this.switchTempIndex;
				this.switchTempIndex = -1;// 复位
				// Setting -1 stops the replayed switch from being skipped as a click on the tab
				// already open.
				mCurrentIndex = -1;
				tabBar.setChecked(pendingIndex);

			}

		}

		// Always returns null, whatever the action.
		return null;
	}



    /**
     * Picks the orientation of the home tab's page: portrait by default, then the window value,
     * then a valid page value. Landscape, or auto on a wider-than-tall screen, sets the delayed
     * overlay dismissal.
     */
    private void checkDelayDismissOverlay(JSONObject config, String pagePath) {
        String orientation = "portrait";
            if(config != null) {
                JSONObject windowJSON = config.optJSONObject("window");
                // Only a window that has the key changes the default; a present empty value makes
                // orientation empty, which delays nothing.
                if(windowJSON != null && windowJSON.has("pageOrientation")){
                    orientation = windowJSON.optString("pageOrientation");
                }
                JSONObject pageJSON = config.optJSONObject("pages");
                // Page settings are keyed by the exact pagePath string, so "/index" and "index"
                // are different keys.
                if(pageJSON != null && pageJSON.has(pagePath)){
                    JSONObject pathJson = pageJSON.optJSONObject(pagePath);
                    if(pathJson != null && pathJson.has("pageOrientation")){
                        String temp = pathJson.optString("pageOrientation", "");
                        // A page-level orientation overrides the window one only when it is
                        // landscape, portrait or auto. The window value itself is not checked, and
                        // anything other than landscape or auto leaves the loading overlay
                        // undelayed.
                        if("landscape".equals(temp) || "portrait".equals(temp) || "auto".equals(temp)){
                            orientation = temp;
                        }
                    }
                }
            }
            if("landscape".equals(orientation)){
                isDelayDismissLoading = true;
            }else if("auto".equals(orientation)){
                DisplayMetrics dm = new DisplayMetrics();
                // Reads the current display metrics, so the result depends on how the device is
                // held when the manifest is parsed.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                // For auto, the current screen size decides: a display wider than it is tall
                // counts as landscape.
                if(h < w){
                    isDelayDismissLoading = true;
                }
            }
    }

    /**
     * 初始化加载页的名称和图标
     */
    private void initLoadingView() {
        String showName = "";
        String iconUrl = "";
        // Name and icon come first from the cached package info, then from lma_info in the input
        // params, and otherwise from a network request whose result arrives asynchronously.
        if (!TextUtils.isEmpty(mMiniAppKey)) {
            JSONObject packageInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mMiniAppKey);
            if (packageInfo != null && packageInfo.length() != 0) {
                showName = packageInfo.optString("showName");
                iconUrl = packageInfo.optString("icon");
            } else if (mInputParam != null && mInputParam.has("lma_info")) {
                JSONObject lmaInfo = mInputParam.optJSONObject("lma_info");
                if (lmaInfo != null) {
                    showName = lmaInfo.optString("showName");
                    iconUrl = lmaInfo.optString("icon");
                }
            } else {
                // Neither source exists. Previews fetch the preview info, and other non-URL start
                // pages fetch info through the update manager.
                if (mInputParam.optBoolean("isMiniPreview")) {
                    // A preview whose start page is an http or https URL uses no loading text or
                    // icon, so the method returns here.
                    if (mInputParam.optString("startPage").startsWith("http://")
                            || mInputParam.optString("startPage").startsWith("https://")) {
                        return;
                    }
                    // from onSetContentView the receiver is yet to come (onInitPage adds the action)
                    if (mBroadcastReceiver != null) {
                        mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
                    }
                    // An offline mini app preview only registers for LMA_PACK_UPDATE; the preview
                    // info request runs only for other preview types.
                    if (mInputParam.has("type") && mInputParam.optString("type").equals("offline-miniapp")) {
                        return;
                    }
                    // This flag stays false until preview info has been fetched.
                    isGetedInfo = false;
                    requestMiniappPreviewInfo();
                } else if (!mInputParam.optString("startPage").contains(".vhost.light.com")
                        && !mInputParam.optString("startPage").startsWith("http://")
                        && !mInputParam.optString("startPage").startsWith("https://")) {
                    JSONObject userInfo = new JSONObject();
                    try {
                        userInfo.put("userId", mUserId);
                        userInfo.put("userName", mUserName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The info request carries user id and name, and the name and icon are applied
                    // when it answers.
                    LMAUpdateManager.getInstance().getMiniAppInfo(this, mMiniAppKey, userInfo,
                            new IGMUServiceCallback() {
                                @Override
                                public void onResult(JSONObject result) {
                                    if (result != null && result.has("data")) {
                                        JSONObject data = result.optJSONObject("data");
                                        if (data != null) {
                                            String name = data.optString("showName");
                                            if (!TextUtils.isEmpty(name)) {
                                                // The callback may run off the main thread, so view
                                                // updates are posted to the main looper; a text or
                                                // image the user has already customised is never
                                                // overwritten.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mLoadingView != null && !mLoadingView.isUpdateCustomText()) {
                                                            mLoadingView.setLoadingText(name);
                                                        }
                                                    }
                                                });
                                            }
                                            // The icon is downloaded with a listener, so the image
                                            // arrives later and is set on the main thread.
                                            String icon = data.optString("icon");
                                            if (!TextUtils.isEmpty(icon)) {
                                                ImageDownloader.downloadImage(LMAJSCoreManager.getInstance()
                                                                .getRealMpKey(mMiniAppKey), icon,
                                                        new ImageDownloader.onImageLoaderListener() {
                                                            @Override
                                                            public void onImageLoader(Drawable drawable, String url) {
                                                                if (drawable != null && mLoadingView != null) {
                                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (mLoadingView != null && mLoadingView.getmLoadingImg() != null && !mLoadingView.isUpdateCustomImage()) {
                                                                                mLoadingView.getmLoadingImg().setImageDrawable(drawable);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }
                            });
                }
                // Every branch that ends here either finishes the update asynchronously or skips
                // it, so the synchronous update below is not applied.
                return;
            }
        }
        // A name set by custom code is not overwritten.
        if (!TextUtils.isEmpty(showName) && !mLoadingView.isUpdateCustomText()) {
            mLoadingView.setLoadingText(showName);
        }
        // With no listener, downloadImage is used for its returned Drawable; a null result leaves
        // the default loading image in place.
        Drawable drawable = ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey),
                iconUrl, null);
        if (drawable != null) {
            if (mLoadingView != null && mLoadingView.getmLoadingImg() != null && !mLoadingView.isUpdateCustomImage()) {
                mLoadingView.getmLoadingImg().setImageDrawable(drawable);
            }
        }
    }

    /**
     * 请求预览小程序信息，成功后下载预览资源
     */
    private void requestMiniappPreviewInfo() {
        // Asks the preview manager for the mini app's info. Success fills the loading view and
        // starts the preview download, and failure shows an error page.
        GmuManager.getInstance().getPreviewUpdateManager().reqeustMiniInfo(mInputParam,
                new IPreviewUpdateManager.Callback() {
                    @Override
                    public void onError(String error) {
                        // Errors go to the UI thread before the error page is built.
                        LMABaseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error string "noData" selects the no-app page; any other
                                // error shows the generic error page.
                                if ("noData".equals(error)) {
                                    showErrorNoAppPage();
                                } else {
                                    showErrorPage();
                                }
                                // On failure the activity stops listening for pack update broadcasts, so a
                                // later broadcast cannot reload over the error page.
                                if (mBroadcastReceiver != null) {
                                    mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");
                                    mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JSONObject info) {
                        // A null reply does nothing: no error page, no download.
                        if (info != null) {
                            try {
                                // The reply is stored as lma_info in the input params, which is
                                // the fallback source initLoadingView reads when no package info
                                // is cached.
                                mInputParam.put("lma_info", info);
                                // The name is shown only when it is not empty and has not been
                                // customised.
                                String showName = info.optString("showName");
                                if (!TextUtils.isEmpty(showName)) {
                                    LMABaseActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mLoadingView != null && !mLoadingView.isUpdateCustomText()) {
                                                mLoadingView.setLoadingText(showName);
                                            }
                                        }
                                    });
                                }
                                String iconUrl = info.optString("icon");
                                if (!TextUtils.isEmpty(iconUrl)) {
                                    ImageDownloader.downloadImage(LMAJSCoreManager.getInstance()
                                                    .getRealMpKey(mMiniAppKey), iconUrl,
                                            new ImageDownloader.onImageLoaderListener() {
                                                @Override
                                                public void onImageLoader(Drawable drawable, String url) {
                                                    if (drawable != null) {
                                                        LMABaseActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mLoadingView != null && mLoadingView.getmLoadingImg() != null && !mLoadingView.isUpdateCustomImage()) {
                                                                    mLoadingView.getmLoadingImg().setImageDrawable(drawable);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                // A new HandlerThread is started on each successful preview-info
                                // reply; its looper is quit in finish() or onDestroy.
                                ht = new HandlerThread("packManager");
                                ht.start();
                                handler = new MyThreadHandler(ht.getLooper());
                                // The preview manager reports progress to this handler; message
                                // 111 triggers the preview package update on the packManager
                                // thread, not the UI thread.
                                GmuManager.getInstance().getPreviewUpdateManager()
                                        .requestMiniResource(mInputParam, handler);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 移除加载遮罩视图
     */
    private void dismissOverlayView() {

        // Does nothing when the overlay is already gone, so repeated timers and broadcasts are
        // harmless.
        if (mLoadingView != null) {
            // The loading callback's beforeFinishBlock hook runs before the loading view is
            // animated out and removed.
            if (LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null) {
                LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeFinishBlock();
            }
            // Animations on both the inner content and the view are cleared before dismiss and
            // removal.
            if (mLoadingView.getLoadingContext() != null) {
                mLoadingView.getLoadingContext().clearAnimation();
            }
            mLoadingView.clearAnimation();
            mLoadingView.dismiss();
            // The view is removed from the base layout after dismiss, so a second dismiss cannot
            // reach it.
            getBaseLayout().removeView(mLoadingView);
            // Setting the field to null makes later calls no-ops and makes pending posted
            // runnables skip their updates, because each one checks for null.
            mLoadingView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the error view is shown, no mode switch, monitoring or home-page relaunch happens
        // on resume.
        if (mErrorView != null) {
            return;
        }
        // XUI mode is entered again on every resume, because onPause leaves it.
        HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        showPerMonitor();
        // Optional monitoring is started on every resume; a missing class skips it without error.
        startCanton();
        isOnResume = true;
        // A tab reload requested while the activity was paused is delayed until here, because
        // isOnResume was false when the request came in.
        if (isReloadTabs) {
            isReloadTabs = false;
            reloadTabs(true);
        }
        //openByMiniAppAction open the first page
        openHomePage();

        // The capture setting is applied again on every resume.
        LmaManager.getInstance(mMiniAppKey).setVisualEffectOnCapture();
    }

    private void startCanton() {
        try {

            // The canton manager is optional; when the class is missing, Class.forName throws, the
            // exception is caught, and the feature is skipped.
            Class cantonManagerClass = Class.forName("com.wellebex.demgmu.canton.DemCantonManager");
            if (null != cantonManagerClass) {

                // The two config values are read across processes, and the callback receives them
                // in the order the keys are listed.
                MultiProcessConfigHelper.readConfig(HybridCore.getInstance().getContext(), new MultiProcessConfigHelper.OnConfigReadListener() {
                    @Override
                    public void onConfigRead(String[] values) {
                        // Values arrive in the order of the keys passed below: index 0 is
                        // demIsStartCanton and index 1 is demIsStartAnr.
                        String isStartCanton = values[0];
                        String isStartAnr = values[1];
                        try {
                            Class cls = cantonManagerClass;
                            Method method;
                            Object obj;
                            // init is a static method taking a Context; the object it returns
                            // provides start(String, String).
                            method = cls.getMethod("init", Context.class);
                            obj = method.invoke(null, getApplicationContext());
                            method = obj.getClass().getMethod("start", String.class,
                                    String.class);
                            method.invoke(obj, isStartCanton, isStartAnr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, "demIsStartCanton", "demIsStartAnr");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 打开传进来的打开首页页名或第一个界面
     */
    public void openHomePage() {
        // A missing config means no jump was requested, so nothing happens.
        JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
        if (config == null) {
            return;
        }
        String openByMiniAppPage = config.optString("lmajumpto");
        boolean isOpenByMiniApp = config.optBoolean("openbyminiapp");
        // A jump from the host app counts only when a target page is given; openbyminiapp alone is
        // enough for a mini-app-to-mini-app jump.
        boolean isfirastopenbyapp = !TextUtils.isEmpty(openByMiniAppPage) && config.optBoolean("openbyapp");
        if (!isOpenByMiniApp && !isfirastopenbyapp) {
            return;
        }


        // The one-shot flags are removed and written back before any page work, so a later
        // onResume does not relaunch the home page again.
        if (config.has("openbyminiapp")) {
            config.remove("openbyminiapp");
        }
        if (config.has("openbyapp")) {
            config.remove("openbyapp");
        }
        if (config.has("lmajumpto")) {
            config.remove("lmajumpto");
        }

        MiniAppInfo.setConfig(mMiniAppKey, config);
        // The one-shot flags are already consumed, so a null page manager also ends the jump
        // without opening anything.
        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
        if (pageManager == null) {
            return;
        }
        // Resetting mCurrentIndex to -1 lets the following setChecked be treated as a real tab
        // change even when the same tab was already selected.
        mCurrentIndex = -1;
        int index = -1;
        mHomeIndex = 0;
        //find page index
        for (int i = 0; i < mMenusLength; i++) {
            // Every tab page is removed, shown or hidden, so the selected tab opens a fresh page.
            String tag = CLASSNAME + ".lmaTab" + i;
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(
                    tag);
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(
                    tag);
            // An exact string match against the manifest pagePath as written, so "a" does not
            // match "/a".
            if (openByMiniAppPage.equals(mButtons[i].optString("pagePath"))) {
                mHomeIndex = i;
                index = i;
            }
        }

        // A visible home button means a non-tab jump page is on top; it is removed and the footer
        // comes back only when there are two or more tabs and the tab bar is not custom.
        if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
            mHomeButton.setVisibility(View.GONE);
            pageManager.removePage(mJumpToFragmentPageid);
            if (mMenusLength > 1 && !customTab) {
                mLayout.getFooter().setVisibility(View.VISIBLE);
                showJuttingTab(0);
            }
            mJumpToFragmentPageid = null;
        }

        // All overlays of this key are hidden before the relaunch.
        LMAJSCoreManager.getInstance().getOverlayHelper().hideAllOverlay(mMiniAppKey);
        if (mBridge != null) {
            // The JS side is told about the relaunch only when a bridge exists.
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendRelaunch();
            if (isOpenByMiniApp) {
                // A missing jump scene is reported as 1000.
                int scene = config.optInt("lmajumpscene", 1000);
                JSONObject referrer = config.optJSONObject("lmajumpreferrerInfo");
                JSONObject query = config.optJSONObject("lmajumpquery");
                String jumpPage = openByMiniAppPage;
                // With openbyminiapp and no target page, the show event reports the home tab's
                // path, which is tab 0 after the reset above.
                if (TextUtils.isEmpty(openByMiniAppPage)) {
                    jumpPage = mButtons[mHomeIndex].optString("pagePath");
                }
                if (mBridge != null) {
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppShow(jumpPage,
                            scene, query, "2", mPageId, referrer, "");
                }
            }
            // Bridge data is cleared after the relaunch and show events have been sent.
            mBridge.clearData();
        }

        // A target that matches no tab opens as a standalone jump fragment; otherwise the matching
        // tab, or tab 0, is selected.
        if (!TextUtils.isEmpty(openByMiniAppPage) && index == -1) {
            openJumpFragment(openByMiniAppPage, false);
        } else {
            tabBar.setChecked(mHomeIndex);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the receiver the activity is in the background, so some reloads are deferred to
        // onResume.
        isOnResume = false;
        try {
            // Leaving XUI mode goes through the multi-process bridge, so a remote call can fail
            // with RemoteException; that is only logged.
            if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
                mBridge.getMultiProcessJSAPI().exitXUIMode();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // The base finish runs first, and the mini app's pages, receiver, bridge and thread are
        // released after it.
        super.finish();
        // Hidden tab pages are tagged with the class name plus ".lmaTab" and the index, for
        // example "….lmaTab2", matching the tags used in openHomePage.
        if (mButtons != null) {
            for (int i = 0; i < mButtons.length; i++) {
                if (mButtons[i] != null) {
                    String tag = CLASSNAME + ".lmaTab" + i;
                    HybridCore.getInstance().getPageManager().removeHiddenPage(
                            tag);
                }
            }
        }
        // Cleared so that onDestroy skips its duplicate cleanup.
        isCloseFromRecent = false;
        if (mBroadcastReceiver != null) {
            // The receiver is unregistered and the field set to null, so onDestroy finds nothing
            // left to unregister.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // finish() sets isCloseFromRecent to false above, so onDestroy skips its cleanup block;
        // when the activity goes away without finish(), such as a task removed from recents, that
        // block does the same release instead.
        if (!mMiniAppKey.contains("gmuMiniSuffix")) {
            EventChannelManager.getInstance().clearData(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
        }
        // Removing the page manager from the shared map before clearing it means later lookups by
        // this key get null.
        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);
        if (pageManager != null) {
            pageManager.clearAllPages();
        }

        // The bridge is disposed but the field keeps the reference.
        if (mBridge != null) {
            mBridge.disposeInstance();
        }
        if (ht != null) {
            // Stops the packManager looper; the thread itself is also quit in onDestroy.
            ht.getLooper().quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any open menu is hidden, whichever way the activity closed.
        hideMenu();
        // This is true only when finish() never ran; it repeats finish()'s page, event-channel and
        // receiver cleanup and also releases the LmaManager, the native plugins and the stored
        // mini app info.
        if (isCloseFromRecent) {
            if (mButtons != null) {
                for (int i = 0; i < mButtons.length; i++) {
                    if (mButtons[i] != null) {
                        String tag = CLASSNAME + ".lmaTab" + i;
                        HybridCore.getInstance().getPageManager().removeHiddenPage(
                                tag);
                    }
                }
            }
            if (!mMiniAppKey.contains("gmuMiniSuffix")) {
                EventChannelManager.getInstance().clearData(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
            }
            if (mBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            PageManager pageManager = HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);
            if (pageManager != null) {
                pageManager.clearAllPages();
            }
            // Only in this path are the manager, the native plugins and the stored mini app info
            // released.
            lmaManager.releaseSelf();
            NativePluginManager.getInstance().clear();
            LMAJSCoreManager.getInstance().removeMiniAppInfo(mMiniAppKey);
        }
        // 收起软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The packManager thread may already have been stopped in finish(); its looper is then
        // gone and quit() does nothing.
        if (ht != null) {
            ht.quit();
        }
        // The tab array for the key is cleared on every destroy, so the next launch starts without
        // a stored tab list.
        LMATabBarManager.getInstance(mMiniAppKey).clearCurrentTabArray();
        // 清理小程序 key
        if (mMiniAppKey.contains("gmuMiniSuffix")) {
            MiniAppNavigate.getInstance().setMiniKey(mMiniAppKey, null);
        }
    }

    /**
     * Finds the bar by id on each call, so it returns whatever view the layout currently holds.
     */
    public TabBarGroup getTabBarGroup() {
        return (TabBarGroup) findViewById(R.id.framework_tab_bar);
    }

    public void switchTab(int index) {
        // Out-of-range indexes are ignored; the flag is set only for the duration of setChecked,
        // so the tab callback can tell programmatic switches from user taps.
        if (index < getTabBarGroup().getChildCount() && index >= 0) {
            isCallbySwitchTab = true;
            getTabBarGroup().setChecked(index);
            isCallbySwitchTab = false;
        }
    }

	/**
	 * An empty jumpUrl falls back to the stored "jumpto" value. A match on a tab's pagePath only
	 * selects that tab; any other URL is opened as a new page. The stored value is cleared in both
	 * cases, but the tab-match path returns before the clear and leaves it in place.
	 */
	private void openJumpPage(String jumpUrl) {
		// The pending jump target lives in the private "gmu" preferences under "jumpto".
		SharedPreferences preferences = getSharedPreferences("gmu", MODE_PRIVATE);
		if (TextUtils.isEmpty(jumpUrl)) {
			jumpUrl = preferences.getString("jumpto", "");
		}

		if (!TextUtils.isEmpty(jumpUrl)) {
			// Compares against bundle URL + "#" + pagePath, so jumpUrl must carry the full bundle
			// prefix to select a tab.
			for (int i = 0; i < mMenusLength; i++) {
				// The bundle URL is fetched again for every tab, and tab i matches "<bundle
				// url>#<pagePath>".
				String url = LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey);
				url = url + "#" + mButtons[i].optString("pagePath");
				if (jumpUrl.equals(url)) {
					getTabBarGroup().setChecked(i);
					return;
				}
			}
			String url = LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey);
			url = url + "#" + jumpUrl;
			// A URL that matches no tab opens as a new GMU under the bundle URL.
			GmuManager.getInstance().openGmu(this, url);
		}
		// Resets "jumpto" to an empty string so a later call with no argument does not reopen the
		// same page.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("jumpto", "");
		editor.apply();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the fragment registered under this tag before the activity's own
		// handling runs.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentOnActivityResultTag");
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always returns false, so the tab group never changes selection by itself. Selection is drawn
	 * by updateTabBarSelection only after openGmu returns 0. If the tab cannot be matched or the
	 * open fails, the error page is shown.
	 */
	@Override
	public boolean beforeTabChange(int selectedId, int clickedId) {
		// mCurrentIndex stays -1 until the first tab opens. That first pass shows the last APNG
		// frame statically instead of playing the animation.
		if (mCurrentIndex == -1) {
			isFirstLoadTabbar = true;
		} else {
			isFirstLoadTabbar = false;
		}

		if (isStartException) {
			return false;
		}

		// openGmu 的返回值，0 表示打开成功
		int result = -1;
		int clickedTabIndex = -1;
		// Jutting tabs wrap their button in a FrameLayout, so the id compared is the one on the
		// first child. Only the first mMenusLength children are searched.
		for (int i = 0; i < mMenusLength; i++) {
			// Only the first mMenusLength children are checked, matching the tabs built by
			// parseManifest.
			View view = getTabBarGroup().getChildAt(i);
			int viewId;
			if (view instanceof FrameLayout) {
				viewId = ((FrameLayout) view).getChildAt(0).getId();
			} else {
				viewId = view.getId();
			}
			if (viewId == clickedId) {
				clickedTabIndex = i;
				break;
			}
		}

		if (clickedTabIndex != -1) {
			// Tab page ids use the same pattern as the removal loops, for example
			// "<class>.lmaTab1".
			String pageId = CLASSNAME + ".lmaTab" + clickedTabIndex;
			// An input "id" sends id and path to openGmu; without it the full startPage URL is
			// sent.
			String id = mInputParam.optString("id");
			String pageUrl;
			// With an "id" parameter the tab's "page" is used as is. Otherwise the fragment of
			// startPage is cut off and replaced. For example, "a.js#home" with page "list" gives
			// "a.js#list". An empty startPage gives "#list".
			if (!TextUtils.isEmpty(id)) {
				pageUrl = mButtons[clickedTabIndex].optString("page");
			} else {
				pageUrl = mInputParam.optString("startPage");
				if (!TextUtils.isEmpty(pageUrl)) {
					int index = pageUrl.indexOf("#");
					if (index != -1) {
						pageUrl = pageUrl.substring(0, index);
					}
				}
				pageUrl = pageUrl + "#" + mButtons[clickedTabIndex].optString("page");
			}

			// 重复点击
			boolean isSameTag = false;
			// A tab that is already current, either by id or by its selected state, is not
			// reopened. The click is only reported to the JS side, and only when it comes from the
			// user rather than from switchTab.
			if (mCurrentIndex != -1 && (selectedId == clickedId || getTabBarGroup().getChildAt(clickedTabIndex).isSelected())) {
				isSameTag = true;
			}

			if (isSameTag) {
				if (!isCallbySwitchTab) {
					// A user tap on the current tab is only reported to JS; the page is not
					// reopened.
					LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnTabBarClick(clickedTabIndex, pageUrl, pageId);
				} else {
					// switchTab to the tab shown: it stays shown, which answers the call
					LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).dispatchToNative(mButtons[clickedTabIndex].optString("page"), "onshow");
				}
				return false;
			}

			boolean sendClick = false;
			// Reports the click unless this is the first load, the bridge is absent, or the change
			// was made by switchTab. Clicking the home tab while another tab is current still
			// counts.
			if (mCurrentIndex != -1 && mBridge != null && (clickedTabIndex != mHomeIndex || mCurrentIndex != clickedTabIndex) && !isCallbySwitchTab) {
				sendClick = true;
			}

			if (sendClick) {
				// The click event goes to the manager with index, page id and URL before the page
				// opens.
				LmaManager.getInstance(mMiniAppKey).sendTabBarClickEvent(clickedTabIndex, pageId, pageUrl);
			}
			// Updated before openGmu, so a failed open still leaves this index as current.
			mCurrentIndex = clickedTabIndex;

			try {
				JSONObject params = new JSONObject();
				// The tag of the content area tells the opened page where to attach.
				params.put("containerId", mLayout.getContent().getId());//通知内容区域的tag
				params.put("pageid", pageId);
				if (!TextUtils.isEmpty(id)) {
					params.put("id", id);
					params.put("path", pageUrl);
				} else {
					params.put("startPage", pageUrl);
				}
				// Only the home tab's page gets the "nlb" flag.
				if (clickedTabIndex == mHomeIndex) {
					params.put("nlb", true);
				}
				Bundle bundle = new Bundle();
				// The tab's "text" becomes the page title, and "page" is passed as the page id.
				bundle.putString("bundle_key_gmu_title", JOSNUtil.optString(mButtons[clickedTabIndex], "text"));
				bundle.putBoolean("bundle_key_need_cache", true);
				bundle.putString("lma_key", mMiniAppKey);
				bundle.putBoolean("miniapp", true);
				bundle.putString("lmaPageid", mButtons[clickedTabIndex].optString("page"));
				// Pages are told they have a tab bar only when there are at least two tabs.
				bundle.putBoolean("hastabbar", mMenusLength > 1);

				if (!isCallbySwitchTab && sendClick) {
					// Pages opened by a user click are told the click index.
					bundle.putBoolean("tabBarOnClick", true);
					bundle.putInt("tabBarCurrentIndex", clickedTabIndex);
				}
				// 0 means the page opened, and -12 holds the switch for replay after login.
				result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", params, bundle);
				// A result of -12 saves the tab index for later use. Any other non-zero result
				// falls through to the error page below.
				if (result == -12) {
					switchTempIndex = clickedTabIndex;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (result == 0) {
			// The overlay is dismissed here only for template version "1.0.0". With delayed
			// dismissal the loading view closes first and the overlay closes 800 ms later.
			if ("1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey))) {
				// With delayed dismissal the overlay closes 800 ms after the loading view, and
				// otherwise right away.
				if (mLoadingView != null && isDelayDismissLoading) {
					mLoadingView.dismiss();
					postDelayHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							dismissOverlayView();
						}
					}, 800);
				} else {
					dismissOverlayView();
				}
			}
			// The bar is redrawn only after a successful open, since this method returns false and
			// the group does not update on its own.
			updateTabBarSelection(clickedTabIndex);
		} else if (result != -12) {
			// Every failure except -12 shows the error page.
			showErrorPage();
		}


		return false;
	}

	/**
	 * Redraws every tab: text, colour, icon and the jutting button's geometry. The tab at index is
	 * drawn as selected. All tabs are then disabled for 300 ms to drop rapid repeat clicks.
	 */
	private void updateTabBarSelection(int index) {
		// Icons resolve against the key's root, unless it is remote, in which case the local icon
		// folder is used.
		String currentRootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		boolean needSafeCheck = false;
		// Icons for a remote root are read from a fixed local icon folder by file name only, and
		// the safety interception is skipped. Local roots keep the relative path and are checked
		// before use.
		if(!TextUtils.isEmpty(currentRootPath) && (currentRootPath.startsWith("http://") || currentRootPath.startsWith("https://"))){
			currentRootPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
			needSafeCheck = true;
		}
		final boolean isSafeCheckImage = needSafeCheck;
		TabBarGroup tabBar = getTabBarGroup();
		float DESITITY = getResources().getDisplayMetrics().density;
		for (int i = 0; i < mMenusLength; i++) {

			View view = tabBar.getChildAt(i);
			// Holds the tab's "text" value, used as its label.
			String iconPathSection = JOSNUtil.optString(mButtons[i], "text");

			// Stops at the first missing child. Later tabs keep their old look and are not
			// disabled below.
			if(view == null){
				return;
			}
			// Compared with "selected" below to pick the jutting button's layout.
			String jutter_type = mButtons[i].optString("bundle_key_type");
			boolean jutting = mButtons[i].optBoolean("jutting");
			boolean isSelected;
			String iconPath = null;
			if (i == index) {
				isSelected = true;
				// A selected tab without iconSelected falls back to icon and writes it back into
				// the config. A tab with no icon has no image at all, even if iconSelected is set.
				if (TextUtils.isEmpty(mButtons[i].optString("iconSelected"))) {
					if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
						iconPath = null;
					} else {
						try {
							mButtons[i].put("iconSelected", mButtons[i].optString("icon"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						iconPath = mButtons[i].optString("icon");
					}

				} else {
					if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
						iconPath = null;
					} else {
						iconPath = mButtons[i].optString("iconSelected");
					}
				}
			} else {
				isSelected = false;
				if (!TextUtils.isEmpty(mButtons[i].optString("icon"))) {
					iconPath = mButtons[i].optString("icon");
				}
			}

            // 本地根路径下的图标进行安全检测
            if(!isSafeCheckImage && !TextUtils.isEmpty(iconPath)){
                // Local icon paths get a leading "/" before the safety check and the loading
                // below.
                if(!iconPath.startsWith("/")){
                    iconPath = "/" + iconPath;
                }
                // Only flags the file. The drawing below goes ahead without waiting for
                // onComplete.
                if(LMAInterceptor.getInstance().needMiniCheckSafe(mMiniAppKey, currentRootPath + iconPath)){
                    LMAInterceptor.getInstance().interceptFile(mMiniAppKey, currentRootPath + iconPath, new IInterceptListener() {
                        @Override
                        public void onComplete(int code, String msg) {
                            if(code == 0){
                                LMAInterceptor.getInstance().reCoverCompleteDialog(mMiniAppKey);
                            }
                        }
                    });
                }
            }

			// A jutting tab wraps its view in a FrameLayout, and its first child is the one drawn.
			if (view instanceof FrameLayout) {
				view = ((FrameLayout) view).getChildAt(0);
			}

			if (view instanceof TabBarButton) {
				TabBarButton btn = (TabBarButton) view;
				btn.getButtonText().setText(iconPathSection);
				// 设置初始颜色
				if (i == index) {
					btn.getButtonText().setTextColor(highLightColor);
				} else {
					btn.getButtonText().setTextColor(normalColor);
				}

				Drawable btnDraw = null;
				ApngDrawable apng_draw = null;

				// Remote icons keep only their file name, and local ones keep the full relative
				// path.
				if (iconPath != null) {
					if(!iconPath.startsWith("/")){
						iconPath = "/" + iconPath;
					}
                    if(isSafeCheckImage){
                        // With a remote root only the last segment is kept. For example,
                        // "/img/tab/home.png" becomes "/home.png".
                        int lastIndex = iconPath.lastIndexOf("/");
                        if(lastIndex > 0){
                            iconPath = iconPath.substring(lastIndex);
                        }
                    }

					// The selected APNG plays once when the user switches tabs, but on first load
					// only its final frame is shown, so it does not animate on launch.
					if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + iconPath)) {
						btnDraw = ApngDrawable.fromFile(currentRootPath + iconPath).getLastFrameDrawable();
					} else if(isSelected && !isFirstLoadTabbar && ApngParser.isApng(currentRootPath + iconPath)) {
						apng_draw = ApngDrawable.fromFile(currentRootPath + iconPath);
						apng_draw.setLoopLimit(1);
					} else {
						btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + iconPath);
					}
				}

				// Without a drawable the image is hidden, so the label fills the tab.
				if (btnDraw != null) {
					btn.getButtonImage().setVisibility(View.VISIBLE);
					btn.getButtonImage().setImageDrawable(btnDraw);
				} else {
					if (apng_draw != null) {
						btn.getButtonImage().setVisibility(View.VISIBLE);
						btn.getButtonImage().setImageDrawable(apng_draw);
					} else {
						btn.hideImage();
					}
				}
			} else if (view instanceof ImageView) {

				// 凸起按钮
				if(jutting) {
					Drawable btnDraw = null;
					ApngDrawable apng_draw = null;
					if (!TextUtils.isEmpty(iconPath)) {
						if(!iconPath.startsWith("/")){
							iconPath = "/" + iconPath;
						}
                        if(isSafeCheckImage){
                            int lastIndex = iconPath.lastIndexOf("/");
                            if(lastIndex > 0){
                                iconPath = iconPath.substring(lastIndex);
                            }
                        }

						// The extra "/" makes paths such as "root//icon.png" here, unlike the
						// other branches.
						if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + "/" + iconPath)) {
							btnDraw = ApngDrawable.fromFile(currentRootPath + "/" + iconPath).getLastFrameDrawable();
						} else if(isSelected && !isFirstLoadTabbar && ApngParser.isApng(currentRootPath + "/" + iconPath)) {
							apng_draw = ApngDrawable.fromFile(currentRootPath + "/" + iconPath);
							apng_draw.setLoopLimit(1);
						} else {
							btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + "/" + iconPath);
						}

						if (btnDraw != null) {
							if(mJuttingButton != null && mJuttingButton.get(i) != null) {
								// Drawable bounds are a square one slot wide.
								btnDraw.setBounds(0, 0, buttonWidth, buttonWidth);
								mJuttingButton.get(i).setImageDrawable(btnDraw);
							}
						} else if (apng_draw != null) {
							if(mJuttingButton != null && mJuttingButton.get(i) != null) {
								apng_draw.setBounds(0, 0, buttonWidth, buttonWidth);
								mJuttingButton.get(i).setImageDrawable(apng_draw);
							}
						}
					}

                    // The jutting button holds the visible icon, and the tab's own ImageView is
                    // cleared to transparent beneath it. Visibility is restored only when the tab
                    // bar is not custom.
                    if((btnDraw != null || apng_draw != null) && mJuttingButton != null && mJuttingButton.get(i) != null) {
                        if(mJuttingButton.get(i).getVisibility() == View.GONE && !customTab) {
                            mJuttingButton.get(i).setVisibility(View.VISIBLE);
                        }
                        mJuttingButton.get(i).setText(iconPathSection);

                        if(!TextUtils.isEmpty(iconPath)) {
                            // The placeholder is cleared, so only the jutting button's icon shows.
                            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                            ((ImageView) view).setImageDrawable(colorDrawable);

                            // The share of the button raised above the bar. Missing, non-numeric
                            // or out-of-range values (outside 0 to 0.5) fall back to 3/8.
                            double juttedPercent = 3.0 / 8.0;
                            if (mButtons[i].has("juttedPercent") && mButtons[i].opt("juttedPercent") instanceof Number) {
                                juttedPercent = mButtons[i].optDouble("juttedPercent");

                                if (juttedPercent < 0 || juttedPercent > 0.5) {
                                    juttedPercent = 3.0 / 8.0;
                                }
                            }

                            // The selected jutting tab's label is highlighted. Only
                            // "selected"-type buttons resize here.
                            if (i == index) {
                                mJuttingButton.get(i).getText().setTextColor(highLightColor);
                                if ("selected".equals(jutter_type)) {
                                    RelativeLayout.LayoutParams jutterButtonParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                    if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                        jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                        jutterButtonParams.width = buttonWidth;
                                        // The icon is enlarged so the part inside the bar stays 32
                                        // dp. With 3/8 that gives 32 / 0.625 = 51.2 dp for the
                                        // image and 69.2 dp in height with 18 dp of text.
                                        jutterButtonParams.height = (int) (((32 / (1 - juttedPercent)) + 18) * DESITITY);
                                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imageParams.width = (int) (DESITITY * (32 / (1 - juttedPercent)));
                                        imageParams.height = imageParams.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                    } else {
                                        jutterButtonParams.bottomMargin = 0;
                                        // Without text the button is square. With 3/8 it is 57 /
                                        // 0.625 = 91.2 dp on each side.
                                        jutterButtonParams.height = (int) (DESITITY * (57 / (1 - juttedPercent)));
                                        jutterButtonParams.width = jutterButtonParams.height;
                                    }
                                    // Centres the wider button over tab i. For example, a width of
                                    // 150 and buttonWidth of 100 at i=2 give 200 - 25 = 175.
                                    jutterButtonParams.leftMargin = buttonWidth * i - (jutterButtonParams.width - buttonWidth) / 2;

                                    mJuttingButton.get(i).setLayoutParams(jutterButtonParams);
                                }
                            } else {
                                mJuttingButton.get(i).getText().setTextColor(normalColor);
                                RelativeLayout.LayoutParams jutterButtonParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                if ("selected".equals(jutter_type)) {
                                    jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                    jutterButtonParams.width = buttonWidth;
                                    // When not selected, a "selected"-type jutter sits flat at 46
                                    // dp and its image fills it.
                                    jutterButtonParams.height = (int) ((82 - 36) * DESITITY);
                                    // The unselected "selected"-type jutter is 46 dp tall, and its
                                    // image fills it.
                                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                    imageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    imageParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                } else {
                                    if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                        jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                        jutterButtonParams.width = buttonWidth;
                                        jutterButtonParams.height = (int) (((32 / (1 - juttedPercent)) + 18) * DESITITY);
                                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imageParams.width = (int) (DESITITY * (32 / (1 - juttedPercent)));
                                        imageParams.height = imageParams.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                    } else {
                                        jutterButtonParams.bottomMargin = 0;
                                        jutterButtonParams.height = (int) (DESITITY * (57 / (1 - juttedPercent)));
                                        jutterButtonParams.width = jutterButtonParams.height;
                                    }
                                }
                                // Every unselected jutting button is re-centred over its slot with
                                // the same formula as the selected one.
                                jutterButtonParams.leftMargin = buttonWidth * i - (jutterButtonParams.width - buttonWidth) / 2;
                                mJuttingButton.get(i).setLayoutParams(jutterButtonParams);
                            }
                        }
                    }

				} else {
					if (!TextUtils.isEmpty(iconPath)) {
						Drawable btnDraw = null;
						ApngDrawable apng_draw = null;
						// Always draws "icon" here, even for the selected tab, and only when some
						// icon path resolved.
						String btnPath = mButtons[i].optString("icon");

						if(!btnPath.startsWith("/")){
							btnPath = "/" + btnPath;
						}
                        if(isSafeCheckImage){
                            int lastIndex = btnPath.lastIndexOf("/");
                            if(lastIndex > 0){
                                btnPath = btnPath.substring(lastIndex);
                            }
                        }

						if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + btnPath)) {
							btnDraw = ApngDrawable.fromFile(currentRootPath + btnPath).getLastFrameDrawable();
						} else if(isSelected && !isFirstLoadTabbar &&  ApngParser.isApng(currentRootPath + btnPath)) {
							apng_draw = ApngDrawable.fromFile(currentRootPath + btnPath);
							apng_draw.setLoopLimit(1);
						} else {
							btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + btnPath);
						}

						// The drawable is sized to the view; before the first layout pass that
						// size is 0.
						if (btnDraw != null) {
							view.setVisibility(View.VISIBLE);
							// Uses the current view size. The size is 0 before the first layout
							// pass.
							btnDraw.setBounds(0, 0, view.getWidth(), view.getHeight());
							((ImageView)view).setImageDrawable(btnDraw);
						} else if(apng_draw != null){
							view.setVisibility(View.VISIBLE);
							apng_draw.setBounds(0, 0, view.getWidth(), view.getHeight());
							((ImageView) view).setImageDrawable(apng_draw);
						} else {
							// No icon could load, so the placeholder is hidden.
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		final TabBarGroup tabBar2 = tabBar;
		for (int i = 0; i < mMenusLength; i++) {
			View item = tabBar2.getChildAt(i);
			item.setEnabled(false);
			item.setClickable(false);
		}

		// Clicks are enabled again for all tabs 300 ms later, based on mMenusLength at that
		// moment.
		postDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Reads mMenusLength when the timer fires, so a tab list rebuilt in the meantime
				// is covered by its new length.
				for (int i = 0; i < mMenusLength; i++) {
					View item = tabBar2.getChildAt(i);
					item.setEnabled(true);
					item.setClickable(true);
				}
			}
		}, 300);

	}


	/**
	 * Opens pagePath as a standalone page over the content, outside the tab bar. On success it
	 * shows the home button and hides the footer, and it returns the openGmu result.
	 */
	private int openJumpFragment(String pagePath, boolean nlb) {
		int result = -1;

		try {
			JSONObject mMiniAppOptions = new JSONObject();

			// 放入rootview的id
			mMiniAppOptions.put("containerId", mLayout.getContent().getId());
			// With an input "id", the id and the path are sent. Otherwise the full start page is
			// built from the root path.
			String miniappid = mInputParam.optString("id");
			if (!TextUtils.isEmpty(miniappid)) {
				mMiniAppOptions.put("id", miniappid);
				mMiniAppOptions.put("path", pagePath);
			} else {
				// 使用startPage来传递相关信息
				String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
				// For example, root "/data/mp" and page "pages/detail" give startPage
				// "/data/mp#pages/detail".
				mMiniAppOptions.put("startPage", rootPath + "#" + pagePath);
			}

			// 生成一个唯一的pageid（在key后面加上当前的毫秒数，这样每次打开都是新的）
			mJumpToFragmentPageid = pagePath + System.currentTimeMillis();
			mMiniAppOptions.put("pageid", mJumpToFragmentPageid);
			// nlb is true when called from parseManifest at launch and false from openHomePage.
			mMiniAppOptions.put("nlb", nlb);

			Bundle extraData = new Bundle();
			extraData.putString("lma_key", mMiniAppKey);    // 有lma_key就表示这是一个小程序webapp
			extraData.putBoolean("miniapp", true);
			extraData.putString("lmaPageid", pagePath);

			extraData.putBoolean("bundle_key_need_cache", true);
			extraData.putBoolean("hastabbar", false);  // 下级Fragment有TabBar情况

			result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", mMiniAppOptions, extraData);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// openGmu returning 0 is treated as success; any other value, or a JSON failure that
		// leaves result at -1, skips the home button and footer changes and is passed back to the
		// caller.
		if (result == 0) {
			if (mHomeButton == null) {
				mHomeButton = homeButtonView.getHomeButton();
				mHomeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mHomeButton.setVisibility(View.GONE);

						PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
						if (pageManager != null) {
							pageManager.removePage(mJumpToFragmentPageid);
						}
						// A single-item TabBar or a custom tab never shows the footer, so it stays
						// hidden here as well.
						if (mMenusLength > 1 && !customTab) {
							mLayout.getFooter().setVisibility(View.VISIBLE);
                            showJuttingTab(View.VISIBLE);
						}
						// Resetting to -1 before setChecked lets setChecked(mHomeIndex) count as a
						// change even when the home tab was the last one selected.
						mCurrentIndex = -1; // 按下小程序首页按钮后，TabBar上当前没有任何选中状态
						mJumpToFragmentPageid = null;
						tabBar.setChecked(mHomeIndex);
					}
				});
			}
			// The home button shows on every successful jump, and its listener is attached only
			// once.
			mHomeButton.setVisibility(View.VISIBLE);
			// While a jump page is open, the footer and the jutting tab buttons stay hidden until
			// the home button brings them back.
			mLayout.getFooter().setVisibility(View.GONE);
            showJuttingTab(View.GONE);
			// 预加载远程的icon
			String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
			// Icons are fetched ahead of time only when the root path is an http or https URL;
			// local roots read icons from disk directly.
			boolean isRemoteImage = !TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"));

			if (isRemoteImage) {
				// Nothing is done with the download result; it only fills the icon cache.
				LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, rootPath, new LMAJSCoreManager.WebDataCallback() {

					@Override
					public void onResult(int resultCode, String res) {
						// iconselected缓存下来了
					}
				});
			}

			// 1.0.0 版本模板不显示过渡页
			String tplVersion = LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey);
			// Only an exact "1.0.0" template version dismisses the overlay at this point; any
			// other version, or a null one, leaves it showing.
			if ("1.0.0".equals(tplVersion)) {
				dismissOverlayView();
			}

		}
		return result;
	}

	@Override
	public void onAttachedToWindow() {
		// The usable window size is written to the shared config as strings once attached, and
		// again on every focus gain.
		super.onAttachedToWindow();
		int[] windowSize = BaseTool.getValidSize(this);
		HybridCore.getInstance().writeConfig("realwidth", "" + windowSize[0]);
		HybridCore.getInstance().writeConfig("realheight", "" + windowSize[1]);
	}

	/**
	 * @api {method} onWindowFocusChanged  LMAWindowFocusChanged
	 * @apiParam {boolean} hasFocus 是否有焦点
	 * @apiDescription 窗口焦点变化
	 * @apiGroup Native/GMUPage
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Window size is written again on every focus gain, then any stored jump target is opened.
		if (hasFocus) {
			int[] windowSize = BaseTool.getValidSize(this);
			HybridCore.getInstance().writeConfig("realwidth", "" + windowSize[0]);
			HybridCore.getInstance().writeConfig("realheight", "" + windowSize[1]);
			// 获得焦点时打开jumppage
			openJumpPage(null);
		}
	}


	@Override
	public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
		// Replaces the shared callback for every instance.
		mSubPageTabBarCallback = callback;
	}

	/******************
	 * 返回上层按钮点击事件，返回时不保留extraData
	 * 
	 * @param (View) v 返回上层按钮对象
	 ******************/
	@Override
	public void onBackButtonClicked(View v) {
		// The next navigateBackMiniapp sends empty jump data back to the caller.
		mKeepExtraData = false;
	}

	@Override
	public void onBackPressed() {
		// Back first walks WebView history and otherwise leaves the mini app.
		final PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
		final Object iPage = pageManager.getCurrentPage();
		try {
			// 通过反射取当前页面的WebView，能回退则先回退
			Field mField = iPage.getClass().getDeclaredField("mWebView");
			if (null != mField) {
				mField.setAccessible(true);
				IWebviewInterface mWebView = (IWebviewInterface) mField.get(iPage);

				IWebviewInterface mWebViewChildView = null;
				// A nested WebView at child 0 is asked first, so its history is walked back before
				// the outer WebView's history.
				if (mWebView != null && mWebView.getChildAt(0) instanceof IWebviewInterface) {
					mWebViewChildView = (IWebviewInterface) mWebView.getChildAt(0);
				}
				// The child is only walked back while it has history.
				if (mWebViewChildView != null && mWebView.getChildCount() >= 1 && mWebViewChildView.canGoBack()) {
					mWebViewChildView.goBack();
					return;
				}
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
					return;
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached only when neither WebView can go back, or the field could not be read.
		navigateBackMiniapp();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// 检测实际宽高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		int height = metric.heightPixels;  // 屏幕高度（像素）

		// Taller than wide counts as portrait.
		if (height > width) {//竖屏

			if ("custom".equals(mNavBarStyle)) {
				// The custom nav style needs immersive mode in portrait; other styles only show
				// the status bar.
				setStatusBarHidden(false);
				setImmersiveMode(true);
			} else {
				setStatusBarHidden(false);
			}

			float density = getResources().getDisplayMetrics().density;
			// 12dp below the status bar in portrait. For example, at density 3 with a 72px status
			// bar the top margin is 36 + 72 = 108px.
			int newTopMargin = (int) (12 * density) + getBaseLayout().getStatusBarHeight();
			int newRightMargin = (int) (0 * density);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mNavBarContorlView.getLayoutParams();
			layoutParams.setMargins(0, newTopMargin, newRightMargin, 0);
			mNavBarContorlView.setLayoutParams(layoutParams);
            // mMenusLength is the divisor and stays 0 until the manifest is parsed, so the margins
            // are updated only once it is set. The same holds for the landscape branch below.
            if (mMenusLength > 0) {
                // Each slot is one tab wide. For example, 1080 px and 4 tabs give 270.
                updateJuttingButtonMargin(width/mMenusLength, 0);
            }
		} else {
			// 横屏时隐藏状态栏
			setStatusBarHidden(true);

			float density = getResources().getDisplayMetrics().density;
			// In landscape the status bar is hidden, so the top margin does not include its
			// height. At density 3 this gives 27px top and 42px right.
			int newTopMargin = (int) (9 * density);
			int newRightMargin = (int) (14 * density);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mNavBarContorlView.getLayoutParams();
			layoutParams.setMargins(0, newTopMargin, newRightMargin, 0);
			mNavBarContorlView.setLayoutParams(layoutParams);

            // 横屏时微调角标的位置
            if (mMenusLength > 0) {
                // In landscape the buttons move right by half the status bar height.
                updateJuttingButtonMargin(width/mMenusLength, (int)(getBaseLayout().getStatusBarHeight()/2));
            }
		}
        // The menu is closed on every rotation so it is not left out of place.
        hideMenu();

		if (mOriL != null) {
			// The listener receives the configuration orientation constant, not an angle.
			mOriL.onOrientationChanged(newConfig.orientation);
		}
	}

	/**
	 * 按Tab宽度重新计算角标按钮的左边距
	 */
	private void updateJuttingButtonMargin(int itemWidth, int offset) {
		if (mJuttingButton != null) {
			for (Integer index : mJuttingButton.keySet()) {
				JuttingTabBarButton button = mJuttingButton.get(index);
				// getMeasuredWidth is 0 before the first layout pass, so this result is only
				// correct once the buttons have been measured.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
				// Centres each button inside its tab slot. For example, with index 2, itemWidth
				// 360, a button 120 wide and offset 0, the margin is 720 + 120 = 840px.
				params.leftMargin = index.intValue() * itemWidth + (itemWidth - button.getMeasuredWidth()) / 2 + offset;
				// The new margin takes effect on the next layout pass.
				button.requestLayout();
				button.invalidate();
			}
		}
	}


	@Override
	public LMANavBarContorlView getNavBarControlView() {
		return mNavBarContorlView;
	}

	@Override
	public void setNavBarStyle(String style) {
		// Only the value "custom" changes the behaviour in onConfigurationChanged.
		mNavBarStyle = style;
	}

	/**
	 * Returns null once the overlay has been dismissed.
	 */
	public LmaBaseLoadingView getLoadingView() {
		return mLoadingView;
	}

	/**
	 * 设置LMA状态栏文字样式为:black/white
	 */
	@Override
	public void setNavBarTextStyle(String style) {
		// Only "black" and "white" change anything; other values are ignored.
		if ("black".equals(style)) {
			setStausBarTextColor(0xFF000000);
            getNavigationBar().setTextStyle(style);
			mNavBarContorlView.setTextStyle(style);
		} else if ("white".equals(style)) {
			setStausBarTextColor(0xffffffff);
            getNavigationBar().setTextStyle(style);
			mNavBarContorlView.setTextStyle(style);
		}
	}

	@Override
	public boolean switchTab(String page, boolean sameSwitch) {

		// 设置当前选中项
		boolean result = false;
		// Tab switching is only done with more than one button configured; with a single button
		// the TabBar is not used.
		if ((!TextUtils.isEmpty(page)) && mButtons != null && mButtons.length > 1) {
			// The loop stops at mMenusLength, the count parseManifest set.
			for (int index = 0; index < mMenusLength; index++) {
				JSONObject mButtonInfo = mButtons[index];
				// The first button whose "page" equals the given page wins; later duplicates are
				// never matched.
				if (mButtonInfo != null && page.equals(mButtonInfo.optString("page"))) {
					// 设置TabBar菜单状态选中状态
					if (sameSwitch) {
						// If a jump page is showing, the home tab index is changed and a home
						// click is simulated, so closing the jump page selects the requested tab.
						if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
							// The home button's listener selects mHomeIndex, so moving it here
							// opens the requested tab.
							mHomeIndex = index;
							mHomeButton.performClick();
						} else {
		                    switchTab(index);
						}
					}
					result = true;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * 显示或隐藏底部TabBar
	 */
	@Override
	public boolean showTabBar(boolean show, boolean animation) {
		// 做了动画处理
		if (mLayout.getFooter().isShown() != show) {
			// isShown is false when an ancestor is hidden too, so a request to show can run even
			// when the footer is already VISIBLE.
			if (show) {
				// 显示TabBar
				if (animation) {
					// 动画向上平移，从屏幕底部往上显示
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
					// The footer slides up from its own height over 500 ms and becomes VISIBLE
					// when the animation ends.
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mLayout.getFooter().setVisibility(View.VISIBLE);
							showJuttingTab(View.VISIBLE);
						}
					});
					mLayout.getFooter().startAnimation(anim);
				} else {
					mLayout.getFooter().setVisibility(View.VISIBLE);
                    showJuttingTab(View.VISIBLE);
				}
				// 通知JS端Page可用区域的变化
                sendResizeEvent("showTabBar");
			} else {
				// 隐藏TabBar
				if (animation) {
					// 动画向下平移，从当前屏幕往下隐藏
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The footer is set to GONE as the hide animation starts. When
							// showing, VISIBLE is set only when the animation ends.
							mLayout.getFooter().setVisibility(View.GONE);
                            showJuttingTab(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
					mLayout.getFooter().startAnimation(anim);
				} else {
					mLayout.getFooter().setVisibility(View.GONE);
                    showJuttingTab(View.GONE);
				}
                sendResizeEvent("hideTabBar");
			}
		}
		// Always returns true, even when nothing changed.
		return true;
	}

	/**
	 * 设置底部TabBar一级菜单样式
	 * 
	 * @return 设置是否成功
	 */
	@Override
	public boolean setTabBarStyle(Integer normalColor, Integer selectColor, Integer borderColor) {
		// 设置TabBar背景色

		TabBarGroup tabbarGroup = getTabBarGroup();
		// The border colour becomes the bar background.
		if (null != borderColor) {
			tabbarGroup.setBackgroundColor(borderColor);
		}

		// 设置文本“选中”颜色，若参数为null，则不改变原来颜色设置
		if (null != selectColor) {
			this.highLightColor = selectColor;
		}
		// 设置文本“未选中”颜色，若参数为null，则不改变原来颜色设置
		if (null != normalColor) {
			this.normalColor = normalColor;
		}
		// Only TabBarButton children are recoloured; jutting labels keep their colour until the
		// next redraw.
		for (int i = 0; i < mMenusLength; i++) {
			View comp = tabbarGroup.getChildAt(i);
			if (comp != null && comp instanceof TabBarButton) {
				TabBarButton tabBarButton = (TabBarButton) comp;
				if (i == mCurrentIndex) {
					tabBarButton.getButtonText().setTextColor(this.highLightColor);
				} else {
					tabBarButton.getButtonText().setTextColor(this.normalColor);
				}
			}
		}
		// Always returns true.
		return true;
	}

	/**
	 * 动态刷新TabBar菜单项
	 * @param index 索引
	 * @param text 文字
	 * @param iconPath 图片正常
	 * @param selectedIconPath 图片高亮
	 * @return boolean
	 */
	@Override
	public boolean setTabBarItem(int index, String text, String iconPath, String selectedIconPath) {

		// The index must fall inside mButtons, and mButtons must hold more than one entry;
		// otherwise the method returns false.
		if (mButtons != null && mButtons.length > 1 && (index > -1 && index < mButtons.length)) {

			// The root is captured for the download callback, which may run later.
			final String rootpath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
			final JSONObject mButtonInfo = mButtons[index];
			final ArrayList<String> imageList = new ArrayList<String>();

			// An index inside the array can still hold null, and that returns false.
			if (null == mButtonInfo) {
				return false;
			}

			// For a remote root, "./" and "/" are stripped so the paths match the icon cache.
			boolean isRemoteImage = !TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://"));

			if (isRemoteImage) {
				// 去掉开头的"."和"/"
				if (!TextUtils.isEmpty(iconPath)) {
					if (iconPath.startsWith(".")) {
						iconPath = iconPath.substring(1);
					}
					if (iconPath.startsWith("/")) {
						iconPath = iconPath.substring(1);
					}
				}

				if (!TextUtils.isEmpty(selectedIconPath)) {
					if (selectedIconPath.startsWith(".")) {
						selectedIconPath = selectedIconPath.substring(1);
					}
					if (selectedIconPath.startsWith("/")) {
						selectedIconPath = selectedIconPath.substring(1);
					}
				}
			}

			// Candidate paths are collected here and copied into the tab only once each one loads.
			final JSONObject tempObject = new JSONObject();
			try {
				if (!TextUtils.isEmpty(iconPath)) {
					String realPath;
					// A URL icon is always downloaded, and its stored name is the MD5 of the URL.
					if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
						realPath = iconPath;
						imageList.add(iconPath);
						try {
							// The MD5 of the URL becomes the stored icon name. If hashing fails,
							// the raw URL is kept instead.
							realPath = MD5Utils.getInstance().getStringMD5(iconPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// A relative path is downloaded only when the root is remote.
						realPath = iconPath;
						if (isRemoteImage) {
							imageList.add(iconPath);
						}
					}

					tempObject.put("icon", realPath);
				}

				if (!TextUtils.isEmpty(selectedIconPath)) {
					String realPath;
					if (selectedIconPath.startsWith("http://") || selectedIconPath.startsWith("https://")) {
						realPath = selectedIconPath;
						imageList.add(selectedIconPath);
						try {
							realPath = MD5Utils.getInstance().getStringMD5(selectedIconPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						realPath = selectedIconPath;
						if (isRemoteImage) {
							imageList.add(selectedIconPath);
						}
					}

					tempObject.put("iconSelected", realPath);
				}

				// A null text leaves the label unchanged, and an empty string clears it.
				if (text != null) {
					mButtonInfo.put("text", text);
				}

				// A download runs when the root is remote, or when any icon is itself an http(s)
				// URL even though the root is local.
				boolean needNetDownload = !TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://")
						|| imageList.size() > 0);

				if (needNetDownload) {
					// The icons are fetched first, and the tab is updated only when the fetch
					// answers.
					LMAJSCoreManager.getInstance().getExternalRemoteIcons(imageList, rootpath, new LMAJSCoreManager.WebDataCallback() {

						@Override
						public void onResult(int resultCode, String res) {
							// iconselected缓存下来了
							updateIconPath(tempObject, mButtonInfo, rootpath);
							// 设置TabBar菜单状态选中状态
							updateTabBarSelection(mCurrentIndex);
						}
					});
				} else {
					updateIconPath(tempObject, mButtonInfo, rootpath);
					// 设置TabBar菜单状态选中状态
					updateTabBarSelection(mCurrentIndex);
				}

				// True means the update was started; with a download the icons change later.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}


	@Override
	public void navigateBackMiniapp() {
		// A missing input param gives null strings, which count as empty.
		final String fromAppId = mInputParam != null ? mInputParam.optString("fromAppId") : null;
		final String fromComponent = mInputParam !=null ? mInputParam.optString("fromPageComponent") : null;
		// A missing jump scene reads as 0 and takes the task-moving path.
		final int lmaJumpScene = MiniAppInfo.getConfig(mMiniAppKey).optInt("lmajumpscene");
		// The caller is returned to only when a fromAppId exists and the jump scene is 1037. In
		// every other case the app leaves through the task stack.
		if (TextUtils.isEmpty(fromAppId) || lmaJumpScene != 1037) {
			try {
				if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
					// 告诉主进程，退出XUI模式
					mBridge.getMultiProcessJSAPI().exitXUIMode();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// 关闭输入法
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}

			// SDK 27及以下切换到第一个非LMA的任务栈，否则将当前任务栈退到后台
			if (Build.VERSION.SDK_INT <= 27) {
				ActivityManager manage = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> list = manage.getRunningTasks(30);
				// Starts at 0 and takes the id of the first running task not based on an "LMA"
				// activity.
				int taskId = 0;
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).baseActivity.getShortClassName().contains("LMA")) {
						taskId = list.get(i).id;
						break;
					}
				}
				manage.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
			} else {
				// 执行“home”按钮功能
				moveTaskToBack(true);
			}

			// animationType must be non-null here, or a NullPointerException is thrown.
			if (!animationType.equals("right")) {
				// 执行过渡动画
				overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
			}

		} else {

			try {
				JSONObject appConfig = MiniAppInfo.getConfig(fromAppId);
				try {
					// Marks the caller's config with scene 1038 and this app as the referrer
					// before the caller's task is brought back to the front.
					appConfig.put("lmajumpscene", 1038);
					appConfig.put("fromAppId", mMiniAppKey);
					JSONObject referrerInfo = appConfig.optJSONObject("lmajumpreferrerInfo");
					if (null == referrerInfo) {
						referrerInfo = new JSONObject();
					}
					referrerInfo.put("appId", mMiniAppKey);
					// After the back button is pressed, the jump data and the referrer extraData
					// are cleared, so the caller receives empty objects.
					if (!mKeepExtraData) {
						appConfig.put("lmajumpdata", new JSONObject());
						referrerInfo.put("extraData", new JSONObject());
					}
					appConfig.put("lmajumpreferrerInfo", referrerInfo);

					MiniAppInfo.setConfig(fromAppId, appConfig);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Searches at most 30 running tasks for one in this package whose base or top
				// activity matches fromPageComponent.
				ActivityManager manage = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTaskInfos = manage.getRunningTasks(30);
				String selfPackageName = getPackageName();

				for (int i = 0; i < runningTaskInfos.size(); i++) {
					// 取出包名数组进行判断
					if (selfPackageName.equals(runningTaskInfos.get(i).topActivity.getPackageName())) {
						// 找到发起小程序所在的任务栈
						if (runningTaskInfos.get(i).baseActivity.toShortString().equals(fromComponent)
								|| runningTaskInfos.get(i).topActivity.toShortString().equals(fromComponent)) {
							// 直接将该页面移动到顶层即可
							manage.moveTaskToFront(runningTaskInfos.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
							if (!animationType.equals("right")) {
								// 执行过渡动画
								overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged, and the caller is then not brought to the front.
				LogUtils.e("LMAGMU", e.getMessage());
			}
		}
		// Resets the flag so the next return keeps extraData unless the back button is pressed
		// again.
		mKeepExtraData = true;
	}

	/**
	 * 通过退出按钮关闭当前小程序
	 */
	@Override
	public void closeCurrentMiniapp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because this may be called from the JS bridge thread,
				// and performClick touches views.
				mQuitButton.performClick();
			}
		});
	}

	/**
	 * An icon counts as present only if a drawable loads from the resolved path. An empty value
	 * always returns false.
	 */
	private boolean checkIconExist(String rootPath, String value) {
		String realPath = rootPath;
		boolean result = false;

		boolean isCache = !TextUtils.isEmpty(realPath) && (realPath.startsWith("http://") || realPath.startsWith("https://"));

		if (isCache) {
			// Remote icons are read from the local icon cache instead of the remote root.
			realPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
		}

		if (!TextUtils.isEmpty(value)) {
			if (!value.startsWith("/")) {
				value = "/" + value;
			}
			// 文件名和url保持一致.
			if (isCache) {
				// For cached icons only the last path segment, "/" included, is kept. For example,
				// "/img/tab/a.png" becomes "/a.png".
				int index = value.lastIndexOf("/");
				if (index > 0) {
					value = value.substring(index);
				}
			}

			if (null != GmuUtils.getDrawable(getActivity(), realPath + value)) {
				result = true;
			}

		} else {
			result = false;
		}
		return result;
	}

    // checkIconExist通过时，将urlConfig中的tab图标路径写入LocalConfig
    private void updateIconPath(JSONObject urlConfig, JSONObject LocalConfig, String root) {
        String icon = urlConfig.optString("icon");
        String iconSelect = urlConfig.optString("iconSelected");
        // Each icon is copied only when a drawable loads from it; otherwise the old icon stays.
        if (checkIconExist(root, icon)) {
            try {
                LocalConfig.put("icon", icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (checkIconExist(root, iconSelect)) {
            try {
                LocalConfig.put("iconSelected", iconSelect);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public LMANavBarLayout getNavigationBar() {
        return mHeader;
    }

    @Override
    public LMAHomeButtonView getHomeButtonView() {
        return homeButtonView;
    }

    @Override
    public void setOrientation(int orientaion) {
        // -2 锁定方向，-3 解除锁定
        if (-2 == orientaion) {
            isOrientationLocked = true;
        } else if (-3 == orientaion) {
            isOrientationLocked = false;
        } else if (!isOrientationLocked) {
            // Values other than -2 and -3 are passed to setRequestedOrientation unless the lock is
            // set.
            setRequestedOrientation(orientaion);
        }
    }

    @Override
    public void setOrintationChangedListener(OrientationEventListener listener) {
        mOriL = listener;
    }

    @Override
    public String getMiniAppKey() {
        return mMiniAppKey;
    }

    @Override
    public JSONObject getNavBarControlViewRect() {
        JSONObject rect;
        // A missing or hidden view returns null and leaves the dynamic config unchanged.
        if (mNavBarContorlView != null && mNavBarContorlView.getVisibility() == View.VISIBLE) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Rect globalVisibleRect = new Rect();
            mNavBarContorlView.getGlobalVisibleRect(globalVisibleRect);
            // Converts the control view's pixel position to dp and rounds to nearest by adding 0.5
            // before the int cast; e.g. top 120 px at density 3.0 gives 40.5, stored as 40.
            float controlRectTop = globalVisibleRect.top / dm.density + 0.5f;
            float controlRectLeft = globalVisibleRect.left / dm.density + 0.5f;
            // The control box is a fixed 87 x 28 dp, so right and bottom come from left and top,
            // not from the view's measured size.
            float controlRectRight = controlRectLeft + 87;
            float controlRectBottom = controlRectTop + 28;

            rect = new JSONObject();
            try {
                rect.put("left", (int) controlRectLeft);
                rect.put("top", (int) controlRectTop);
                rect.put("right", (int) controlRectRight);
                rect.put("bottom", (int) controlRectBottom);
                rect.put("width", 87);
                rect.put("height", 28);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 坐标为0时不更新动态配置
            if (controlRectTop == 0 || controlRectLeft == 0) {
                return rect;
            }
        } else {
            // Returns null when the control view is missing or not VISIBLE, so callers must handle
            // null.
            return null;
        }

        // A rect with a non-zero position is also written to the bridge's dynamic config.
        if (mBridge != null && mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rect);
        }

        return rect;
    }

    @Override
    public void hideKeyboard() {
        // Does nothing when the soft input adapter is missing.
        if (getSoftInputAdapter() != null) {
            getSoftInputAdapter().hideSoftInputWindow();
        }
    }

    @Override
    public void hideMenu() {
        // Hides the menu but keeps it, so showMenu reuses the same instance.
        if (menuView != null) {
            menuView.hide();
        }
    }

    /**
     * Creates the menu once and reuses it later. A custom class registered with LMAJSCoreManager
     * takes precedence and needs a public no-arg constructor; if it fails to construct or is not
     * an ILMAMenuView, menuView stays null, nothing is shown, and the next call tries again.
     */
    public void showMenu() {
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getCustomMenuViewClass() != null) {
                Class<?> cls = LMAJSCoreManager.getInstance().getCustomMenuViewClass();
                try {
                    Object o = cls.newInstance();
                    if (o instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) o;
                        menuView.show(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menuView = new LMADefaultMenuView();
                menuView.show(this);
            }
        } else {
            menuView.show(this);
        }
    }

    /**
     * Takes a View visibility constant; showJuttingTab(0) means VISIBLE.
     */
    private void showJuttingTab(int visibility) {
        if (mJuttingButton != null) {
            for (Integer i : mJuttingButton.keySet()) {
                mJuttingButton.get(i).setVisibility(visibility);
            }
        }
    }

    /**
     * Replaces the menu that showMenu reuses; null makes showMenu build one again.
     */
    public void setCustomMenuView(ILMAMenuView menuView) {
        this.menuView = menuView;
    }

    public ILMAMenuView getCustomMenuView() {
        return menuView;
    }

    /**
     * Shows the performance monitor for this activity.
     */
    private void showPerMonitor() {
        MonitorHelper.showMonitor(this);
    }

    /**
     * Only an LMAFragment is given the new style and a resize event.
     */
    private void sendResizeEvent(String style) {
        Object currentPage = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getCurrentPage();
        if (currentPage instanceof LMAFragment) {
            LMAFragment fragment = (LMAFragment) currentPage;
            fragment.setTabBarStyle(style);
            fragment.sendReSizeEvent(fragment.getOrientation(this));
        }
    }

    /**
     * Only a failure on a vhost fallback URL is handled here: it switches the package type to 2
     * and restarts the mini app from the highest local package version. Returns false when the URL
     * is not a fallback or no local version exists, so the caller goes on with its own error
     * handling.
     */
    private boolean underTakeForFallbackError(String url) {
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            lmaManager.setMiniAppPackageType(2);
            String rootPath = LMAPackManager.getInstance().getMaxVersionPath(mMiniAppKey);
            if (TextUtils.isEmpty(rootPath)) {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件失败");
                return false;
            } else {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件成功:" + rootPath);
                if (null != mLoadingView) {
                    // The loading overlay is dismissed before the restart so it does not stay over
                    // the restarted pages.
                    dismissOverlayView();
                }
                // The root path is registered before initMiniapp so the restart loads from this
                // directory.
                LMAJSCoreManager.getInstance().setRootPath(mMiniAppKey, rootPath);
                initMiniapp(rootPath);
                return true;
            }

        } else {
            LogUtils.d("HSLight", "不是fallback地址报错，继续向下执行");
            return false;
        }
    }

    /**
     * Nothing runs after a tab change, because the redraw happens in beforeTabChange.
     */
    @Override
    public void afterTabChanged(FragmentGroup group) {
    }

    @Override
    public void applyGmuConfigForTitleBar() {
    }

    @Override
    public void pageIn() {
    }

    /**
     * Subclass hook run in onCreate after the base activity has been created.
     */
    protected abstract void closePreLoadServiceAndOpenNext();

    /**
     * Subclass hook; not called in this class.
     */
    protected abstract String getMonitorServicesName();

    /**
     * Returns the activity itself.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Attached to each error WebView as window.callnativemethod; the injected bridge's
     * reloadCurrentPage calls it.
     */
    class ErrorPageJSInterface {

        /**
         * 点击刷新页面
         */
        @JavascriptInterface
        public void reloadCurrentPage() {
            // JavascriptInterface methods are called on a WebView background thread, so the UI
            // work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reloading only happens when no loading view is showing, so a tap during an
                    // ongoing load is ignored.
                    if (mLoadingView == null) {
                        try {
                            dissmissErrorPage();
                            // reloadTabs(false) always drops the old bridge before loading again.
                            reloadTabs(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }

        /**
         * 进入详情页面
         */
        @JavascriptInterface
        public void showInfoDetail() {
            // Opens the error detail page with the last script error text.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent detail = new Intent();
                    detail.setClass(getApplicationContext(), LMAErrorDetialPage.class);
                    detail.putExtra("edinfo", mLastV8ErrorMessage);
                    startActivity(detail);
                }
            });
        }
    }

    /**
     * Only actions added through addAction before register() are delivered, and onReceive checks
     * the list again. Removing an action after registration does not change the IntentFilter; it
     * only makes onReceive drop that action.
     */
    public class LMASplashBroadCastReceiver extends BroadcastReceiver {
        /**
         * ArrayList keeps duplicates, and removeAction drops only the first match, so an action
         * added twice needs two removals.
         */
        private ArrayList<String> actions = new ArrayList<String>();

        public void addAction(String actionStr) {
            actions.add(actionStr);
        }

        public void removeAction(String actionStr) {
            if (TextUtils.isEmpty(actionStr)) {
                return;
            }
            actions.remove(actionStr);
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            int l = actions.size();
            for (int i = 0; i < l; i++) {
                filter.addAction(actions.get(i));
            }
            // LocalBroadcastManager only delivers broadcasts sent inside this process.
            LocalBroadcastManager.getInstance(LMABaseActivity.this).registerReceiver(LMASplashBroadCastReceiver.this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside the list are dropped even when the filter matched them.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || !actions.contains(action)) {
                return;
            }
            if ("LMA_PACK_UPDATE".equals(action)) {
                // The update state is read from an int extra keyed by this mini app's key, so one
                // broadcast can carry states for several apps; 0 (absent) means nothing happened
                // for this app.
                int updateState = intent.getIntExtra(mMiniAppKey, 0);
                if (updateState != 0) {
                    // Keys with the trial_/review_/release_ prefixes treat -3 as "no app"
                    // outright. Other keys fall back to any package already on disk and show the
                    // no-app page only when the root path does not exist.
                    if (!TextUtils.isEmpty(mMiniAppKey) && (mMiniAppKey.startsWith("trial_")
                            || mMiniAppKey.startsWith("review_")
                            || mMiniAppKey.startsWith("release_"))) {
                        // For prefixed keys, state 1 loads the package, -3 shows the no-app page,
                        // and any other state shows the error page.
                        if (updateState == 1) {
                            initMiniapp();
                        } else if (updateState == -3) {
                            showErrorNoAppPage();
                        } else {
                            showErrorPage();
                        }
                    } else {
                        if (updateState == -3) {
                            // A missing root path with state -3 means no app was ever installed.
                            String path = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
                            if (!new File(path).exists()) {
                                showErrorNoAppPage();
                                return;
                            }
                        }
                        initMiniapp();
                    }
                    // Ensures the overlay is cleared within 5 seconds after initMiniapp, even if
                    // no pageLoad broadcast arrives.
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000L);
                }

            } else if ("RELOAD_MINIAPP".equals(action)) {
                // The reload applies only to this key's bridge, and only once a bridge exists.
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                if (!mMiniAppKey.equals(bridgeKey) || mBridge == null) {
                    return;
                }

                ILMAJSBridge newBridge = LMAJSCoreManager.getInstance().getBridge(bridgeKey);
                // If the manager still holds this same bridge, it is disposed and a new one is
                // created; otherwise the activity adopts the manager's newer bridge.
                if (mBridge.toString().equals(newBridge.toString())) {
                    mBridge.disposeInstance();
                    mBridge = null;
                    LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                } else {
                    mBridge = newBridge;
                }

            } else if ("RELOAD_MINIAPP_SOURCE".equals(action)) {
                // When the activity cannot update its state yet, the reload is only flagged in
                // isReloadTabs to be done later instead of being run now.
                if (isStateEnable()) {
                    reloadTabs(true);
                } else {
                    isReloadTabs = true;
                }
            } else if (action.equalsIgnoreCase("lma.add_tabbarBadge")
                    || action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                // tabIndex defaults to 0 and indexes both tabBar and mRedPointView, so it must be
                // within the tab count. A jutting tab is a FrameLayout whose child at index 1 is
                // the badge view.
                int tabIndex = intent.getIntExtra("tabIndex", 0);
                String value = intent.getStringExtra("bageValue");
                View tabBtn = tabBar.getChildAt(tabIndex);
                BadgeRedView juttingBadge = null;
                TabBarButton normalTabBtn = null;
                if (tabBtn instanceof FrameLayout) {
                    juttingBadge = (BadgeRedView) ((FrameLayout) tabBtn).getChildAt(1);
                } else if (tabBtn instanceof TabBarButton) {
                    normalTabBtn = (TabBarButton) tabBtn;
                }
                if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                    if (tabBtn instanceof FrameLayout) {
                        // The jutting tab's badge already exists as the FrameLayout's second child
                        // and is only restyled.
                        mRedPointView[tabIndex] = juttingBadge;
                        // With a value, the badge is a 9-size white-on-red label; with none, it is
                        // a small red dot: the "0" text is drawn in the background colour, so it
                        // cannot be seen.
                        if (!TextUtils.isEmpty(value)) {
                            mRedPointView[tabIndex].setText(value);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                            mRedPointView[tabIndex].setRedPointTextSize(9.0f);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5.0f);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (normalTabBtn != null) {
                        // For normal tabs a new badge is created and attached on every add call,
                        // so its position is worked out fresh each time.
                        mRedPointView[tabIndex] = new BadgeRedView(getActivity());
                        Drawable draw = normalTabBtn.getButtonImage().getDrawable();
                        if (draw != null) {
                            int imgWidth = 0;
                            // An ApngDrawable's intrinsic width is converted from px to dp here,
                            // while other drawables use their width as is. The badge then starts 5
                            // past half the icon width; e.g. a 48-wide icon gives a left margin of
                            // 29.
                            if (draw instanceof ApngDrawable) {
                                float density = LMABaseActivity.this.getResources().getDisplayMetrics().density;
                                imgWidth = (int) (draw.getIntrinsicWidth() / density + 0.5f);
                            } else {
                                imgWidth = draw.getIntrinsicWidth();
                            }
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            mRedPointView[tabIndex].setBadgeMargin(imgWidth / 2 + 5, 0, 0, 0);
                        } else {
                            // With no icon, the badge is placed by the label. Labels longer than 3
                            // characters put it at the right edge; shorter labels centre it and
                            // shift it right by a quarter of the text width, with -2, 0 or +5
                            // extra for 3, 2 or 1 characters.
                            TextPaint textPaint = normalTabBtn.getButtonText().getPaint();
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(normalTabBtn.getButtonText().getText().toString(), 0, normalTabBtn.getButtonText().getText().toString().length(), bounds);
                            int textWidth = bounds.width();
                            int textHight = bounds.height();
                            if (normalTabBtn.getButtonText().getText().toString().length() > 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                mRedPointView[tabIndex].setBadgeMargin(0, 0, 0, textHight / 4 + 6);
                            } else if (normalTabBtn.getButtonText().getText().toString().length() == 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4 - 2, 0, 0, textHight / 4 + 6);
                            } else if (normalTabBtn.getButtonText().getText().toString().length() == 2) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4, 0, 0, textHight / 4 + 6);
                            } else {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4 + 5, 0, 0, textHight / 4 + 6);
                            }
                        }
                        // The badge is attached to the tab button.
                        mRedPointView[tabIndex].setTargetView(normalTabBtn);
                        if (!TextUtils.isEmpty(value)) {
                            mRedPointView[tabIndex].setText(value);
                            mRedPointView[tabIndex].setRedPointTextSize(9.0f);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5.0f);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    }

                } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")
                        && (tabBtn instanceof FrameLayout || tabBtn instanceof TabBarButton)) {
                    // Removing only hides the badge in the slot.
                    if (mRedPointView[tabIndex] != null) {
                        mRedPointView[tabIndex].setVisibility(View.GONE);
                    }

                }
            } else if ("pageLoad".equals(action)) {
                if (null != mLoadingView) {
                    // In delayed mode the loading view is dismissed at once and the overlay 800 ms
                    // later. The pageLoad action is then removed, so only the first page load does
                    // this.
                    if (isDelayDismissLoading) {
                        mLoadingView.dismiss();
                        postDelayHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissOverlayView();
                            }
                        }, 800);
                    } else {
                        dismissOverlayView();
                    }
                } else {
                    dismissOverlayView();
                }
                // Removing the action means only the first page load handles the overlay.
                removeAction("pageLoad");
            } else if ("RELOAD_MINIAPP_TAB".equals(action)) {
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                // Reloads requested for another key are ignored.
                if (mMiniAppKey.equals(bridgeKey)) {
                    // A normal reload (the default when the extra is missing) runs at once. A
                    // non-normal reload runs only while resumed; otherwise it is flagged in
                    // isReloadTabs.
                    boolean isNormalReload = intent.getBooleanExtra("RELOAD_MINIAPP_TAB_HOME", true);
                    if (isNormalReload) {
                        reloadTabs(isNormalReload);
                    } else {
                        if (isOnResume) {
                            reloadTabs(isNormalReload);
                        } else {
                            isReloadTabs = true;
                        }
                    }
                }
            } else if ("lma.jscore.excp".equals(action)) {
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                if (!TextUtils.isEmpty(mMiniAppKey) && mMiniAppKey.equals(bridgeKey)) {
                    // The text is kept for the detail page.
                    mLastV8ErrorMessage = intent.getStringExtra("edinfo");
                    // When the activity is not in front, pages are popped with backForward(999)
                    // before the JS error page is shown. The error text is kept for the detail
                    // page opened by showInfoDetail.
                    if (!isOnResume) {
                        HybridCore.getInstance().getPageManager().backForward(999);
                    }
                    showErrorPage("jsexcp");
                }
            }

        }
    }
}
