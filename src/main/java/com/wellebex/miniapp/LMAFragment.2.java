package com.wellebex.miniapp;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.manager.GmuCookieFactory;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.manager.LMASubPackManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMARefreshView;
import com.wellebex.update.GmuOfflinePackManager;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAFragment extends PageBaseFragment {

    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER+"stream";
    private ILMAJSBridge mBridge;
    protected LMAContext mLMAContext;
    protected LMARefreshView mRefreshView;
    protected IWebviewInterface mWebView;
    private String mUrl = null;
    protected String mMultiLoadKey;
    private String mOfflineWidgetId = "";//离线包id，用于获取离线包路径
    private String mOfflineVersion = "";
    private boolean bridgeNotLoad = true;
    private boolean shouldLoadBundleJs = true;
    private boolean isMiniappMode = false;
    private View loadingView;
    private boolean enablePullDownRefresh = false;

    private boolean isInMain = false;

    private LmaManager lmaManager;

    {
        mMultiLoadKey = "multiload";
    }

    private void loadLightWeb() {
        String path = mInputParam.optString("startPage");
        String mPartType;

        if (path.startsWith("http://") || path.startsWith("https://")) {
            // startPage 为 url 时直接加载
            if (bridgeNotLoad) {
                initRemotePackage();
            } else {
                // setCurrentMultiLoadMode must be called before getBridge so the lookup uses the
                // mode of this fragment.
                LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                showMiniAppUi();
            }

        } else {
            mPartType = GmuOfflinePackManager.getInstance().getVirtualDomain(path);
            final IOfflineUpdateManager offlineUpdateManager = GmuManager.getInstance().getOfflineUpdateManager();
            if (TextUtils.isEmpty(mPartType) || offlineUpdateManager == null || !offlineUpdateManager.isSyncPack(mPartType)) {
                //startPage 为离线包资源相对路径
                LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                String vhostUrl = LMAJSCoreManager.getInstance().getOfflinePath(mOfflineWidgetId);
                String oldPath = LMAJSCoreManager.getInstance().getRootPath(mMultiLoadKey);
                LogUtils.d("HSLight", "vhostUrl = " + vhostUrl);
                LogUtils.d("HSLight", "oldPath = " + oldPath);
                //从离线包路径中解析版本号
                Uri uri = Uri.parse(vhostUrl);
                // StreamDirectory is matched without its first character, so the check holds
                // whether or not vhostUrl carries the leading separator.
                if (vhostUrl.contains(StreamDirectory.substring(1))) {
                    int index = vhostUrl.indexOf("stream/");
                    String afterStream = vhostUrl.substring(index);
                    String[] parts = afterStream.split("/");
                    // The version is the second segment after "stream/":
                    // "stream/<x>/<version>/..." splits to ["stream", "<x>", "<version>", ...];
                    // fewer than three segments throws ArrayIndexOutOfBoundsException.
                    mOfflineVersion = parts[2];
                } else if (vhostUrl.contains("fallback.qinglight.com") || vhostUrl.contains("fallback.lightyy.com") || vhostUrl.contains("fallback")) {
                    String absPath = uri.getPath();
                    // getHost() is null for a local file path or a scheme-less string, so this
                    // branch assumes vhostUrl has a host.
                    if (uri.getHost().contains("fallback")) {
                        // With a host containing "fallback" the path starts with "/", so split
                        // gives an empty first element and index 3 is the third path segment;
                        // anything after the first "_" is dropped, e.g. "2.1.0_5" becomes "2.1.0".
                        String version = absPath.split("/")[3];
                        mOfflineVersion = version.contains("_") ? version.substring(0, version.indexOf("_")) : version;
                    } else if (absPath.contains("fallback")) {
                        int index = absPath.indexOf("fallback");
                        String afterStream = absPath.substring(index);
                        String[] parts = afterStream.split("/");
                        // Counted from "fallback", index 3 is the third segment after it; a
                        // shorter path throws here.
                        String version = parts[3];
                        mOfflineVersion = version.contains("_") ? version.substring(0, version.indexOf("_")) : version;
                    }
                }
                //判断当前离线包地址是否为新的离线包
                if (!vhostUrl.equals(oldPath)) {
                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                    if (mBridge != null) {
                        LMAContext webContainer = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                        if (webContainer != null) {
                            //先销毁缓存的webview容器
                            webContainer.destroy();
                        }
                        boolean needDestoryJsCore = LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey);
                        if (needDestoryJsCore) {
                            LogUtils.d("HSLight", "需要销毁jscore");
                            mBridge.disposeInstance();
                            LMAJSCoreManager.getInstance().removeMultiLoadItemByid(mMultiLoadKey);
                        }
                    }
                    // Re-read after the possible dispose, so a bridge that survived is reused and
                    // only a missing one is created.
                    bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                    if (bridgeNotLoad) {
                        boolean needAdd = LMAJSCoreManager.getInstance().needAddToLoadList(mMultiLoadKey);
                        if (needAdd) {
                            LMAJSCoreManager.getInstance().addMultiLoadItem(mMultiLoadKey, mOfflineWidgetId, path);
                        }
                        // A remote package address goes through initRemotePackage; a local path
                        // builds the bridge in place.
                        if (vhostUrl.startsWith("http://") || vhostUrl.startsWith("https://")) {
                            initRemotePackage();
                        } else {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            showMiniAppUi();
                        }
                    } else {
                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        showMiniAppUi();
                    }
                } else {
                    //当前请求的地址和原始地址一样
                    if (bridgeNotLoad) {
                        if (vhostUrl.startsWith("http://") || vhostUrl.startsWith("https://")) {
                            initRemotePackage();
                        } else {
                            mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                            showMiniAppUi();
                        }
                    } else {
                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                        showMiniAppUi();
                    }
                }
            } else if (getActivity() != null) {
                //同步包请求逻辑
                offlineUpdateManager.requestOfflineData(this, mPartType, new IOfflineUpdateManager.Callback() {
                    @Override
                    public void result(OfflineResultData data) {
                        if (getLoadingView() != null) {
                            getLoadingView().setVisibility(View.GONE);
                            if (mRefreshView != null && isMiniappMode) {
                                mRefreshView.enablePullDown(true);
                            }
                        }
                        // Error code 1001 shows the error view; 1000 continues loading; any other
                        // code leaves the page untouched.
                        if (data.getErrorCode() == 1001) {
                            showErrorView();
                        } else if (data.getErrorCode() == 1000) {
                            // Runs only when no bridge was set up yet, so a repeated callback does
                            // not rebuild the page.
                            if (mBridge == null) {
                                String offlineVersion = mOfflineVersion;
                                //动态获取版本号
                                if (!TextUtils.isEmpty(mOfflineWidgetId) && GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap() != null) {
                                    // The version is read from the current offline widget map
                                    // under "<id>.vhost.light.com"; on missing entry or bad JSON
                                    // the version parsed from the path is kept, and a missing
                                    // "version" key yields "".
                                    String offWidgetStr = (String) GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get(mOfflineWidgetId + ".vhost.light.com");
                                    if (!TextUtils.isEmpty(offWidgetStr)) {
                                        JSONObject jsonObject;
                                        try {
                                            jsonObject = new JSONObject(offWidgetStr);
                                            offlineVersion = jsonObject.optString("version", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // A changed version drops the cached container and possibly the JS
                                // core, and forces the bridge and bundle JS to load again.
                                if (!offlineVersion.equals(mOfflineVersion)) {
                                    mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                    if (mBridge != null && getActivity() != null) {
                                        LMAContext webContainer = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
                                        if (webContainer != null) {
                                            webContainer.destroy();
                                        }
                                        boolean needDestoryJsCore = LMAJSCoreManager.getInstance().needDestoryJSCore(mMultiLoadKey);
                                        if (needDestoryJsCore) {
                                            mBridge.disposeInstance();
                                            mBridge = null;
                                        }
                                    }
                                    bridgeNotLoad = true;
                                    shouldLoadBundleJs = true;
                                    mOfflineVersion = offlineVersion;
                                }
                                // In miniapp mode mBridge is not set here, so showMiniAppUi below
                                // depends on it having been set earlier.
                                if (!isMiniappMode) {
                                    bridgeNotLoad = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey) == null;
                                    shouldLoadBundleJs = bridgeNotLoad;
                                    if (bridgeNotLoad) {
                                        mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMultiLoadKey, !isMiniappMode);
                                    } else {
                                        LMAJSCoreManager.getInstance().setCurrentMultiLoadMode(!isMiniappMode);
                                        mBridge = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey);
                                    }
                                }
                                showMiniAppUi();
                                // Registers the page with the bridge and sends the appear event,
                                // since the page became ready after the asynchronous result.
                                if (mBridge != null && mLMAContext != null && mLMAContext.getPageInfo() != null) {
                                    mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
                                    String pagePath = getSubPagePath();
                                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey).sendOnPageAppear(pagePath, mLMAContext.getPageInfo().getId());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the page for the current bridge; mBridge must not be null, and mInputParam, lmaManager
     * and mRefreshView are dereferenced without checks on several paths.
     */
    private void showMiniAppUi() {
        if (mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setBaseVersion(mOfflineVersion);
            isInMain = mBridge.getAppInfo().getDynamicConfig().optBoolean("lmainmain", false);
        }
        if (mInputParam != null) {
            LMAJSCoreManager.getInstance().checkBundleJSPath(mMultiLoadKey, mInputParam.optString("startPage"));
        }
        // Any previous context is destroyed first so a reload does not keep two containers for one
        // fragment.
        if (mLMAContext != null) {
            mLMAContext.destroy();
            mLMAContext = null;
        }
        // Outside miniapp mode a cached container for the start page is reused and its page id
        // goes into the template URL.
        if (!isMiniappMode) {
            mLMAContext = LMAContextFactory.getWebViewContainerCache(getActivity(), mInputParam.optString("startPage"));
            if (mLMAContext != null) {
                mWebView = mLMAContext.getContainer().getWebView();
                mUrl = LMAJSCoreManager.getInstance().getTemplateURL(mMultiLoadKey) + "?_pageId=" + mLMAContext.getPageInfo().getId();
            }
        }
        LMAView lmaView = null;
        //取不到缓存容器时使用预加载或新建的webview
        if (mLMAContext == null) {
            // The preloaded webview is used only when one exists, the matched template version is
            // not "1.0.0" and the global plugin JS list is unchanged; otherwise a new view is
            // built.
            if (LmaWebViewCacheHolder.getInstance().isHasPreloadWebview()
                    && !"1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMultiLoadKey))
                    && !lmaManager.globalPluginJsListIsChange()) {
                lmaView = LmaWebViewCacheHolder.getInstance().acquireWebViewInternal(getActivity(), mMultiLoadKey);
                mLMAContext = lmaView.getBindContext();
                mLMAContext.setAppID(mMultiLoadKey);
                mLMAContext.setPageContext(getActivity());
                lmaView.loadVConsoleWithConfig();
            } else {
                // A changed plugin list invalidates the prepared webviews, so they are cleared and
                // the diff reset before a new one is built.
                if (lmaManager.globalPluginJsListIsChange()) {
                    lmaManager.resetDiffJsList();
                    LmaWebViewCacheHolder.getInstance().clearPrepareWebView();
                }
                mLMAContext = new LMAContext();
                mLMAContext.setAppID(mMultiLoadKey);
                mLMAContext.createInstance(getActivity(), null);
                lmaView = new LMAView();
                lmaView.bindLiteAppContext(mLMAContext);
                ArrayList<String> jsList = lmaManager.getGlobalPluginJsList();
                for (String js : jsList) {
                    // Each plugin path is inlined inside single quotes; a path containing a quote
                    // breaks the generated script.
                    String evaluateJs = String.format("addJsNative('%s')", js);
                    lmaView.evaluatePluginJavaScript(evaluateJs);
                }
            }
            lmaView.setPageLoadCallback(new LMAView.IPageLoadCallback() {
                @Override
                public void onPageFinished() {
                    // Preparing the next webview is posted to the handler so it runs after the
                    // page-finished callback returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareWebView();
                        }
                    });
                }
            });
            lmaView.setNativeMethod(new LMAView.INativeMethod() {
                @Override
                public void handleBackButtonEventCallBack(String closeWebView) {
                    if ("true".equals(closeWebView)) {
                        handleBackButtonEvent(true);
                    } else {
                        handleBackButtonEvent(false);
                    }
                }

                @Override
                public void reloadCurrentPage() {
                    LMAFragment.this.reloadCurrentPage();
                }
            });
            mWebView = lmaView.getWebView();
            mUrl = LMAJSCoreManager.getInstance().getTemplateURL(mMultiLoadKey) + "?_pageId=" + mPageId;
            LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
            pageDetail.setPath(mUrl);
            pageDetail.setId(mPageId);
            mLMAContext.setPageInfo(pageDetail);
            mLMAContext.setCurPagePath(getSubPagePath());
            String encoding = parseUrlfromGmu();
            if (!TextUtils.isEmpty(encoding)) {
                // A preloaded template is already loaded, so the URL is loaded only when the
                // preload has not finished; nothing loads when parseUrlfromGmu returns empty.
                if (!lmaView.isPreloadTemplateFinish()) {
                    loadUrl(mUrl);
                    LogUtils.d("miniapp_debug", "LmaFragment 加载weburl：" + mUrl);
                }
            }
            //补丁生效
            ArrayList<String> patchList = LMAJSCoreManager.getInstance().getBridge(mMultiLoadKey).queryPatchCache(mPageId);
            if (patchList != null && patchList.size() > 0) {
                for (int i = 0; i < patchList.size(); i++) {
                    lmaView.evaluateJavaScript(patchList.get(i));
                }
            }
            if (getHeader() != null) {
                mLMAContext.setTag("lma_native_title", getHeader().getTitle());
            }
        }
        setAPPStateListener();
        // Pull-down is re-enabled only when the loading view was still visible and refresh is
        // enabled.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            if (mRefreshView != null && enablePullDownRefresh) {
                mRefreshView.enablePullDown(true);
            }
        }
        //将webview的容器view，添加到Fragment的容器中
        if (getContainer() != null && this.mLMAContext != null && this.mLMAContext.getContainer() != null) {
            getContainer().removeAllViews();
            // -1 is MATCH_PARENT for both dimensions, so the container fills the fragment.
            getContainer().addView(this.mLMAContext.getContainer().getView(), new ViewGroup.LayoutParams(-1, -1));
        }

        mLMAContext.setNativePageReady();
        // With sub-packages, CSS and bundle JS load only after the sub-package finishes; code 0
        // means success and the loading toast stays up until then.
        if (isMiniappMode && lmaManager.isSubPackMode()) {
            lmaManager.getLmaSubPackManager().loadSubPackResource(mMultiLoadKey, getSubPagePath(), new LMASubPackManager.CallBack() {
                @Override
                public void onLoadStart() {
                    showToast("加载中", Integer.MAX_VALUE, false, "loading");
                }

                @Override
                public void onLoadFinish(int code, boolean loadSubCss, String loadCssUrl) {
                    hideToast();
                    if (code == 0) {
                        loadCssAndSubAppJs(loadSubCss, loadCssUrl);
                        loadBundlejs();
                    } else {
                        showSubPageLoadError();
                    }
                }
            });
        } else {
            loadCssAndSubAppJs(true, "");
            loadBundlejs();
        }
        //将容器中的webview设置为刷新的view
        mRefreshView.setRealScrollView(mWebView.getInflateView());
        mBridge.addToContextList(mLMAContext.getPageInfo().getId(), mLMAContext);
        //允许cookie
        GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are API 21 settings, so they are set only from
            // Lollipop on.
            mWebView.getWebSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            GmuCookieFactory.getInstance().getCookieManager(mWebView).setAcceptThirdPartyCookies(mWebView, true);
        }
        if (!isMiniappMode) {
            mWebView.requestFocus();
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 处理 硬件后退键
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && KeyEvent.ACTION_UP == event.getAction()) {
                        if (getHeader() != null) {
                            onBackButtonClicked(getHeader().getBackBtn());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Prepares a spare webview with the same plugin scripts and the CSS already loaded, for reuse
     * by the next page.
     */
    private void prepareWebView() {
        ArrayList<String> sourceList = lmaManager.getGlobalPluginJsList();
        ArrayList<String> realList = new ArrayList<>();
        for (String js : sourceList) {
            String evaluateJs = String.format("addJsNative('%s')", js);
            realList.add(evaluateJs);
        }
        LmaWebViewCacheHolder.getInstance().prepareWebView(mMultiLoadKey, realList, mLMAContext.getContainer().getLoadedCssPaths());
    }

}
