package com.wellebex.miniapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.Interface.IWindowSizeChanged;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.ui.LMARefreshView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAFragment extends PageBaseFragment{
    //小程序解析的JSON存放的地方
    private JSONObject mMiniAppConfig;
    private String jumpUrl;
    protected LMAContext mLMAContext;
    private ILMAJSBridge mBridge;
    protected String mMultiLoadKey = "multiload";
    private boolean bridgeNotLoad = true;
    //多小程序，判断小程序Bridge实例是否已经加载
    private boolean shouldLoadBundleJs = true;
    //bundlejs、maincss是否加载完毕
    private boolean isMiniappMode = false;

    private boolean mHasTabBar =false;
    private boolean mHasStatusBar = false;
    private boolean mHasHeader =false;

    protected LMARefreshView mRefreshView;

    private boolean enablePullDownRefresh = false;
    //标记小程序是否打开下拉刷新功能
    private boolean isDebugMode = false;
    private boolean isFirstRun = true;
    private View loadingView;
    private View errorView;
    private View nativeLoadingView;
    private View nativeErrorView;
    private String mNavBarStyle = "default";
    /*loadingView、errorView并不是始终为空，当主题改变的时候，必须将View删除
     *
     */
    public JSONObject getWindowSize() {
        // With no current activity there is nothing to measure, so the configured size is returned
        // raw with no bar heights subtracted, or 0 x 0 when either value is missing.
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity == null) {
            JSONObject window = new JSONObject();
            try {
                String width = HybridCore.getInstance().readConfig("realwidth");
                String height = HybridCore.getInstance().readConfig("realheight");
                if(!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)){
                    // Integer.valueOf throws on a non-numeric value; the catch then returns
                    // whatever was put so far, which may be an empty object.
                    window.put("height", Integer.valueOf(height));
                    window.put("width", Integer.valueOf(width));
                } else {
                    window.put("height", 0);
                    window.put("width", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return window;
        }
        //使用activity进行判断是否具备状态栏，自定义标题栏高度
        if (isMiniappMode) {
            if("custom".equals(mNavBarStyle)) {
                mHasHeader = false;
                mHasStatusBar = false;
            } else {
                mHasHeader =true;
                mHasStatusBar = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            }
        } else if(!isPreLoad() && isPageVisible()){
            mHasHeader = getHeader() != null && getHeader().getVisibility() != View.GONE;
            // When the activity is not a PageBaseActivity, mHasStatusBar keeps whatever value it
            // had from an earlier call.
            if(activity instanceof PageBaseActivity){
                mHasStatusBar = ((PageBaseActivity) activity).getBaseLayout().getStatusbarContent().getVisibility() != View.GONE;
            }
        }else{
            mHasStatusBar = getDefaultHasStatusBar();
            mHasHeader = getDefaultHasHeader();
        }
        // 状态栏的高度
        int statusHeight = BaseTool.getStatusBarHeight();
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts the status bar height from pixels to dp, rounding to nearest; e.g. 72 px at
        // density 3.0 gives 24 dp, and 73 px at 2.0 gives 37 dp.
        int statusHeightDP = (int) (statusHeight / density + 0.5);
        int width;
        int height;
        // After the first call, a visible page measures the live activity size; the first call, or
        // any call while the page is hidden, prefers the configured size.
        if(!isFirstRun && isPageVisible()){
            int[] windowSize = BaseTool.getValidSize(activity);
            width = windowSize[0];
            height = windowSize[1];
        } else{
            //首次运行或页面不可见时，优先使用配置中的宽高
            String widthString = HybridCore.getInstance().readConfig("realwidth");
            String heightString = HybridCore.getInstance().readConfig("realheight");
            if(!TextUtils.isEmpty(heightString) && !TextUtils.isEmpty(widthString)){
                // Unlike the activity == null branch, a non-numeric configured value here throws
                // out of this method.
                width = Integer.valueOf(widthString);
                height = Integer.valueOf(heightString);
            }else{
                int[] windowSize = BaseTool.getValidSize(HybridCore.getInstance().getCurrentActivity());
                width = windowSize[0];
                height = windowSize[1];
            }
        }
        // Cleared only after the size source has been chosen, so the very first call always goes
        // through the configured path.
        if (isFirstRun) {
            isFirstRun = false;
        }

        float topbarHeight =0;
        float tabHeight = 0;
        float y = 0;
        if (!mHasStatusBar) {
            y = 0;
        } else {
            y = statusHeightDP;
        }

        // Header height is a fixed 47 dp added below the status bar and the tab bar a fixed 57 dp;
        // e.g. portrait with status bar 24 dp, header and tab bar on, a 780 dp tall screen leaves
        // 780 - 71 - 57 = 652 for the window.
        topbarHeight = y + (mHasHeader ? 47 : 0);
        tabHeight = (mHasTabBar ? 57 : 0);

        float windowHeight= height - topbarHeight - tabHeight;
        float windowWidth = width;

        JSONObject result = new JSONObject();
        try {
            result.put("height", windowHeight);
            result.put("width", windowWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * save some param to the config object
     * @param key
     * @param value
     */
    public void save2MiniAppConfig(String key, Object value){
        if(key == null){
            return;
        }
        try {
            String path = getSubPagePath();
            if (mMiniAppConfig == null) {
                mMiniAppConfig = new JSONObject();
            }
            // Replaces a missing, null or non-object "pages" value so getJSONObject below cannot
            // throw.
            if (!mMiniAppConfig.has("pages") || mMiniAppConfig.isNull("pages") || !(mMiniAppConfig.opt("pages") instanceof JSONObject)) {
                mMiniAppConfig.put("pages", new JSONObject());
            }
            JSONObject pages = mMiniAppConfig.getJSONObject("pages");
            // Same guard for the entry of the current sub-page path.
            if (!pages.has(path) || pages.isNull(path) || !(pages.opt(path) instanceof JSONObject)) {
                pages.put(path, new JSONObject());
            }
            JSONObject pathObj = pages.getJSONObject(path);
            switch (key) {
                case "navigationBarTitleText":
                    pathObj.put(key, value);
                    break;
                case "navigationBarBackgroundColor":
                    pathObj.put(key, value);
                    break;
                case "navigationBarTextStyle":
                    pathObj.put(key, value);
                    break;
                case "navigationBar_left_item":
                    pathObj.put(key, value);
                    break;
                case "navigationBar_right_item":
                    pathObj.put(key, value);
                    break;
                case "nav_show_loading":
                    pathObj.put(key, value);
                    break;
                case "backgroundColor":
                    pathObj.put(key, value);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loaded by reflection so this class runs when the preview module is absent; invoke is given
     * the Class object as receiver, which only works if refreshAction is static.
     */
    private void reStartDebugSocket() {
		try {
            Class localClass = Class.forName("com.wellebex.lightview.apppreview.AppPreviewManager");
			Method localMethod = localClass.getMethod("refreshAction");
			localMethod.invoke(localClass);
		} catch (Exception e) {
			// Reflection wraps the real failure in InvocationTargetException, so the cause is
			// logged when present.
			Throwable throwable = e.getCause() != null ? e.getCause() : e;
			throwable.printStackTrace();
            LogUtils.e("HSLight","Throwable" + throwable.toString());
		}
    }
    public void showToast(String title, int duration, boolean mask, String image) {
        String currentPageId;
        if (HybridCore.getInstance().isMiniAppMode()) {
            currentPageId = HybridCore.getInstance().getMiniAppPageManager(mMultiLoadKey)
                    .getCurrentPageId();
        } else {
            currentPageId = HybridCore.getInstance().getPageManager().getCurrentPageId();
        }
        // Toasts are shown only when this fragment's page is the current one in its page manager.
        if (TextUtils.isEmpty(currentPageId) || !currentPageId.equals(mPageId)) {
            //当前页面不是小程序页面
            return;
        }
        Message msg;
        // Pending show requests are dropped so only the latest toast parameters are shown.
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        msg = Message.obtain(mHandler);
        msg.what = 1;
        JSONObject param = new JSONObject();
        try {
            param.put("title", title);
            param.put("duration", duration);
            param.put("mask", mask);
            param.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = param;
        mHandler.sendMessage(msg);
    }
    public void hideToast() {
        // Collapses repeated hide requests into a single pending message.
        if (mHandler.hasMessages(2)) {
            mHandler.removeMessages(2);
        }
        mHandler.sendEmptyMessage(2);
    }
    public void setBackgroundColor(int bgColor) {
        if (mRefreshView != null) {
            mRefreshView.setBGColor(bgColor);
        }
    }

    public void startPullDown() {
        // Pull-down is ignored unless the miniapp has enabled pull-down refresh.
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.startPullDown();
        }
    }

    public void stopPullDown() {
        if (mRefreshView != null && enablePullDownRefresh) {
            mRefreshView.stopPullDown();
        }
    }

    public void showNavbarLoading(boolean show) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                // The flag is stored in the page config before the view changes, so it is kept for
                // this page even if the loading view is absent.
                save2MiniAppConfig("nav_show_loading", show);
                if (show) {
                    navBar.getLoadingView().setVisibility(View.VISIBLE);
                } else {
                    navBar.getLoadingView().setVisibility(View.GONE);
                }
            }
        }
    }

    private void initBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("RELOAD_MINIAPP");
        filter.addAction("MINIAPP_LOAD_ERROR");
        filter.addAction("debugRefresh");
        // Theme switching has its own filter and receiver, separate from the reload and error
        // actions.
        IntentFilter filet = new IntentFilter();
        filet.addAction("SwitchTheme");
        //reload broadcast
        debugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only acts on broadcasts whose bridge id matches this fragment's key and while a
                // bridge is held.
                if ("RELOAD_MINIAPP".equals(intent.getAction())) {
                    String key = intent.getStringExtra("lmabridgeid");
                    if (mMultiLoadKey.equals(key) && mBridge != null) {
                        // If this fragment owns the bridge registered under the key, it is
                        // disposed and a fresh one is created below; otherwise another fragment
                        // owns it.
                        if (mBridge.equals(LMAJSCoreManager.getInstance().getBridge(key))) {
                            mBridge.disposeInstance();
                            mBridge = null;
                            bridgeNotLoad = true;
                            shouldLoadBundleJs = true;
                        } else if(isMiniappMode){
                            // A fragment in miniapp mode that does not own the bridge shares the
                            // existing instance without reloading, and returns early so no new
                            // bridge is created.
                            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                            bridgeNotLoad = false;
                            shouldLoadBundleJs = true;
                            showMiniAppUi();
                            return;
                        }
                        if (bridgeNotLoad) {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                        } else {// multi load
                            LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                            mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        }
                        if(isDebugMode){
                            reStartDebugSocket();
                        }
                        showMiniAppUi();
                    }
                } else if ("MINIAPP_LOAD_ERROR".equals(intent.getAction())) {
                    String key = intent.getStringExtra("lmabridgeid");
                    // key may be null if the extra is missing; the call is made on key so a null
                    // key throws here.
                    if (key.equals(mMultiLoadKey)) {
                        if (getContainer() == null) {
                            return;
                        }
                        View errorView = getErrorView();
                        // The error view may still be attached elsewhere; it is detached first
                        // because a view with a parent cannot be added again.
                        if(errorView.getParent()!=null && errorView.getParent() instanceof ViewGroup){
                            ((ViewGroup)(errorView.getParent())).removeAllViews();
                        }
                        getContainer().removeAllViews();
                        getContainer().addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        errorView.setVisibility(View.VISIBLE);
                        // The bridge is disposed only if it is the instance registered for the
                        // key, so a bridge shared from elsewhere is left alone.
                        if (mBridge != null && mBridge.equals(LMAJSCoreManager.getInstance().getBridge(key))) {
                            mBridge.disposeInstance();
                            mBridge = null;
                        }
                    }
                } else if ("debugRefresh".equals(intent.getAction())) {
                    // A debug refresh keeps the current bridge and only reloads the bundle script
                    // and stylesheet.
                    bridgeNotLoad = false;
                    shouldLoadBundleJs = true;
                    loadBundlejs();
                }
            }
        };
        switchThemeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("SwitchTheme".equals(intent.getAction())) {
                    /* 当，插件设置的又不为空，原生为空时，重新赋值
                    *  需要将清空主要应用在此处*/
                    if(nativeLoadingView == null){
                        // A view that was showing is rebuilt at once so the user still sees it
                        // after the switch.
                        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.setVisibility(View.GONE);
                            loadingView = null;
                            showLoadingView();
                        } else {
                            loadingView = null;
                        }
                    }
                    if(nativeErrorView == null) {
                        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
                            errorView.setVisibility(View.GONE);
                            errorView = null;
                            showErrorView();
                        } else {
                            errorView = null;
                        }
                    }
                }
            }
        };
        // Both receivers are registered on the local broadcast manager, so only broadcasts sent
        // in-process through it reach them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(debugReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(switchThemeReceiver, filet);
    }

    public BroadcastReceiver debugReceiver = null;
    public BroadcastReceiver switchThemeReceiver = null;
    private void initRemotePackage(){
        // File-mode miniapps load from local files, so only remote mode fetches the manifest.
        if (isMiniappMode) {// if the miniapp filemode ,don't need load remote package.
            return;
        }
        // Switches the core manager into multi-load mode before the root path is read for this
        // key.
        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(true);
        String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
        String urlPath = rootPath + "manifest.json";
        // Joins with a slash only when the root path lacks a trailing one.
        if (!rootPath.endsWith("/")) {
            urlPath = rootPath + "/" + "manifest.json";
        }
        LMAJSCoreManager.getInstance().getWebFileContent(urlPath, new LMAJSCoreManager.WebDataCallback() {
            @Override
            public void onResult(int result, String content) {
                // 1 is the success result; any other result shows the error view.
                if (result == 1) {
                    //初始化manifest文件内容，版本和地址、templateversion
                    try {
                        JSONObject manifestObject = new JSONObject(content);
                        LMAInfo appinfo = new LMAInfo();
                        String version = manifestObject.optString("version");
                        appinfo.setVersion(version);
                        //远程包也可定制从何处获取 bundle.js 和 main.css
                        String bundlejsPath = manifestObject.optString("bundleJS");
                        String maincssPath = manifestObject.optString("bundleCSS");
                        // Missing bundle and stylesheet paths fall back to the default app file
                        // names, and a missing template version to 1.0.0.
                        if (TextUtils.isEmpty(bundlejsPath)) {
                            bundlejsPath = "/app.miniapp.js";
                        }
                        if (TextUtils.isEmpty(maincssPath)) {
                            maincssPath = "/app.miniapp.css";
                        }
                        appinfo.setBundlejsPath(bundlejsPath);
                        appinfo.setMaincssPath(maincssPath);
                        String templateVersion = manifestObject.optString("templateVersion");
                        if (TextUtils.isEmpty(templateVersion)) {
                            templateVersion = "1.0.0";
                        }
                        appinfo.setTemplateVersion(templateVersion);
                        LMATemplateManager.getInstance().putAppInfo(mMultiLoadKey, appinfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when the manifest failed to parse; then no app info is stored for
                    // this key.
                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                    showMiniAppUi();
                } else {
                    showErrorView();
                }
            }
        });
    }
    private void addNavBarBtn(String which, String buttonId, String url) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                if (TextUtils.isEmpty(url)) {
                    navBar.setNavBarBtn(which, buttonId, null);
                } else {
                    try {
                        if (url.startsWith("base64://")) {
                            Bitmap bitmap = ImageTool.base64ToBitmap(url.substring(9));
                            navBar.setNavBarBtn(which, buttonId, bitmap);
                        } else if (url.startsWith("http://") || url.startsWith("https://")) {
                            setRemoteIcon(navBar, which, url, buttonId);
                        } else {
                            // Any other value names a bundled icon under the gmu_icon asset folder
                            // with a .png suffix; a missing asset throws IOException, which leaves
                            // the button unchanged.
                            InputStream f =
                                    HybridCore.getInstance()
                                            .getContext()
                                            .getAssets()
                                            .open(String.format(
                                                    GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png",
                                                    url));
                            if (f == null) {
                                navBar.setNavBarBtn(which, buttonId, null);
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeStream(f);
                                navBar.setNavBarBtn(which, buttonId, bitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setRemoteIcon(final LMANavBarLayout header, final String where, final String url, final String buttonId) {
        // The image is fetched off the main thread and applied to the button in onPostExecute on
        // the main thread.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String imgUrl = params[0];
                return ImageTool.getImageFromUrl(imgUrl);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                header.setNavBarBtn(where, buttonId, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void removeNavBarBtn(String which) {
        if (getActivity() instanceof ILMAPage) {
            LMANavBarLayout navBar = ((ILMAPage) getActivity()).getNavigationBar();
            if (navBar != null) {
                // Side names match case-insensitively; any other value is ignored.
                if ("left".equalsIgnoreCase(which)) {
                    navBar.removeLeftButton();
                } else if ("right".equalsIgnoreCase(which)) {
                    navBar.removeRightButton();
                }
            }
        }
    }

    /*-----------------------小程序窗口属性调整------------------------------*/

    @Override
    public void registerInputDisplayAdapter() {
        super.registerInputDisplayAdapter();
        getSoftInputAdapter().setWindowSizeChangedListener(new IWindowSizeChanged() {
            @Override
            public void onChanged(int oldW, int newW) {
                // only the visible page
                if(!isPageVisible()){
                    return;
                }
                int ori = getOrientation(getActivity());
                sendReSizeEvent(ori);
            }
        });
    }

    /**
     * @return 1 for Portrait and 0 for Landscape
     */
    public int getOrientation(Context ctx){
        if(ctx != null){
            if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                return 1;
            }else{
                return 0;
            }
        }
        // With no context, portrait is assumed.
        return 1;
    }

    /**
     * 发送大小变化事件，例如设备旋转或者页面的键盘显示状态改变
     * @param orientation
     */
    public void sendReSizeEvent(int orientation){
        // Any value other than 1 is sent as landscape.
        String orientationStr = orientation == 1 ? "portrait" : "landscape";
        int[] size = getReSizeData(getActivity());
        LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                .sendResize(mPageId, orientationStr, size[0], size[1], size[2], size[3]);
    }

    /**
     *
     * @param activity
     * @return 0:屏幕有效宽度，1：屏幕有效高度，2：小程序窗口宽度，3：小程序窗口高度
     */
    public int[] getReSizeData(Activity activity){
        if(activity != null){
            int[] size = BaseTool.getValidSize(activity);
            JSONObject windowSize = getWindowSize();
            int[] res = new int[4];
            res[0] = size[0];
            res[1] = size[1];
            // Window size values are floats in the JSON; optInt truncates them, e.g. 652.0 becomes
            // 652.
            res[2] = windowSize.optInt("width");
            res[3] = windowSize.optInt("height");
            return res;
        }
        // Without an activity all four sizes are reported as 0.
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public void prepareToClose() {
        // The navigate-back event needs both the bridge and the context, so it is sent before the
        // context is destroyed.
        if (mBridge != null && mLMAContext != null) {
            String path = getSubPagePath();
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendNavigateBack(path, mLMAContext.getPageInfo().getId(), jumpUrl);
        }
        if (mLMAContext != null) {
            mLMAContext.destroy();
            mLMAContext = null;
        }
        // The base close runs last, after the page state above has been released.
        super.prepareToClose();
    }
}
