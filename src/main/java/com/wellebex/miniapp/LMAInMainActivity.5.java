package com.wellebex.miniapp;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.util.ImageDownloader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 承载小程序的Activity
 * 主要功能：
 * - 小程序容器的加载及关闭
 * - 小程序容器Loading框的处理
 */
public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    private TabBarGroup tabBar;

    private JSONObject[] mButtons = null;

    private int mMenusLength = 0;

    private Handler postDelayHandler = new Handler();

    private int switchTempIndex = -1;

    private boolean isDelayDismissLoading = false;

    private int mCurrentIndex = -1;

    private int mHomeIndex = 0;

    LMAErrorView mErrorView;

    private String mJumpToFragmentPageid = "";

    private final String CLASSNAME = getClass().getName();
    private String mMiniAppKey = null;

    private boolean isGetedInfo = true;
    private String mUserName = "";
    private String mUserId = "";

    // 是否使用自定义tabBar
    private boolean customTab = false;

    private volatile boolean isOnResume = false;
    private volatile boolean isReloadTabs = false;

    // 是否由switchTab调用触发的切换
    private boolean isCallbySwitchTab = false;

    private boolean isFirstLoadTabbar = true;

    private ImageView mHomeButton;

    private  ILMAJSBridge mBridge;
    private LMASplashBroadCastReceiver mBroadcastReceiver;

    private LmaManager lmaManager;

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
                    mBroadcastReceiver.addAction("LMA_PACK_UPDATE");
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


    private void startLoadingAnimator() {
        if (mLoadingView != null) {
            mLoadingView.startDotsAnimator();
        }

    }

    private HandlerThread ht;
    private Handler handler;


    private void requestMiniappPreviewInfo() {

        // The request's callbacks run off the UI thread; UI work goes through runOnUiThread.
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
                    }
                });
                // On failure the package-update actions are dropped so later update broadcasts are
                // not handled.
                if (mBroadcastReceiver != null) {
                    mBroadcastReceiver.removeAction("LMA_PACK_UPDATE");
                    mBroadcastReceiver.removeAction("OFFLINE_PACK_UPDATE");
                }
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

    static class MyThreadHandler extends Handler {

        MyThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Message code 111 triggers the preview package update on the worker thread; other
            // codes are ignored.
            if (message.what == 111) {
                GmuUtils.updateLightPreviewPackage();
            }
        }
    }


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
                        if (jumpTo.equals(mButtons[i].optString("pagePath"))) {
                            mHomeIndex = i;
                            isHomeIndex = true;
                        }
                    }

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
                        tabBar.setChecked(mHomeIndex);
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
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
        HybridCore.getInstance().getMiniAppPageManagers().remove(mMiniAppKey);

        HybridCore.getInstance().removeMiniProgramAppMode(mMiniAppKey);

        LMAJSCoreManager.getInstance().removeMiniAppInfo(mMiniAppKey);

        // XUI mode is left only if this mini app still owns it, so another app that took it over
        // is not affected.
        if (mMiniAppKey.equals(HybridCore.getInstance().getCurretnXUIKey())) {
            HybridCore.getInstance().exitXUIMode();
        }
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

    public TabBarGroup getTabBarGroup(){
        return (TabBarGroup) this.findViewById(R.id.framework_tab_bar);
    }

    public void switchTab(int pos) {
        // Out-of-range positions are ignored, so negative or too-large indexes never reach
        // setChecked.
        if (pos < getTabBarGroup().getChildCount() && pos >= 0) {
            isCallbySwitchTab = true;
            getTabBarGroup().setChecked(pos);
            isCallbySwitchTab = false;
        }
    }


    @Override
    public boolean beforeTabChange(int from, int to) {
        int result = -1;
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
                LmaManager.getInstance(mMiniAppKey).sendTabBarClickEvent(i, pageId, pagepath);
            }

            // mCurrentIndex is set before openGmu, so it already names the new tab even if opening
            // fails.
            mCurrentIndex = i;
            try {
                JSONObject pageSchema = new JSONObject();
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
                bundle.putBoolean("hastabbar", mMenusLength > 1);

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
            updateTabBarSelection(i);
        } else {
            showErrorPage();
        }
        // Always returns false, also on success, whatever openGmu did.
        return false;
    }

    LmaBaseLoadingView mLoadingView;
}
