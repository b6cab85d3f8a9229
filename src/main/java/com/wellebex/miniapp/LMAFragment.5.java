package com.wellebex.miniapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ThemeManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.GmuGifView;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.manager.LMASubPackManager;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMARefreshView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class LMAFragment extends PageBaseFragment {

    protected String mMultiLoadKey = "multiload";

    /** 下拉刷新View **/
    protected LMARefreshView mRefreshView;

    /** Fragment 对应的 LmaManager */
    private LmaManager lmaManager;

    /** LMA loading view **/
    private View loadingView;

    /** LMA error view **/
    private View errorView;

    /** 自己设置的loading View和error View **/
    private View nativeErrorView;
    private View nativeLoadingView;

    /** 二级小程序页面加载失败 View **/
    private View subPackErrorView;

    /** 供错误页调用的 JS 接口 **/
    class MywebviewInterface {
        /**
         * Called from the WebView's JavaScript thread, so the reload is posted to the main looper
         * before it touches the views.
         */
        @JavascriptInterface
        public void reloadCurrentPage() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reload_MiniAPPJs();
                }
            });
        }
    }

    private void showLoadingView() {
        if (getContainer() != null) {
            //显示Loading View
            View loadingView = getLoadingView();
            if (loadingView != null) {
                // A view can have only one parent, so the custom or cached loading view is taken
                // out of its old parent before it is added again.
                if(loadingView.getParent() != null && loadingView.getParent() instanceof ViewGroup) {
                    ((ViewGroup)(loadingView.getParent())).removeAllViews();
                }
                // The container holds only the loading view, since every other child is removed
                // first.
                getContainer().removeAllViews();
                getContainer().addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        //禁用下拉刷新
        if(mRefreshView != null) {
            mRefreshView.enablePullDown(false);
        }
    }

    /**
     * 显示Error View，并广播加载错误。
     */
    private void showErrorView() {
        //禁用下拉刷新
        if(mRefreshView != null) {
            mRefreshView.enablePullDown(false);
        }

        //广播加载错误
        Intent intent = new Intent();
        intent.setAction("MINIAPP_LOAD_ERROR");
        intent.putExtra("lmabridgeid", mMultiLoadKey);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * 显示二级小程序加载失败 View
     */
    private void showSubPageLoadError() {
        if (subPackErrorView == null) {
            // The error view is created once and then only made visible again, so the reload
            // listener is registered a single time.
            subPackErrorView = lmaManager.getLmaSubPackManager().createErrorWebView(getActivity(), new LMASubPackManager.OnReloadListener() {
                @Override
                public void onReloadClick() {
                    // 重新加载资源，并显示加载弹框
                    lmaManager.getLmaSubPackManager().loadSubPackResource(mMultiLoadKey, getSubPagePath(), new LMASubPackManager.CallBack() {
                        @Override
                        public void onLoadStart() {
                            // Integer.MAX_VALUE keeps the toast up until hideToast is called in
                            // onLoadFinish.
                            showToast("加载中", Integer.MAX_VALUE, false, "big_Loading");
                        }
                        @Override
                        public void onLoadFinish(int type, boolean isReborn, String subCssAndJsPath) {
                            hideToast();
                            // Only type 0 counts as success; any other type shows the error view
                            // again.
                            if(type == 0) {
                                hideSubPageErrorView();
                                loadCssAndSubAppJs(isReborn, subCssAndJsPath);
                            }
                            else {
                                showSubPageLoadError();
                            }
                        }
                    });
                }
            });
            // getContainer() is not checked for null here, unlike in showLoadingView.
            getContainer().addView(subPackErrorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else {
            subPackErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏二级小程序加载失败 View
     */
    private void hideSubPageErrorView() {
        // isShown() is false when an ancestor is hidden, so in that case the view keeps its
        // visibility unchanged.
        if(subPackErrorView != null && subPackErrorView.isShown()) {
            subPackErrorView.setVisibility(View.GONE);
        }
    }


    /**
     * 获取根控件Laoding View
     * 优先自定义LoadingView，其次是内置LoadingView。
     */
    private View getLoadingView() {
        // The custom view set through setNativeLoadingView wins, then the cached built-in view;
        // the default is built only once and cached.
        View view = null;
        if(nativeLoadingView != null ) {
            view = nativeLoadingView;
        }
        else if(loadingView != null ) {
            view = loadingView;
        }
        else {
            //使用默认的loading View
            loadingView = getDefaultLoadingView();
            view = loadingView;
        }
        return view;
    }

    /**
     * 默认的错误页面为内置的错误页，
     * 如果客户设置了自己的Error页，就用他们设置的。
     */
    private View getErrorView() {
        // Same order as getLoadingView: custom view first, then the cached built-in view, and the
        // default is built on first use.
        View view = null;
        if(nativeErrorView != null ) {
            view = nativeErrorView;
        }
        else if(errorView != null) {
            view = errorView;
        }
        else {
            //使用默认的error View
            errorView = getDefaultErrorView();
            view = errorView;
        }
        return view;
    }


    /**
     * 获取gmu_icon下面定制的Loading图片
     */
    private View getGmuLoadingView(){
        if(getActivity() == null){
            return null;
        }
        // Returning null here means no loading view; showLoadingView then leaves the container
        // unchanged.
        if(mGmuConfig != null
                && mGmuConfig.getConfig() != null
                && mGmuConfig.getConfig().has("disableShowLoading")
                && "true".equals(mGmuConfig.getConfig().optString("disableShowLoading"))){
            return null;
        }
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        if(mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
            // The sandbox copy of the icon is tried first, and the one bundled in assets is used
            // only when the sandbox file is missing.
            String filepath = GmuUtils.getSandBoxPathNoSlash() + "/gmu/gmu_icon/" + mGmuConfig.getConfig().optString("preload_icon");
            boolean isExist = false;
            File file = new File(filepath);
            if(!file.exists()){
                String inPath = GmuUtils.constructAssetName("gmu/gmu_icon");
                //文件夹在内置文件夹里
                filepath = "file:///android_asset/" + inPath + "/" + mGmuConfig.getConfig().optString("preload_icon");
                isExist = GmuUtils.assetExists(inPath, mGmuConfig.getConfig().optString("preload_icon"));
                if(!isExist){
                    addDefaultAnimationView(relativeLayout);
                    return relativeLayout;
                }
            }
            View imgView;
            RelativeLayout.LayoutParams layoutParams;
            try {
                InputStream is;
                if(filepath.startsWith("file:///android_asset")){
                    is = HybridCore.getInstance().getContext().getAssets().open(filepath.replace("file:///android_asset/", ""));
                }else{
                    is = new FileInputStream(filepath);
                }
                // The check looks for ".gif" anywhere in the lowercased path, not only at the end.
                if(filepath.toLowerCase().contains(".gif")) {
                    // 如果是gif动画格式的图片，这时就通过Gif加载器去实现效果
                    imgView = new GmuGifView(getActivity());
                    layoutParams = ((GmuGifView)imgView).setImage4RelativeLayout(is);
                }
                else {
                   imgView = new ImageView(getActivity());
                    //设置图片，根据直径属性，计算图片缩放比率，然后设置图片。
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int dimen = GmuUtils.dip2px(getActivity(),50);
                    //设置图片宽高
                    if((width < dimen) && (height < dimen)) {
                        layoutParams = new RelativeLayout.LayoutParams(
                                width, height);
                    }
                    else {
                        layoutParams = new RelativeLayout.LayoutParams(
                                dimen, (int)((float)height / width * dimen));
                    }
                }
                // Only the GIF path can produce null params; the view is then added without any
                // centering rule.
                if(layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imgView.setLayoutParams(layoutParams);
                }
                relativeLayout.addView(imgView);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            addDefaultAnimationView(relativeLayout);
        }

        return relativeLayout;
    }

    //设置默认的动画view，用于显示loading状态。
    private void addDefaultAnimationView(RelativeLayout relativeLayout){
        if(getActivity() != null) {
            GmuGifView pro = new GmuGifView(getActivity());
            // 30dp square, converted to pixels using the screen density.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (30 * getResources().getDisplayMetrics().density),
                    (int) (30 * getResources().getDisplayMetrics().density));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            pro.setLayoutParams(params);

            pro.setMovieMovieResourceId(R.drawable.hlma_loading);

            relativeLayout.addView(pro);
        }
    }

    //获取主题路径下定制的Loading图片
    private View getThemeLoadingView(){
        if(getActivity() == null){
            return null;
        }

        boolean disableShowLoad = false;
        try {
            // getString throws JSONException when the value is not a string; that case is treated
            // as "no loading view".
            disableShowLoad =
                mGmuConfig != null
                    && mGmuConfig.getConfig() != null
                    && mGmuConfig.getConfig().has("disableShowLoading")
                    && "true".equals(mGmuConfig.getConfig().getString("disableShowLoading"));
            if (disableShowLoad) {
                return null;
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        View loadingView = null;
        RelativeLayout relativeLayout = null;

        try {
            if (mGmuConfig != null
                            && mGmuConfig.getConfig() != null
                            && mGmuConfig.getConfig().has("preload_icon")) {
                String loadFile = mGmuConfig.getConfig().getString("preload_icon");
                String filepath = ThemeManager.getInstance().getCurrentThemePathWithFileName(loadFile);
                LogUtils.d("HSLight", "获取到的主题loading路径：" + filepath);
                // Returns null when the theme has no such file, so the caller can fall back to
                // another source.
                if(filepath == null || !(new File(filepath).exists())) {
                    return null;
                }

                relativeLayout = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams layoutParams = null;

                try {
                    File file = new File(filepath);
                    InputStream is = new FileInputStream(file);
                    // Unlike getGmuLoadingView, this check is case-sensitive and is made on the
                    // configured name, not on the resolved path.
                    if (loadFile.contains(".gif")) {
                        // 如果是gif动画格式的图片，这时就通过Gif加载器去实现效果
                        loadingView = new GmuGifView(getActivity());
                        layoutParams = ((GmuGifView)loadingView).setImage4RelativeLayout(is);
                    } else {
                        loadingView = new ImageView(getActivity());
                        //设置图片，根据直径属性，计算图片缩放比率，然后设置图片。
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int dimen = GmuUtils.dip2px(getActivity(),50);
                        //设置图片宽高
                        if((width < dimen) && (height < dimen)) {
                            layoutParams = new RelativeLayout.LayoutParams(
                                    width, height);
                        }
                        else {
                            layoutParams = new RelativeLayout.LayoutParams(
                                    dimen, (int)((float)height / width * dimen));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // When decoding fails, layoutParams stays null and the returned layout is empty.
                if (layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    loadingView.setLayoutParams(layoutParams);
                    relativeLayout.addView(loadingView);
                }
            } else {
                // With no preload_icon configured, the built-in 30dp loading animation is used.
                relativeLayout = new RelativeLayout(getActivity());
                final int size = (int) (30 * getResources().getDisplayMetrics().density);
                loadingView = new GmuGifView(getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        size, size);

                ((GmuGifView)loadingView).setMovieMovieResourceId(R.drawable.hlma_loading);

                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);
                relativeLayout.addView(loadingView);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return relativeLayout;
    }

    private View getThemeErrorView() {
        WebView webView =  createWebView();

        //获取主题路径里面特定的文件
        String errorow_filepath = ThemeManager.getInstance().getCurrentThemePathWithFileName("lightweberror.html");
        File errorPage = new File(errorow_filepath);
        LogUtils.d("HSLight", "获取到的Error主题路径:" + errorow_filepath);
        // A missing theme file makes this return null, so the caller has to provide another error
        // view.
        if(!errorPage.exists()) {
            errorow_filepath = null;
        }
        String weberror_html = null;
        if(!TextUtils.isEmpty(errorow_filepath)) {
            weberror_html = GmuUtils.getString(errorow_filepath);
        }
        if (weberror_html != null && weberror_html.length() > 0) {
            int size = weberror_html.length();
            // lastIndexOf returns -1 when the page has no "</html>", and substring(0, -1) then
            // throws StringIndexOutOfBoundsException, so a theme error page must contain a closing
            // html tag.
            int index = weberror_html.lastIndexOf("</html>");
            //在</html>之前注入桥接脚本
            String bodyBridge = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
            // The bridge script goes just before the last "</html>", so it runs as part of the
            // page itself rather than waiting for onPageFinished.
            weberror_html = weberror_html.substring(0, index) + "<script>" + bodyBridge + "</script>"
                    + weberror_html.substring(index, size);
            // The base URL is the theme file's own path, so relative links in the error page
            // resolve against the theme folder.
            webView.loadDataWithBaseURL("file://" + errorow_filepath, weberror_html
                    , "text/html", "charset=UTF-8", null);
        }
        else {
            return null;
        }

        return webView;
    }

    /**
     * Returns null when the fragment is not attached to an activity; getThemeErrorView calls
     * methods on the result without checking it.
     */
    private WebView createWebView() {
        if (getActivity() == null) {
            return null;
        }
        WebView tempWebView = new WebView(getActivity());
        tempWebView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = tempWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // 设置可以访问文件
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        webSetting.setDomStorageEnabled(true); // 增强sessionStorage,localStorage
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSetting.setUseWideViewPort(true);
        // 设置字体缩放比例
        webSetting.setTextZoom(100);
        // 设置默认字符编码
        webSetting.setDefaultTextEncodingName("UTF -8");
        // 缩放操作
        webSetting.setSupportZoom(true); // 支持缩放
        tempWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script returns early when window.LightJSBridge already exists, so running it
                // on every finished page does not create the bridge twice or reset its callbacks.
                String bridgeJs = " (function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";
                // evaluateJavascript exists only from API 19; older versions fall back to loading
                // a "javascript:" URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    tempWebView.evaluateJavascript(bridgeJs, null);
                } else {
                    tempWebView.loadUrl("javascript:" + bridgeJs);
                }
            }
        });


        // The name "callnativemethod" must match window.callnativemethod in the bridge script, or
        // the page's reloadCurrentPage call quietly fails inside its try/catch.
        tempWebView.addJavascriptInterface(new MywebviewInterface(), "callnativemethod");
        return tempWebView;
    }

    public View getNativeErrorView() {
        return nativeErrorView;
    }

    public void setNativeErrorView(View nativeErrorView) {
        this.nativeErrorView = nativeErrorView;
    }

    public View getNativeLoadingView() {
        return nativeLoadingView;
    }

    public void setNativeLoadingView(View nativeLoadingView) {
        this.nativeLoadingView = nativeLoadingView;
    }
}
