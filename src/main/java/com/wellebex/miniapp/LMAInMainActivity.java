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

public class LMAInMainActivity extends PageBaseActivity implements
		FragmentGroup.ITabBarCallback, ILMAPage,ILMASplashPage {

	private static final int DOWNLOAD_MINIPACK_SUCCESS = 111;
	private static final int DOWNLOAD_MINIPACK_ERROR = 222;
	public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
	private static boolean hasAdShow;
	LMAErrorView mErrorView;
	private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;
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
	private JSONObject[] mButtons = null;
	private Object[] mGmuObjects = null;
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;
	private ArrayList<String> mIconImageList;
	private String mPageId = null;
	private int mMenusLength = 0;
	private int highLightColor = 0xFF838383;
	private int normalColor = 0xFFE81F1F;

	private int buttonWidth;

	private TabBarGroup tabBar;
	private BadgeRedView[] mRedPointView;
	private HandlerThread ht;
	private Handler postDelayHandler = new Handler();
	LmaBaseLoadingView mLoadingView;
	private OrientationEventListener mOriL = null;
	private int switchTempIndex = -1;
	private String mNavBarStyle = "default";
	private boolean isDelayDismissLoading = false;
	private boolean isOrientationLocked = false;
	private boolean restartFromError = false;

	ILMAMenuView menuView;
	private int mCurrentIndex = -1;
	private int mHomeIndex = 0;
	private String mJumpToFragmentPageid = "";


	private final String CLASSNAME = getClass().getName();
	private String mMiniAppKey = null;
	private String mOfflineWidgetId = null;
	private boolean isFirstOnResume = true;
	private boolean isGetedInfo = true;
	private String mUserName = "";
	private String mUserId = "";
	private boolean mKeepExtraData = true;
	private ILMAJSBridge mBridge;
	private boolean customTab = false;
	private boolean isBackButtonShow = false;
	private volatile boolean isOnResume = false;
	private volatile boolean isReloadTabs = false;
	private LMASplashBroadCastReceiver mBroadcastReceiver;
	private String mLastV8ErrorMessage = "";
	private LmaManager lmaManager;
	private boolean isCallbySwitchTab = false;
	private boolean isFirstLoadTabbar = true;

	private int mDynamicSystemNavBarHeight = 0;

	private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getTag() instanceof Integer) {
				int index = (Integer) v.getTag();
				tabBar.setChecked(index);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent in = this.getIntent();
		Bundle b = in.getExtras();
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
			if (!fragments.isEmpty()) {
				FragmentTransaction transaction = null;
				transaction = getSupportFragmentManager().beginTransaction();
				for (Fragment fragment : fragments) {
					transaction.remove(fragment);
				}
				transaction.commitNow();
			}
		}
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

		String lmadebugurl = mInputParam.optString("lmadebugurl");

		if(!TextUtils.isEmpty(lmadebugurl)){
			LMAJSCoreManager.getInstance().setDebugMode(true, false);
			LMAJSCoreManager.getInstance().setRemoteDebugProxyUrl(lmadebugurl);
		}

		LMATemplateManager.getInstance().prepareDefaultTemplate();
		setListenerToRootViewChangeState();
	}

	@Override
	public void pageIn() {
		super.pageIn();
		if(lmaManager.isMiniApppProgramMode()){
			overridePendingTransition(0,0);
		}
	}

	@Override
	protected void onSetContentView(Context context, ViewGroup layout) {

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

		View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter());

		//如果是非首次启动，则清除本地存储
		if( !LMAJSCoreManager.getInstance().isFirstLaunch(mMiniAppKey) ){
			LMAJSCoreManager.getInstance().clearData();
		}else{
			LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
		}

		mHeader = new LMANavBarLayout(context);
		mTitleView = mHeader.getTitleView();
		mBackButton = mHeader.getBackButton();
		mBackButton.setVisibility(View.GONE);
		getBaseLayout().getHeader().setVisibility(View.GONE);

		getBaseLayout().setCustomHeader(mHeader);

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

		initMiniAppInfo();
		getBaseLayout().addView(mNavBarContorlView, navbarControlParams);
		getBaseLayout().addView(homeButtonView, homeParams);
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
		getBaseLayout().addView(mLoadingView, params);
		getBaseLayout().setBackgroundColor(Color.WHITE);
		initLoadingView();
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
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mMiniAppKey = b.getString("lma_key");
			lmaManager = LmaManager.getInstance(mMiniAppKey);
			boolean isMiniAppMode = b.getBoolean("isMiniAppMode", false);
			lmaManager.setMiniApppProgramMode(isMiniAppMode);
			lmaManager.setStartFromError(restartFromError);
			mUserId = b.getString("lma_user_id");
			mUserName = b.getString("lma_nick_name");
			HybridCore.getInstance().enterXUIMode(mMiniAppKey);
			HybridCore.getInstance().getPageManager();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle b = intent.getExtras();
		if (b == null) {
			b = new Bundle();
		}
		b.putBoolean("isFromNotifacation", true);
		intent.putExtras(b);
		super.onNewIntent(intent);
	}

	private void initMiniAppInfo() {
		if (mInputParam != null) {
			String miniAppId = mInputParam.optString("id");
			if (!TextUtils.isEmpty(miniAppId)) {
				MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance()
						.getMiniAppInfo(miniAppId);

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

}
