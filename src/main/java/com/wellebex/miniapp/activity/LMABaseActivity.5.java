package com.wellebex.miniapp.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.MiniAppNavigate;
import com.wellebex.gmubase.manager.NativePluginManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAErrorView;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.util.ImageDownloader;
import java.lang.reflect.Method;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage,
        ILMASplashPage {

    private Handler handler;
    private HandlerThread ht;
    private LmaManager lmaManager;
    private ILMAJSBridge mBridge;
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    LMAErrorView mErrorView;
    private ImageView mHomeButton;
    LmaBaseLoadingView mLoadingView;
    private TabBarGroup tabBar;
    private JSONObject[] mButtons = null;
    private String mPageId = null;
    private int mMenusLength = 0;
    private int mCurrentIndex = -1;
    private int mHomeIndex = 0;
    private String mJumpToFragmentPageid = "";
    private final String CLASSNAME = getClass().getName();
    private String mMiniAppKey = null;
    private boolean isCloseFromRecent = true;
    private boolean isGetedInfo = true;
    private String mUserName = "";
    private String mUserId = "";
    private boolean customTab = false;
    private volatile boolean isOnResume = false;
    private volatile boolean isReloadTabs = false;
    private boolean isCallbySwitchTab = false;

    /**
     * 预览包下载线程的消息处理，收到 111 时更新预览包
     */
    static class MyThreadHandler extends Handler {
        MyThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 111) {
                GmuUtils.updateLightPreviewPackage();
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
                if (mInputParam.optBoolean("isMiniPreview")) {
                    // A preview whose start page is an http or https URL uses no loading text or
                    // icon, so the method returns here.
                    if (mInputParam.optString("startPage").startsWith("http://")
                            || mInputParam.optString("startPage").startsWith("https://")) {
                        return;
                    }
                    mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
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
        GmuManager.getInstance().getPreviewUpdateManager().reqeustMiniInfo(mInputParam,
                new IPreviewUpdateManager.Callback() {
                    @Override
                    public void onError(String error) {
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
                            }
                        });
                        // On failure the activity stops listening for pack update broadcasts, so a
                        // later broadcast cannot reload over the error page.
                        mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");
                        mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                    }

                    @Override
                    public void onSuccess(JSONObject info) {
                        if (info != null) {
                            try {
                                // The reply is stored as lma_info in the input params, which is
                                // the fallback source initLoadingView reads when no package info
                                // is cached.
                                mInputParam.put("lma_info", info);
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

        if (mLoadingView != null) {
            // The loading callback's beforeFinishBlock hook runs before the loading view is
            // animated out and removed.
            if (LmaLoadingManager.getInstance().getLmaLoadingCallBack() != null) {
                LmaLoadingManager.getInstance().getLmaLoadingCallBack().beforeFinishBlock();
            }
            if (mLoadingView.getLoadingContext() != null) {
                mLoadingView.getLoadingContext().clearAnimation();
            }
            mLoadingView.clearAnimation();
            mLoadingView.dismiss();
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
        HybridCore.getInstance().enterXUIMode(mMiniAppKey);
        showPerMonitor();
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

        LmaManager.getInstance(mMiniAppKey).setVisualEffectOnCapture();
    }

    private void startCanton() {
        try {

            // The canton manager is optional; when the class is missing, Class.forName throws, the
            // exception is caught, and the feature is skipped.
            Class cantonManagerClass = Class.forName("com.wellebex.demgmu.canton.DemCantonManager");
            if (null != cantonManagerClass) {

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
            String tag = CLASSNAME + ".lmaTab" + i;
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removePage(
                    tag);
            HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).removeHiddenPage(
                    tag);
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

        LMAJSCoreManager.getInstance().getOverlayHelper().hideAllOverlay(mMiniAppKey);
        if (mBridge != null) {
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendRelaunch();
            if (isOpenByMiniApp) {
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
        isCloseFromRecent = false;
        if (mBroadcastReceiver != null) {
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
        PageManager pageManager = (PageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);
        if (pageManager != null) {
            pageManager.clearAllPages();
        }

        if (mBridge != null) {
            mBridge.disposeInstance();
        }
        if (ht != null) {
            ht.getLooper().quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

            PageManager pageManager = (PageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);
            if (pageManager != null) {
                pageManager.clearAllPages();
            }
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

        // The packManager thread may already have been stopped in finish(); quitting a looper a
        // second time is harmless, so both paths keep the check.
        if (ht != null) {
            ht.getLooper().quit();
        }
        LMATabBarManager.getInstance(mMiniAppKey).clearCurrentTabArray();
        // 清理小程序 key
        if (mMiniAppKey.contains("gmuMiniSuffix")) {
            MiniAppNavigate.getInstance().setMiniKey(mMiniAppKey, null);
        }
    }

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
}
