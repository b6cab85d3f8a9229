package com.wellebex.miniapp.activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAErrorView;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMALoadingView;
import com.wellebex.miniapp.LMANavBarContorlView;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.network.LMAUpdateManager;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback,ILMAPage,ILMASplashPage
{
    LmaBaseLoadingView  mLoadingView;
    LMANavBarContorlView mNavBarContorlView;
    LMAErrorView mErrorView;
    private final String CLASSNAME = getClass().getName();
    private TabBarGroup  tabBar;
    private int          mMenusLength = 0; //菜单中menu的长度
    private Handler      postDelayHandler = new Handler();
    private int          mCurrentIndex = -1;
    private int          mHomeIndex = 0;
    private ImageView    mHomeButton;//返回首页的button
    private String       mJumpToFragmentPageid = "";//跳转fragment的pageid
    private boolean      customTab = false;//是否自定义tab

    private ILMAJSBridge mBridge;
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    private LmaManager lmaManager;
    private String mMiniAppKey = null;
    private String mOfflineWidgetId = null;
    private TextView mTitleView;
    private HashMap<Integer,JuttingTabBarButton> mJuttingButton;
    private String mUserName = "";
    private String mUserId = "";

    /**
     * Prefers an error page found under the offline root over the one passed in; a null or empty
     * page is loaded as it is, without the bridge.
     */
    private void loadErrorPage(WebView webView,String errorPage,String errorPageName) {
        File file = new File(AppConfig.QII_LOCAL_PATH + errorPageName);
        //1 判断离线包里有无这个错误页,有的话用离线包中的页面,没有的话使用网页传进来的
        if (file.exists()) {
            errorPage = GmuUtils.getString(AppConfig.QII_LOCAL_PATH + errorPageName);
        }
        // 2有错误页的话需要在错误页里注入bridge
        if (errorPage != null && errorPage.length() > 0) {
            int len = errorPage.length();
            // lastIndexOf picks the final closing tag, so a literal "</html>" earlier in the page
            // text does not split the document there.
            int bodyIndex = errorPage.lastIndexOf("</html>");
            // 没有</html>时把bridge追加到末尾
            if (bodyIndex < 0) {
                bodyIndex = len;
            }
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
        mLayout.addView(mErrorView);
        setStausBarTextColor(Color.BLACK);
        getNavigationBar().setTextStyle("black");
        mNavBarContorlView.setTextStyle("black");
        mTitleView.setText("加载失败");
        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
    }

    // 显示无应用错误页面
    private void showErrorNoAppPage() {
        showErrorPage("noapp");
    }
    private void showErrorPage() {
        showErrorPage("badnet");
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
            Object keyboardManager = KeyboardManager.getMethod("getInstance").invoke(null);
            KeyboardManager.getMethod("hide").invoke(keyboardManager);
        } catch (Exception e) {
            LogUtils.d("HSLight","not find keyboardgmu");
        }

        dissmissErrorPage();
        try {

            // The reload body runs only while no loading view is shown, so repeated calls during a
            // reload do nothing.
            if (null == mLoadingView) {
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
                initLoadingView();
                mLoadingView.startDotsAnimator();
                // 启动时显示loading页的时候在js设置跳转状态传入首次启动标示
                LMAJSCoreManager.getInstance().setFirstLaunch(mMiniAppKey);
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
            e.printStackTrace();
        }
    }
}
