/*
 * Turns actions from overlay web pages into GmuJsBridge executions, both for plain web APIs and
 * for mini-app APIs. One shared instance keeps the url, callback id, page id, app info and web
 * view from the latest goToWebBridge or goToMiniBridge call. The dispatch methods and their
 * callback creators read those fields rather than parameters, so each goTo call must come before
 * its dispatch, and a later call overwrites what an earlier one stored.
 * PrivateJSAPI.invokeMiniAppAPI also calls dispathcMini directly, reusing the stored state.
 */
package com.wellebex.miniapp;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.plugin.ClassUtil;
import com.wellebex.plugin.GmuJsBridge;
import com.wellebex.plugin.HSJSCallbackManager;
import com.wellebex.plugin.WellebexJSBridgeCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverlyWebBridgeDispatcher {

    private static final String TAG = "OverlyWebBridgeDispatcher";
    private static OverlyWebBridgeDispatcher mInstance;
    private IWebviewInterface mWebView;
    private String mUrl;
    private String mCallbackId;
    private String mPageId;
    private LMAInfo mAppInfo;

    /**
     * Creates the shared instance on first use. It is synchronized so that concurrent first calls
     * get the same object.
     */
    public static synchronized OverlyWebBridgeDispatcher getInstance(){
        if (mInstance == null) {
            mInstance = new OverlyWebBridgeDispatcher();
        }
        return mInstance;
    }

    public OverlyWebBridgeDispatcher() {

    }

    public void goToWebBridge(String url, final String action, final String callbackId, final String argu, IWebviewInterface webView, LMAInfo appInfo) {
        LogUtils.d("OverlyWebBridge", "url:"+url+",action:"+ action+",callbackId:"+ callbackId+",argu:"+ argu);
        mUrl = url;
        mCallbackId = callbackId;
        mWebView = webView;
        mAppInfo = appInfo;
        dispatchWeb(action, argu);
    }

    public void goToMiniBridge (String action,final String callbackId, final String argu, final String pageId,LMAInfo appInfo ,IWebviewInterface webView) {
        LogUtils.d(TAG, "OverlyWebBridge exec:[pageid=" + pageId + ",action=" + action + ",callbackId=" + callbackId + ",arguments=" + argu + "]");
        mCallbackId = callbackId;
        mPageId = pageId;
        mAppInfo = appInfo;
        mWebView = webView;
        dispathcMini(action, argu);
    }

    /**
     * 处理前端同步或者异步的调用
     *
     * @param action     JS调用方法
     * @param argu       调用参数
     */
    public void dispatchWeb(final String action, final String argu) {
        // The web page id is the web view's tag; it is null when there is no web view, and the
        // cast expects the tag to be a String.
        String lWebPageId = null;
        if (mWebView != null) {
            lWebPageId = (String) mWebView.getTag();
        }
        final String pageId = lWebPageId;

        // mAppInfo must already be set by a goTo call, or this dereference throws.
        final String appID = mAppInfo.getId();

        new GmuJsBridge.Builder()
                .setAction(action)
                .setApiJsonParams(argu)
                .setCallbackId(mCallbackId)
                .setCommonCallbackCreator(new GmuJsBridge.IPluginCallbackCreator() {
                    @Override
                    public IPluginCallback create() {
                        // The builder calls create later, so mCallbackId and mWebView are read at
                        // that time, not when dispatchWeb ran.
                        return new WellebexJSBridgeCallback(mCallbackId, mWebView);
                    }
                })
                .setSpecialCallback(new GmuJsBridge.IPluginCallbackCreator() {
                    @Override
                    public IPluginCallback create() {
                        // The special callback is keyed by the last segment of the action, e.g.
                        // "ui.alert" gives "alert". An action without a dot is used whole, because
                        // lastIndexOf returns -1.
                        String loadMethod = action.substring(action.lastIndexOf(".") + 1);
                        return HSJSCallbackManager.getInstance().getJSCallback(pageId, loadMethod, mCallbackId, mWebView);
                    }
                })
                .addParams("pageid", pageId)
                .addParams("lmabridgeid", appID)
                .build()
                .exec();
    }

    public void dispathcMini(final String action, final String argu){
        ClassUtil.getClassFromName(action);

        if (mAppInfo == null) {
            //找不到appid，没有应用在运行
            return;
        }
        final String bridgeId = mAppInfo.getId();
        // The root path decides below whether stream.fetch carries a whitelist.
        final String url = LMAJSCoreManager.getInstance().getRootPath(bridgeId);

        GmuJsBridge.Builder lJSBridgeBuilder = new GmuJsBridge.Builder()
                .setAction(action)
                .setApiJsonParams(argu)
                .setCallbackId(mCallbackId)
                .setCommonCallbackCreator(new GmuJsBridge.IPluginCallbackCreator() {
                    @Override
                    public IPluginCallback create() {
                        return new WellebexJSBridgeCallback(mCallbackId, mWebView);
                    }
                })
                .addParams("lmabridgeid", bridgeId);

        // lmaPageid is attached only when a page id was stored; PrivateJSAPI.showOverlay reads the
        // page from it.
        if (!TextUtils.isEmpty(mPageId)) {
            lJSBridgeBuilder.addParams("lmaPageid", mPageId);
        }

        //web运行模式下不支持stream.Fetch接口
        if (HybridCore.getInstance().isMiniAppMode()) {
            // The listener adds parameters only for stream.fetch, and is registered only in
            // mini-app mode.
            lJSBridgeBuilder.addSpecialParams("stream.fetch", new GmuJsBridge.ISpecialParamsListener() {
                @Override
                public JSONObject specialParamsCreate() {
                    JSONObject params = new JSONObject();
                    JSONArray serverList = new JSONArray();
                    // A root path starting with http (which includes https) returns a params
                    // object without lma_server_list.
                    boolean bundleIsHttp = (url != null && (url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("http")));
                    //bundle地址为http协议时不附带域名列表
                    if (bundleIsHttp) {
                        JSONArray allServerUrl = new JSONArray();
                        allServerUrl.put("*");
                        return params;
                    }

                    //根据应用id
                    try {
                        // As in PrivateJSAPI.getServerList, only the part after the first
                        // underscore is the stored key.
                        String savaBrigeId = bridgeId;
                        if (savaBrigeId != null && savaBrigeId.contains("_")) {
                            savaBrigeId = savaBrigeId.substring(savaBrigeId.indexOf("_") + 1);
                        }
                        serverList = ServerListManager.getServerList(savaBrigeId);
                    } catch (Exception e) {
                        // On a read error, serverList keeps the empty array made above, so an
                        // empty list is sent. Only a null return, meaning no entry for the id,
                        // turns into the wildcard.
                        e.printStackTrace();
                    }

                    //获取不到域名列表时配置全局通配符
                    if (serverList == null) {
                        serverList = new JSONArray();
                        serverList.put("*");
                    }

                    try {
                        params.put("lma_server_list", serverList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return params;
                }
            });
        }

        lJSBridgeBuilder.build().exec();
    }
}
