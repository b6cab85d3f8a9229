/*
 * Hosts a web page in a webview created by GmuWebViewManager, gives it a JavaScript bridge and
 * passes page titles to the native navigation bar. initWebView must run before loadUrl, getView or
 * getWebView are useful. It builds the webview, registers OverlyWebBridge under the name the
 * injected script calls, and installs clients that inject that script on every page start and
 * finish. Title changes go from the chrome client through getWebTitle to setTitle, which updates
 * the owning page on the main thread. destroy releases the webview and sets the field back to
 * null.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.AbstractWebHistoryItem;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.manager.GmuWebViewManager;
import com.wellebex.gmubase.widget.LightWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONObject;

public class LMAOverlyView {

    private Context mContext;
    private ProgressBar mProgressBar = null;
    private IWebviewInterface mWebView;
    /**
     * Supplies the bridge context, the fallback native title, the page id and the bound mini app
     * id used by setTitle.
     */
    private LMAContext bindContext;

    /**
     * Script run on every page start and finish. The window.gmuJsHasLoad flag makes repeat runs
     * return early, so callbacks and ids survive within one page. call stores the callback under
     * an id such as "hsbcb_1", then "hsbcb_2", and passes the page url, action, id and JSON param
     * to overlyViewBridge.exec. callbackFromNative runs that callback and deletes it unless
     * keepalive is set. The script also forwards the window load event and parent.postMessage
     * calls to the bridge, and runs deviceready handlers at once.
     */
    public static final String WEBVIEW_JSAPI = "(function(){" +
            "var url=window.location.href;" +
            "if(window.gmuJsHasLoad){" +
            "console.log(\"overlyViewBridge,has loaded overlyViewBridge.js!\"+url);return}" +
            "else{" +
            "console.log(\"overlyViewBridge,first load overlyViewBridge.js!\"+url)" +
            "}" +
            "window.gmuJsHasLoad=true;" +
            "window.LightJSBridge={" +
            "call:call," +
            "callbackFromNative:callbackFromNative," +
            "pageShouldBack:pageShouldBack," +
            "};" +
            "var callbacks={};" +
            "var uniqueId=1;" +
            "function call(action,param,callback){" +
            "var callbackId=\"hsbcb_\"+uniqueId++;" +
            "callbacks[callbackId]=callback;" +
            "overlyViewBridge.exec(url,action,callbackId,JSON.stringify(param))" +
            "}" +
            "function callbackFromNative(callbackid,result,keepalive){" +
            "if(callbackid){" +
            "var callback=callbacks[callbackid];" +
            "if(!callback){return}" +
            "callback(result);" +
            "if(!keepalive){delete callbacks[callbackid]}" +
            "}" +
            "}" +
            "function pageShouldBack(){" +
            "return\"true\"" +
            "}" +
            "function _postMessage(message,targetOrigin){" +
            "message=typeof message===\"object\"?message:{};" +
            "overlyViewBridge.onWebViewPostMessage(JSON.stringify(message),JSON.stringify(targetOrigin))" +
            "}" +
            "window.addEventListener(\"load\",function(){" +
            "setTimeout(function(){overlyViewBridge.onWebviewOnLoad()},0)" +
            "});" +
            "setTimeout(()=>{window.parent={postMessage:_postMessage}},0);" +
            "var _document_addEventListener=document.addEventListener;document.addEventListener=function(evt,handler,capture){if(evt.toLowerCase()==\"deviceready\"){if(typeof handler==\"function\"){handler()}}else{_document_addEventListener.call(document,evt,handler,capture)}};document.dispatchEvent(new CustomEvent(\"deviceready\",{}))})();";


    /**
     * Only the context and bindContext are kept; the webview is created later, in initWebView.
     */
    public LMAOverlyView(Context mContext, String color, LMAContext bindContext) {
        this.bindContext = bindContext;
        this.mContext = mContext;
    }

    public IWebviewInterface getWebView() {
        return mWebView;
    }

    /**
     * Valid only between initWebView and destroy; outside that window mWebView is null.
     */
    public View getView() {
        return mWebView.getInflateView();
    }

    /**
     * The webview is detached from its parent before it is stopped and destroyed, and the field is
     * cleared so a second call does nothing.
     */
    public void destroy() {
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mWebView.getInflateView());
            }
            mWebView.stopLoading();
            mWebView.clearCache(false);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * The bridge is added before any url is loaded, so the injected script finds overlyViewBridge
     * on the first page.
     */
    public void initWebView(Context context, Boolean progressEnabled, String color1) {
        mWebView = GmuWebViewManager.getInstance().createWebView(context);

        mWebView.addJavascriptInterface(new OverlyWebBridge(bindContext, mWebView), "overlyViewBridge");
        String ua = mWebView.getWebSettings().getUserAgentString();
        mWebView.getWebSettings().setUserAgentString(getWebUA(ua));
        mWebView.getWebSettings().setJavaScriptEnabled(true);
        mWebView.getWebSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getWebSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // 缓存模式：配置禁用缓存时不用缓存，有网络时默认，无网络时优先缓存
        JSONObject config = GmuManager.getInstance().loadGmuConfig("miniapp").optJSONObject("config");
        // With no config object, no cache mode is set and the webview keeps the mode it was
        // created with.
        if (config != null) {
            if (config.optBoolean("disableWebCache", false)) {
                mWebView.getWebSettings().setCacheMode(2);
            } else if (NetworkManager.getInstance().isNetworkConnected()) {
                mWebView.getWebSettings().setCacheMode(-1);
            } else {
                mWebView.getWebSettings().setCacheMode(1);
            }
        }
        mWebView.setFocusable(true);
        mWebView.setLongClickable(true);

        webViewClient = new CustomWebviewClient();
        mWebView.setWebViewClient(webViewClient);
        // A color string that fails to parse leaves color at 0, and that is the value the chrome
        // client receives.
        int color = 0;
        try {
            color = Color.parseColor(color1);
        } catch (Exception e) {

        }
        // The reported title is not used; getWebTitle reads the current history item again
        // instead.
        mWebView.setWebChromeClient(new CustomWebChromeClient(mWebView, progressEnabled, color) {
            @Override
            public void onReceivedTitle(IWebviewInterface view, String title) {
                getWebTitle();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
    }

    /**
     * The page's own title wins when it is non-empty; otherwise the "lma_native_title" tag of
     * bindContext is used. String.valueOf turns a missing tag into the text "null", which is why
     * that literal is rejected too. With no current history item nothing happens.
     */
    public void getWebTitle() {
        AbstractWebHistoryItem headItem = mWebView.copyWebBackForwardList().getCurrentItem();
        if (headItem != null) {
            String newTitle = headItem.getTitle();
            if (!TextUtils.isEmpty(newTitle)) {
                //如果h5 有title  标题直接取h5的
                setTitle(newTitle);
            } else if (bindContext != null) {
                String nativeTitle = String.valueOf(bindContext.getTag("lma_native_title"));
                if (!TextUtils.isEmpty(nativeTitle) && !nativeTitle.equals("null")) {
                    setTitle(nativeTitle);
                }
            }
        }
    }

    private void setTitle(final String title) {
        // Posted to the main looper so the navigation bar is always touched on the UI thread,
        // whichever thread reported the title.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String pageID = bindContext.getPageInfo().getId();
                String newTitle = title;
                PageManager pageManager;
                // In mini app mode with a bound app id, the page is looked up in that app's
                // PageManager; otherwise the global one is used.
                if (HybridCore.getInstance().isMiniAppMode()) {
                    // 应用：通过小程序ID来查找PageManager管理类
                    String miniAppID = bindContext.getBindAppID();
                    if (!TextUtils.isEmpty(miniAppID)) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(miniAppID);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                } else {
                    // GMU
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                Object page;
                // An empty page id falls back to the current page.
                if (!TextUtils.isEmpty(pageID)) {
                    page = pageManager.getPage(pageID);
                } else {
                    page = pageManager.getCurrentPage();
                }

                // For a fragment, the title is stored under "navigationBarTitleText" in mini app
                // mode or "title" otherwise, and shown only if the container activity has the
                // matching bar type. An activity page always uses the mini app key. Any other page
                // type is left unchanged.
                if (page instanceof LMAFragment) {
                    LMAFragment unityFragment = (LMAFragment) page;
                    FragmentActivity holderActivity = pageManager.getContainerActivity(page);
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        unityFragment.save2MiniAppConfig("navigationBarTitleText", newTitle);
                        if (holderActivity instanceof ILMAPage) {
                            ILMAPage iLMAPage = (ILMAPage) holderActivity;
                            iLMAPage.getNavigationBar().setTitle(newTitle);
                        }
                    } else {
                        unityFragment.save2GmuConfig("title", newTitle);
                        if (holderActivity instanceof PageBaseActivity) {
                            PageBaseActivity pageBaseActivity = (PageBaseActivity) holderActivity;
                            pageBaseActivity.getHeader().setTitle(newTitle);
                        }
                    }
                } else if (page instanceof LMAActivity) {
                    LMAActivity activity = (LMAActivity) page;
                    activity.save2MiniAppConfig("navigationBarTitleText", newTitle);
                    activity.getNavigationBar().setTitle(newTitle);
                }
            }
        });
    }


    /**
     * Keeps http, https and ftp links inside this webview and injects the bridge script on each
     * page start and finish.
     */
    class CustomWebviewClient extends LightWebViewClient {
        public CustomWebviewClient() {
            enableOpenGmu = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request) {
            // request.getUrl is read only on API 21 and above; older devices go straight to the
            // base handling. Example: a url starting with https is loaded here and true is
            // returned, while a tel: url goes to the base class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                LogUtils.d("HJR", "loadUrl:" + url);
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
                        view.loadUrl(url);
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
            LogUtils.d("HJR", "loadUrl:" + url);
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
                    view.loadUrl(url);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
            // Injected at page start as well as at finish; the script's own flag keeps the second
            // run from defining the bridge again on the same page.
            invokeJs(view);
        }

        @Override
        public void onPageFinished(IWebviewInterface view, String url) {
            invokeJs(view);
        }
    }

    /**
     * Turns the activity to landscape while a custom view is shown and back to portrait when it is
     * hidden, only when the webview client reports isVideoRqOrientation.
     */
    class CustomWebChromeClient extends LightWebChromeClient {

        public CustomWebChromeClient(IWebviewInterface webView, boolean progressEnabled, int color1) {
            // Reads the outer mWebView, so it must be constructed after mWebView is assigned, as
            // initWebView does.
            super(webView, progressEnabled, R.drawable.hlma_progressbar_bg, color1, (ViewGroup) mWebView.getInflateView());
        }

        @Override
        public boolean onShowLightCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
            // Orientation changes only when the base class accepted the view, yet true is always
            // returned.
            boolean b = super.onShowLightCustomView(view, callback);

            if (b) {
                if (webViewClient != null && webViewClient.isVideoRqOrientation()) {
                    // 设置全屏后横向
                    HybridCore.getInstance().getPageManager().getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            return true;
        }

        @Override
        public void onGmuHideCustomView() {
            // 退出全屏后竖向
            super.onGmuHideCustomView();
            if (webViewClient != null && webViewClient.isVideoRqOrientation()) {
                HybridCore.getInstance().getPageManager().getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Null until initWebView runs; the chrome client checks for that before reading it.
     */
    private CustomWebviewClient webViewClient;


    private void invokeJs(IWebviewInterface mWebView) {
        LogUtils.d("HJR", "注入JS");
        // evaluateJavascript needs API 19; older devices run the same script through a javascript:
        // url.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(WEBVIEW_JSAPI, (ValueCallback) null);
        } else {
            mWebView.loadUrl("javascript:" + WEBVIEW_JSAPI);
        }
    }

    /**
     * 若 UA 已包含 LightOS/web， 则改成 LightOS/MiniApp/WebView
     */
    private String getWebUA(String ua) {
        // String.replace changes every occurrence of the marker.
        if (ua.contains("LightOS/web")) {
            return ua.replace("LightOS/web", "LightOS/MiniApp/WebView");
        }
        return ua;
    }
}
