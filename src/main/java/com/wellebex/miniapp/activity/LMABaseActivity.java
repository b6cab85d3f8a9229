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

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;

    LMAErrorView mErrorView;
    LmaBaseLoadingView mLoadingView;
    LMANavBarContorlView mNavBarContorlView;

    ILMAMenuView menuView;
    private int buttonWidth;
    private ImageView mHomeButton;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    private Handler handler = null;
    private HandlerThread ht;
    private static final int DOWNLOAD_MINIPACK_SUCCESS = 111;
    private static final int DOWNLOAD_MINIPACK_ERROR = 222;
    private String animationType;
    private JSONObject[] mButtons = null;
    private Object[] mGmuObjects = null;
    private String mPageId = null;
    private int mMenusLength = 0;
    private int highLightColor = -8158333;
    private int normalColor = -1564897;
    private Handler postDelayHandler = new Handler();

    private OrientationEventListener mOriL = null;
    private int switchTempIndex = -1;
    private TextView mTitleView;
    private ImageView mBackButton;
    private String mNavBarStyle = "default";
    private boolean isDelayDismissLoading = false;
    private boolean isOrientationLocked = false;
    private int mCurrentIndex = -1;
    private int mHomeIndex = 0;
    private String mJumpToFragmentPageid = "";
    private final String CLASSNAME = this.getClass().getName();

    private String mMiniAppKey = null;
    private String mOfflineWidgetId = null;
    private boolean isFirstOnResume = true;
    private boolean isCloseFromRecent = true;
    private boolean isGetedInfo = true;
    private String mUserName = "";
    private String mUserId = "";
    private boolean mKeepExtraData = true;
    private boolean customTab = false;
    private volatile boolean isOnResume = false;
    private volatile boolean isReloadTabs = false;
    private String mLastV8ErrorMessage = "";
    //是否首次加载tabbar
    private boolean isFirstLoadTabbar = true;
    private boolean isCallbySwitchTab = false;
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    private LMANavBarLayout mHeader;
    private LmaManager lmaManager;

    private ArrayList<String> mIconImageList;
    private TabBarGroup tabBar;
    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;
    private BadgeRedView[] mRedPointView;
    private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int index = (Integer) v.getTag();
                tabBar.setChecked(index);
            }
        }
    };
    private LMAHomeButtonView homeButtonView;
    private ILMAJSBridge mBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        String gmuConfig = bundle.getString("bundle_key_gmu_config");
        if (!TextUtils.isEmpty(gmuConfig)) {
            try {
                JSONObject gmuConfigJson = new JSONObject(gmuConfig);
                JSONObject inputParams = gmuConfigJson.optJSONObject("inputParams");
                if (inputParams != null) {
                    animationType = inputParams.optString("standaloneMpAnimationType", "bottom");
                }
                GmuConfig config = new GmuConfig(gmuConfigJson);
                bundle.putParcelable("bundle_key_gmu_config", config);
                getIntent().putExtras(bundle);
            } catch (JSONException e) {
                LogUtils.e("LMAGMU", "onCreate getBundle:" + e.getMessage());
            }
        }
        super.onCreate(savedInstanceState);
        //设置最近任务列表中显示的名称和图标（安卓5及以上）
        if (Build.VERSION.SDK_INT >= 21) {
            String showName = "";
            String pngUrl = "";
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
            Drawable ico = ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mMiniAppKey), pngUrl, null);
            if (ico != null) {
                ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(showName, ((BitmapDrawable) ico).getBitmap());
                setTaskDescription(td);
            }
        }
        closePreLoadServiceAndOpenNext();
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
            LMAJSCoreManager.getInstance().clearData();
        } else {
            LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
        }

        // 初始化头部布局
        mHeader = new LMANavBarLayout(context);
        mTitleView = mHeader.getTitleView();
        mBackButton = mHeader.getBackButton();
        mBackButton.setVisibility(View.GONE);
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(mHeader);
        mNavBarContorlView = new LMANavBarContorlView(context);

        // 获取更多按钮以及退出按钮
        mMoreButton = mNavBarContorlView.getmMoreButton();
        mQuitButton = mNavBarContorlView.getmQuitButton();

        int navbar_height = getBaseLayout().getStatusBarHeight();

        RelativeLayout.LayoutParams params1 = mNavBarContorlView.initParams(navbar_height);
        homeButtonView = new LMAHomeButtonView(context);
        RelativeLayout.LayoutParams params2 = homeButtonView.initParams(navbar_height);
        getBaseLayout().addView(homeButtonView, params2);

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
        if (mLoadingView == null) {
            //如果接口没有返回，则使用默认的
            mLoadingView = lmaLoadingViewDefault;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        getBaseLayout().addView(mLoadingView, params);
        getBaseLayout().setBackgroundColor(Color.WHITE);
        initLoadingView();

        // 把nav的view添加到布局文件里面
        getBaseLayout().addView(mNavBarContorlView, params1);
        mNavBarContorlView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
                    float density = getResources().getDisplayMetrics().density;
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
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mMiniAppKey = bundle.getString("lma_key");
            lmaManager = LmaManager.getInstance(mMiniAppKey);
            mUserId = bundle.getString("lma_user_id");
            mUserName = bundle.getString("lma_nick_name");
            HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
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
        if (!"right".equals(animationType)) {
            overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
        }

    }

    /**
     * 初始化小程序
     */
    private void initMiniAppInfo() {
        if (mInputParam != null) {
            String offlineId = mInputParam.optString("id");
            if (!TextUtils.isEmpty(offlineId)) {
                MiniAppInfo miniAppInfo = LMAJSCoreManager.getInstance().getMiniAppInfo(offlineId);

                if (mInputParam.optString("type").equals("offline-miniapp")) {
                    miniAppInfo.setPackageType(1);
                    lmaManager.setMiniAppPackageType(2);
                } else {
                    miniAppInfo.setPackageType(0);
                    lmaManager.setMiniAppPackageType(1);
                }

                mOfflineWidgetId = offlineId;
                miniAppInfo.setOfflineWidgetId(mOfflineWidgetId);
                miniAppInfo.setUrl(mInputParam.optString("startPage"));

                JSONObject config = MiniAppInfo.getConfig(mMiniAppKey);
                if (config != null) {
                    try {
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
}
