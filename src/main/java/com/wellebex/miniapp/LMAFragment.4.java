package com.wellebex.miniapp;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.ui.LMARefreshView;
import com.wellebex.update.GmuOfflinePackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轻应用容器
 *
 */
public class LMAFragment extends PageBaseFragment {

    protected IWebviewInterface mWebView;
    private String mUrl = null;

    protected LMAContext mLMAContext;


    private boolean bridgeNotLoad = true;//bridge是否需要加载

    private boolean shouldLoadBundleJs = true;//是否需要加载bundle js
    protected String mMultiLoadKey = "multiload";

    private SoftKeyboardStateWatcher keyboardStateWatcher;

    private View errorView;
    private String mOfflineWidgetId = "";
    private String mOfflineVersion = "";


    private ILMAJSBridge mBridge;

    protected LMARefreshView mRefreshView;

    private View nativeErrorView;


    private boolean isMiniappMode = false;//是否是小程序模式

    private boolean enableAlertBeforeUnload = false;//在返回的时候是否需要弹框

    private void setOrientationAndNavStyle(ILMAPage lmaPage, String statusBarStyle, String orientation) {
        lmaPage.setNavBarStyle(statusBarStyle);

        // Landscape always hides the status bar. The "custom" style also hides the navigation bar
        // and its filler view.
        if("landscape".equals(orientation)){
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if("custom".equals(statusBarStyle)){
                lmaPage.getNavigationBar().setVisibility(View.GONE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(true);
            }else{
                lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(true);
            }
            // Capsule margins are in dp: 9 top and 14 right in landscape. At density 3.0 that is
            // 27px and 42px.
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
            capsuleLP.setMargins(0,  (int) (9 * density), (int) (14 * density), 0);
            lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
        }else if("auto".equals(orientation)){
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            // Orientation "auto" picks the layout from the current display size. Without an
            // activity the metrics stay 0x0, height > width is false, and the landscape layout is
            // used.
            DisplayMetrics dm = new DisplayMetrics();
            if(getActivity() != null){
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (height > width){
                //竖屏
                if("custom".equals(statusBarStyle)){
                    lmaPage.getNavigationBar().setVisibility(View.GONE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(false);
                    setImmersiveMode(true);
                }else{
                    lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(false);
                }
                float density = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
                // In portrait the capsule sits below the status bar, so its height is added to the
                // 9dp top margin, and the right margin is 0.
                capsuleLP.setMargins(0,  (int) (9 * density) + lmaPage.getBaseLayout().getStatusBarHeight(), (int) (0 * density), 0);
                lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
            } else {
                if("custom".equals(statusBarStyle)){
                    lmaPage.getNavigationBar().setVisibility(View.GONE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(true);
                }else{
                    lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                    lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(true);
                }
                float density = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
                capsuleLP.setMargins(0,  (int) (9 * density), (int) (14 * density), 0);
                lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
            }
        }else{
            lmaPage.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if("custom".equals(statusBarStyle)){
                lmaPage.getNavigationBar().setVisibility(View.GONE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(false);
                setImmersiveMode(true);
            }else{
                lmaPage.getNavigationBar().setVisibility(View.VISIBLE);
                lmaPage.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(false);
            }
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams capsuleLP = (RelativeLayout.LayoutParams) lmaPage.getNavBarControlView().getLayoutParams();
            capsuleLP.setMargins(0,  (int) (9 * density + lmaPage.getBaseLayout().getStatusBarHeight()), (int) (0 * density), 0);
            lmaPage.getNavBarControlView().setLayoutParams(capsuleLP);
        }
    }

    @Override
    public void onInVisible() {
        // Visibility is read before super.onInVisible() so the disappear event reflects whether
        // the page was visible when this call began.
        boolean pageVisible = isPageVisible();
        super.onInVisible();
        // The overlay for this page is hidden even during preload, and before the bridge checks
        // below.
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", false);
        if (!isPreLoad() && mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null && pageVisible){
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageDisappear(mLMAContext.getPageInfo().getId());
            mLMAContext.getContainer().hideVConsole();
        }

        if (!isPreLoad()){
            LMAJSCoreManager.getInstance().setCurrentMultiLoadKey("");
            String topPageId = HybridCore.getInstance().isMiniAppMode() ? HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey).getCurrentPageId() : HybridCore.getInstance().getPageManager().getCurrentPageId();
            // The toast is hidden only when this page is no longer on top of the matching page
            // manager (miniapp or normal), so the page now showing keeps its toast.
            if(TextUtils.isEmpty(topPageId) || !topPageId.equals(mPageId)){
                hideToast();
            }
        }

    }

    /**
     * Returns the cached URL if one exists. Otherwise it composes one from "startPage" and caches
     * it only when the result is not null.
     */
    private String parseUrlfromGmu() {
        if (!TextUtils.isEmpty(mUrl)) {
            return mUrl;
        }
        if (mInputParam == null) {
            return null;
        }
        String startPage = mInputParam.optString("startPage");
        String url = mWebView.composeUrl(startPage, mGmuConfig);
        if (url != null) {
            mUrl = url;
            return url;
        }
        return null;
    }

    /**
     * Empty URLs are ignored and leave mUrl unchanged. reloadCurrentPage relies on this when
     * nothing was ever loaded.
     */
    private void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUrl = url;

        mWebView.loadUrl(mUrl);


    }

    private void setAPPStateListener() {
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
    }

    /**
     * Called from JavaScript off the UI thread, so the back handling is posted to the UI thread.
     */
    @JavascriptInterface
    public void handleBackButtonEvent(final boolean force) {
        if (getActivity() == null) {
            return;
        }
        // The keyboard watcher is created once. When the keyboard closes it returns focus to the
        // WebView so key events reach it again.
        if (keyboardStateWatcher == null){
            keyboardStateWatcher = new SoftKeyboardStateWatcher(getActivity().getWindow().getDecorView(), getActivity());
            keyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeight) {

                }

                @Override
                public void onSoftKeyboardClosed() {
                    if (mWebView != null){
                        mWebView.setFocusableInTouchMode(true);
                        mWebView.requestFocus();
                    }
                }
            });
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isVisible()) {
                    return;
                }
                // force skips both WebView history and the unload alert and goes straight to the
                // header back handling. With no header nothing happens.
                if (force) {

                    if(getHeader() != null){
                        LMAFragment.this.super$onBackButtonClicked(getHeader().getBackBtn());
                    }
                } else {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else if (enableAlertBeforeUnload) {
                        showBackAlertDialog();//提示要不要退出
                    } else if (getHeader() != null) {
                        LMAFragment.this.super$onBackButtonClicked(getHeader().getBackBtn());
                    }
                }
            }
        });

    }

    @JavascriptInterface
    public void reloadCurrentPage() {
        if (mWebView != null) {
            // Posted through the WebView because this JavaScript interface method is not called on
            // the UI thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(mUrl);
                }
            });
        }

    }


    /**
     * The app id takes priority. Without one, a sandbox stream path gives everything from the
     * first "/" after the app folder, slash included. For example, prefix + "abc/p/i.html" gives
     * "/p/i.html". An http(s) start page gives the MD5 of the whole URL. optString returns "" for
     * a missing key, so with no id and neither start-page form, the result is "", not "multiload".
     */
    private String generateMiniMultiloadKey() {
        if (mInputParam == null) {
            return "multiload";
        }
        String result = "multiload";
        try {
            //使用appid作为key
            result = mInputParam.optString("id");
            if (TextUtils.isEmpty(result)) {
                String startPage = mInputParam.optString("startPage");
                String prefix = GmuUtils.getSandBoxPathNoSlash() + "/stream/";
                if (startPage.contains(prefix)) {
                    String path = startPage.substring(prefix.length(), startPage.length());
                    int initialLength = path.indexOf("/");
                    if (initialLength > 0) {
                        result = path.substring(initialLength);
                    }
                }else if (startPage.startsWith("http://") || startPage.startsWith("https://")){
                    //微应用可能没有id，使用url的md5
                    result =  MD5Utils.getInstance().getStringMD5(startPage);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same id / stream-path rule as generateMiniMultiloadKey, but with no URL-hash fallback. The
     * result is "" when neither applies.
     */
    private String praseMPKey() {
        if (mInputParam == null) {
            return "";
        }
        String result = "";
        try {
            //使用appid作为key
            result = mInputParam.optString("id");
            if(TextUtils.isEmpty(result)){
                String startPage = mInputParam.optString("startPage");
                String prefix = GmuUtils.getSandBoxPathNoSlash() + "/stream/";
                if(startPage.contains(prefix)){
                    String path = startPage.substring(prefix.length(), startPage.length());
                    int initialLength = path.indexOf("/");
                    if (initialLength > 0) {
                        result = path.substring(initialLength);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据url生成multiload key的md5
     */
    private String generateMultiloadKey(String url) {
        String result = "multiload";
        try {
            if(url.startsWith("file://")){
                String[] arr = url.substring(7).split("/");
                if (arr != null && arr.length > 9) {
                    mOfflineWidgetId = arr[7];
                    result = arr[7]+".vhost.light.com/";
                    for (int i = 9; i < arr.length; i++) {
                        if(arr[i].contains(".js")){
                            if(arr[i].contains("#")){
                                result += arr[i].substring(0,  arr[i].indexOf("#"));
                            }else{
                                result += arr[i];
                            }
                            break;
                        }
                        result += (arr[i] + "/");
                    }
                }
            }else{
                // Every "#" is removed, not just the fragment, so two URLs that differ only in
                // where a "#" falls produce the same key.
                url = url.contains("#") ? url.replaceAll("#", "") : url;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.length() > 8) {
                        int k = url.indexOf("/", 8);
                        if (k > 0) {
                            result = url.substring(0, k);
                        }
                    }
                }else if(url.indexOf(".vhost.light.com") > 0){
                    // Virtual-host URLs are keyed up to and including the first ".js". For
                    // example, "w.vhost.light.com/p/app.js?x" becomes
                    // "w.vhost.light.com/p/app.js".
                    int knumber = url.indexOf(".js");
                    if(knumber > 0){
                        result = url.substring(0,knumber + 3);
                    }
                }
            }
            result = MD5Utils.getInstance().getStringMD5(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * In miniapp mode with an app id, "path" is used as given. Otherwise the sub path is derived
     * from the start page.
     */
    private String getSubPagePath(){
        String subPath = "";
        if(mInputParam != null){
            if (isMiniappMode){
                if (!TextUtils.isEmpty(mInputParam.optString("id"))){
                    //有id时直接返回path
                    subPath = mInputParam.optString("path");
                }else {
                    subPath = LMAJSCoreManager.getInstance().getSubPagePath(mInputParam.optString("startPage"));
                }
            }else {
                subPath = LMAJSCoreManager.getInstance().getSubPagePath(mInputParam.optString("startPage"));
            }
        }
        return subPath;
    }

    /**
     * A nested WebView in child 0 gets the first chance to go back. A missing WebView forces the
     * back action because there is no history to consult.
     */
    @Override
    public void onBackButtonClicked(View view) {
        if(mWebView != null){
            int childCount = mWebView.getChildCount();
            if(mWebView.getChildAt(0) instanceof IWebviewInterface){
                IWebviewInterface iWebviewInterface = (IWebviewInterface) mWebView.getChildAt(0);
                if (childCount >= 1 && iWebviewInterface != null && iWebviewInterface.canGoBack()) {
                    iWebviewInterface.goBack();
                } else {
                    handleBackButtonEvent(false);
                }
            }else {
                handleBackButtonEvent(false);
            }
        }else {
            handleBackButtonEvent(true);
        }



    }

    public void reload_MiniAPPJs() {
        if(getErrorView() != null){
            getErrorView().setVisibility(View.GONE);
        }
        // mInputParam is dereferenced without a null check, so this must not be called before
        // input parameters are set.
        String startPage = mInputParam.optString("startPage");
        String widgetId = GmuOfflinePackManager.getInstance().getVirtualDomain(startPage);
        IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
        // The offline request is skipped when there is no virtual domain, no update manager, or
        // the pack is not synchronised. In that case the JS core is rebuilt locally from the
        // current root path.
        if(TextUtils.isEmpty(widgetId) || offlineUpdateManager == null || !offlineUpdateManager.isSyncPack(widgetId)){
            //没有配置更新或者该更新跟小程序无关
            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
            LogUtils.d("HSLight","点击刷新,rootPath ="+rootPath);
            // A remote root path always reloads the UI. A local one shows the error view when no
            // bundle JS is available after init.
            if (rootPath.startsWith("http://") || rootPath.startsWith("https://")){
                bridgeNotLoad = true;
                shouldLoadBundleJs = true;
                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                showMiniAppUi();
            }else {
                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                if(LMAJSCoreManager.getInstance().getBundleJS(mMultiLoadKey) == null){
                    showErrorView();
                }else {
                    nativeErrorView = null;
                    errorView = null;
                    bridgeNotLoad = true;
                    shouldLoadBundleJs = true;
                    showMiniAppUi();
                }
            }

            return;
        }

        if(getActivity() != null){
            showLoadingView();
            offlineUpdateManager.requestOfflineData(LMAFragment.this, widgetId, new IOfflineUpdateManager.Callback() {
                @Override
                public void result(OfflineResultData offlineResultData) {
                    if(getLoadingView() != null){
                        getLoadingView().setVisibility(View.GONE);
                        if(mRefreshView != null && isMiniappMode){
                            mRefreshView.enablePullDown(true);
                        }
                    }
                    // Code 1000 continues the load and 1001 shows the error view. Any other code
                    // only hides the loading view.
                    if(offlineResultData.getErrorCode() == 1000){
                        // Everything below runs only when no bridge is held yet, so a refresh with
                        // a live bridge just hides the loading view.
                        if(mBridge == null){
                            String offlineVersion = mOfflineVersion;
                            //优先使用远端的版本号判断
                            if(!TextUtils.isEmpty(mOfflineWidgetId) && GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null){
                                String jsonData = (String) GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get(mOfflineWidgetId+".vhost.light.com");
                                if(!TextUtils.isEmpty(jsonData)){
                                    try {
                                        JSONObject jsonObject = new JSONObject(jsonData);
                                        offlineVersion = jsonObject.optString("version","");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A version change discards the cached container for this start page.
                            // The JS core is disposed only when LMAJSCoreManager says it should
                            // be, and both flags are forced so the bridge and bundle load again.
                            if(!offlineVersion.equals(mOfflineVersion)){
                                mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                if(mBridge != null && getActivity() != null){
                                    LMAContext lmaContext = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                                    if(lmaContext != null){
                                        lmaContext.destroy();
                                    }
                                    //如果消息通道不需要销毁 只destorycontext，不destorybridge
                                    if(LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey)){
                                        mBridge.disposeInstance();
                                        mBridge = null;
                                    }
                                }
                                bridgeNotLoad = true;
                                shouldLoadBundleJs = true;
                                mOfflineVersion = offlineVersion;
                            }
                            // In non-miniapp mode an existing bridge for the key is reused, and
                            // the bundle JS reloads only if the bridge had to be created. Miniapp
                            // mode always initialises a fresh one.
                            if(!isMiniappMode){
                                bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                                shouldLoadBundleJs = bridgeNotLoad;
                                if(bridgeNotLoad){
                                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey,!isMiniappMode);
                                }else{
                                    LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                }
                            }else {
                                mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            }
                            showMiniAppUi();
                            // The page is registered with the bridge and an appear event is sent
                            // only after the UI is shown, so the page id exists in the context
                            // list before the event fires.
                            if(mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null){
                                mBridge.addToContextList(mLMAContext.getPageInfo().getId(),mLMAContext);
                                String currentPath = getSubPagePath();
                                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(currentPath,mLMAContext.getPageInfo().getId());
                            }
                        }
                    }else if(offlineResultData.getErrorCode() == 1001){
                        showErrorView();
                    }
                }
            });
        }

    }



    /**
     * The theme view is preferred, with the GMU default used when the theme provides none.
     */
    private View getDefaultLoadingView(){
        View themeLoading = getThemeLoadingView();
        themeLoading = themeLoading == null ? getGmuLoadingView() : themeLoading;
        return themeLoading;
    }

    private View getDefaultErrorView(){
        View themeError = getThemeErrorView();
        themeError = themeError == null ? getDefaultErrorWebPage() : themeError;
        return themeError;
    }

}
