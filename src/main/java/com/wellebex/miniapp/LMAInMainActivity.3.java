package com.wellebex.miniapp;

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
import com.wellebex.miniapp.manager.LmaLoadingManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.network.LMAUpdateManager;

import java.io.File;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    private TabBarGroup tabBar;
    private int mMenusLength = 0;
    private LMASplashBroadCastReceiver mBroadcastReceiver;
    private Handler postDelayHandler = new Handler();
    private int mCurrentIndex = -1;
    private TextView mTitleView;
    private int mHomeIndex = 0;
    LmaBaseLoadingView mLoadingView;
    private ImageView mHomeButton;
    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

    private String mJumpToFragmentPageid = "";
    private final String CLASSNAME = getClass().getName();
    private String mMiniAppKey = null;
    private String mOfflineWidgetId = null;
    private ILMAJSBridge mBridge;

    LMAErrorView mErrorView;
    LMANavBarContorlView mNavBarContorlView;
    private String mUserName = "";
    private String mUserId = "";
    private LmaManager lmaManager;

    /**
     * 是否使用自定义tab
     */
    private boolean customTab = false;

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
            webView.loadDataWithBaseURL(webView.getUrl(), errorpage, "text/html", "charset=UTF-8", webView.getUrl());
        }
    }

    private void addErrorPage() {
        mLayout.addView(mErrorView);
        LMAInMainActivity.this.setStausBarTextColor(Color.BLACK);
        getNavigationBar().setTextStyle("black");
        mNavBarContorlView.setTextStyle("black");
        mTitleView.setText("加载失败");
        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
    }

    private void showErrorNoAppPage() {
        showErrorPage("noapp");
    }

    private void showErrorPage() {
        showErrorPage("badnet");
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

                if (deleteFile && mBridge != null) {
                    mBridge.disposeInstance();
                    mBridge.clearData();
                }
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
}
