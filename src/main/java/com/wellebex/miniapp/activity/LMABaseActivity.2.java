package com.wellebex.miniapp.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.IMultiProcessOnBind;
import com.wellebex.miniapp.LMAErrorView;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.bean.LMASourceFileData;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.manager.LoadingFileContentListener;
import com.wellebex.miniapp.network.LMAUpdateManager;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity
        implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    private String animationType;
    private Handler handler;
    private HandlerThread ht;
    private LmaManager lmaManager;
    private ImageView mBackButton;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    private TabBarGroup tabBar;
    LmaBaseLoadingView mLoadingView;
    LMAErrorView mErrorView;
    private Handler postDelayHandler = new Handler();
    private String mMiniAppKey = null;
    private String mOfflineWidgetId = null;
    private boolean isFirstOnResume = true;
    private boolean isGetedInfo = true;
    private ILMAJSBridge mBridge;
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    private String mUserName = "";
    private String mUserId = "";
    private boolean mKeepExtraData = true;

    // Runs the light preview package update on the "packManager" thread
    static class MyThreadHandler extends Handler {
        MyThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only message 111 triggers the light preview package update; other messages are
            // ignored.
            if (message.what == 111) {
                GmuUtils.updateLightPreviewPackage();
            }
        }
    }

    @Override
    protected void onInitPage() {
        mLoadingView.startDotsAnimator();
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
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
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
                int launchType = config.optInt("lmajumpscene");
                String fromAppId = "";
                if (mInputParam != null) {
                    fromAppId = mInputParam.optString("fromAppId");
                }
                // Only when opened by another mini app (fromAppId set and jump scene 1037) does
                // quit act like back; mKeepExtraData is cleared first so onBackPressed sees false.
                if (!TextUtils.isEmpty(fromAppId) && launchType == 1037) {// launched from another mini app
                    mKeepExtraData = false;
                    onBackPressed();
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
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
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.GONE);
        }
        // First-resume work (bind callback, package resolution) runs once per activity instance;
        // the flag is cleared at the end of this block.
        if (isFirstOnResume) {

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
                        LMAUpdateManager.getInstance().mpUpdateByKey(this, mMiniAppKey, jsonObject);
                    }
                } else {
                    showErrorPage();
                }
            }
            isFirstOnResume = false;
        }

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
                                String currentPageId =
                                        HybridCore.getInstance()
                                                .getMiniAppPageManager(mMiniAppKey)
                                                .getCurrentPageId();

                                // The keyboard height is sent only when the bridge exists and has
                                // a context for the current page id.
                                if (mBridge != null && mBridge.getContextByID(currentPageId) != null) {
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

    private void initMiniapp(final String rootPath) {

        // 如果更新完成，则取消广播
        mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");

        String rootPathTmp = rootPath;
        // An empty rootPath falls back to the root path registered for the mini app key.
        if (TextUtils.isEmpty(rootPathTmp)) {
            rootPathTmp = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        }
        LogUtils.d("miniapp_debug", "rootPath = " + rootPathTmp);
        LMASourceFileData lmaSourceFileData = new LMASourceFileData(rootPathTmp);
        lmaManager.setLmaSourceFileData(lmaSourceFileData);
        final String resolvedRootPath = rootPathTmp;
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
                            boolean isJson = JSONUtil.isJSONString(content);
                            if (!isJson) {
                                if (!underTakeForFallbackError(resolvedRootPath)) {
                                    showErrorPage();
                                }
                                return;
                            }
                            lmaManager.setLmaManifestData(content);
                            parseManifest(lmaManager.getLmaManifestData());
                            // The bridge is created only when missing or lacking app info, so a
                            // reload reuses an existing bridge.
                            if (mBridge == null || mBridge.getAppInfo() == null) {
                                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                            }
                            if (mBroadcastReceiver != null) {
                                mBroadcastReceiver.removeAction(
                                        "LMA_PACK_UPDATE");
                                mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                            }

                            LMAInfo appInfo =
                                    LMATemplateManager.getInstance().getAppInfo(mMiniAppKey);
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

}
