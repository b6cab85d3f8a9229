/*
 * Fragment that hosts an H5 page in a LightWebView and exposes native JS-APIs to it.
 * onCreateContentView builds the web view, attaches the clients and a JsBridge object, and loads
 * the start page. A JS call reaches JsBridge.exec on a background thread and is posted to the main
 * thread, where dispatch checks that the page's URL may use the module and then runs GmuJsBridge
 * with a callback tied to the callbackId. The page title, back navigation and web view teardown
 * follow the fragment's lifecycle.
 */
package com.wellebex.webgmu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.LightWebChromeClient;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.plugin.GmuJsBridge;
import com.wellebex.plugin.WellebexJSBridgeCallback;

/**
 * H5 page (gmu://lightweb): shows input param startPage in a LightWebView (a relative one from the
 * local H5 root, see LightWebView.composeUrl). The page's JS calls
 * native JS-APIs through the object "lightjsbridge": exec(action "module.method", callbackId,
 * JSON arguments); the answer comes back as LightJSBridge.callbackFromNative(callbackId, result).
 * Back goes back in the page's history first, then closes the page.
 */
public class WebGMUFragment extends CommonWebFragment {

    /** Name of the bridge object in the page's JS. */
    public static final String JS_BRIDGE_NAME = "lightjsbridge";

    /**
     * Set in onCreateContentView; until then it is null, which dispatch, onBackButtonClicked and
     * onDestroy guard against.
     */
    protected LightWebView mRealWebView;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRealWebView = new LightWebView(getActivity());
        mRealWebView.setWebViewClient(new LightWebViewClient(this));
        mRealWebView.setWebChromeClient(new LightWebChromeClient(this));
        // The bridge is added before any page loads, so the start page's scripts can find it.
        mRealWebView.addJavascriptInterface(new JsBridge(), JS_BRIDGE_NAME);
        // optString with a null default leaves startPage null when the key is missing; with no
        // start page, nothing is loaded.
        String startPage = mInputParam == null ? null : mInputParam.optString("startPage", null);
        if (!TextUtils.isEmpty(startPage)) {
            // composeUrl resolves the start page against the GMU config; the resolved address is
            // what loads.
            mRealWebView.loadUrl(mRealWebView.composeUrl(startPage, mGmuConfig));
        }
        return mRealWebView;
    }

    @Override
    public LightWebView getWebView() {
        return mRealWebView;
    }

    @Override
    public Object onMessage(String message, Object data) {
        // The page's own title is used only inside FragmentWrapperActivity and only when the input
        // gives no title, so a fixed title is never overwritten.
        if ("onReceivedTitle".equals(message) && getActivity() instanceof FragmentWrapperActivity
                && (mInputParam == null || TextUtils.isEmpty(mInputParam.optString("title")))) {
            getHeader().setTitle((String) data);
        }
        return super.onMessage(message, data);
    }

    @Override
    public void onBackButtonClicked(View view) {
        // Back moves through the page's history first and closes the screen only at its first
        // page.
        if (mRealWebView != null && mRealWebView.canGoBack()) {
            mRealWebView.goBack();
        } else {
            super.onBackButtonClicked(view);
        }
    }

    @Override
    public void onDestroy() {
        if (mRealWebView != null) {
            // The web view is destroyed before the super call so the page stops running while the
            // fragment is still intact.
            mRealWebView.destroy();
        }
        super.onDestroy();
    }

    /** A JS-API call of the page, on the main thread: 10005 when the page may not call the module. */
    private void dispatch(String action, final String callbackId, String jsonArgs) {
        // A call that arrives before the view exists, or after it is gone, is dropped.
        if (mRealWebView == null) {
            return;
        }
        // Example: "device.getInfo" gives module "device", "share" stays "share", and a null
        // action gives "".
        String module = action == null ? "" : action.contains(".") ? action.substring(0, action.indexOf('.')) : action;
        // Permission depends on both the page's current URL and the module, so the same call can
        // pass on one page and fail on another.
        if (!JSAPIManager.getInstance().requestAction(mRealWebView.getUrl(), module)) {
            // A refused call still answers its callbackId with the 10005 failure, so the page's
            // pending callback is not left open.
            new WellebexJSBridgeCallback(callbackId, mRealWebView).sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
            return;
        }
        new GmuJsBridge.Builder()
                .setAction(action)
                .setApiJsonParams(jsonArgs)
                .setCommonCallbackCreator(new GmuJsBridge.IPluginCallbackCreator() {
                    @Override
                    public IPluginCallback create() {
                        // Each callback the plugin needs answers the same callbackId on this
                        // fragment's web view.
                        return new WellebexJSBridgeCallback(callbackId, mRealWebView);
                    }
                })
                .addParams("pageid", mPageId)
                .build()
                .exec();
    }

    private class JsBridge {
        /**
         * Created once per bridge; it is used to move every JS call onto the main thread.
         */
        private final Handler mMain = new Handler(Looper.getMainLooper());

        /** Called by the page's JS on the web view's bridge thread. */
        @JavascriptInterface
        public void exec(final String action, final String callbackId, final String jsonArgs) {
            // JavascriptInterface methods run off the main thread, while WebView and fragment
            // calls must run on it, so the call is posted instead of run directly.
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(action, callbackId, jsonArgs);
                }
            });
        }
    }
}
