package com.wellebex.miniapp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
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
import com.wellebex.miniapp.bean.LMASourceFileData;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.manager.LoadingFileContentListener;
import com.wellebex.miniapp.network.LMAUpdateManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LMA 主体 Activity，负责管理 页面栈
 */
public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {

    LMAErrorView mErrorView;

    private LMASplashBroadCastReceiver mBroadcastReceiver;
    private String mMiniAppKey;
    private String mOfflineWidgetId = null;
    private boolean isFirstOnResume = true;
    private boolean isGetedInfo = true;
    private ILMAJSBridge mBridge;
    private Handler postDelayHandler = new Handler();
    static class MyThreadHandler extends Handler{
        MyThreadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg){
            super.handleMessage(msg);
            if(msg.what == 111)
                GmuUtils.updateLightPreviewPackage();
        }
    }
    private HandlerThread ht;
    private Handler handler;
    private TabBarGroup tabBar;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    private ImageView mBackButton;
    /** 当前显示的页面 name*/
    private String mPageId = null;

    // 当前用户名，用于获取最新版本
    private String mUserName = "";
    // 当前用户id，用于获取最新版本
    private String mUserId = "";

    private LmaManager lmaManager;

    /**
     *  为 false 时，清除小程序中额外信息
     */
    private boolean mKeepExtraData = true;

    @Override
    protected void onInitPage() {
        startLoadingAnimator();

        tabBar = getTabBarGroup();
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
                    mKeepExtraData = false;
                    onBackPressed();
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

    private void initRemoteMiniapp() {
        initMiniapp();
    }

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

}
