/*
 * Creates, shows, hides and tracks transparent full-screen web overlays placed over a mini-app
 * page. show derives an overlay id from the page id and has createLightWeb build a context and web
 * view, load the template page and CSS, and add the view to the page's base layout; it then
 * records the id in mOverlays. setVisibility, hide and hideAllOverlay find an overlay through the
 * bridge for a bridge id and that bridge's context list. hide and hideAllOverlay also detach the
 * view, drop the context from the bridge and forget the id. The helper itself is exposed to each
 * overlay page as a JavaScript object.
 */
package com.wellebex.miniapp.manager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAContext;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMAView;
import com.wellebex.miniapp.bean.LMASourceFileData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class LMAOverlayViewHelper {

    private final static String TAG = "LMAOverlay";
    /**
     * Ids are added by show and removed by hide or hideAllOverlay. hideAllOverlay walks only this
     * list, so an overlay whose id is not here is not removed by it.
     */
    private final ArrayList<String> mOverlays = new ArrayList<>();// 保存当前活动的overlay id

    /**
     * 创建并显示overlay页面
     *
     * @param context        外层page的Context
     * @param params         传入的参数
     * @param creationSignal 创建overlay的异步回调信号
     * @return 被显示的Overlay的contextid
     */
    public String show(Context context, JSONObject params, CountDownLatch creationSignal) {
        if (params == null || context == null) {
            return null;
        }
        WeakReference<Context> contextReference = new WeakReference<>(context);
        String lmaBridgeid = params.optString("lmabridgeid");
        String lmaPageid = params.optString("lmaPageid");
        // optString gives an empty string for a missing lmaPageid, so the id is never empty. For
        // lmaPageid "page3" the id is "page3_overlay", the same form createLightWeb compares
        // against the current page.
        String overlayid = lmaPageid + "_overlay";

        createLightWeb(contextReference.get(), lmaBridgeid, overlayid, creationSignal);

        if (!TextUtils.isEmpty(overlayid)) {
            // The id is recorded whether or not createLightWeb actually attached a view.
            mOverlays.add(overlayid);
        }
        return overlayid;
    }

    /**
     * Resolves the web view in two steps, first the bridge by id and then the context by overlay
     * id. It returns null if either one is not registered.
     */
    private IWebviewInterface getOverlayView(String lmaBridgeid, String lightWeb) {
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(lmaBridgeid);
        if (bridge == null) {
            return null;
        }
        LMAContext LMAContext = bridge.getContextByID(lightWeb);
        if (LMAContext == null) {
            return null;
        }
        return LMAContext.getContainer().getWebView();
    }

    /**
     * Only toggles visibility and leaves the context registered. GONE is used rather than
     * INVISIBLE, so the hidden overlay takes no layout space and receives no touches.
     */
    public void setVisibility(String lmaBridgeid, String lightWeb, boolean visibility) {
        IWebviewInterface webView = getOverlayView(lmaBridgeid, lightWeb);
        if (webView == null) {
            return;
        }
        if (visibility) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    public boolean hide(String lmaBridgeid, String lightWeb) {
        IWebviewInterface webView = getOverlayView(lmaBridgeid, lightWeb);
        // Nothing is changed when the overlay cannot be resolved.
        if (webView == null) {
            return false;
        }
        ((ViewGroup) webView.getParent()).removeView(webView.getInflateView());
        // After the view is detached, the context is removed from the bridge and the id is
        // forgotten, so later lookups for this id return null.
        if (!TextUtils.isEmpty(lightWeb)) {
            LMAJSCoreManager.getInstance().getBridge(lmaBridgeid).removeFromContextList(lightWeb);
            mOverlays.remove(lightWeb);
        }
        return true;
    }

    /**
     * Returns false only when no overlay is tracked. Each id is detached if its view resolves, and
     * its context is removed from the bridge even when it does not resolve. The list is cleared in
     * one step after the loop, so the index loop never runs over a shrinking list.
     */
    public boolean hideAllOverlay(String lmaBridgeid) {
        if (mOverlays == null || mOverlays.size() == 0) {
            return false;
        }

        for (int i = 0, length = mOverlays.size(); i < length; i++) {
            String item = mOverlays.get(i);
            IWebviewInterface webView = getOverlayView(lmaBridgeid, item);
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView.getInflateView());
            }

            ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(lmaBridgeid);
            if (bridge != null) {
                bridge.removeFromContextList(item);
            }
        }

        mOverlays.clear();
        return true;
    }

    private void loadUrl(Context context, IWebviewInterface webView, String pagePath) {
        if (TextUtils.isEmpty(pagePath) || context == null) {
            return;
        }

        if (!pagePath.startsWith("file://")) {
            String baseUrl = pagePath.substring(0, pagePath.indexOf("/template.html"));
            String data = GmuUtils.readFileFromAssets(context, "miniapp/template.html");
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(pagePath);
        }
    }

    /**
     * Loads app.miniapp.css under the source root. If the overlay's context carries a
     * "page_subcss_path" tag, that page stylesheet is loaded as well.
     */
    private void loadCss(String lmaBridgeid, String lightWeb, LMAContext LMAContext) {
        String rootCss = "";
        if (LmaManager.getInstance(lmaBridgeid).getLmaSourceFileData() != null) {
            rootCss = LmaManager.getInstance(lmaBridgeid).getLmaSourceFileData().getMiniappSourceRootPath() + "/app.miniapp.css";

        }
        String pageCss = "";

        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(lmaBridgeid);
        if (bridge != null) {
            LMAContext context = bridge.getContextByID(lightWeb);
            Object subCssPath = context.getTag("page_subcss_path");
            if (subCssPath != null) {
                pageCss = (String) subCssPath;
            }
        }

        // Without source file data there is no root path, so no CSS is loaded at all, even when a
        // page stylesheet is set.
        if (!TextUtils.isEmpty(rootCss)) {
            if (!TextUtils.isEmpty(pageCss)) {
                LMAContext.getContainer().loadCss(rootCss, pageCss);
            } else {
                LMAContext.getContainer().loadCss(rootCss);
            }
        }
    }

    /**
     * The context is created from a PageDetail whose path is the template URL plus
     * "?_pageId=<overlay id>". It is then bound to a new LMAView and marked native-ready, and only
     * after that is its web view configured, loaded and styled.
     */
    private void createLightWeb(Context context, String lmaBridgeid, String contextId, CountDownLatch creationSignal) {
        if (context == null || !(context instanceof ILMAPage)) {
            return;
        }

        LMAContext lightWebContext = new LMAContext();
        lightWebContext.setAppID(lmaBridgeid);

        String pagePath = LMAJSCoreManager.getInstance().getTemplateURL(lmaBridgeid) + "?_pageId=" + contextId;
        LMAInfo.PageDetail pageCfgItem = new LMAInfo.PageDetail();
        pageCfgItem.setPath(pagePath);
        pageCfgItem.setId(contextId);
        lightWebContext.createInstance(context, pageCfgItem);

        LMAView lightView = new LMAView();
        lightView.bindLiteAppContext(lightWebContext);
        lightWebContext.setNativePageReady();

        final IWebviewInterface webView = lightView.getWebView();
        // A transparent background keeps the page beneath visible wherever the overlay draws
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Exposes this helper's @JavascriptInterface methods, here only isOverlay, to the overlay
        // page under the name __gmuweb__.
        webView.addJavascriptInterface(this, "__gmuweb__");

        loadUrl(context, webView, pagePath);
        loadCss(lmaBridgeid, contextId, lightWebContext);

        // MATCH_PARENT in both directions makes the overlay cover the whole base layout.
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeid);

        if (pageManager != null) {
            // An overlay belongs to the page whose id plus "_overlay" equals its context id. For
            // example, if the current page is "page2", the overlay "page3_overlay" is added
            // hidden. With no page manager the overlay is always left visible.
            boolean isCurrentPage = (pageManager.getCurrentPageId() + "_overlay").equals(contextId);
            if (!isCurrentPage) {
                webView.setVisibility(View.GONE);
            }
        }

        ((ILMAPage) context).getBaseLayout().addView(webView.getInflateView());

    }

    //overlay页面注入的方法
    @JavascriptInterface
    public boolean isOverlay() {
        // Page scripts can call window.__gmuweb__.isOverlay() and get true inside an overlay.
        return true;
    }

}
