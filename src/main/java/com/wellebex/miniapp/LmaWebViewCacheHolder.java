/*
 * Keeps a small stack of LMAView instances that are built ahead of time. prepareWebView builds
 * them when the main queue is idle, and acquireWebViewInternal hands them out, pointing their
 * context at the caller. The singleton reads the mini app GMU config once: acceleratorDisable set
 * to true turns caching off by making the limit 0, and cssAcceleratorDisable set to true stops CSS
 * preloading. When the stack is empty, acquireWebViewInternal builds a view on the spot.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.MessageQueue;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Lm WebView 提前加载，缓存管理
 */
public class LmaWebViewCacheHolder {

    /**
     * Created lazily by the first getInstance call.
     */
    private static LmaWebViewCacheHolder WebViewCacheHolder;

    private Stack<LMAView> lamViewCacheStack;
    /**
     * Limit of 1, so at most one view is built ahead of time unless config sets the limit to 0.
     */
    private final int DEFAULT_CACHED_WEB_VIEW_MAX_NUM = 1;
    private int webViewMaxNum = DEFAULT_CACHED_WEB_VIEW_MAX_NUM;
    private boolean enableCssPreload = true;

    private LmaWebViewCacheHolder() {
        lamViewCacheStack = new Stack();
        JSONObject miniAppGmuConfig = GmuManager.getInstance().loadMiniAppGmuConfig();
        Object acceleratorDisable = JSONUtil.getJsonData(miniAppGmuConfig, "config.acceleratorDisable");
        Object enableCssPreloadGmu = JSONUtil.getJsonData(miniAppGmuConfig, "config.cssAcceleratorDisable");
        if (acceleratorDisable instanceof Boolean && (Boolean) acceleratorDisable) {
            webViewMaxNum = 0;
        }
        if (enableCssPreloadGmu instanceof Boolean && (Boolean) enableCssPreloadGmu) {
            enableCssPreload = false;
        }
    }

    public static LmaWebViewCacheHolder getInstance() {
        if (WebViewCacheHolder == null) {
            WebViewCacheHolder = new LmaWebViewCacheHolder();
        }
        return WebViewCacheHolder;
    }

    public void prepareWebView(String id, ArrayList<String> innerJs, String... css) {
        // The size is checked again inside the idle handler because several calls can queue
        // handlers before any runs; without the second check the stack could grow past the limit.
        if (lamViewCacheStack.size() < webViewMaxNum) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    LogUtils.d("LMAWebViewCache", "WebViewCacheStack Size: " + lamViewCacheStack.size());
                    if (lamViewCacheStack.size() < webViewMaxNum) {
                        // The view is built on a MutableContextWrapper around the application
                        // context, so acquireWebViewInternal can later swap in the caller's
                        // context without rebuilding.
                        LMAView webView = createWebView(id, new MutableContextWrapper(HybridCore.getInstance().getContext().getApplicationContext()));
                        if (innerJs.size() > 0) {
                            for (String js : innerJs) {
                                webView.evaluatePluginJavaScript(js);
                            }
                        }
                        if (enableCssPreload) {
                            webView.loadCss(css);
                        }
                        lamViewCacheStack.push(webView);
                    }

                    // Returning false removes the idle handler after one run.
                    return false;
                }
            });
        } else if (lamViewCacheStack.size() > 0 && enableCssPreload){
            lamViewCacheStack.peek().loadCss(css);
        }
    }

    public void clearPrepareWebView() {
        while (lamViewCacheStack.size() > 0) {
            lamViewCacheStack.pop();
        }
    }

    public LMAView acquireWebViewInternal(Context context, String id) {
        if (lamViewCacheStack.isEmpty()) {
            return createWebView(id, context);
        }
        LMAView webView = lamViewCacheStack.pop();
        // The cast relies on cached views having been built by prepareWebView on a
        // MutableContextWrapper.
        MutableContextWrapper outerContext = (MutableContextWrapper) webView.getWebView().getContext();
        outerContext.setBaseContext(context);
        return webView;
    }

    private LMAView createWebView(String id, Context context) {

        LMAContext lmaContext = new LMAContext();
        lmaContext.setAppID(id);
        lmaContext.createInstance(context, null);

        LMAView webView = new LMAView();
        webView.bindLiteAppContext(lmaContext);
        webView.preloadTemplate();

        return webView;
    }

    /**
     * Same as createWebView but without preloadTemplate.
     */
    public LMAView createNewWebView(String id, Context context) {
        LMAContext lmaContext = new LMAContext();
        lmaContext.setAppID(id);
        lmaContext.createInstance(context, null);
        LMAView webView = new LMAView();
        webView.bindLiteAppContext(lmaContext);

        return webView;
    }

    public boolean isHasPreloadWebview() {
        // Checks the bottom view; with a limit of one this is the only cached view. It counts only
        // after its template preload has finished.
        return lamViewCacheStack.size() > 0 && lamViewCacheStack.get(0).isPreloadTemplateFinish();
    }
}
