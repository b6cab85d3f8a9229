/*
 * Hosts one mini app, named by the lma_key extra, in a single activity. It builds the header, nav
 * control, home button and loading overlay, then decides where the package comes from: remote,
 * offline, id-based or preview. Once the manifest loads, it builds a native tab bar whose tabs
 * open lightweb pages. onCreate and the content setup prepare state, onInitPage starts the load,
 * and later work is driven by update callbacks, a local broadcast receiver and beforeTabChange.
 * Shared state lives in fields such as mMiniAppKey, lmaManager, mBridge, mButtons, mMenusLength,
 * mHomeIndex and mCurrentIndex, together with per-key singletons that onDestroy releases.
 */
package com.wellebex.miniapp;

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
import android.os.Looper;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import com.wellebex.miniapp.util.ImageDownloader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.miniapp.bean.LMASourceFileData;
import com.wellebex.miniapp.manager.LoadingFileContentListener;
import com.wellebex.miniapp.network.LMAUpdateManager;
import android.webkit.WebView;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.PageManager;
import java.io.File;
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
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.update.LMAPackManager;
import org.json.JSONArray;
import android.widget.FrameLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.decode.ApngParser;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.miniapp.manager.LMAInterceptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.miniapp.ui.LMADefaultMenuView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Set;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.text.TextPaint;
import android.webkit.JavascriptInterface;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.update.GmuOfflinePackManager;

/**
 * LMA 主体 Activity，负责管理 页面栈
 */
/**
 * 承载小程序的Activity
 * 主要功能：
 * - 小程序容器的加载及关闭
 * - 小程序容器Loading框的处理
 */
@SuppressLint("HandlerLeak")
public class LMAInMainActivity extends PageBaseActivity implements
		FragmentGroup.ITabBarCallback, ILMAPage,ILMASplashPage {

	/**
	 * Message code that MyThreadHandler acts on. A message whose what is 111 makes the packManager
	 * thread run the light preview package update. The handler is passed to requestMiniResource,
	 * so the preview update manager is the side expected to send it.
	 */
	private static final int DOWNLOAD_MINIPACK_SUCCESS = 111;
	/**
	 * Paired failure code. MyThreadHandler does nothing for it beyond the default Handler
	 * handling.
	 */
	private static final int DOWNLOAD_MINIPACK_ERROR = 222;
	/**
	 * Public tag under which a fragment must be added to receive activity results.
	 * onActivityResult searches for the same literal string, so the two must stay identical.
	 */
	public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
	/**
	 * Static, so the flag outlives this activity. After one instance opens the ad, every later
	 * instance in the same process skips showAd, whichever mini app it hosts.
	 */
	private static boolean hasAdShow;
	LMAErrorView mErrorView;
	/**
	 * Static and shared by every instance of this activity. setTabBarCallback replaces it on each
	 * call.
	 */
	private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;
	/**
	 * Handler on the packManager HandlerThread. It is created only on preview paths, in onInitPage
	 * or requestMiniappPreviewInfo, and each creation replaces the previous handler and thread
	 * references.
	 */
	private Handler handler;
	LMANavBarContorlView mNavBarContorlView;
	// 自定义头部
	private LMANavBarLayout mHeader;
	private TextView mTitleView;
	private ImageView mBackButton;
	private RelativeLayout mMoreButton;
	private RelativeLayout mQuitButton;
	private ImageView mHomeButton;
	private LMAHomeButtonView homeButtonView;
	/**
	 * Per-tab manifest entries, index-aligned with the tab bar children. parseManifest fills them
	 * and adds page, icon, iconSelected and bundle_key_need_cache, plus the checked juttedPercent
	 * for jutting tabs. The field is null until the manifest is parsed, so readers either check
	 * for null or loop over mMenusLength, which is still 0 at that point.
	 */
	private JSONObject[] mButtons = null;
	private Object[] mGmuObjects = null;
	/**
	 * Floating jutting buttons keyed by tab index. They are children of mLayout, not of the tab
	 * bar. Visibility changes therefore go through showJuttingTab, and reloadTabs removes them
	 * from mLayout one by one. The map is created by the first jutting tab.
	 */
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;
	/**
	 * Relative icon paths collected for remote roots and later passed to getRemoteIcons for
	 * download. parseManifest sets it to null first, then to a new list once the tab count is
	 * known.
	 */
	private ArrayList<String> mIconImageList;
	private String mPageId = null;
	/**
	 * Number of tabs from the last parse. It stays 0 until parseManifest runs, so every loop
	 * bounded by it does nothing before the manifest loads. It is also the divisor for
	 * buttonWidth.
	 */
	private int mMenusLength = 0;
	/**
	 * Selected tab text colour. parseManifest replaces this start value with the manifest
	 * selectedColor or its #3880ff default, and setTabBarStyle can replace it again.
	 */
	private int highLightColor = 0xFF838383;
	/**
	 * Unselected tab text colour. parseManifest replaces it with the manifest color or #000000,
	 * and setTabBarStyle can override it later.
	 */
	private int normalColor = 0xFFE81F1F;

	/**
	 * Width of one tab slot in pixels: the screen width divided by the tab count. With 1080px and
	 * 4 tabs it is 270, which is also the step for each jutting button's left margin.
	 */
	private int buttonWidth;

	/**
	 * Cached tab bar view. onInitPage and reloadTabs refresh it from getTabBarGroup and register
	 * this activity as its change listener.
	 */
	private TabBarGroup tabBar;
	/**
	 * One badge slot per tab, sized in parseManifest. A slot stays null until an add-badge
	 * broadcast arrives for that index.
	 */
	private BadgeRedView[] mRedPointView;
	/**
	 * Worker thread that receives preview resource messages. onDestroy stops it by quitting its
	 * looper.
	 */
	private HandlerThread ht;
	/**
	 * Handler created with the activity on the main thread. It runs every delayed overlay
	 * dismissal and the 300 ms tab re-enable.
	 */
	private Handler postDelayHandler = new Handler();
	/**
	 * Loading overlay shown until the first page loads. Null means no overlay is present, which
	 * reloadTabs and the error page's reload treat as "no load in progress".
	 */
	LmaBaseLoadingView mLoadingView;
	/**
	 * Listener registered through setOrintationChangedListener. onConfigurationChanged calls it
	 * after the chrome has been laid out again.
	 */
	private OrientationEventListener mOriL = null;
	/**
	 * Tab index saved when openGmu returns -12. onMessage applies it after onLoginSuccess. -1
	 * means nothing is pending.
	 */
	private int switchTempIndex = -1;
	/**
	 * Navigation bar style set by setNavBarStyle. Only "custom" changes behaviour: it turns on
	 * immersive mode in portrait.
	 */
	private String mNavBarStyle = "default";
	/**
	 * Set when the home tab's page is landscape. A successful page load then dismisses the loading
	 * view first and removes the overlay 800 ms later. Nothing in this class sets it back to
	 * false.
	 */
	private boolean isDelayDismissLoading = false;
	/**
	 * While true, setOrientation ignores real orientation requests. The -2 and -3 commands toggle
	 * it.
	 */
	private boolean isOrientationLocked = false;
	/**
	 * True when onCreate received saved state, meaning the system recreated the activity. It is
	 * passed to lmaManager as the start-from-error flag.
	 */
	private boolean restartFromError = false;

	/**
	 * Menu view, created lazily by showMenu or injected through setCustomMenuView. It is hidden on
	 * rotation and on destroy.
	 */
	ILMAMenuView menuView;
	/**
	 * Index of the tab last opened by beforeTabChange. -1 means none is open; beforeTabChange then
	 * treats the selection as a first load, sends no click event, and does not short-circuit a
	 * same-tab selection.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Tab selected at start. parseManifest picks it by matching startPage or lmajumpto; reloadTabs
	 * and openHomePage reset it to 0 before matching again.
	 */
	private int mHomeIndex = 0;
	/**
	 * Page id of the page opened by openJumpFragment, made of the path plus a timestamp. It is
	 * removed when the home button is pressed and then set to null, not back to "".
	 */
	private String mJumpToFragmentPageid = "";


	/**
	 * Prefix for tab page ids. Every tab page id is CLASSNAME + ".lmaTab" + index, and reloadTabs,
	 * openHomePage and onDestroy rebuild the same ids to remove those pages.
	 */
	private final String CLASSNAME = getClass().getName();
	/**
	 * Key of the hosted mini app, taken from the lma_key extra. It names every per-key registry
	 * entry used here, so it must be set before the content setup and onInitPage use it.
	 */
	private String mMiniAppKey = null;
	/**
	 * Widget id for offline or id-based packages. It stays null for remote packages, which sends
	 * onInitPage to initRemoteMiniapp.
	 */
	private String mOfflineWidgetId = null;
	private boolean isFirstOnResume = true;
	/**
	 * False only while the preview info request started by initLoadingView is pending. onInitPage
	 * then skips its own requestMiniResource call, because requestMiniappPreviewInfo makes that
	 * call once the info arrives.
	 */
	private boolean isGetedInfo = true;
	/**
	 * User name and id from the extras. Both are sent with every update and info request.
	 */
	private String mUserName = "";
	private String mUserId = "";
	/**
	 * When false, navigateBackMiniapp replaces the caller's lmajumpdata with an empty object. The
	 * back button and the quit path clear it, and it is reset to true after each
	 * navigateBackMiniapp.
	 */
	private boolean mKeepExtraData = true;
	/**
	 * JS bridge for this key, created once the manifest loads. Before that it is null, so keyboard
	 * events, the nav control rect and tab click events are not passed on.
	 */
	private ILMAJSBridge mBridge;
	/**
	 * True when the manifest tabBar has "custom". The native bar is still built but kept hidden,
	 * and every path that would show it again checks this flag.
	 */
	private boolean customTab = false;
	/**
	 * Records that openJumpFragment hid the back button, so the home button can restore it.
	 */
	private boolean isBackButtonShow = false;
	/**
	 * True between onResume and onPause. Volatile because both the receiver and the lifecycle
	 * methods read and write it.
	 */
	private volatile boolean isOnResume = false;
	/**
	 * Deferred tab reload request. Broadcasts set it when the activity cannot reload, and onResume
	 * consumes it once.
	 */
	private volatile boolean isReloadTabs = false;
	/**
	 * Local broadcast receiver created in onInitPage. Its action list, not only its registered
	 * filter, decides which broadcasts are acted on.
	 */
	private LMASplashBroadCastReceiver mBroadcastReceiver;
	/**
	 * Last JS core error text received with lma.jscore.excp. The error page's detail action shows
	 * it.
	 */
	private String mLastV8ErrorMessage = "";
	/**
	 * Per-key manager for program mode, package type, source files and manifest.
	 * setTitleButtonClickListener sets it.
	 */
	private LmaManager lmaManager;
	/**
	 * True only while switchTab(int) runs setChecked. beforeTabChange then suppresses the tab
	 * click event.
	 */
	private boolean isCallbySwitchTab = false;
	/**
	 * True when beforeTabChange starts with no tab open. updateTabBarSelection then shows APNG
	 * icons as a still last frame instead of animating them.
	 */
	private boolean isFirstLoadTabbar = true;

	private int mDynamicSystemNavBarHeight = 0;

	/**
	 * Shared click listener for all jutting buttons. It reads the index from the tag that
	 * parseManifest set; a tag that is not an Integer is ignored.
	 */
	private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getTag() instanceof Integer) {
				int index = (Integer) v.getTag();
				tabBar.setChecked(index);
			}
		}
	};

	/**
	 * Prepares the intent extras and restart state before the base class initialises, then sets
	 * the task description, debug mode and default template, and installs the size listener. The
	 * base onCreate is called in the middle, so code before it must not touch views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent in = this.getIntent();
		Bundle b = in.getExtras();
		// getExtras is expected to be non-null here. The GMU config string is parsed and stored
		// back under the same key as a GmuConfig, so later readers of the intent find the object
		// form. A parse failure is only logged and leaves the string in place.
		String gmuConfigStr = b.getString("bundle_key_gmu_config");
		if (!TextUtils.isEmpty(gmuConfigStr)){
			try {
				JSONObject gmuConfigJson = new JSONObject(gmuConfigStr);
				GmuConfig gmuConfig = new GmuConfig(gmuConfigJson);
				b.putParcelable("bundle_key_gmu_config", gmuConfig);
				getIntent().putExtras(b);
			} catch (JSONException e) {
				LogUtils.e("LMAGMU", "onCreate getBundle:" + e.getMessage());
			}
		}

		// Saved state is non-null only when the system recreates the activity. The key is read
		// from the extras at this point so that program mode is registered with HybridCore before
		// super.onCreate runs.
		restartFromError = savedInstanceState != null;
		if (restartFromError) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				mMiniAppKey = getIntent().getExtras().getString("lma_key");
			}
			HybridCore.getInstance().setMiniProgramAppMode(mMiniAppKey, true);
			restartWhenError = false;
		}
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// 移除系统恢复的所有Fragment
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			// After recreation the fragment manager restores the earlier fragments. Removing them
			// all with commitNow, which runs synchronously, leaves the container empty, so the tab
			// pages are opened afresh rather than reattached.
			if (!fragments.isEmpty()) {
				FragmentTransaction transaction = null;
				transaction = getSupportFragmentManager().beginTransaction();
				for (Fragment fragment : fragments) {
					transaction.remove(fragment);
				}
				transaction.commitNow();
			}
		}
		// Sets the recents title and icon. Package info for the key is preferred, with lma_info
		// from the input as the fallback; when mMiniAppKey is empty both stay empty. Only an icon
		// the downloader returns at once, with no listener, is used. Otherwise no task description
		// is set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			CharSequence taskName = "";
			String iconUrl = "";
			if (!TextUtils.isEmpty(mMiniAppKey)) {
				JSONObject obj = LMAJSCoreManager.getInstance()
						.getLMAPackageInfo(mMiniAppKey);
				if (obj == null || obj.length() == 0) {
					if (mInputParam != null
							&& mInputParam.has("lma_info")) {
						obj = mInputParam
								.optJSONObject("lma_info");
						if (obj != null) {
							taskName = obj.optString("showName");
							iconUrl = obj.optString("icon");
						}
					}
				} else {
					taskName = obj.optString("showName");
					iconUrl = obj.optString("icon");
				}
			}
			// The real key, not mMiniAppKey, names the downloader's storage for this icon, as it
			// does in initLoadingView.
			String key = LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey);
			Drawable ico = ImageDownloader.downloadImage(
					key,
					iconUrl, null);
			if (ico != null) {
				BitmapDrawable bitmap = (BitmapDrawable) ico;
				ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
						taskName.toString(), bitmap.getBitmap());
				setTaskDescription(taskDescription);
			}
		}

		// A non-empty lmadebugurl switches the JS core to debug mode and routes it through that
		// remote proxy. Without it, the debug settings are left as they are.
		String lmadebugurl = mInputParam.optString("lmadebugurl");

		if(!TextUtils.isEmpty(lmadebugurl)){
			LMAJSCoreManager.getInstance().setDebugMode(true, false);
			LMAJSCoreManager.getInstance().setRemoteDebugProxyUrl(lmadebugurl);
		}

		// The default template is prepared and the global layout listener installed only after the
		// base class has built the window.
		LMATemplateManager.getInstance().prepareDefaultTemplate();
		setListenerToRootViewChangeState();
	}

	@Override
	public void pageIn() {
		super.pageIn();
		// In program mode, the enter transition is cancelled with zero animations after the base
		// class's pageIn.
		if(lmaManager.isMiniApppProgramMode()){
			overridePendingTransition(0,0);
		}
	}

	@Override
	protected void onSetContentView(Context context, ViewGroup layout) {

		// When a global gmu.interceptAd handler is registered, it decides whether the ad shows.
		// Its result may arrive on any thread, so showAd is posted to the main looper, and a null
		// result shows no ad. Without that handler the ad check runs directly.
		IGMUGlobalJSBridge interceptJsBridge = GmuManager.getInstance().getGMUGlobalJSBridge();
		if (interceptJsBridge != null && interceptJsBridge.isRegistered("gmu.interceptAd")) {
			interceptJsBridge.execute("gmu.interceptAd", null, false, new IGMUGlobalJSCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {
					if (jsonObject != null) {
						final boolean intercept = jsonObject.optBoolean("intercept");
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (!intercept) {
									showAd();
								}
							}
						});
					}
				}
			});
		} else {
			showAd();
		}

		// Inflates the bottom layout into the footer. The footer's visibility is what hides or
		// shows the tab bar throughout this class.
		View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter());

		//如果是非首次启动，则清除本地存储
		if( !LMAJSCoreManager.getInstance().isFirstLaunch(mMiniAppKey) ){
			LMAJSCoreManager.getInstance().clearData();
		}else{
			LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
		}

		// The custom header replaces the base header, which is hidden. The back button starts
		// hidden, and onInitPage shows it only when the page stack has more than one page.
		mHeader = new LMANavBarLayout(context);
		mTitleView = mHeader.getTitleView();
		mBackButton = mHeader.getBackButton();
		mBackButton.setVisibility(View.GONE);
		getBaseLayout().getHeader().setVisibility(View.GONE);

		getBaseLayout().setCustomHeader(mHeader);

		// The nav control with its more and quit buttons, and the home button, are placed below
		// the status bar by using its height as their top margin.
		mNavBarContorlView = new LMANavBarContorlView(context);
		mMoreButton = mNavBarContorlView.getmMoreButton();
		mQuitButton = mNavBarContorlView.getmQuitButton();

		int marginTop = getBaseLayout().getStatusBarHeight();
		RelativeLayout.LayoutParams navbarControlParams = mNavBarContorlView
				.initParams(marginTop);

		homeButtonView = new LMAHomeButtonView(context);
		RelativeLayout.LayoutParams homeParams = homeButtonView.initParams(marginTop);


		setImmersiveMode(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setStausBarColor(Color.WHITE);
			setStausBarTextColor(Color.BLACK);
		}

		// initMiniAppInfo runs before the loading view is built because it sets the package type
		// that onInitPage and reloadTabs branch on, and it needs lmaManager and mMiniAppKey to be
		// set already.
		initMiniAppInfo();
		getBaseLayout().addView(mNavBarContorlView, navbarControlParams);
		getBaseLayout().addView(homeButtonView, homeParams);
		// A registered loading callback may substitute its own view in beforeStartBlock. A null
		// return keeps the default view.
		LMALoadingView defaultLoadingView = LMALoadingView.build(this, mMiniAppKey);
		mLoadingView = null;
		if(LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null){
			mLoadingView = LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeStartBlock(defaultLoadingView);
		}
		if(mLoadingView == null){
			mLoadingView = defaultLoadingView;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The overlay is added after the nav control and home button, so it is the topmost child
		// and covers them until it is dismissed.
		getBaseLayout().addView(mLoadingView, params);
		getBaseLayout().setBackgroundColor(Color.WHITE);
		initLoadingView();
		// Reports the control view's position to the bridge in dp whenever its bounds change. Each
		// coordinate is divided by density and 0.5 is added for rounding; for example, left 900px
		// at density 3 becomes 300. Width and height are always 87 and 28, whatever the measured
		// size.
		mNavBarContorlView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
					float scale = getResources().getDisplayMetrics().density;
					int top_dip = (int) ((float) top / scale + 0.5F);
					int left_dip = (int) ((float) left / scale + 0.5F);
					int right_dip = (int) ((float) right / scale + 0.5F);
					int bottom_dip = (int) ((float) bottom / scale + 0.5F);
					JSONObject rect = new JSONObject();
					try {
						rect.put("left", left_dip);
						rect.put("top", top_dip);
						rect.put("right", right_dip);
						rect.put("bottom", bottom_dip);
						rect.put("width", 87);
						rect.put("height", 28);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A zero top or left is treated as not yet placed, and nothing is stored
					// before the bridge and its app info exist.
					if (top != 0 && left != 0) {
						if (mBridge != null && mBridge.getAppInfo() != null) {
							mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rect);
						}
					}
				}
			}

		});
	}

	/**
	 * Reads the launch extras: the key, the per-key LmaManager, program mode, the restart flag and
	 * the user identity. It then enters XUI mode for the key. With null extras nothing is set and
	 * lmaManager stays null.
	 */
	@Override
	protected void setTitleButtonClickListener() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mMiniAppKey = b.getString("lma_key");
			lmaManager = LmaManager.getInstance(mMiniAppKey);
			boolean isMiniAppMode = b.getBoolean("isMiniAppMode", false);
			lmaManager.setMiniApppProgramMode(isMiniAppMode);
			lmaManager.setStartFromError(restartFromError);
			mUserId = b.getString("lma_user_id");
			mUserName = b.getString("lma_nick_name");
			// XUI mode is entered for this key as soon as the key is known. onPause, the quit
			// button and the back paths leave it again.
			HybridCore.getInstance().enterXUIMode(mMiniAppKey);
			HybridCore.getInstance().getPageManager();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A launch that reaches this existing instance is marked with isFromNotifacation before
		// the base class handles it. A missing bundle is replaced with an empty one, so the flag
		// can always be added.
		Bundle b = intent.getExtras();
		if (b == null) {
			b = new Bundle();
		}
		b.putBoolean("isFromNotifacation", true);
		intent.putExtras(b);
		super.onNewIntent(intent);
	}

	/**
	 * Decides where the package comes from and records it on MiniAppInfo and on lmaManager, which
	 * use different numbers: offline is 1 and 2, id-based online is 0 and 1, remote is 2 and 3.
	 * The info is stored back under the widget id or the key, and fromPackageType is copied into
	 * the key's config when a config exists.
	 */
	private void initMiniAppInfo() {
		MiniAppInfo.takeJump(mMiniAppKey, mInputParam, false);
		if (mInputParam != null) {
			String miniAppId = mInputParam.optString("id");
			if (!TextUtils.isEmpty(miniAppId)) {
				MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance()
						.getMiniAppInfo(miniAppId);

				// With an id present, the input type alone decides between offline and online, and
				// the widget id is the id itself.
				if ("offline-miniapp".equals(mInputParam.optString("type"))) {
					miniAppInfo.setPackageType(1);
					lmaManager
							.setMiniAppPackageType(2);
				} else {
					miniAppInfo.setPackageType(0);
					lmaManager
							.setMiniAppPackageType(1);
				}

				mOfflineWidgetId = miniAppId;
				//将原生入参中的小程序ID写入miniappinfo
				miniAppInfo.setOfflineWidgetId(mOfflineWidgetId);
				miniAppInfo.setUrl(mInputParam.optString("startPage"));
				JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
				if (config != null) {
					try {
						config.put("fromPackageType",
								LMAJSCoreManager.getInstance().getMiniAppInfo(mOfflineWidgetId).getPackageType());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MiniAppInfo.setConfig(mMiniAppKey, config);
				}
				LMAJSCoreManager.getInstance().putMiniAppInfo(miniAppId,
						miniAppInfo);
			} else {
				// Without an id, a start page on the vhost domain means an offline package keyed
				// by the mini app key itself, so mOfflineWidgetId equals mMiniAppKey.
				if (mInputParam.optString("startPage").contains(".vhost.light.com")) {
					mOfflineWidgetId = mMiniAppKey;
					MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance()
							.getMiniAppInfo(mMiniAppKey);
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
					// Any other start page is a remote package. mOfflineWidgetId stays null, so
					// onInitPage loads it from the key's root path.
					MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance()
							.getMiniAppInfo(mMiniAppKey);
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
	}

    /**
     * Static nested class, so it holds no reference to the activity. It runs on whatever looper it
     * is given, which here is the packManager thread.
     */
    static class MyThreadHandler extends Handler{
        MyThreadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg){
            super.handleMessage(msg);
            if(msg.what == DOWNLOAD_MINIPACK_SUCCESS)
                GmuUtils.updateLightPreviewPackage();
        }
    }

    @Override
    protected void onInitPage() {
        startLoadingAnimator();

        tabBar = getTabBarGroup();
        // Registering this activity routes every tab check through beforeTabChange.
        tabBar.setOnCheckedChangeListener(this);

        // Keys containing "gmuMiniSuffix" skip this step, so their event channel data under the
        // root path survives a relaunch; every other key starts with that data cleared.
        if (!mMiniAppKey.contains("gmuMiniSuffix")) {
            EventChannelManager.getInstance().clearData(LMAJSCoreManager.getInstance()
                    .getRootPath(mMiniAppKey));
        }

        MiniAppInfo.setMiniAppLaunchMode(mMiniAppKey, false);
        JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
        try {
            // anim_type is copied into the shared config only when the caller passed it, so an
            // earlier value for this key stays in place otherwise.
            if (mInputParam != null && mInputParam.has("anim_type")) {
                config.put("anim_type", mInputParam.optString("anim_type", "right"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiniAppInfo.setConfig(mMiniAppKey, config);

        mBroadcastReceiver = new LMASplashBroadCastReceiver();
        // Package type 2 listens for OFFLINE_PACK_UPDATE, all other types for LMA_PACK_UPDATE.
        // Both are removed once the manifest loads, so these updates only matter while the first
        // load is still pending.
        if (lmaManager.getMiniAppPackageType() == 2) {
            mBroadcastReceiver.addAction("OFFLINE_PACK_UPDATE");
        } else {
            mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
        }
        mBroadcastReceiver.addAction("RELOAD_MINIAPP");
        mBroadcastReceiver.addAction("RELOAD_MINIAPP_SOURCE");
        mBroadcastReceiver.addAction("RELOAD_MINIAPP_TAB");
        mBroadcastReceiver.addAction("lma.add_tabbarBadge");
        mBroadcastReceiver.addAction("lma.remove_tabbarBadge");
        mBroadcastReceiver.addAction("pageLoad");
        mBroadcastReceiver.addAction("EVENTCHANNEL_EMIT");
        mBroadcastReceiver.addAction("EVENTCHANNEL_OFF");
        mBroadcastReceiver.addAction("lma.jscore.excp");
        // register builds its filter from the list as it stands, so every action that may ever be
        // handled must be added before this call.
        mBroadcastReceiver.register();

        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quit button does nothing in program mode. Otherwise it leaves XUI mode and
                // hides the keyboard before choosing between returning to the calling mini app and
                // finishing.
                if (lmaManager.isMiniApppProgramMode()) {
                    return;
                }
                HybridCore.getInstance().exitXUIMode();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }

                // optInt yields 0 when lmajumpscene is absent, so without it the quit button
                // always finishes the activity.
                int jumpSceneType = MiniAppInfo.getConfig(mMiniAppKey).optInt("lmajumpscene");
                String fromAppId = mInputParam != null ? mInputParam.optString("fromAppId") : "";

                // 判断是否从另一个小程序跳转而来
                if (!TextUtils.isEmpty(fromAppId) && jumpSceneType == 1037) {
                    // Clearing mKeepExtraData makes navigateBackMiniapp give the caller an empty
                    // lmajumpdata.
                    mKeepExtraData = false;
                    navigateBackMiniapp();
                } else {
                    finish();
                }
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lmaManager.isMiniApppProgramMode()) {
                    return;
                }
                onBackPressed();
            }
        });

        // The back button only shows when this mini app's page stack holds more than one page.
        int pageCount = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getPageCount();
        if (pageCount > 1) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.GONE);
        }

        // The page is shown and the package is resolved only on the first pass, because
        // isFirstOnResume is cleared at the end of this block.
        if (isFirstOnResume) {
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).showPage(mPageId);

            // The branch order matters. An empty widget id loads from the key's root path, preview
            // comes before the package type test, and an update request is made only for a plain
            // id with no "/" or "#".
            if (mOfflineWidgetId == null || mOfflineWidgetId.equals("")) {
                initRemoteMiniapp();
            } else if(mInputParam.optBoolean("isMiniPreview")){
                if(isGetedInfo) {
                    // The preview request gets a handler on its own "packManager" thread, so
                    // message 111 runs updateLightPreviewPackage off the main thread.
                    ht = new HandlerThread("packManager");
                    ht.start();
                    handler = new MyThreadHandler(ht.getLooper());
                    // The handler is passed in so that the preview manager can deliver download
                    // results on the packManager thread.
                    GmuManager.getInstance().getPreviewUpdateManager().requestMiniResource(mInputParam,handler);
                }
            } else if (lmaManager.getMiniAppPackageType() == 2){
                IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
                if (offlineUpdateManager != null) {

                    offlineUpdateManager.requestOfflineData(this, LMAJSCoreManager.getInstance()
                                    .getOriginalMpKey(mOfflineWidgetId) + ".vhost.light.com",
                            new IOfflineUpdateManager.Callback() {
                                @Override
                                public void result(OfflineResultData resultData) {
                                    // The callback can arrive after the activity has closed, and
                                    // then it does nothing.
                                    if (isFinishing() || isDestroyed()) {
                                        return;
                                    }
                                    // 1000 loads from the returned offline root, 1001 shows the
                                    // error page, and 1002 points the key's root path at the
                                    // fallback path, switches to package type 3 and loads from
                                    // there. Any other code leaves the page unchanged.
                                    if (resultData.getErrorCode() == 1000) {
                                        getIntent().getExtras();
                                        initMiniapp(resultData.getOfflineFileRootPath());

                                        // The overlay is removed after a fixed 5000 ms, whether or
                                        // not the manifest has finished loading.
                                        postDelayHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissOverlayView();
                                            }
                                        }, 5000);

                                    } else if (resultData.getErrorCode() == 1001) {
                                        showErrorPage();
                                    } else if (resultData.getErrorCode() == 1002) {
                                        LMAJSCoreManager.getInstance().setRootPath(mMiniAppKey, resultData.getFallbackPath());
                                        lmaManager.setMiniAppPackageType(3);
                                        initRemoteMiniapp();
                                    }
                                }
                            });

                } else {
                    // When no offline update manager is present, the package already stored under
                    // the widget id's root path is loaded directly.
                    getIntent().getExtras();

                    initMiniapp(LMAJSCoreManager.getInstance().getRootPath(mOfflineWidgetId));
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000);
                }

            } else if (null != LMAUpdateManager.getInstance() && !mOfflineWidgetId.contains("/") && !mOfflineWidgetId.contains("#")) {
                // For a trial_, review_ or release_ key, the prefix is stripped and the matching
                // envVersion and previewId are sent to the preview update. A plain key uses the
                // original key and sends only user id and name.
                if(mMiniAppKey.startsWith("trial_")){
                    JSONObject param = new JSONObject();
                    try {
                        param.put("envVersion","trial");
                        param.put("userId",mUserId);
                        param.put("userName", mUserName);
                        param.put("versionNum",mInputParam.optString("previewId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LMAUpdateManager.getInstance().preMPUpdateByKey(this, mMiniAppKey.replace("trial_", ""),param);
                } else if(mMiniAppKey.startsWith("review_")){
                    JSONObject param = new JSONObject();
                    try {
                        param.put("envVersion","review");
                        param.put("userId",mUserId);
                        param.put("userName", mUserName);
                        param.put("versionNum",mInputParam.optString("previewId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LMAUpdateManager.getInstance().preMPUpdateByKey(this, mMiniAppKey.replace("review_", ""),param);
                } else if(mMiniAppKey.startsWith("release_")){
                    JSONObject param = new JSONObject();
                    try {
                        param.put("envVersion","release");
                        param.put("userId",mUserId);
                        param.put("userName", mUserName);
                        param.put("versionNum",mInputParam.optString("previewId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LMAUpdateManager.getInstance().preMPUpdateByKey(this, mMiniAppKey.replace("release_", ""),param);
                } else {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("userId",mUserId);
                        param.put("userName", mUserName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LMAUpdateManager.getInstance().mpUpdateByKey(this, LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey),param);
                }
            } else {
                showErrorPage();
            }
            isFirstOnResume = false;
        }
    }

    /**
     * Remote packages load from the key's stored root path. This only delegates to initMiniapp
     * with no explicit path.
     */
    private void initRemoteMiniapp() {
        initMiniapp();
    }

    /**
     * An empty path makes initMiniapp use the key's stored root path.
     */
    private void initMiniapp() {
        initMiniapp("");
    }

    private void initMiniapp(String path) {
        final String rootPath;

        // An empty path means the key's own root path is used. Offline and fallback loads pass an
        // explicit root instead.
        if (TextUtils.isEmpty(path)) {
            rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        } else {
            rootPath = path;
        }

        LogUtils.d("miniapp_debug", "rootPath = " + rootPath);
        // The source root is stored on the manager before the manifest load starts. parseManifest
        // later reads the same root back for icon downloads.
        lmaManager.setLmaSourceFileData(new LMASourceFileData(rootPath));
        lmaManager.loadManifestJsonData(new LoadingFileContentListener() {
            @Override
            public void onFileLoaded(String s) {

                // The manifest loads asynchronously and may finish after the activity has closed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // Empty or non-JSON content first goes to the fallback handler for this root, and
                // the error page is shown only when that handler does not take over.
                if (TextUtils.isEmpty(s)) {
                    if (!underTakeForFallbackError(rootPath)) {
                        showErrorPage();
                    }
                } else if (!JSONUtil.isJSONString(s)) {// 内容不是 JSON 时按加载失败处理
                    if (!underTakeForFallbackError(rootPath)) {
                        showErrorPage();
                    }
                } else {
                    // The manifest has to be stored before parsing and before the JS bridge is
                    // created, because both read it from the manager for this key.
                    LmaManager.getInstance(mMiniAppKey).setLmaManifestData(s);

                    parseManifest(LmaManager.getInstance(mMiniAppKey).getLmaManifestData());

                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                    mBridge.getAppInfo().setDynamicConfig("lmainmain", true);
                    if (mBroadcastReceiver != null) {
                        mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");
                        mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                    }

                    // App info exists only if parseManifest created it for a remote root or the
                    // template manager already held it. Otherwise the preview and template
                    // settings below are skipped.
                    LMAInfo info = LMATemplateManager.getInstance().getAppInfo(mMiniAppKey);
                    // A missing isMiniPreview counts as false, so the page is marked as not in
                    // preview.
                    boolean ifOnline = mInputParam.optBoolean("isMiniPreview");
                    if (null != info) {
                        info.setPreviewStatus(ifOnline);
                    }

                    // 离线调试使用的模版版本
                    String mptestTmpVersion = mInputParam.optString("mptestTmpVersion");
                    // A non-empty mptestTmpVersion replaces the template version with "gmutstmp-"
                    // followed by that value, and it is applied only when app info exists.
                    if (!TextUtils.isEmpty(mptestTmpVersion) && info != null) {
                        info.setTemplateVersion("gmutstmp-" + mptestTmpVersion);
                    }
                }
            }
        });

    }

    /**
     * The error view's WebView is removed from the layout and destroyed, and the field is then set
     * to null, so repeated calls do nothing.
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
     * Adds keyboard height reporting on top of the base adapter. Heights arrive in pixels and are
     * sent in dp, rounded: 900px at density 3 gives 300.
     */
    @Override
    public void registerInputDisplayAdapter() {
        super.registerInputDisplayAdapter();

        getSoftInputAdapter().setKeyBoardStateListener(new IKeyBoardHeightChanged() {
            @Override
            public void onChanged(int keyboardHeight) {
                // The page id is read when the keyboard height changes, so the event goes to
                // whichever page is on top at that moment.
                String id = HybridCore.getInstance().getMiniAppPageManager(LMAInMainActivity.this.mMiniAppKey).getCurrentPageId();
                // Height changes that happen before the bridge exists, meaning before the manifest
                // has loaded, are dropped.
                if (mBridge != null) {
                    // px to dp
                    int value = (int) (keyboardHeight / getResources().getDisplayMetrics().density + .5);
                    LMAJSCoreManager.getInstance().getBridgeEventManager(LMAInMainActivity.this.mMiniAppKey).sendOnKeyboardHeightChange(id, value);
                }
            }
        });

    }

    /**
     * If a local file with this name exists under AppConfig.QII_LOCAL_PATH, its contents replace
     * the errorpage argument. The base URL then points at that file, so its relative resources
     * resolve. Otherwise the page loads against the WebView's current URL.
     */
    private void loadErrorPage(WebView webView, String errorpage, String errorPageName) {
        File file = new File(AppConfig.QII_LOCAL_PATH + errorPageName);
        if (file.exists()) {
            // The file's contents are read a second time here, so a file that appears between the
            // exists() check and this read still wins.
            errorpage = GmuUtils.getString(AppConfig.QII_LOCAL_PATH + errorPageName);
        }
        // A null or empty page skips injection but is still handed to loadDataWithBaseURL below.
        if (errorpage != null && errorpage.length() > 0) {
            // head is the start of the last closing html tag, so that tag and anything after it
            // stay behind the injected script.
            int len = errorpage.length();
            int head = errorpage.lastIndexOf("</html>");
            // 注入桥文件
            final String script =
                    "(function(){"
                            + "var url=window.location.href;"
                            + "if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);"
                            + "return"
                            + "}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}"
                            + "window.LightJSBridge={"
                            + "call:call,"
                            + "callbackFromNative:callbackFromNative,"
                            + "pageShouldBack:pageShouldBack,"
                            + "setPulldownRefreshBGColor:setPulldownRefreshBGColor,"
                            + "switchPulldownRefresh:switchPulldownRefresh,"
                            + "reloadCurrentPage:reloadCurrentPage" + "};"
                            + "var callbacks={};" + "var uniqueId=1;"
                            + "function call(action,param,callback){"
                            + "var callbackId=\"hsbcb_\"+(uniqueId++);"
                            + "callbacks[callbackId]=callback;"
                            + "hsbridge.exec(url,action,callbackId,"
                            + "JSON.stringify(param))" + "}"
                            + "function callbackFromNative(callbackid,result){"
                            + "if(callbackid){"
                            + "var callback=callbacks[callbackid];"
                            + "if(!callback){return}" + "callback(result)" + "}"
                            + "}" + "function pageShouldBack(){" + "return\"true\"" + "}"
                            + "function setPulldownRefreshBGColor(color){"
                            + "try{window.callnativemethod.setPulldownRefreshBGColor(color)"
                            + "}catch(e){console.log(e)}" + "}"
                            + "function switchPulldownRefresh(on){"
                            + "try{window.callnativemethod.enablePulldownRefresh(on)"
                            + "}catch(e){console.log(e)}" + "}"
                            + "function reloadCurrentPage(){"
                            + "try{window.callnativemethod.reloadCurrentPage()"
                            + "}catch(e){console.log(e)}" + "}"
                            + "function sendDeviceReadyEvent(){"
                            + "var event=document.createEvent(\"Events\");"
                            + "event.initEvent(\"deviceready\",false,false);"
                            + "document.dispatchEvent(event)" + "}"
                            + "sendDeviceReadyEvent()" + "})();" + "</script>";
            // The bridge script is spliced in just before the last "</html>", and this line
            // supplies the opening "<script>" that matches the "</script>" already at the end of
            // the script. If the page has no "</html>", lastIndexOf returns -1 and substring(0,
            // -1) throws.
            errorpage = errorpage.substring(0, head) + "<script>" + script + errorpage.substring(head, len);
        }

        if (file.exists()) {
            webView.loadDataWithBaseURL("file://" + AppConfig.QII_LOCAL_PATH + errorPageName, errorpage, "text/html",
                    "charset=UTF-8", null);
        } else {
            // Without a local file, the WebView's current URL is both the base and the history
            // URL. A freshly created error view may have no URL yet.
            webView.loadDataWithBaseURL(webView.getUrl(), errorpage, "text/html", "charset=UTF-8", webView.getUrl());
        }
    }

    /**
     * Adds the error view over the content, switches the status bar, header and nav control to
     * dark text, and sets the load-failure title. The right control area is forced visible so that
     * the quit button can be reached even if the manifest hid it.
     */
    private void addErrorPage() {
        mLayout.addView(mErrorView);
        LMAInMainActivity.this.setStausBarTextColor(Color.BLACK);
        getNavigationBar().setTextStyle("black");
        mNavBarContorlView.setTextStyle("black");
        mTitleView.setText("加载失败");
        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
    }

    /**
     * Error page variant for a mini app that cannot be found, named noapp.
     */
    private void showErrorNoAppPage() {
        showErrorPage("noapp");
    }

    /**
     * Default error page variant, named badnet, used for network and load failures.
     */
    private void showErrorPage() {
        showErrorPage("badnet");
    }

    /**
     * Shows error page errorPageName ("noapp", "badnet", "jsexcp") over the mini app: the file of
     * that name under AppConfig.QII_LOCAL_PATH when there is one, else a plain page with the
     * error's text. The page reaches ErrorPageJSInterface as window.callnativemethod. The loading
     * overlay goes, so the page is not left under it.
     */
    private void showErrorPage(String errorPageName) {
        // Any previous error view is destroyed first, so at most one is ever attached.
        dissmissErrorPage();
        mErrorView = new LMAErrorView(this);
        mErrorView.getWebView().addJavascriptInterface(new ErrorPageJSInterface(), "callnativemethod");
        // The message follows the page name: noapp and jsexcp have their own strings, and any
        // other name uses the bad-network text.
        int text = "noapp".equals(errorPageName) ? R.string.hlma_error_noapp
                : "jsexcp".equals(errorPageName) ? R.string.hlma_error_jsexcp : R.string.hlma_error_badnet;
        // The reload link calls LightJSBridge.reloadCurrentPage. The injected script forwards that
        // call to callnativemethod, which is ErrorPageJSInterface.reloadCurrentPage.
        String page = "<html><body style=\"text-align:center;padding-top:40%\"><p>" + getString(text)
                + "</p><p><a href=\"javascript:LightJSBridge.reloadCurrentPage()\">" + getString(R.string.hlma_error_reload)
                + "</a></p></body></html>";
        loadErrorPage(mErrorView.getWebView(), page, errorPageName);
        addErrorPage();
        dismissOverlayView();
    }

    /**
     * This rebuilds the mini app's tabs from scratch. It does nothing while a package update for
     * this key is already being processed. The rebuild only runs when no loading view is showing,
     * so repeated calls during a load are ignored.
     */
    private void reloadTabs(boolean deleteFile) {
        if (LMAUpdateManager.getInstance().isProcessedPackUpdate(mMiniAppKey)) {
            return;
        }
        try {
            // The keyboard module is reached through reflection, so this works whether or not the
            // module is linked in. Any failure is only logged.
            Class keyboardManager = Class.forName("com.wellebex.safekeyboardgmu.keyboard.KeyboardManager");
            Object keyboard = keyboardManager.getMethod("getInstance").invoke(null);
            keyboardManager.getMethod("hide").invoke(keyboard);
        } catch (Exception e) {
            LogUtils.d("HSLight", "not find keyboardgmu");
        }
        dissmissErrorPage();
        if (mLoadingView == null) {
            try {
                LMALoadingView defaultView = LMALoadingView.build(this, mMiniAppKey);
                LmaBaseLoadingView customView = null;
                if (LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null) {
                    customView = LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeStartBlock(defaultView);
                }
                // A loading callback may return its own view. A null return falls back to the
                // default view built above.
                mLoadingView = customView;
                if (mLoadingView == null) {
                    mLoadingView = defaultView;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // The loading view is inserted below the topmost child, so the last view added to
                // the base layout stays on top. With an empty layout, Math.max keeps the index at
                // 0.
                getBaseLayout().addView(mLoadingView, Math.max(getBaseLayout().getChildCount() - 1, 0),
                        params);
                initLoadingView();
                startLoadingAnimator();
                LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
                // pageLoad removes itself after one use, so it is added back here so that the new
                // load's first page dismisses the new overlay.
                mBroadcastReceiver.addAction("pageLoad");
                // The indexes are reset so the first tab selection after the rebuild is treated as
                // a change.
                mCurrentIndex = -1;
                mHomeIndex = 0;

                // Tab page ids follow CLASSNAME + ".lmaTab" + index. For example, with 3 menus the
                // ids ".lmaTab0" through ".lmaTab2" are removed from both the visible and the
                // hidden page lists.
                for (int i = 0; i < mMenusLength; i++) {
                    String pageId = CLASSNAME + ".lmaTab" + i;
                    HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(pageId);
                    HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(pageId);
                }

                // With deleteFile, the bridge is disposed and its data cleared no matter which key
                // the activity was opened with.
                if (deleteFile && mBridge != null) {
                    mBridge.disposeInstance();
                    mBridge.clearData();
                }
                // lmabridgeid is read from the launch intent here, not from the broadcast that
                // triggered the reload.
                String miniAppKey = getIntent().getStringExtra("lmabridgeid");
                // When files are kept, the current bridge is disposed only if this activity was
                // opened for the same key and still holds the bridge registered for it. This
                // avoids clearing a bridge that has since been replaced.
                if (!deleteFile && mMiniAppKey.equals(miniAppKey) && mBridge != null && mBridge.toString()
                        .equals(LMAJSCoreManager.getInstance().getBridge(miniAppKey).toString())) {
                    mBridge.disposeInstance();
                    mBridge.clearData();
                }

                // A visible home button means a jumped-to fragment page is showing. That page is
                // removed and the footer and tab bar are restored, but only when there is more
                // than one menu and no custom tab.
                if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
                    mHomeButton.setVisibility(View.GONE);
                    PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
                    if (pageManager != null) {
                        pageManager.removePage(mJumpToFragmentPageid);
                    }
                    if (mMenusLength > 1 && !customTab) {
                        mLayout.getFooter().setVisibility(View.VISIBLE);
                        showJuttingTab(0);
                    }
                    mJumpToFragmentPageid = null;
                }
                // The tab bar is cleared and this activity is registered again as its listener
                // before the tabs are rebuilt. Jutting buttons sit directly in mLayout, so each
                // one is removed from mLayout separately.
                getTabBarGroup().removeAllViews();
                tabBar = getTabBarGroup();
                tabBar.setOnCheckedChangeListener(LMAInMainActivity.this);
                if (mJuttingButton != null) {
                    for (Integer position : mJuttingButton.keySet()) {
                        mLayout.removeView(mJuttingButton.get(position));
                    }
                }
                // The app info is deleted so that parseManifest recreates it from the reloaded
                // manifest.
                LMATemplateManager.getInstance().deleteAppInfo(mMiniAppKey);
                // 清空js缓存
                ILMAJSBridge bridge = (ILMAJSBridge) LMAJSCoreManager.getInstance().getBridgeList().remove(mMiniAppKey);
                if (bridge != null) {
                    bridge.disposeInstance();
                }
                // 3: remote package, 2: offline package
                if (lmaManager.getMiniAppPackageType() == 3) {
                    initRemoteMiniapp();
                } else if (lmaManager.getMiniAppPackageType() == 2) {
                    IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
                    if (offlineUpdateManager != null) {
                        // The offline host is the original key of mOfflineWidgetId plus
                        // ".vhost.light.com".
                        offlineUpdateManager.requestOfflineData(this,
                                LMAJSCoreManager.getInstance().getOriginalMpKey(mOfflineWidgetId) + ".vhost.light.com",
                                new IOfflineUpdateManager.Callback() {
                                    @Override
                                    public void result(OfflineResultData data) {
                                        // The offline manager answers with error code 1000 on
                                        // success, 1001 to show the network error page, and 1002
                                        // to switch to the remote package at the fallback path.
                                        // The package type is changed to 3 so that later reloads
                                        // go straight to the remote path. Other codes are ignored.
                                        if (data.getErrorCode() == 1000) {
                                            initMiniapp(data.getOfflineFileRootPath());
                                            postDelayHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissOverlayView();
                                                }
                                            }, 5000);
                                        } else if (data.getErrorCode() == 1001) {
                                            showErrorPage();
                                        } else if (data.getErrorCode() == 1002) {
                                            // fall back to the remote package
                                            LMAJSCoreManager.getInstance()
                                                    .setRootPath(mMiniAppKey, data.getFallbackPath());
                                            lmaManager.setMiniAppPackageType(3);
                                            initRemoteMiniapp();
                                        }
                                    }
                                });
                    } else {
                        showErrorPage();
                    }
                } else {
                    // Any other package type requests a fresh update and waits for
                    // LMA_PACK_UPDATE. That action is added back because loading the manifest
                    // removed it; it was already in the filter when the receiver was registered
                    // for a non-offline package.
                    mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
                    JSONObject userInfo = new JSONObject();
                    try {
                        userInfo.put("userId", mUserId);
                        userInfo.put("userName", mUserName);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    LMAUpdateManager.getInstance()
                            .mpUpdateByKey(this, LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey),
                                    userInfo);
                }
                // If loading never finishes, this timer clears the overlay after 5000 ms. The null
                // check skips it when the loading view is already gone.
                postDelayHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mLoadingView != null) {
                            dismissOverlayView();
                        }
                    }

                }, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the navigation bar style, the tab colours and the tab buttons from the manifest, then
     * selects the home tab. It resets the icon list first, so a failed parse leaves it null or
     * partial.
     */
    private void parseManifest(LMAManifestData lmaManifestData) {
        mIconImageList = null;
        String path = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        try {
            JSONObject manifest = lmaManifestData.getManifestJson();

            // For an http or https root, an LMAInfo is built from the manifest with defaults: a
            // missing bundleJS becomes /app.miniapp.js, bundleCSS becomes /app.miniapp.css, and
            // templateVersion becomes 1.0.0.
            if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
                LMAInfo lmaInfo = new LMAInfo();
                lmaInfo.setVersion(manifest.optString("version"));
                String bundleJS = manifest.optString("bundleJS");
                String bundleCSS = manifest.optString("bundleCSS");

                if (TextUtils.isEmpty(bundleJS)) {
                    bundleJS = "/app.miniapp.js";
                }
                if (TextUtils.isEmpty(bundleCSS)) {
                    bundleCSS = "/app.miniapp.css";
                }
                lmaInfo.setBundlejsPath(bundleJS);
                lmaInfo.setMaincssPath(bundleCSS);
                String templateVersion = manifest.optString("templateVersion");
                if (TextUtils.isEmpty(templateVersion)) {
                    templateVersion = "1.0.0";
                }
                lmaInfo.setTemplateVersion(templateVersion);
                LMATemplateManager.getInstance().putAppInfo(mMiniAppKey, lmaInfo);

            }

            JSONObject config = null;

            JSONObject tabBarObj = null;

            // The manifest config is stored with HybridCore for this key. Its window settings then
            // decide the control view's text style and which right-side buttons show.
            if ((config = manifest.optJSONObject("config")) != null) {
                tabBarObj = config.optJSONObject("tabBar");
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, config);
                // 解析顶部导航栏是否有设置
                JSONObject window = config.optJSONObject("window");
                if (window != null) {
                    String windowText = window.optString("navigationBarTextStyle", "white");
                    // BaseTool.toBoolean gives a Boolean that may be null, and null counts as not
                    // hidden.
                    Boolean hideOptionMenu = BaseTool.toBoolean(window.opt("hideOptionMenu"));
                    boolean isHide = hideOptionMenu != null ? hideOptionMenu.booleanValue() : false;
                    Boolean hideMoreOptionMenu = BaseTool.toBoolean(window.opt("hideMoreOptionMenu"));
                    boolean isHideMore = hideMoreOptionMenu != null ? hideMoreOptionMenu.booleanValue() : false;
                    Boolean hideCloseOptionMenu = BaseTool.toBoolean(window.opt("hideCloseOptionMenu"));
                    boolean isHideClose = hideCloseOptionMenu != null ? hideCloseOptionMenu.booleanValue() : false;
                    // Hiding both the more and the close buttons hides the entire right area, the
                    // same as hideOptionMenu.
                    if (isHideMore && isHideClose) {
                        isHide = true;
                    }
                    mNavBarContorlView.setTextStyle(windowText);
                    if (isHide) {
                        mNavBarContorlView.getRightLayout().setVisibility(View.GONE);
                    } else {
                        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
                        mNavBarContorlView.setSingleNavBarControlStyle(windowText, isHideMore, isHideClose);
                    }
                }

            } else {
                // An empty config is stored when the manifest has none, so later lookups find an
                // object rather than nothing.
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, new JSONObject());
            }
            if (tabBarObj == null) {
                tabBarObj = new JSONObject();
            }
            // A missing tabBar is treated as an empty object, so every tab setting below falls
            // back to its default.
            customTab = tabBarObj.optBoolean("custom");
            // 解析tabBar的配置
            String normalColorToParse = tabBarObj.optString("color", "#000000");
            // Colours must start with '#'. Empty or other forms fall back to the default, and
            // values that fail to parse use the same default.
            if (TextUtils.isEmpty(normalColorToParse)) {
                normalColorToParse = "#000000";
            } else if (normalColorToParse.charAt(0) != '#') {
                normalColorToParse = "#000000";
            }
            try {
                normalColor = Color.parseColor(normalColorToParse);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                normalColor = 0xFF000000;
            }
            String highLightColorToParse = tabBarObj.optString("selectedColor", "#3880ff");
            if (TextUtils.isEmpty(highLightColorToParse)) {
                highLightColorToParse = "#3880ff";
            } else if (highLightColorToParse.charAt(0) != '#') {
                highLightColorToParse = "#3880ff";
            }
            try {
                highLightColor = Color.parseColor(highLightColorToParse);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                highLightColor = 0xFF3880FF;
            }

            String backgroundToParse = tabBarObj.optString("backgroundColor", "#ffffff");
            if (TextUtils.isEmpty(backgroundToParse)) {
                backgroundToParse = "#ffffff";
            } else if (backgroundToParse.charAt(0) != '#') {
                backgroundToParse = "#ffffff";
            }
            try {
                int background = Color.parseColor(backgroundToParse);
                tabBar.setBackgroundColor(background);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                tabBar.setBackgroundColor(0xFFFFFFFF);
            }

            JSONArray mpTabsJsonArr = null;
            // Tabs set through the JS API take priority, but only once: the static field is
            // cleared here so the next parse falls back to the cached or manifest tabs.
            if (LMATabBarManager.jsApiTempMpTab != null) {
                mpTabsJsonArr = LMATabBarManager.jsApiTempMpTab;
                LMATabBarManager.jsApiTempMpTab = null;
            } else {
                //目前的版本
                String curFullVersion = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(mMiniAppKey);
                String curShortVersion = "0.0.0";
                String urlVersion = LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey);
                if (!TextUtils.isEmpty(curFullVersion)) {
                    // The short version is the text after the mini app key and its following
                    // separator. For example, ".../key/1.2.3/" with key "key" gives "1.2.3/", and
                    // the last character is then dropped to give "1.2.3". That value selects the
                    // cached tab list for this version.
                    curShortVersion = curFullVersion.substring(curFullVersion.indexOf(urlVersion) + urlVersion.length() + 1);
                    if (curShortVersion.lastIndexOf(File.separator) != -1) {
                        curShortVersion = curShortVersion.substring(0, curShortVersion.length() - 1);
                    }
                }
                // An empty short version, for example when the path ends right after the key and
                // its separator, is also treated as 0.0.0.
                if (TextUtils.isEmpty(curShortVersion)) {
                    curShortVersion = "0.0.0";
                }
                // The cache is keyed by the original mini app key and holds one tab list per
                // version. A miss on either the key or the version falls back to the manifest
                // "list".
                String tabsStringSharePreference = MultiProcessDataHelper.getInstance().get("jsapi_mp_cachedconfig_" + urlVersion);
                if (!TextUtils.isEmpty(tabsStringSharePreference)) {
                    // The cached preference string is a map from short version to a JSON array
                    // string of tabs.
                    HashMap tabsStringMap = (HashMap) LMATabBarManager.transStringToMap(tabsStringSharePreference);
                    String tabsString = (String) tabsStringMap.get(curShortVersion);
                    if (!TextUtils.isEmpty(tabsString)) {
                        mpTabsJsonArr = new JSONArray(tabsString);
                    } else {
                        mpTabsJsonArr = tabBarObj.optJSONArray("list");
                    }
                } else {
                    mpTabsJsonArr = tabBarObj.optJSONArray("list");
                }

            }

            // An empty or missing list becomes a single "/index" tab. The tab manager gets its own
            // array holding that same object.
            if ((mpTabsJsonArr == null || mpTabsJsonArr.length() == 0)) {
                mpTabsJsonArr = new JSONArray();
                JSONObject curLocalTabJson = new JSONObject();
                curLocalTabJson.put("pagePath", "/index");
                mpTabsJsonArr.put(curLocalTabJson);
                JSONArray tempMpTabsJsonArray = new JSONArray();
                tempMpTabsJsonArray.put(curLocalTabJson);
                LMATabBarManager.getInstance(mMiniAppKey).setCurrentTabArray(tempMpTabsJsonArray);
            }
            // A single tab hides the footer and the jutting buttons. This also guarantees
            // mMenusLength is at least 1 below, so the width division never divides by zero.
            if (mpTabsJsonArr.length() == 1) {
                mLayout.getFooter().setVisibility(View.GONE);

                showJuttingTab(View.GONE);
            } else {
                mLayout.getFooter().setVisibility(View.VISIBLE);

                showJuttingTab(View.VISIBLE);
            }
            // 创建对应menu
            mMenusLength = mpTabsJsonArr.length();
            //创建红点对象
            mRedPointView = new BadgeRedView[mMenusLength];
            DisplayMetrics display = getResources().getDisplayMetrics();
            // Every tab gets an equal share of the screen width. Jutting buttons are positioned by
            // multiples of this value.
            buttonWidth = display.widthPixels / mMenusLength;

            // The arrays are sized to the tab count and filled in order, so an early return leaves
            // the later entries null.
            mButtons = new JSONObject[mMenusLength];

            mGmuObjects = new Object[mMenusLength];

            mIconImageList = new ArrayList<>();
            // The jump target comes from the key's config lmajumpto first, and from the input's
            // lmajumpto otherwise.
            String startPage = MiniAppInfo.getConfig(mMiniAppKey).optString("lmajumpto");
            if (TextUtils.isEmpty(startPage)) {
                if (mInputParam != null) {
                    startPage = mInputParam.optString("lmajumpto");
                } else {
                    startPage = "";
                }

            }

            // startPage1 is the route after '#' in the input startPage. For example,
            // "index.html#/a?x=1" gives "/a?x=1", which is then compared as "/a".
            String startPage1 = mInputParam.optString("startPage");
            if (!TextUtils.isEmpty(startPage1)) {
                // Only the part after '#' in startPage is used as a route. Without '#', startPage1
                // becomes empty and no match is attempted.
                int queryindex = startPage1.indexOf("#");
                if (queryindex != -1) {
                    startPage1 = startPage1.substring(queryindex + 1, startPage1.length());
                } else {
                    startPage1 = "";
                }
            }
            // 是否已有tab与待跳转页面匹配
            boolean isStartPage = false;
            float margin = getResources().getDisplayMetrics().density;
            for (int i = 0; i < mMenusLength; i++) {
                mGmuObjects[i] = null;

                JSONObject j = mpTabsJsonArr.optJSONObject(i);
                // A non-object entry aborts the whole parse and shows the error page. Buttons
                // already added for earlier entries stay in the bar.
                if (j == null) {
                    showErrorPage();
                    return;
                }
                // A missing or blank pagePath becomes /index, the same default as the single-tab
                // fallback.
                String page = JOSNUtil.optString(j, "pagePath").trim();
                if (TextUtils.isEmpty(page)) {
                    page = "/index";
                }

                String startPagePath = startPage1;
                if (!TextUtils.isEmpty(startPagePath) && !startPagePath.startsWith("/")) {
                    startPagePath = "/" + startPagePath;
                }

                // The query is stripped so that "/a?x=1" matches a tab whose path is "/a".
                int queryIndex = startPagePath.indexOf("?");
                if (queryIndex != -1) {
                    startPagePath = startPagePath.substring(0, queryIndex);
                }

                String pagePath = page;
                if (!TextUtils.isEmpty(pagePath) && !pagePath.startsWith("/")) {
                    pagePath = "/" + pagePath;
                }

                String jumpPagePath = startPage;
                if (!TextUtils.isEmpty(jumpPagePath) && !jumpPagePath.startsWith("/")) {
                    jumpPagePath = "/" + jumpPagePath;
                }

                // Both the startPage route and the lmajumpto target can select the home tab. When
                // several tabs match, the last match in list order wins.
                if (!TextUtils.isEmpty(startPagePath) && startPagePath.equals(pagePath)) {
                    mHomeIndex = i;
                    isStartPage = true;
                }

                if (!TextUtils.isEmpty(jumpPagePath) && pagePath.equals(jumpPagePath)) {
                    mHomeIndex = i;
                    isStartPage = true;
                }


                // The trimmed path, or /index when blank, is stored as page. It does not get the
                // leading '/' that the local comparison copy gets, so "index" is stored as
                // "index".
                j.put("page", page);

                // iconPath and selectedIconPath are copied to icon and iconSelected, the keys that
                // updateTabBarSelection reads.
                j.put("icon", j.optString("iconPath"));
                j.put("iconSelected", j.optString("selectedIconPath"));


                mButtons[i] = j;

                // Icon paths are made relative only for remote roots. Local roots keep them as
                // written, and updateTabBarSelection adds the leading '/' later.
                if (!TextUtils.isEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {

                    String icon = j.optString("icon");
                    String iconSelected = j.optString("iconSelected");
                    if (!TextUtils.isEmpty(icon)) {

                        // Leading "." and then "/" are removed, so "./img/a.png" becomes
                        // "img/a.png". This gives a path relative to the remote root, used both
                        // for download and for the button.
                        if (icon.startsWith(".")) {
                            icon = icon.substring(1);
                        }
                        if (icon.startsWith("/")) {
                            icon = icon.substring(1);
                        }
                        mIconImageList.add(icon);
                        mButtons[i].put("icon", icon);
                    }
                    if (!TextUtils.isEmpty(iconSelected)) {
                        if (iconSelected.startsWith(".")) {
                            iconSelected = iconSelected.substring(1);
                        }
                        if (iconSelected.startsWith("/")) {
                            iconSelected = iconSelected.substring(1);
                        }
                        mIconImageList.add(iconSelected);
                        mButtons[i].put("iconSelected", iconSelected);
                    }

                }

                mButtons[i].put("bundle_key_need_cache", true);

                // A jutting tab still adds an empty weighted placeholder to the bar, so the other
                // tabs keep their slot positions. The floating button is laid over that slot.
                if (j.optBoolean("jutting")) {

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = 1.0f;
                    //中间占位View
                    ImageView space = new ImageView(this);
                    space.setMinimumWidth(buttonWidth);
                    space.setMinimumHeight(buttonWidth);
                    space.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    space.setId(ResUtil.generateId());
                    space.setLayoutParams(layoutParams);
                    tabBar.addView(space, layoutParams);
                    // The floating button is only created when there is more than one tab.
                    if (mMenusLength != 1) {
                        if (mJuttingButton == null) {
                            mJuttingButton = new HashMap<>();
                        }
                        //创建突出TabBar
                        JuttingTabBarButton juttingButton = new JuttingTabBarButton(this);
                        // The default floating height is 46dp. The variable named margin holds the
                        // display density.
                        int height = (int) (46 * margin);
                        juttingButton.setMinimumHeight(height);

                        // The tag holds the tab index; mJuttingButtonOnClick reads it to check the
                        // matching tab.
                        juttingButton.setTag(i);
                        //突出tabBar需要显示标题
                        if (!TextUtils.isEmpty(j.optString("text"))) {
                            ((JuttingTabBarButton) juttingButton).getText().setText(j.optString("text"));
                            // mHomeIndex can still change on later iterations, so this colour
                            // reflects only the matches found so far.
                            if (i == mHomeIndex) {
                                juttingButton.getText().setTextColor(highLightColor);
                            } else {
                                juttingButton.getText().setTextColor(normalColor);
                            }
                            ((JuttingTabBarButton) juttingButton).getText().setWidth(buttonWidth);
                        } else {
                            //不显示文本
                            ((JuttingTabBarButton) juttingButton).getText().setVisibility(View.GONE);
                        }
                        ViewGroup.LayoutParams layoutParams1 = juttingButton.getText().getLayoutParams();
                        layoutParams1.height = (int) (18 * margin);

                        juttingButton.getText().setLayoutParams(layoutParams1);
                        mJuttingButton.put(i, juttingButton);

                        // The floating button sits in mLayout at the bottom left and is one slot
                        // wide by default. Its final size and margins are set below.
                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                        //设置子View在父view的相对位置
                        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        //设置突出percent
                        double jutPercentNumber = 0.375;
                        // Only numeric values between 0 and 0.5 are accepted, so the divisor 1 -
                        // percent stays at or above 0.5 and the jutting size grows at most
                        // twofold. Anything else keeps 0.375.
                        if (j.has("juttedPercent") && j.opt("juttedPercent") instanceof Number) {
                            double dto = j.optDouble("juttedPercent");
                            if (dto >= 0 && dto <= 0.5) {
                                jutPercentNumber = dto;
                            }
                        }
                        // The percent actually used, after the range check, is written back into
                        // the button config.
                        mButtons[i].put("juttedPercent", jutPercentNumber);
                        // Type "selected" sizes the floating button by whether it is the first
                        // tab. Any other type sizes it by whether the title is shown.
                        if ("selected".equals(j.optString("type"))) {
                            // In "selected" mode, only the first tab enlarges its image. Other
                            // selected tabs keep the plain 46dp height.
                            if (i == 0) {
                                //图片突出
                                if (juttingButton.getText().getVisibility() == View.VISIBLE) {
                                    layoutParams2.bottomMargin = (int) (7 * margin);
                                    // The icon is enlarged so that the part above the bar keeps
                                    // its 32dp base. With the default 0.375: 32 / 0.625 = 51.2dp
                                    // for the icon, plus 18dp for the title, so (51.2 + 18) *
                                    // density; at density 2 that is 138px.
                                    double rawHeight = 32.0 / ((1 - jutPercentNumber));
                                    layoutParams2.height = (int) ((rawHeight + 18) * margin);
                                    layoutParams2.width = buttonWidth;
                                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) juttingButton.getImage().getLayoutParams();
                                    layoutParams3.width = (int) (rawHeight * margin);
                                    layoutParams3.height = layoutParams3.width;
                                    juttingButton.getImage().setLayoutParams(layoutParams3);
                                } else {
                                    // Without a title, the button is a square of 57dp scaled by
                                    // the jut. With 0.375: 57 / 0.625 = 91.2dp, which is 182px at
                                    // density 2.
                                    layoutParams2.height = (int) (57.0 / ((1 - jutPercentNumber)) * margin);
                                    layoutParams2.width = layoutParams2.height;
                                }
                            } else {
                                layoutParams2.bottomMargin = (int) (7 * margin);
                                layoutParams2.height = height;
                                layoutParams2.width = buttonWidth;
                            }
                        } else {
                            if (juttingButton.getText().getVisibility() == View.VISIBLE) {
                                layoutParams2.bottomMargin = (int) (7 * margin);
                                layoutParams2.height = (int) ((32.0 / (1 - jutPercentNumber) + 18) * margin);
                                layoutParams2.width = buttonWidth;
                            } else {
                                layoutParams2.height = (int) (57.0 / ((1 - jutPercentNumber)) * margin);
                                layoutParams2.width = layoutParams2.height;
                            }
                        }
                        // Centres a button wider than one slot over slot i. For example, slot
                        // 270px wide, button 360px, i = 1: 270 - (360 - 270) / 2 = 225px.
                        layoutParams2.leftMargin = buttonWidth * i - (layoutParams2.width - buttonWidth) / 2;
                        // The button is added to mLayout only after its margins are set, so it
                        // floats above the tab bar at the computed position.
                        mLayout.addView(juttingButton, layoutParams2);
                        juttingButton.setOnClickListener(mJuttingButtonOnClick);
                        if (!TextUtils.isEmpty(j.optString("type")) && "event".equals(j.optString("type"))) {
                            if (!TextUtils.isEmpty(j.optString("transform"))) {
                                juttingButton.setButtonAnimation(GMUAnimationUtil.parse(j.optString("transform")));
                            }
                        }
                    }

                } else {
                    // Regular tabs are 49dp high and share the width equally by weight.
                    LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this, 49.0f));
                    p1.weight = 1.0f;

                    TabBarButton button = new TabBarButton(this);

                    button.getButtonText().setText(j.optString("title"));
                    if (i == mHomeIndex) {
                        button.getButtonText().setTextColor(highLightColor);
                    } else {
                        button.getButtonText().setTextColor(normalColor);
                    }

                    button.setId(ResUtil.generateId());
                    button.setWidth(buttonWidth);
                    button.getButtonText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    button.getButtonText().setEllipsize(TextUtils.TruncateAt.END);
                    button.setGravity(Gravity.CENTER);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setPadding(0, 0, 0, 0);
                    button.getButtonText().setSingleLine(true);
                    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    getTabBarGroup().addView(button, p1);

                    // A transform animation is attached only when the tab also has a non-empty
                    // type.
                    if (!TextUtils.isEmpty(j.optString("type"))) {
                        if (!TextUtils.isEmpty(j.optString("transform"))) {
                            getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(j.optString("transform")));
                        }
                    }
                }
                // The orientation check runs for the tab that is home at this iteration, and uses
                // the page-specific setting when one exists.
                if (i == mHomeIndex) {
                    checkDelayDismissOverlay(config, page);
                }

            }

            // A jump target that matches no tab is opened as a separate fragment. A result of 0
            // stops here, so no tab is checked.
            if (!TextUtils.isEmpty(startPage) && !isStartPage) {
                // The lmajumpto target is tried before the startPage route. A successful open of
                // either returns before any tab is checked.
                int open = openJumpFragment(startPage, true);
                if (open == 0) {
                    return;
                }
            }

            if (!TextUtils.isEmpty(startPage1) && !isStartPage) {
                int open = openJumpFragment(startPage1, true);
                if (open == 0) {
                    return;
                }
            }
            // Root for icon downloads, read from the source data that initMiniapp stored on the
            // manager.
            String downloadAndSource = lmaManager.getLmaSourceFileData().getMiniappSourceRootPath();

            // 包类型3：远程图标需先下载
            if (!TextUtils.isEmpty(downloadAndSource) && lmaManager.getMiniAppPackageType() == 3) {
                // For remote packages, the home tab is checked only after the icon download
                // reports back. The callback ignores the status, so a failed download still
                // redraws the bar and checks the home tab.
                LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, downloadAndSource, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int status, String data) {
                        updateTabBarSelection(mHomeIndex);
                        tabBar.setChecked(mHomeIndex);
                    }
                });
            } else {
                tabBar.setChecked(mHomeIndex);
            }
            // With a custom tab bar, the native bar is still fully built and checked, then hidden.
            if (customTab) {
                if (mLayout != null && mLayout.getFooter() != null) {
                    mLayout.getFooter().setVisibility(View.GONE);
                }
                showJuttingTab(View.GONE);

            }


        } catch (Exception e) {
            e.printStackTrace();
            showErrorPage();
        }
    }

    /**
     * 显示广告对话
     */
    private void showAd() {
        // The ad is skipped when the page was opened from the guide page. It is also skipped
        // outside mini-program mode and when the ad config has no "adUrl".
        if (mInputParam != null && !mInputParam.optBoolean("fromGuidePage", false) && !hasAdShow) {
            try {
                if (lmaManager.isMiniApppProgramMode()) {
                    JSONObject adConfig = GmuManager.getInstance().loadGmuConfig("ad");
                    if (adConfig != null) {
                        // getJSONObject throws when "config" is missing, and the catch turns that
                        // into no ad.
                        JSONObject config = adConfig.getJSONObject("config");
                        if (config != null && !TextUtils.isEmpty(config.optString("adUrl", ""))) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialogName", "adDialog");
                            // The ad opens as a dialog-style GMU page. hasAdShow is set only after
                            // openGmu has been called.
                            GmuManager.getInstance().openGmu(this, "gmu://ad", null, bundle);
                            hasAdShow = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only onLoginSuccess is handled, compared case-insensitively. Every message returns null.
     */
    @Override
    public Object onMessage(String message, Object objects) {
        if ("onLoginSuccess".equalsIgnoreCase(message)) {
            // A selection deferred until login is applied once and then cleared. -1 means nothing
            // is pending.
            if (switchTempIndex >= 0) {
                updateTabBarSelection(switchTempIndex);
                switchTempIndex = -1;
            }
        }
        return null;
    }

    /**
     * Sets isDelayDismissLoading when the page will be landscape: either explicitly landscape, or
     * "auto" while the display is currently wider than tall. A page value overrides the window
     * value only if it is landscape, portrait or auto.
     */
    private void checkDelayDismissOverlay(JSONObject jsonObject, String pagePage) {
        String pagePathOrientation = "portrait";
        if (jsonObject != null) {
            //全局的
            JSONObject windowObj = jsonObject.optJSONObject("window");
            String windowOrientation = "portrait";
            // With no window "pageOrientation", the default stays portrait. A present but
            // non-string value is read as its string form.
            if (windowObj != null && windowObj.has("pageOrientation")) {
                windowOrientation = windowObj.optString("pageOrientation");
            }
            pagePathOrientation = windowOrientation;

            JSONObject pages = jsonObject.optJSONObject("pages");
            // pagePage is the tab's stored page value, looked up as a key of the config's pages
            // object.
            if (pages != null && pages.has(pagePage)) {
                JSONObject mergeObj = pages.optJSONObject(pagePage);
                if (mergeObj != null && mergeObj.has("pageOrientation")) {
                    String pageOrientation = mergeObj.optString("pageOrientation", "");
                    if ("landscape".equals(pageOrientation) || "portrait".equals(pageOrientation) || "auto".equals(pageOrientation)) {
                        pagePathOrientation = pageOrientation;
                    }
                }
            }
        }

        if ("landscape".equals(pagePathOrientation)) {
            isDelayDismissLoading = true;
        } else if ("auto".equals(pagePathOrientation)) {
            // For auto, the current display size decides: 1920x1080 counts as landscape, and
            // 1080x1920 does not.
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;     // 屏幕宽度（像素）
            int height = metric.heightPixels;   // 屏幕高度（像素）
            if (height < width) {
                isDelayDismissLoading = true;
            }
        }
    }

    /**
     * Fills the overlay's title and icon. When package info or lma_info is already available, this
     * happens at once. Otherwise the method starts a preview or info request and returns, leaving
     * the update to that request's callback.
     */
    private void initLoadingView() {
        String iconUrl = "";


        String title = "";
        if (!TextUtils.isEmpty(mMiniAppKey)) {
            JSONObject miniAppInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mMiniAppKey);
            if (miniAppInfo == null || miniAppInfo.length() == 0) {
                // Without package info the title and icon come from "lma_info" in the input.
                // Otherwise a preview or an info request loads them later, and each such branch
                // returns so the synchronous load below does not run.
                if ((mInputParam != null && mInputParam.has("lma_info"))) {
                    JSONObject object = mInputParam.optJSONObject("lma_info");
                    if (object != null) {
                        title = object.optString("showName");
                        iconUrl = object.optString("icon");
                    }
                } else if (mInputParam.optBoolean("isMiniPreview")) {
                    String startPage = mInputParam.optString("startPage");
                    // Web start pages in preview get no title or icon.
                    if (startPage.startsWith("http://") || startPage.startsWith("https://")) {
                        return;
                    }
                    // from onSetContentView the receiver is yet to come (onInitPage adds the action)
                    if (mBroadcastReceiver != null) {
                        mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
                    }
                    if (mInputParam.has("type") && "offline-miniapp".equals(mInputParam.optString("type"))) {
                        //离线包预览不去请求资源信息
                    } else {
                        // isGetedInfo goes false only while a preview info request is in flight;
                        // offline previews skip the request.
                        isGetedInfo = false;
                        requestMiniappPreviewInfo();
                    }
                    return;
                } else if ((!mInputParam.optString("startPage").contains(".vhost.light.com")) && (!mInputParam.optString("startPage").startsWith("http://"))  && (!mInputParam.optString("startPage").startsWith("https://") )){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("userId", mUserId);
                        jsonObject.put("userName", mUserName);
                    } catch (JSONException ignore) { }

                    LMAUpdateManager.getInstance().getMiniAppInfo(LMAInMainActivity.this, mMiniAppKey, jsonObject, new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject response) {
                            if (response != null) {
                                if (response.has("data")) {
                                    JSONObject data = response.optJSONObject("data");
                                    if (data != null) {
                                        final String showname = data.optString("showName");
                                        if (!TextUtils.isEmpty(showname)) {
                                            // The callback may come off the main thread, so view
                                            // updates are posted to the main looper; custom text
                                            // or image set on the loading view is never
                                            // overwritten.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mLoadingView != null) {
                                                        if (!mLoadingView.isUpdateCustomText()) {
                                                            mLoadingView.setLoadingText(showname);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        String dataIconUrl = data.optString("icon");
                                        if (!TextUtils.isEmpty(dataIconUrl)) {
                                            ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey), dataIconUrl, new ImageDownloader.onImageLoaderListener() {

                                                @Override
                                                public void onImageLoader(final Drawable drawable, String url) {
                                                    if (drawable != null && mLoadingView != null) {
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mLoadingView != null && mLoadingView.getmLoadingImg() != null) {
                                                                    if (!mLoadingView.isUpdateCustomImage()) {
                                                                        mLoadingView.getmLoadingImg().setImageDrawable(drawable);
                                                                    }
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
                        }
                    });
                 return;
                } else {
                    return;
                }
            } else {
                title = miniAppInfo.optString("showName");
                iconUrl = miniAppInfo.optString("icon");
            }

        }
        if (!TextUtils.isEmpty(title)) {
            if(!mLoadingView.isUpdateCustomText()){
                mLoadingView.setLoadingText(title);
            }
        }
        // Synchronous lookup with no listener: the icon is set only if a drawable comes back at
        // once.
        Drawable drawable = ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey), iconUrl, null);
        if (drawable != null && mLoadingView != null && mLoadingView.getmLoadingImg() != null) {
            if(!mLoadingView.isUpdateCustomImage())
            {
                mLoadingView.getmLoadingImg().setImageDrawable(drawable);
            }

        }
    }


    /**
     * Starts the overlay's dot animation. Once the overlay has been dismissed, this does nothing.
     */
    private void startLoadingAnimator() {
        if (mLoadingView != null) {
            mLoadingView.startDotsAnimator();
        }

    }


    /**
     * Fetches preview metadata and shows the title and icon on the overlay, then starts the
     * preview resource download on a new packManager thread. On failure, errorCode noData shows
     * the no-app page and any other code shows the generic error page.
     */
    private void requestMiniappPreviewInfo() {

        // The preview manager answers on the UI thread; UI work goes through runOnUiThread.
        GmuManager.getInstance().getPreviewUpdateManager().reqeustMiniInfo(mInputParam, new IPreviewUpdateManager.Callback() {
            @Override
            public void onError(String errorCode) {
                LMAInMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("noData".equals(errorCode)) {
                            showErrorNoAppPage();
                        } else {
                            showErrorPage();
                        }
                        // On failure the package-update actions are dropped so later update
                        // broadcasts are not handled.
                        if (mBroadcastReceiver != null) {
                            mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");
                            mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                        }
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    try {
                        // The fetched info is stored as "lma_info" in the input params, so later
                        // reads of the input see it.
                        mInputParam.put("lma_info", data);

                        final String showName = data.optString("showName");
                        if (!TextUtils.isEmpty(showName)) {
                            LMAInMainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoadingView != null) {
                                        if(!mLoadingView.isUpdateCustomText()){
                                            mLoadingView.setLoadingText(showName);
                                        }
                                    }
                                }
                            });
                        }

                        String iconUrl = data.optString("icon");
                        if (!TextUtils.isEmpty(iconUrl)) {
                            ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey), iconUrl, new ImageDownloader.onImageLoaderListener() {
                                @Override
                                public void onImageLoader(final Drawable drawable, String url) {
                                    if (drawable != null) {
                                        LMAInMainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mLoadingView != null && mLoadingView.getmLoadingImg() != null) {
                                                    if (!mLoadingView.isUpdateCustomImage()) {
                                                        mLoadingView.getmLoadingImg().setImageDrawable(drawable);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // A new worker thread is made per successful request; its handler gets the
                        // resource download messages.
                        ht = new HandlerThread("packManager");
                        ht.start();
                        handler = new MyThreadHandler(ht.getLooper());
                        GmuManager.getInstance().getPreviewUpdateManager().requestMiniResource(mInputParam, handler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Removes the loading overlay. Page load, a successful tab open, error pages and several 5000
     * ms timers all call it, so it must tolerate the overlay already being gone.
     */
    private void dismissOverlayView() {
        if (mLoadingView != null) {
            // The loading callback, when registered, runs before the view is removed.
            if(LmaLoadingManager.getInstance().getLmaLoadingCallBack()!=null){
                LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeFinishBlock();
            }
            if(mLoadingView.getLoadingContext()!=null){

                mLoadingView.getLoadingContext().clearAnimation();
            }
            mLoadingView.clearAnimation();
            mLoadingView.dismiss();
            getBaseLayout().removeView(mLoadingView);
            // Nulling the field makes this safe to call twice, as onDestroy and the delayed
            // runnable may both do.
            mLoadingView = null;
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // While the error view is shown the rest of the resume work, XUI mode included, is
        // skipped.
        if (mErrorView != null) {
            return;
        }

        {
            // XUI mode is entered again for this key on every resume, because onPause leaves it.
            HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        }

        isOnResume = true;
        // A tab reload queued while paused runs here, before the home page check, and the flag is
        // cleared first so it runs once.
        if (isReloadTabs == true) {
            isReloadTabs = false;
            reloadTabs(true);
        }
        openHomePage();
        LmaManager.getInstance(mMiniAppKey).setVisualEffectOnCapture();
    }

    /**
     * Handles a relaunch request stored in the key's config. It drops the tab pages and any jumped
     * page, hides overlays and tells the bridge to relaunch, then selects the matching tab or
     * opens the target page.
     */
    public void openHomePage() {
        JSONObject mMiniAppKeyInfo = MiniAppInfo.getConfig(mMiniAppKey);
        if (mMiniAppKeyInfo != null) {
            final String jumpTo = mMiniAppKeyInfo.optString("lmajumpto");
            // Runs only when the config marks an open by the mini app, or an open by the app with
            // a jump target. The three flags are removed and saved before any work, so one request
            // is handled once on a later resume.
            if (mMiniAppKeyInfo.optBoolean("openbyminiapp") || (!TextUtils.isEmpty(jumpTo) && mMiniAppKeyInfo.optBoolean("openbyapp"))) {
                //状态复位
                if (mMiniAppKeyInfo.has("openbyminiapp")) {
                    mMiniAppKeyInfo.remove("openbyminiapp");
                }
                if (mMiniAppKeyInfo.has("openbyapp")) {
                    mMiniAppKeyInfo.remove("openbyapp");
                }
                if (mMiniAppKeyInfo.has("lmajumpto")) {
                    mMiniAppKeyInfo.remove("lmajumpto");
                }
                MiniAppInfo.setConfig(mMiniAppKey, mMiniAppKeyInfo);

                PageManager pm = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
                if (pm != null) {
                    //重置为非跳转状态
                    mCurrentIndex = -1;
                    mHomeIndex = 0;
                    boolean isHomeIndex = false;

                    // Every tab page is dropped so it reopens fresh, and the tab whose "pagePath"
                    // matches jumpTo becomes the home tab. mButtons must hold at least
                    // mMenusLength entries.
                    for (int i = 0; i < mMenusLength; i++) {
                        String pageId = CLASSNAME + ".lmaTab" + i;
                        HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(pageId);
                        HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(pageId);
                        // Matching uses the raw pagePath with exact equality, so a jumpTo of
                        // "index" does not match a pagePath of "/index".
                        if (jumpTo.equals(mButtons[i].optString("pagePath"))) {
                            mHomeIndex = i;
                            isHomeIndex = true;
                        }
                    }

                    // A jumped page opened earlier is closed the same way the home button closes
                    // it. The tab check follows at the end of this method.
                    if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
                        mHomeButton.setVisibility(View.GONE);
                        pm.removePage(mJumpToFragmentPageid);
                        if (mMenusLength > 1 && !customTab){
                            mLayout.getFooter().setVisibility(View.VISIBLE);
                            showJuttingTab(0);
                        }
                        // After this mJumpToFragmentPageid is null, not "", so later uses must
                        // allow for null.
                        mJumpToFragmentPageid = null;
                    }
                    // All overlays for the key are hidden before the relaunch event is sent.
                    LMAJSCoreManager.getInstance().getOverlayHelper().hideAllOverlay(mMiniAppKey);
                    if (mBridge!= null) {
                        LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendRelaunch();
                        mBridge.clearData();
                    }

                    // A jump target that is not a tab opens as a separate page; otherwise the home
                    // tab (index 0 if nothing matched) is selected.
                    if (!TextUtils.isEmpty(jumpTo) && !isHomeIndex) {
                        openJumpFragment(jumpTo, false);
                    } else {
                        // mCurrentIndex was reset to -1, so this check counts as a first load: no
                        // click event is sent and the tab page is opened again.
                        tabBar.setChecked(mHomeIndex);
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
        // XUI mode is left on every pause and entered again in onResume.
        super.onPause();
        isOnResume = false;
        HybridCore.getInstance().exitXUIMode();
    }


    @Override
    protected void onDestroy() {
        // Tear-down order: tab pages and broadcasts first, then the overlay, the page manager and
        // the app's registry entries, and last the preview worker thread and tab array.
        super.onDestroy();
        //关闭小程序的时候发送通知
        sendMiniAppHide();
        hideMenu();
        // 清理miniApp的所有TabbarPage
        if (mButtons != null) {
            // Only hidden tab pages are removed here. The visible ones go with clearAllPages
            // below.
            for (int i = 0; i < mButtons.length; i++) {
                if (mButtons[i] != null) {
                    String pageId = CLASSNAME + ".lmaTab" + i;
                    if (HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey) != null) {
                        HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(pageId);
                    }
                }
            }
        }
        //清理event-channel的数据
        if (!mMiniAppKey.contains("gmuMiniSuffix")) {
            EventChannelManager.getInstance().clearData(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
        }
        //广播销毁
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        dismissOverlayView();
        PageManager pm = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
        if (pm != null) {
            pm.clearCachePages();
            pm.clearAllPages();
        }
        // The key's page manager is dropped from HybridCore's map after its pages are cleared, so
        // a later lookup for this key no longer finds this stack.
        HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);

        HybridCore.getInstance().removeMiniProgramAppMode(mMiniAppKey);

        LMAJSCoreManager.getInstance().removeMiniAppInfo(mMiniAppKey);

        // XUI mode is left only if this mini app still owns it, so another app that took it over
        // is not affected.
        if (mMiniAppKey.equals(HybridCore.getInstance().getCurretnXUIKey())) {
            HybridCore.getInstance().exitXUIMode();
        }
        // releaseSelf comes after every other use of lmaManager in this method.
        lmaManager.releaseSelf();
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }


        if (ht != null) {
            // Quitting the looper stops the "packManager" thread started for preview resources; ht
            // is set only after a successful preview info request.
            ht.getLooper().quit();
        }

        LMATabBarManager.getInstance(mMiniAppKey).clearCurrentTabArray();

    }

    /**
     * Looks the tab bar up by id on every call, so callers get the current view even after
     * reloadTabs clears it.
     */
    public TabBarGroup getTabBarGroup(){
        return (TabBarGroup) this.findViewById(R.id.framework_tab_bar);
    }

    /**
     * Programmatic tab switch. The flag is raised around setChecked and relies on beforeTabChange
     * running within that call, so that the tab click event is suppressed for this switch.
     */
    public void switchTab(int pos) {
        // Out-of-range positions are ignored, so negative or too-large indexes never reach
        // setChecked.
        if (pos < getTabBarGroup().getChildCount() && pos >= 0) {
            isCallbySwitchTab = true;
            getTabBarGroup().setChecked(pos);
            isCallbySwitchTab = false;
        }
    }


    /**
     * Called for each tab selection with the view ids of the old and new checked children. It maps
     * the target id to a tab index, then either re-fires events for a repeated tab or opens that
     * tab's lightweb page, and finally redraws the bar or shows the error page.
     */
    @Override
    public boolean beforeTabChange(int from, int to) {
        int result = -1;
        // Whether this is the first tab load is decided before anything else, from mCurrentIndex
        // still being -1.
        if (mCurrentIndex == -1) {
            isFirstLoadTabbar = true;
        } else {
            isFirstLoadTabbar = false;
        }
        int i = -1;
        //判断是哪个tabbar按钮被点击了
        for (int j = 0; j < mMenusLength; j++) {
            // A tab child may be wrapped in a FrameLayout; then the id compared with "to" is that
            // of its first child, not of the wrapper.
            int viewId = getTabBarGroup().getChildAt(j) instanceof FrameLayout ? ((FrameLayout) getTabBarGroup().getChildAt(j)).getChildAt(0).getId() : getTabBarGroup().getChildAt(j).getId();
            if (viewId == to) {
                i = j;
                break;
            }
        }

        // If no tab child matches "to", i stays -1, result stays -1, and the method ends by
        // showing the error page.
        if (i != -1) {
            String pageId = CLASSNAME + ".lmaTab" + i;
            // With a non-empty "id" the page path is the button's "page" on its own; otherwise it
            // is the start page without its fragment plus "#" and the button's "page", e.g.
            // "a/index.html#x" with page "tab2" gives "a/index.html#tab2".
            String miniId = mInputParam.optString("id");

            String pagepath;

            // miniId is read from the input on every change, so id-based and startPage-based
            // packages address tab pages differently.
            if (!TextUtils.isEmpty(miniId)) {
                pagepath = mButtons[i].optString("page");
            } else {
                String startPage = mInputParam.optString("startPage");
                if(!TextUtils.isEmpty(startPage)){
                    int index = startPage.indexOf("#");
                    if(index != -1){
                        startPage = startPage.substring(0,index);
                    }
                }
                pagepath = startPage + "#" + mButtons[i].optString("page");
            }

            boolean isTabbarClicked = false;

            //当前项重复点击则不重载页面，仅触发事件
            if (mCurrentIndex != -1 && (to == from || getTabBarGroup().getChildAt(i).isSelected())) {
                //通过switchTab触发时不发送tabbar点击事件
                if (!isCallbySwitchTab) {
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnTabBarClick(i, pagepath, pageId);
                } else {
                    // switchTab to the tab shown: it stays shown, which answers the call
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).dispatchToNative(mButtons[i].optString("page"), "onshow");
                }
                return false;
            }

            // The click event is not sent on the first load, when there is no bridge, or when the
            // home tab is picked while it is already current.
            if (mCurrentIndex != -1 && mBridge != null && !(i == mHomeIndex && mCurrentIndex == i)) {
                isTabbarClicked = true;
            }

            //通过switchTab触发的切换不发送点击事件
            if (isCallbySwitchTab) {
                isTabbarClicked = false;
            }
            if (isTabbarClicked) {
                // This click event goes through LmaManager with the page id and path, and it is
                // sent before the page is opened.
                LmaManager.getInstance(mMiniAppKey).sendTabBarClickEvent(i, pageId, pagepath);
            }

            // mCurrentIndex is set before openGmu, so it already names the new tab even if opening
            // fails.
            mCurrentIndex = i;
            try {
                JSONObject pageSchema = new JSONObject();
                // The page opens inside the content container under a fixed per-tab id. Cached
                // pages are reused under that id, and it is the id later code uses to remove them.
                pageSchema.put("containerId", mLayout.getContent().getId());
                pageSchema.put("pageid", pageId);
                if (!TextUtils.isEmpty(miniId)) {
                    pageSchema.put("id", miniId);
                    pageSchema.put("path", pagepath);
                } else {
                    pageSchema.put("startPage", pagepath);
                }
                //设置为首页
                if (i == mHomeIndex) {
                    // Only the home tab's page gets "nlb".
                    pageSchema.put("nlb", true);

                }
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_gmu_title", JOSNUtil.optString(mButtons[i], "text"));
                // Tab pages are opened with caching on, which is why onDestroy and openHomePage
                // remove them by the same CLASSNAME + ".lmaTab" + i id.
                bundle.putBoolean("bundle_key_need_cache", true);
                bundle.putString("lma_key", mMiniAppKey);
                bundle.putBoolean("miniapp", true);
                bundle.putString("lmaPageid", mButtons[i].optString("page"));
                // hastabbar tells the page whether a bar with more than one tab is shown.
                bundle.putBoolean("hastabbar", mMenusLength > 1);

                // tabBarOnClick and the index are passed only for user clicks that also sent the
                // click event.
                if (!isCallbySwitchTab && isTabbarClicked) {
                    bundle.putBoolean("tabBarOnClick", true);
                    bundle.putInt("tabBarCurrentIndex", i);
                }
                result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", pageSchema, bundle);

                // On result -12 the index is kept in switchTempIndex; every non-zero result, -12
                // included, still falls through to the error page below.
                if (result == -12) {
                    switchTempIndex = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (result == 0) {
            String matchTemplateVersion = LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey);
            // The loading overlay is closed here only for template version "1.0.0"; other versions
            // leave it up.
            if ("1.0.0".equals(matchTemplateVersion)) {
                // With delayed dismissal the loading view is dismissed at once but taken off the
                // layout 800 ms later.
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
            // The bar is redrawn for the new index even when the overlay stays up because the
            // template version is not 1.0.0.
            updateTabBarSelection(i);
        } else {
            showErrorPage();
        }
        // Always returns false, also on success, whatever openGmu did.
        return false;
    }
    /**
     * Redraws every tab for the selection at index: text colour, selected or normal icon, and the
     * size and position of jutting buttons. Stops at the first tab without a child view. An index
     * outside [0, mMenusLength) leaves every tab in its normal state.
     */
    private void updateTabBarSelection(final int index) {
        String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        boolean isRemote  = false;
        if (!TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"))) {
            isRemote = true;
            // For remote mini apps the icons are read from a local cache folder instead of the
            // remote root, and only the file name is kept later on (see the lastIndexOf trimming),
            // so "img/home.png" resolves to the cached ".../miniapp/icon/home.png".
            rootPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/" + "icon";
        }
		final TabBarGroup tabBar = getTabBarGroup();
        float density = getResources().getDisplayMetrics().density ;
        for (int i = 0; i < mMenusLength; i++) {
            // Children are walked by index, which lines up with mButtons because parseManifest
            // adds exactly one child per tab: either a button or a jutting placeholder.
            View target = tabBar.getChildAt(i);
            String text = JOSNUtil.optString(mButtons[i],"text");
            if(target == null) {
                return;
            }
            String bundle_key_type = mButtons[i].optString("bundle_key_type");
            boolean jutting = mButtons[i].optBoolean("jutting");
            String iconImgPath = null;
            boolean needLoadAPNGWhenClick = false;
            // For the selected tab, the selected icon wins and icon is the fallback;
            // needLoadAPNGWhenClick marks it as the tab whose APNG may animate. When icon is
            // empty, the selected tab gets no image even if iconSelected is set.
            if (i == index) {
                // A selected tab with no iconSelected falls back to icon and writes it back into
                // the button JSON, so later passes find iconSelected set. A tab with neither key
                // gets no image.
                if (TextUtils.isEmpty(mButtons[i].optString("iconSelected"))) {
                    if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                        needLoadAPNGWhenClick = true;
                    } else {
                        try {
                            mButtons[i].put("iconSelected", mButtons[i].optString("icon"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        iconImgPath = mButtons[i].optString("icon");
                        needLoadAPNGWhenClick = true;
                    }
                } else {
                    if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                        needLoadAPNGWhenClick = true;
                    } else {
                        iconImgPath = mButtons[i].optString("iconSelected");
                        needLoadAPNGWhenClick = true;
                    }
                }
            } else {
                // Unselected tabs always show icon, and without one they get no image.
                if (!TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                    iconImgPath = mButtons[i].optString("icon");
                }
            }

            if(!isRemote && !TextUtils.isEmpty(iconImgPath)) {
                if (!iconImgPath.startsWith("/")) {
                    iconImgPath = "/" + iconImgPath;
                }
                // Local icon files may first be checked by the mini app interceptor; the
                // completion dialog is restored only when the check returns 0.
                if(LMAInterceptor.getInstance().needMiniCheckSafe(mMiniAppKey,rootPath + iconImgPath)) {
                    LMAInterceptor.getInstance().interceptFile(mMiniAppKey, rootPath + iconImgPath, new IInterceptListener() {
                        @Override
                        public void onComplete(int result, String message) {
                            if (result == 0) {
                                LMAInterceptor.getInstance().reCoverCompleteDialog(mMiniAppKey);
                            }
                        }
                    });
                }
            }
            // A tab child may be a FrameLayout wrapper, in which case its first child is the real
            // button.
            if(target instanceof FrameLayout) {
                target = ((FrameLayout)target).getChildAt(0);
            }
            // Regular tabs get the label, the selection colour and an icon. A missing or
            // undecodable icon hides the image area.
            if(target instanceof TabBarButton) {
                TabBarButton button = (TabBarButton) target;
                button.getButtonText().setText(text);
                if (i == index) {
                    button.getButtonText().setTextColor(highLightColor);
                } else {
                    button.getButtonText().setTextColor(normalColor);
                }

                if (TextUtils.isEmpty(iconImgPath)) {
                    button.hideImage();
                } else {
                    if (!iconImgPath.startsWith("/")) {
                        iconImgPath = "/" + iconImgPath;
                    }

                    // For remote roots only the file name is kept. For example,
                    // "/img/tab/home.png" becomes "/home.png" inside the cache folder.
                    if(isRemote) {
                        int index_of = iconImgPath.lastIndexOf("/");
                        if (index_of > 0) {
                            iconImgPath = iconImgPath.substring(index_of);
                        }
                    }

                    Drawable drawable = null;
                    Drawable apngDrawable = null;

                    // On the first render an APNG icon shows only its last frame, static; on later
                    // selections the full animation is used, played once through setLoopLimit(1),
                    // so a tab tap animates but the initial bar does not.
                    if (needLoadAPNGWhenClick && isFirstLoadTabbar && ApngParser.isApng(rootPath + iconImgPath)) {
                        apngDrawable = ApngDrawable.fromFile(rootPath + iconImgPath);
                        drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                        apngDrawable = null;
                    } else if (needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + iconImgPath)) {
                        apngDrawable = ApngDrawable.fromFile(rootPath + iconImgPath);
                        ((ApngDrawable) apngDrawable).setLoopLimit(1);
                    } else {
                        drawable = GmuUtils.getDrawable(getActivity(), rootPath + iconImgPath);
                    }
                    if (drawable != null) {
                        button.getButtonImage().setVisibility(View.VISIBLE);
                        button.getButtonImage().setImageDrawable(drawable);
                    } else if (apngDrawable != null) {
                        button.getButtonImage().setVisibility(View.VISIBLE);
                        button.getButtonImage().setImageDrawable(apngDrawable);
                    } else {
                        button.hideImage();
                    }
                }
            }else if(target instanceof ImageView) {
                if(jutting) { // 凸出
                    if (!TextUtils.isEmpty(iconImgPath)) {
                        if (!iconImgPath.startsWith("/")) {
                            iconImgPath = "/" + iconImgPath;
                        }
                        if(isRemote) {
                            int index_of = iconImgPath.lastIndexOf("/");
                            if (index_of > 0) {
                                iconImgPath = iconImgPath.substring(index_of);
                            }
                        }

                        Drawable drawable = null;
                        Drawable apngDrawable = null;
                        // This branch joins the path with an extra "/", even though iconImgPath
                        // already starts with "/" at this point.
                        if(needLoadAPNGWhenClick &&  isFirstLoadTabbar && ApngParser.isApng(rootPath + "/" + iconImgPath)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + "/" + iconImgPath);
                            drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                            apngDrawable = null;
                        }else if(needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + "/" + iconImgPath)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + "/" + iconImgPath);
                            ((ApngDrawable) apngDrawable).setLoopLimit(1);
                        }else {
                            drawable = GmuUtils.getDrawable(getActivity(), rootPath + "/" + iconImgPath);
                        }

                        // The jutting image is drawn on the separate JuttingTabBarButton kept in
                        // mJuttingButton under the same tab index. The tab's own ImageView is made
                        // transparent so that it does not show through.
                        if (drawable != null && mJuttingButton != null && mJuttingButton.get(i) != null) {
                            // Bounds are one slot square, buttonWidth by buttonWidth.
                            drawable.setBounds(0, 0, buttonWidth, buttonWidth);
                            mJuttingButton.get(i).setImageDrawable(drawable);
                        } else if(apngDrawable != null && mJuttingButton != null && mJuttingButton.get(i) != null) {
                            ((ApngDrawable) apngDrawable).setBounds(0, 0, buttonWidth, buttonWidth);
                            mJuttingButton.get(i).setImageDrawable(apngDrawable);
                        }
                        if((drawable !=null ||apngDrawable != null)&&mJuttingButton != null && mJuttingButton.get(i) != null) {
                            // A jutting button hidden as GONE is shown again only when the tab bar
                            // is not custom.
                            if(mJuttingButton.get(i).getVisibility() == View.GONE && !customTab){
                                mJuttingButton.get(i).setVisibility(View.VISIBLE);
                            }
                            mJuttingButton.get(i).setText(text);
                            if (!TextUtils.isEmpty(iconImgPath)) {
                                ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                                ((ImageView) target).setImageDrawable(colorDrawable);
                                // 凸出TabBar icon自适应解析
                                double jp = 3.0/8;
                                // has() is checked first so a missing key yields null and keeps
                                // the default, rather than reaching optDouble.
                                Object juttedPercent = mButtons[i].has("juttedPercent") ? mButtons[i].opt("juttedPercent") : null;
                                if (juttedPercent instanceof Number) {
                                    jp = mButtons[i].optDouble("juttedPercent");
                                    // juttedPercent is honoured only when it is a JSON number in
                                    // [0, 0.5]; strings, out-of-range values or a missing key fall
                                    // back to 3/8. The upper bound keeps 1 - jp at least 0.5, so
                                    // the sizes below grow by at most a factor of two.
                                    if (jp < 0 || jp > 0.5) {
                                        jp = 3.0 / 8; // juttedPercent的允许取值范围为[0, 0.5]
                                    }
                                }

                                // The selected jutting tab takes the highlight colour. Its size
                                // changes only for the selected type; other types keep their
                                // earlier layout.
                                if (i == index) {
                                    mJuttingButton.get(i).getText().setTextColor(highLightColor);

                                    if("selected".equals(bundle_key_type)) {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                        if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                            lp.bottomMargin = (int) (7 * density);
                                            lp.width = buttonWidth;
                                            // The icon box is 32dp divided by (1 - jp), plus 18dp
                                            // for the label. With the default jp of 3/8 that is 32
                                            // / 0.625 = 51.2dp of icon, so the view is about
                                            // 69.2dp tall, times density.
                                            lp.height = (int) ((32 / (1 - jp) + 18) * density);
                                            RelativeLayout.LayoutParams imgProps = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                            imgProps.width = (int) ((32 / (1 - jp)) * density);
                                            imgProps.height = imgProps.width;
                                            mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                        } else {
                                            lp.bottomMargin = 0;
                                            // Without a visible label the button is square at 57dp
                                            // divided by (1 - jp); with jp 3/8 that is 91.2dp,
                                            // times density.
                                            lp.height = (int) (57 / (1 - jp) * density);
                                            lp.width = lp.height;
                                        }
                                        // Centres the enlarged button over slot i. Example:
                                        // buttonWidth 200px, i 2, lp.width 240px gives leftMargin
                                        // 400 - 20 = 380px, so the extra 40px is split evenly on
                                        // both sides.
                                        lp.leftMargin = buttonWidth * i - (lp.width - buttonWidth) / 2;
                                        mJuttingButton.get(i).setLayoutParams(lp);
                                    }
                                } else {
                                    // An unselected jutting tab of the selected type shrinks back
                                    // to 46dp high and keeps the enlarged image size. Other types
                                    // are resized from the jut, with the same formulas as
                                    // parseManifest.
                                    mJuttingButton.get(i).getText().setTextColor(normalColor);

                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                    if("selected".equals(bundle_key_type)) {

                                        lp.bottomMargin = (int) (7 * density);
                                        lp.width = buttonWidth;
                                        lp.height = (int) (46 * density);
                                        RelativeLayout.LayoutParams imgProps =  (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imgProps.width = (int) ((32 / (1 - jp)) * density);
                                        imgProps.height = imgProps.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                    } else {
                                        if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                            lp.bottomMargin = (int) (7 * density);
                                            lp.width = buttonWidth;
                                            lp.height = (int) ((32 / (1 - jp) + 18) * density);
                                            RelativeLayout.LayoutParams imgProps =  (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                            imgProps.width = (int) ((32 / (1 - jp)) * density);
                                            imgProps.height = imgProps.width ;
                                            mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                        } else {
                                            lp.bottomMargin = 0;
                                            lp.height = (int) (57 / (1 - jp) * density);
                                            lp.width = lp.height;
                                        }
                                    }
                                    lp.leftMargin = buttonWidth * i - (lp.width - buttonWidth) / 2;
                                    mJuttingButton.get(i).setLayoutParams(lp);
                                }
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(iconImgPath)) {
                        // The non-jutting ImageView tab always loads "icon", even when it is
                        // selected; iconImgPath is used here only to decide whether anything is
                        // loaded at all.
                        String icon = mButtons[i].optString("icon");
                        if (!icon.startsWith("/")) {
                            icon = "/" + icon;
                        }
                        if(isRemote) {
                            int index_of = icon.lastIndexOf("/");
                            if (index_of > 0) {
                                icon = icon.substring(index_of);
                            }
                        }

                        Drawable drawable = null;
                        Drawable apngDrawable = null;
                        // Same APNG rules as for regular buttons: a still last frame on first
                        // load, and one loop on later selections.
                        if(needLoadAPNGWhenClick &&  isFirstLoadTabbar && ApngParser.isApng(rootPath + icon)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + icon);
                            drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                            apngDrawable = null;
                        }else if(needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + icon)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + icon);
                            ((ApngDrawable) apngDrawable).setLoopLimit(1);
                        }else {
                            drawable = GmuUtils.getDrawable(getActivity(), rootPath + icon);
                        }

                        if (drawable != null) {
                            target.setVisibility(View.VISIBLE);
                            drawable.setBounds(0, 0, target.getWidth(), target.getHeight());
                            ((ImageView) target).setImageDrawable(drawable);
                        } else if(apngDrawable != null)  {
                            target.setVisibility(View.VISIBLE);
                            ((ApngDrawable) apngDrawable).setBounds(0, 0, target.getWidth(), target.getHeight());
                            ((ImageView) target).setImageDrawable(apngDrawable);
                        } else {
                            // INVISIBLE rather than GONE keeps the slot's space, so the other tabs
                            // do not shift.
                            target.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        // Every tab is disabled for 300 ms after a selection update, so rapid taps cannot start
        // another switch while icons, and possibly animations, are still being replaced.
        final TabBarGroup group = tabBar;
        for (int i = 0; i < mMenusLength; i++) {
            View target = group.getChildAt(i);
            target.setEnabled(false);
            target.setClickable(false);
        }

        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mMenusLength; i++) {
                    View target = group.getChildAt(i);
                    target.setEnabled(true);
                    target.setClickable(true);
                }
            }
        }, 300);
    }

    /**
     * 用于fragment接收activityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results are forwarded only to the fragment registered under this tag, before the
        // activity's own handling.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentOnActivityResultTag");
        if (null != fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * With no URL given, the pending "jumpto" value stored in preferences is used. A URL that
     * matches a tab's pagePath only selects that tab and returns early, leaving "jumpto"
     * uncleared. Any other URL opens as a new page, and the stored value is then cleared.
     */
    private void openJumpPage(String pageUrl){
        // The pending target lives in the private "gmu" preferences under the jumpto key.
        final SharedPreferences perference = getSharedPreferences("gmu", MODE_PRIVATE);
        if(TextUtils.isEmpty(pageUrl)){
            pageUrl = perference.getString("jumpto","");
        }
        if(!TextUtils.isEmpty(pageUrl)){
            for (int i = 0; i < mMenusLength; i++) {
                // Tabs are matched against the full URL form: the bundle JS URL, '#', and then the
                // tab's raw pagePath.
                if(pageUrl.equals(LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey) + "#" + mButtons[i].optString("pagePath"))){
                    getTabBarGroup().setChecked(i);
                    return;
                }
            }
            GmuManager.getInstance().openGmu(this,LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey) + "#" + pageUrl);
        }
        SharedPreferences.Editor editor = perference.edit();
        editor.putString("jumpto", "");
        editor.apply();
    }

    /**
     * Opens pageId as a lightweb page over the content area and returns the openGmu result, or -1
     * if building the launch info fails. On 0 it hides the footer and jutting tabs and shows the
     * home button.
     */
    private int openJumpFragment(String pageId,boolean nlb){
        int ret = -1;
        try {
            String startPage = null;
            JSONObject launchInfo = new JSONObject();
            launchInfo.put("containerId", mLayout.getContent().getId());
            // With an id present the page is addressed by id and path; otherwise a startPage URL
            // built from the root path is used.
            String id = mInputParam.optString("id");
            if(!TextUtils.isEmpty(id)){
                launchInfo.put("id", id);
                launchInfo.put("path", pageId);
            } else{
                startPage = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey) + "#" + pageId;
                launchInfo.put("startPage", startPage);
            }
            // The timestamp suffix makes each opened page id unique, so the home button removes
            // exactly this page.
            mJumpToFragmentPageid = pageId + System.currentTimeMillis() ;
            launchInfo.put("pageid", mJumpToFragmentPageid );
            // nlb is passed through as given: true when parseManifest opens the page, false when
            // openHomePage does.
            launchInfo.put("nlb", nlb);
            Bundle params = new Bundle();
            params.putString("lma_key",mMiniAppKey);
            params.putBoolean( "miniapp", true);
            params.putString("lmaPageid",pageId);
            params.putBoolean( "bundle_key_need_cache", true);
            params.putBoolean( "hastabbar", false);
            ret = GmuManager.getInstance().openGmu(getActivity() , "gmu://lightweb",launchInfo,params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            // The home button listener is attached only once. It removes the current jumped page,
            // restores the footer when there are more tabs and the tab bar is not custom, and
            // resets mCurrentIndex to -1 so that setChecked(mHomeIndex) is processed as a change.
            if (mHomeButton == null) {
                mHomeButton = homeButtonView.getHomeButton();
                mHomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHomeButton.setVisibility(View.GONE);
                        if(isBackButtonShow){
                            mBackButton.setVisibility(View.VISIBLE);
                            isBackButtonShow = false;
                        }
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
                        if(pageManager!=null) {
                            pageManager.removePage(mJumpToFragmentPageid);
                        }

                        if(mMenusLength > 1 && !customTab) {
                            mLayout.getFooter().setVisibility(View.VISIBLE);
                            showJuttingTab(View.VISIBLE);
                        }
                        mCurrentIndex = -1;
                        mJumpToFragmentPageid = null;
                        tabBar.setChecked(mHomeIndex);
                    }
                });
            }
            mHomeButton.setVisibility(View.VISIBLE);

            // When the manifest shows a back button on the main page, it is hidden while the
            // jumped page is open and restored by the home button.
            boolean showBackButtonInMain = lmaManager.getLmaManifestData().showBackButtonInMain();
            if(showBackButtonInMain){
                isBackButtonShow = true;
                mBackButton.setVisibility(View.GONE);
            }
            mLayout.getFooter().setVisibility(View.GONE);
            showJuttingTab(View.GONE);
            // For remote roots the tab icons are downloaded again, and the result is ignored.
            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
            boolean isRemote = false;
            if (!TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"))) {
                isRemote = true;
            }
            if(isRemote ) { //远程
                LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, rootPath, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int errorCode, String errorMsg) {

                    }
                });
            }

            String type = LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey);
            // The overlay is dismissed only for template version "1.0.0".
            if("1.0.0".equals(type)) {
                dismissOverlayView();
            }
        }
        return ret;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records the usable screen width and height in the shared config each time the window is
        // attached.
        int [] realSize = BaseTool.getValidSize(this);
        HybridCore.getInstance().writeConfig("realwidth",""+realSize[0]);
        HybridCore.getInstance().writeConfig("realheight",""+realSize[1]);

    }

	/**
	 * Keeps realwidth and realheight in the shared config current by rewriting them on every
	 * global layout pass of the content view. The listener stays registered for the activity's
	 * life.
	 */
	public void setListenerToRootViewChangeState()
	{
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int[] valueSize = BaseTool.getValidSize(LMAInMainActivity.this);
				HybridCore.getInstance().writeConfig("realwidth", "" + valueSize[0]);
				HybridCore.getInstance().writeConfig("realheight", "" + valueSize[1]);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window gains focus, the size is written again and any pending jumpto
		// stored in preferences is opened.
		if (hasFocus) {
			int[] valueSize = BaseTool.getValidSize(LMAInMainActivity.this);
			HybridCore.getInstance().writeConfig("realwidth", "" + valueSize[0]);
			HybridCore.getInstance().writeConfig("realheight", "" + valueSize[1]);
			openJumpPage(null);
		}
	}

	@Override
	public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
		mSubPageTabBarCallback = callback;
	}

	@Override
	public void onBackButtonClicked(View view) {
		// Only records that the back button was used. The next navigateBackMiniapp then clears the
		// caller's jump data.
		mKeepExtraData = false;
	}

	@Override
	public LMANavBarLayout getNavigationBar() {
		return mHeader;
	}


	/**
	 * 实现接口 设置页面方向
	 *
	 * @param orientation
	 */
	@Override
	public void setOrientation(int orientation) {
		// -2 and -3 are lock and unlock commands, not orientations. While locked, every real
		// orientation request is ignored until a -3 arrives.
		if (-2 == orientation) {
			isOrientationLocked = true;
		} else if (-3 == orientation) {
			isOrientationLocked = false;
		} else if (!isOrientationLocked) {
			setRequestedOrientation(orientation);
		}
	}

	/**
	 * 设置屏幕旋转监听
	 *
	 * @param oriL
	 */
	@Override
	public void setOrintationChangedListener(OrientationEventListener oriL) {
		mOriL = oriL;
	}

	@Override
	public String getMiniAppKey() {
		return mMiniAppKey;
	}

	@Override
	public JSONObject getNavBarControlViewRect() {
		// Returns null while the control view is not visible.
		if (mNavBarContorlView != null && mNavBarContorlView.getVisibility() == View.VISIBLE) {
			DisplayMetrics curMetrics = this.getResources().getDisplayMetrics();
			Rect rect = new Rect();
			mNavBarContorlView.getGlobalVisibleRect(rect);
			// Converts pixels to dp, and the +0.5f rounds to nearest when the later int cast
			// truncates. The control view is reported with a fixed size of 87dp by 28dp, not its
			// measured size.
			float navControlBarRectTop = (float) rect.top / curMetrics.density + 0.5f;
			float navControlBarRectLeft = (float) rect.left / curMetrics.density + 0.5f;
			float navControlBarRectRight = 87f + navControlBarRectLeft;
			float navControlBarRectBottom = 28f + navControlBarRectTop;

			JSONObject rectJson = new JSONObject();
			try {
				rectJson.put("left", (int) navControlBarRectLeft);
				rectJson.put("top", (int) navControlBarRectTop);
				rectJson.put("right", (int) navControlBarRectRight);
				rectJson.put("bottom", (int) navControlBarRectBottom);
				rectJson.put("width", 87);
				rectJson.put("height", 28);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A zero top or left means the view has not been placed on screen yet, so that rect is
			// returned but not stored in the app's dynamic config.
			if (navControlBarRectTop != 0f && navControlBarRectLeft != 0f && mBridge != null && mBridge.getAppInfo() != null) {
				mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rectJson);
			}
			return rectJson;
		}
		return null;
	}

	@Override
	public LMAHomeButtonView getHomeButtonView() {
		return homeButtonView;
	}

	@Override
	public void hideKeyboard() {
		if (getSoftInputAdapter() != null) {
			getSoftInputAdapter().hideSoftInputWindow();
		}
	}

	@Override
	public void hideMenu() {
		if (menuView != null) {
			menuView.hide();
		}
	}

	public void showMenu() {
		if (menuView == null) {
			// The menu view is created once, lazily. A custom class must have a public no-arg
			// constructor and implement ILMAMenuView; otherwise menuView stays null and nothing is
			// shown.
			if (LMAJSCoreManager.getInstance().getCustomMenuViewClass() != null) {
				Class customMenuViewClass = LMAJSCoreManager.getInstance().getCustomMenuViewClass();
				try {
					Object instance = customMenuViewClass.newInstance();
					if (instance instanceof ILMAMenuView) {
						menuView = (ILMAMenuView) instance;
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

	public void setCustomMenuView(ILMAMenuView menuView) {
		this.menuView = menuView;
	}

	public ILMAMenuView getCustomMenuView() {
		return menuView;
	}

	/**
	 * Applies one visibility to every floating jutting button. Some callers pass 0, which is
	 * View.VISIBLE.
	 */
	private void showJuttingTab(int visibility) {
		if (mJuttingButton != null) {
		Set<Integer> keys=mJuttingButton.keySet();
		for (int key : keys) {
			JuttingTabBarButton temp=mJuttingButton.get(key);
			temp.setVisibility(visibility);
		 }
		}
	}
	@Override
	public void onBackPressed() {
		// Without a page manager for the key, the back press is ignored entirely.
		PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
		if(pageManager == null)
		{
			return;
		}
		Object currentPage = pageManager.getCurrentPage();
		try {
			Class cls = currentPage.getClass();
			// Reads the current page's private "mWebView" field by reflection. If the page class
			// does not declare that field, NoSuchFieldException is caught and the back press falls
			// through to the app-level handling below.
			Field field = cls.getDeclaredField("mWebView");
			if (field != null) {
				field.setAccessible(true);
				IWebviewInterface webView = (IWebviewInterface)field.get(currentPage);
				IWebviewInterface cWebView = null;
				if(webView != null){
					View temp = webView.getChildAt(0);
					if(temp instanceof IWebviewInterface){
						cWebView = (IWebviewInterface) temp;
					}
				}

				// A nested web view in child 0 gets the first chance to go back, then the outer
				// web view. Only when neither has history does the back press leave the page.
				if (webView != null && webView.getChildCount() >= 1 && cWebView != null && cWebView.canGoBack()) {
					cWebView.goBack();
					return;
				}

				if(webView != null && webView.canGoBack()) {
					webView.goBack();
					return;
				}
			}
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// In program mode the back press goes to the activity's default handling; otherwise it
		// returns to the calling mini app or exits.
		if(lmaManager.isMiniApppProgramMode()) {
			super.onBackPressed();
		}else {
			navigateBackMiniapp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rearranges the chrome for the new orientation, using the current display size rather
		// than the values in newConfig.
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		if(mScreenHeight > mScreenWidth){
			// In portrait the status bar is shown, and with the custom nav style immersive mode is
			// also turned on.
			if ("custom".equals(mNavBarStyle)) {
				setStatusBarHidden(false);
				setImmersiveMode(true);
			} else {
				setStatusBarHidden(false);
			}
			final float scale = getResources().getDisplayMetrics().density;
			int navHeight = 12;
			// Portrait top margin for the control view is 12dp plus the status bar height, so the
			// view clears the bar. For example, density 3 with a 72px bar gives 36 + 72 = 108px.
			navHeight = (int) (navHeight * scale) + getBaseLayout().getStatusBarHeight();

			RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) mNavBarContorlView.getLayoutParams();
			controlParams.setMargins(0, navHeight, (int)(0 * scale), 0);
			mNavBarContorlView.setLayoutParams(controlParams);

			// Divides by mMenusLength, counted as at least 1 before the manifest sets it. In
			// portrait the jutting buttons get no extra offset.
			updateJuttingButtonMargin(mScreenWidth / Math.max(mMenusLength, 1), 0);
		}else{
			setStatusBarHidden(true);
			final float scale = getResources().getDisplayMetrics().density;
			int mNavBarContorlMarginTop = (int) (9 * scale);
			int mNavBarContorlMarginRight = (int) (14 * scale);
			// In landscape the control view sits 9dp below the top and 14dp from the right edge,
			// scaled by density to pixels.
			RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) mNavBarContorlView.getLayoutParams();
			controlParams.setMargins(0, mNavBarContorlMarginTop, mNavBarContorlMarginRight, 0);
			mNavBarContorlView.setLayoutParams(controlParams);

			// In landscape the status bar is hidden, and the jutting buttons shift right by half
			// its height.
			int margin = getBaseLayout().getStatusBarHeight() / 2;
			updateJuttingButtonMargin(mScreenWidth / Math.max(mMenusLength, 1), margin);
		}
		hideMenu();
		// The listener receives newConfig.orientation, which is a Configuration orientation
		// constant.
		if (mOriL != null)
			mOriL.onOrientationChanged(newConfig.orientation);
	}

	private void updateJuttingButtonMargin(int perMenuWidth, int margin){
		if(mJuttingButton != null) {
			Set<Integer> keys = mJuttingButton.keySet();
			for (int key : keys) {
				JuttingTabBarButton temp = mJuttingButton.get(key);
				RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) temp.getLayoutParams();
				// Centres each jutting button in its tab slot: for key 2, slot width 360 and
				// button width 120, leftMargin is 2*360 + (360-120)/2 + margin = 840 + margin. The
				// measured width is 0 until the button has been laid out, so an early call places
				// it at the slot's centre line instead.
				btnParams.leftMargin = key * perMenuWidth + (perMenuWidth - temp.getMeasuredWidth()) / 2 + margin;
				temp.requestLayout();
				temp.invalidate();
			}
		}
	}

	@Override
	public LMANavBarContorlView getNavBarControlView() {
		return mNavBarContorlView;
	}

	@Override
	public void setNavBarStyle(String style) {
		mNavBarStyle = style;
	}

	public LmaBaseLoadingView getLoadingView() {
		return mLoadingView;
	}


	@Override
	public void setNavBarTextStyle(String textStyle) {
		// Only "black" and "white" are recognised. Any other value changes nothing.
		if ("black".equals(textStyle)) {
			setStausBarTextColor(0xff000000);
			getNavigationBar().setTextStyle(textStyle);
			mNavBarContorlView.setTextStyle(textStyle);
		} else if ("white".equals(textStyle)) {
			setStausBarTextColor(0xffffffff);
			getNavigationBar().setTextStyle(textStyle);
			mNavBarContorlView.setTextStyle(textStyle);
		}
	}

	@Override
	public boolean switchTab(String page, boolean isTriggerTap) {
		// Tab lookup needs at least two buttons; a single-button bar is treated as having no tabs.
		if(TextUtils.isEmpty(page) || mButtons==null || mButtons.length<=1){
			return false;
		}

		for (int i=0;i<mMenusLength;i++){
			JSONObject obj = mButtons[i];
			if(obj != null){
				String tempPage = obj.optString("page");
				if(page.equals(tempPage)){
					if(isTriggerTap){
						// When the home button is showing, switching goes through its click
						// handler with mHomeIndex set, rather than switching directly.
						if(mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE){
							mHomeIndex = i;
							mHomeButton.performClick();
						}else {
							switchTab(i);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean showTabBar(boolean isShowing, boolean isAnimation) {
		// Asking for the state the footer is already in does nothing and still reports success,
		// and no resize event is sent.
		if(mLayout.getFooter().isShown()==isShowing)
			return true;
		if(isShowing){
			if(isAnimation){
				// Slides the footer up from one footer height below its place, over 500 ms. The
				// footer and jutting buttons are made visible when the slide ends, while the
				// resize event is sent at once.
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1f,TranslateAnimation.RELATIVE_TO_SELF, 0f
				);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						mLayout.getFooter().setVisibility(View.VISIBLE);
						showJuttingTab(View.VISIBLE);
					}
				});
				mLayout.getFooter().startAnimation(animation);
			}else{
				mLayout.getFooter().setVisibility(View.VISIBLE);
				showJuttingTab(View.VISIBLE);
			}
			sendResizeEvent("showTabBar");
		}else{
			if(isAnimation){
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 1f
				);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						// When hiding with animation, the footer is made GONE as the slide starts,
						// not when it ends.
						mLayout.getFooter().setVisibility(View.GONE);
						showJuttingTab(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
					}
				}) ;
				mLayout.getFooter().startAnimation(animation);
			}else{
				mLayout.getFooter().setVisibility(View.GONE);
				showJuttingTab(View.GONE);
			}
			sendResizeEvent("hideTabBar");
		}
		return true;
	}

	@Override
	public boolean setTabBarStyle(Integer normalColor, Integer highlightColor, Integer backgroundColor) {
		TabBarGroup group=this.getTabBarGroup();
		if(backgroundColor!=null){
			group.setBackgroundColor(backgroundColor);
		}

		if(highlightColor!=null){
			highLightColor=highlightColor;
		}

		if(normalColor!=null){
			this.normalColor=normalColor;
		}

		for(int i=0;i<mMenusLength;i++){
			View button = group.getChildAt(i);
			if(button != null && button instanceof TabBarButton){
				TabBarButton b=(TabBarButton) button;
				// mCurrentIndex marks the highlighted tab. Before any tab opens it is -1, and
				// every tab takes the normal colour.
				if(i == mCurrentIndex){
					b.getButtonText().setTextColor(highLightColor);
				}else{
					b.getButtonText().setTextColor(this.normalColor);
				}
			}

		}



		return true;

	}

	@Override
	public boolean setTabBarItem(int index, final String text, String iconPath, String selectedIconPath) {
		// Refused for bars with fewer than two tabs, or for an index outside mButtons.
		if(mButtons == null || mButtons.length <= 1 || index < 0 || index > mButtons.length - 1){
			return false;
		}
		final String rootpath=LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		JSONObject obj = mButtons[index];
		ArrayList<String> iconList = new ArrayList<String>();
		if (obj == null) {
			return false;
		}
		// With a remote root, leading "." and "/" are stripped so icon paths are relative to the
		// remote root. For example "./img/a.png" becomes "img/a.png".
		boolean isHttpRemote = (!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://")));

		if(isHttpRemote){
			if(!TextUtils.isEmpty(iconPath)) {
				if (iconPath.startsWith(".")) {
					iconPath = iconPath.substring(1);
				}

				if (iconPath.startsWith("/")) {
					iconPath = iconPath.substring(1);
				}
			}
			if(!TextUtils.isEmpty(selectedIconPath)){
				if (selectedIconPath.startsWith(".")) {
					selectedIconPath = selectedIconPath.substring(1);
				}

				if (selectedIconPath.startsWith("/")) {
					selectedIconPath = selectedIconPath.substring(1);
				}
			}
		}

		final JSONObject tempObject = new JSONObject();

		try {
			if(!TextUtils.isEmpty(iconPath)){
				if(iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
					iconList.add(iconPath);
					try {
						// Absolute URL icons are stored under their MD5 name, which is the name
						// they are looked up by once downloaded.
						iconPath = MD5Utils.getInstance().getStringMD5(iconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if(isHttpRemote){
					iconList.add(iconPath);
				}

				tempObject.put("icon", iconPath);
			}

			if(!TextUtils.isEmpty(selectedIconPath)){
				if(selectedIconPath.startsWith("http://") || selectedIconPath.startsWith("https://")) {
					iconList.add(selectedIconPath);
					try {
						selectedIconPath = MD5Utils.getInstance().getStringMD5(selectedIconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if(isHttpRemote){
					iconList.add(selectedIconPath);
				}

				tempObject.put("iconSelected", selectedIconPath);
			}

			// Text, unlike icons, is written straight into the button entry, even when empty. Null
			// leaves it unchanged.
			if (text != null) {
				obj.put("text", text);
			}
			// Any remote icon is downloaded first, and paths are updated in the callback whatever
			// its status code. Only icons that then resolve to a drawable replace the old ones.
			if(!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://") || iconList.size() > 0)) {
				final JSONObject finalObj = obj;
				// 先下载远程图标，完成后再更新图标路径
				LMAJSCoreManager.getInstance().getExternalRemoteIcons(iconList, rootpath, new LMAJSCoreManager.WebDataCallback() {
					@Override
					public void onResult(int httpStatusCode, String response) {
						updateIconPath(tempObject, finalObj, rootpath);
						updateTabBarSelection(mCurrentIndex);
					}
				});
			} else {
				updateIconPath(tempObject, obj, rootpath);
				updateTabBarSelection(mCurrentIndex);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public void navigateBackMiniapp() {
		String fromAppId = null;
		if(mInputParam != null){
			fromAppId = mInputParam.optString("fromAppId");
		}
		int jumpScene = MiniAppInfo.getConfig(mMiniAppKey).optInt("lmajumpscene");
		// Scene 1037 marks a launch from another mini app. Returning writes scene 1038 and this
		// app's key into the caller's config so the caller can tell it was reached by a return.
		if(!TextUtils.isEmpty(fromAppId) && jumpScene == 1037){
			// 返回来源小程序页面
			try {
				JSONObject fromConfig = MiniAppInfo.getConfig(fromAppId);
				try {
					fromConfig.put("lmajumpscene", 1038);
					fromConfig.put("fromAppId", mMiniAppKey);
					// After a back-button press the caller's jump data is replaced by an empty
					// object; otherwise it is kept.
					if(!mKeepExtraData) {
						fromConfig.put("lmajumpdata", new JSONObject());
					}
					MiniAppInfo.setConfig(fromAppId, fromConfig);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
				}
				finish();
			}catch(Exception e){
				LogUtils.e("LMAGMU", e.getMessage());
			}

		}else{
			//直接走正常返回逻辑
			HybridCore.getInstance().exitXUIMode();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
			}
			finish();
		}
		// Resets the flag so later returns keep the caller's jump data unless the back button is
		// pressed again.
		mKeepExtraData = true;
	}

	@Override
	public void closeCurrentMiniapp() {
		// Closing goes through the quit button's click handler on the UI thread, so it follows the
		// same rules, including doing nothing in program mode.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mQuitButton.performClick();
			}
		});
	}

	/**
	 * Copies each staged icon into the target only if it resolves to a drawable under rootPath. A
	 * failed check keeps the old icon.
	 */
	private void updateIconPath(JSONObject tempObject, JSONObject targetObject, String rootPath) {
		String old_iconPath = tempObject.optString("icon");
		String old_selectedIconPath = tempObject.optString("iconSelected");
		if(checkIconExist(rootPath, old_iconPath)){
			try {
				targetObject.put("icon", old_iconPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(checkIconExist(rootPath, old_selectedIconPath)){
			try {
				targetObject.put("iconSelected", old_selectedIconPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private boolean checkIconExist(String rootpath, String icon){
		boolean isRemote = false;
		if(TextUtils.isEmpty(icon))
			return false;
		if(!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://"))){
			// Remote roots resolve icons from the local icon cache instead, using only the file
			// name. For example "/img/a.png" becomes "/a.png" there.
			rootpath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
			isRemote = true;
		}
		if(!icon.startsWith("/")){
			icon = "/" + icon;
		}
		if(isRemote){
			int lastIndex = icon.lastIndexOf("/");
			if(lastIndex > 0){
				icon = icon.substring(lastIndex);
			}
		}
		String absPath = rootpath + icon;
		// An icon exists only if it can be decoded as a drawable at the combined path.
		return GmuUtils.getDrawable(getActivity(), absPath) == null ? false : true;
	}

    @Override
    public void afterTabChanged(FragmentGroup fragmentGroup) {

    }

    @Override
    public void applyGmuConfigForTitleBar() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Methods exposed to the error page's WebView as window.callnativemethod. The injected bridge
     * script calls reloadCurrentPage through it.
     */
    private class ErrorPageJSInterface {
        @JavascriptInterface
        public void reloadCurrentPage() {
            // JavaScript interface methods do not run on the main thread, so the UI work is posted
            // to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The reload runs only when no loading view is present, and any failure is
                    // logged instead of being passed back to the page.
                    if (mLoadingView == null) {
                        try {
                            dissmissErrorPage();
                            reloadTabs(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        @JavascriptInterface
        public void showInfoDetail() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LMAErrorDetialPage.class);
                    intent.putExtra("edinfo", mLastV8ErrorMessage);
                    startActivity(intent);
                }
            });

        }
    }

    /**
     * Local receiver whose filter is fixed at register time, while its handling is gated by a
     * mutable action list. Actions can be switched off, and back on if they were in the filter,
     * without registering again.
     */
    public class LMASplashBroadCastReceiver extends BroadcastReceiver {
        /**
         * A plain list, so duplicates are kept. removeAction drops only the first occurrence, so
         * an action added twice is still handled after one removal.
         */
        private ArrayList<String> actions = new ArrayList<String>();

        public void addAction(String action) {
            actions.add(action);
        }

        public void removeAction(String action) {
            if (TextUtils.isEmpty(action))
                return;

            actions.remove(action);
        }

        /**
         * The filter is built from the actions present at this moment; actions added after
         * register() are not included in the registration.
         */
        public void register() {
            IntentFilter intent = new IntentFilter();
            int lens = actions.size();
            for (int i = 0; i < lens; i++) {
                intent.addAction(actions.get(i));
            }
            LocalBroadcastManager.getInstance(LMAInMainActivity.this).registerReceiver(this, intent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only actions added through addAction and still present are handled, even if the
            // filter was registered with more.
            if (TextUtils.isEmpty(action) || !actions.contains(action))
                return;

            if ("LMA_PACK_UPDATE".equals(action)) {
                // The extra is keyed by the original mini app key rather than mMiniAppKey, so a
                // prefixed preview key still finds the result; a missing extra reads as 0 and the
                // broadcast is ignored.
                int updateResult = intent.getIntExtra(LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey), 0);
                if (updateResult != 0) {

                    // Keys starting with "trial_", "review_" or "release_" are treated as
                    // previews: only a result of 1 starts the mini app, -3 shows the no-app page,
                    // and any other non-zero result shows the generic error page.
                    boolean isPreview =
                            !TextUtils.isEmpty(mMiniAppKey) && (mMiniAppKey.startsWith("trial_")
                                    || mMiniAppKey.startsWith("review_") || mMiniAppKey.startsWith("release_"));
                    if (isPreview) {
                        if (updateResult == 1) {
                            initMiniapp();
                        } else if (updateResult == -3) {
                            showErrorNoAppPage();
                        } else {
                            showErrorPage();
                        }
                    } else {
                        // For non-preview keys, -3 still starts the mini app when a package
                        // already exists at the root path; only when that directory is absent does
                        // it show the no-app page and return before the overlay dismissal is
                        // scheduled.
                        if (updateResult == -3) {
                            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
                            File file = new File(rootPath);
                            if (file.exists()) {
                                initMiniapp();
                            } else {
                                showErrorNoAppPage();
                                return;
                            }
                        } else {
                            initMiniapp();
                        }
                    }
                    // The overlay is dismissed 5 seconds after any non-zero result, on both the
                    // preview and non-preview paths, including after an error page is shown.
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000);
                }
            } else if ("OFFLINE_PACK_UPDATE".equals(action)) {
                // Offline pack results are keyed by the original key plus ".vhost.light.com".
                // Unlike the LMA_PACK_UPDATE branch, the delayed dismissal below runs even when
                // the result is 0.
                int updateResult = intent.getIntExtra(LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey) + ".vhost.light.com", 0);
                if (updateResult != 0) {
                    initMiniapp();
                }
                postDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissOverlayView();
                    }
                }, 5000);
            } else if ("RELOAD_MINIAPP".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // The current bridge is disposed only when it is the same instance the core
                    // manager holds for this key, compared by toString(), so a bridge that has
                    // already been replaced is not disposed twice; a new one takes its place for
                    // the tab pages, which adopt the manager's bridge.
                    if (mBridge != null && mBridge.toString().equals(LMAJSCoreManager.getInstance().getBridge(bridgeId).toString())) {
                        mBridge.disposeInstance();
                        LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
                        mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                        mBridge.getAppInfo().setDynamicConfig("lmainmain", true);
                    }
                }
            } else if ("RELOAD_MINIAPP_SOURCE".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // When the activity is not in a usable state, the reload is only flagged in
                    // isReloadTabs and is expected to run later.
                    if (isStateEnable()) {
                        reloadTabs(true);
                    } else {
                        isReloadTabs = true;
                    }
                }
            } else if (action.equalsIgnoreCase("lma.add_tabbarBadge") ||
                    action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                // A missing tabIndex defaults to the first tab. The index is used directly on both
                // tabBar and mRedPointView, so it must be within both.
                int tabIndex = intent.getIntExtra("tabIndex", 0);
                String bageValue = intent.getStringExtra("bageValue");
                View tabButton = tabBar.getChildAt(tabIndex);
                if (tabButton instanceof FrameLayout) {
                    // FrameLayout tab buttons already contain a badge at child index 1, which is
                    // reused here. TabBarButton tabs get a new BadgeRedView attached via
                    // setTargetView.
                    BadgeRedView badgeView = (BadgeRedView) ((FrameLayout) tabButton).getChildAt(1);
                    if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                        mRedPointView[tabIndex] = badgeView;
                        // A non-empty value shows a 9-size white-on-red label. An empty value
                        // draws a small red dot: the text "0" is painted in the background colour,
                        // so it is not visible.
                        if (!TextUtils.isEmpty(bageValue)) {
                            mRedPointView[tabIndex].setText(bageValue);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                            mRedPointView[tabIndex].setRedPointTextSize(9);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                        // Removing a badge only hides it, and only if one was added earlier for
                        // that tab.
                        if (mRedPointView[tabIndex] != null)
                            mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                } else if (tabButton instanceof TabBarButton) {
                    TabBarButton target = (TabBarButton) tabButton;
                    if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                        mRedPointView[tabIndex] = new BadgeRedView(getActivity());

                        Drawable drawable = target.getButtonImage().getDrawable();
                        if (drawable != null) {
                            int iconWidth;
                            // Only APNG icon widths are scaled from px to dp before use; other
                            // drawables use their intrinsic width as-is. Example: 96 px at density
                            // 3.0 gives 32.
                            if (drawable instanceof ApngDrawable) {
                                // px to dp convert
                                float density = getResources().getDisplayMetrics().density;
                                iconWidth = (int) ((float) (drawable.getIntrinsicWidth() / density) + 0.5f);
                            } else {
                                iconWidth = drawable.getIntrinsicWidth();
                            }
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            // The badge is centred at the top and shifted right by half the icon
                            // width plus 5, placing it near the icon's right edge.
                            mRedPointView[tabIndex].setBadgeMargin(iconWidth / 2 + 5, 0, 0, 0);
                        } else {
                            TextPaint paint = target.getButtonText().getPaint();
                            Rect rect = new Rect();
                            paint.getTextBounds(target.getButtonText().getText().toString(), 0, target.getButtonText().getText().toString().length(), rect);
                            int width = rect.width();
                            int height = rect.height();
                            // Without an icon, the badge position depends on the label length:
                            // more than 3 characters anchors it right and vertically centred,
                            // while shorter labels are centred with a horizontal offset of a
                            // quarter of the text width, adjusted by -2, 0 or +5.
                            if (target.getButtonText().getText().toString().length() > 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                mRedPointView[tabIndex].setBadgeMargin(0, 0, 0, height / 4 + 6);
                            } else if (target.getButtonText().getText().toString().length() == 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4 - 2, 0, 0, height / 4 + 6);
                            } else if (target.getButtonText().getText().toString().length() == 2) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4, 0, 0, height / 4 + 6);
                            } else {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4 + 5, 0, 0, height / 4 + 6);
                            }
                        }

                        mRedPointView[tabIndex].setTargetView(target);
                        if (!TextUtils.isEmpty(bageValue)) {
                            mRedPointView[tabIndex].setText(bageValue);
                            mRedPointView[tabIndex].setRedPointTextSize(9);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                        if (mRedPointView[tabIndex] != null)
                            mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                }
            } else if ("pageLoad".equals(action)) {
                // If loading dismissal was delayed, the loading view closes first and the overlay
                // follows 800 ms later; otherwise the overlay goes at once.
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
                // The pageLoad action is handled once; after that, onReceive's action check
                // ignores it.
                removeAction("pageLoad");
            } else if ("EVENTCHANNEL_EMIT".equals(action) || "EVENTCHANNEL_OFF".equals(action)) {
                // The event name and a JSON string of listener data arrive as extras, and
                // dispatchEvents parses the latter.
                String eventMapKey = intent.getStringExtra("eventName");
                String result = intent.getStringExtra("result");
                dispatchEvents(action, eventMapKey, result);
            } else if ("RELOAD_MINIAPP_TAB".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // A missing extra defaults to true, which reloads immediately. A false value
                    // reloads only while the activity is resumed; otherwise it is deferred through
                    // isReloadTabs.
                    boolean type = intent.getBooleanExtra("RELOAD_MINIAPP_TAB_HOME", true);
                    if (type) {
                        reloadTabs(type);
                    } else {
                        if (isOnResume) {
                            reloadTabs(type);
                        } else {
                            isReloadTabs = true;
                        }
                    }

                }
            } else if ("lma.jscore.excp".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                // Unlike the other bridge-id branches, this one checks for an empty key first,
                // because mMiniAppKey.equals would throw on null.
                if (!TextUtils.isEmpty(mMiniAppKey) && mMiniAppKey.equals(bridgeId)) {
                    mLastV8ErrorMessage = intent.getStringExtra("edinfo");
                    // When the activity is not in the foreground, the page stack is unwound with
                    // backForward(999) before the error page is shown.
                    if (!isOnResume)
                        HybridCore.getInstance().getPageManager().backForward(999);
                    showErrorPage("jsexcp");
                }
            }
        }

    }

    private void dispatchEvents(String action, String eventMapKey, String bridgeid) {
        try {
            // The "result" extra is parsed as JSON. Its "eventBeans" field is the key for the
            // stored listener list, not the bridge id.
            JSONObject paramsJson = new JSONObject(bridgeid);
            String bridgeId = paramsJson.optString("eventBeans");
            ArrayList<EventBean> eventBeans = EventChannelManager.getInstance().getListData(bridgeId);
            ArrayList<EventBean> removeEventBeans = new ArrayList<>();
            if ("EVENTCHANNEL_EMIT".equals(action)) {
                String args = null;
                // args stays null when the field is absent, so the emit call can tell a missing
                // value apart from an empty one.
                if (paramsJson.opt("args") != null) {
                    args = paramsJson.optString("args");
                }

                // The emit goes to every listener stored under the eventBeans key, with this mini
                // app's root path as scope.
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnEventChannelEmit(eventMapKey, eventBeans, args, LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
            } else if ("EVENTCHANNEL_OFF".equals(action)) {
                String callBackId = paramsJson.optString("callbackId", null);
                // Matching listeners are first collected in a separate list, so eventBeans is not
                // modified while it is being iterated.
                for (EventBean eventBean : eventBeans) {
                    // Only listeners whose scope is this mini app's root path are removed. Without
                    // a callbackId, all of them are removed for the event; with one, only the
                    // matching listener is removed.
                    if (eventBean.getScope().equals(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey))) {
                        if (TextUtils.isEmpty(callBackId)) {
                            removeEventBeans.add(eventBean);
                        } else {
                            if (callBackId.equals(eventBean.getCallBackId())) {
                                removeEventBeans.add(eventBean);
                            }
                        }
                    }
                }

                // The global map is updated and the off event sent only when at least one listener
                // was actually removed.
                if (removeEventBeans.size() > 0) {
                    eventBeans.removeAll(removeEventBeans);
                    EventChannelManager.getInstance().updateGlobalEventMap(eventMapKey, eventBeans);
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnEventChannelOff(eventMapKey, callBackId);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void sendResizeEvent(String json) {
        // Uses HybridCore's current page manager, not the per-key one.
        Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
        // The resize is sent only when the current page is an LMAFragment; for any other page the
        // call does nothing.
        if (page instanceof LMAFragment) {
            LMAFragment lmaFragment = (LMAFragment) page;
            lmaFragment.setTabBarStyle(json);
            lmaFragment.sendReSizeEvent(lmaFragment.getOrientation(this));
        }
    }


    private void sendMiniAppHide() {
        // Called first in onDestroy, while the page manager still knows the current page.
        String currentPageId = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getCurrentPageId();
        // The hide event is skipped when no bridge event manager exists for this key.
        if (LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey) != null)
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppHide(currentPageId);
    }
    /**
     * Returns true only when the failing URL is a fallback vhost URL and a local maximum-version
     * package exists. In that case the root path is switched to that package and the mini app is
     * restarted from it.
     */
    private boolean underTakeForFallbackError(String vhostPageUrl) {
        boolean challengeHappen = false;
        // The do-while(false) runs once. Each check returns early, so challengeHappen is true only
        // on the final path.
        do {
            String vhostUrl = vhostPageUrl;
            boolean isFallbackFailure = GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(vhostUrl);
            if (!isFallbackFailure) {
                LogUtils.d("HSLight", "不是fallback地址报错，继续向下执行");
                return challengeHappen;
            }

            // The package type is set to 2 as soon as a fallback failure is detected, even if no
            // local version is found afterwards.
            lmaManager.setMiniAppPackageType(2);
            String lastPath = LMAPackManager.getInstance().getMaxVersionPath(mMiniAppKey);
            if (TextUtils.isEmpty(lastPath)) {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件失败");
                return challengeHappen;
            }

            LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件成功:" + lastPath);
            if (mLoadingView != null) {
                dismissOverlayView();
            }
            // The new root is stored for the key before initMiniapp, so later lookups by key find
            // the local package.
            LMAJSCoreManager.getInstance().setRootPath(mMiniAppKey, lastPath);
            initMiniapp(lastPath);
            challengeHappen = true;
            return challengeHappen;
        } while (false);
    }
}
