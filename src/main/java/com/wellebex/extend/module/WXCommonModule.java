/*
 * JS-callable page helpers for the hosting activity: overriding the back button, hiding the soft
 * keyboard, reporting the navigation bar height and watching the root view's size.
 * setRootViewResizeListener must run before any resize is reported. It records the current root
 * view size and registers the module as a global layout listener. From then on, onGlobalLayout
 * compares each new width with the stored one and fires a rootViewResize global event.
 * onActivityDestroy removes that listener. The back-button and keyboard helpers act only when the
 * instance context is the matching activity type and otherwise do nothing.
 */
package com.wellebex.extend.module;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.utils.WXViewUtils;

public class WXCommonModule extends WXModule implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Root view size in pixels as last seen; only the width decides whether a layout pass is
     * reported.
     */
    private float mLayerWidth = 0;
    private float mLayerHeight = 0;
    /**
     * Set once the layout listener is registered, so repeated calls do not add it twice.
     */
    private boolean listenerAdded = false;

    @JSMethod()
    public void setPageBackPressed(final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof FragmentWrapperActivity) {
            final FragmentWrapperActivity activity = (FragmentWrapperActivity) mWXSDKInstance.getContext();
            // With no JS callback, a back press falls through to the normal onBackPressed. With a
            // callback, JS is only notified and the page stays open. invokeAndKeepAlive lets every
            // later press reach the same callback.
            activity.setBackButtonClickListener(new PageBaseActivity.IBackButtonClick() {
                @Override
                public void onClick() {
                    if (callback == null){
                        activity.onBackPressed();
                    }else{
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("success", true);
                        result.put("result", "ok");
                        callback.invokeAndKeepAlive(result);
                    }
                }
            });
        }
    }

    @JSMethod(uiThread = false)
    public void hideKeyboard() {
        if (mWXSDKInstance.getContext() instanceof PageBaseActivity) {
            final PageBaseActivity activity = (PageBaseActivity) mWXSDKInstance.getContext();
            // called on the JS thread; the page's window is the UI thread's
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getSoftInputAdapter().hideSoftInputWindow();
                }
            });
        }
    }

    @JSMethod(uiThread = false)
    public boolean isIPhoneX(){
        return false;
    }

    @JSMethod(uiThread = false)
    public int getNavigationBarHeight() {
        // HUAWEI devices that are not all-screen report 0; every other device gets the measured
        // navigation bar height.
        if("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && !WXViewUtils.isAllScreenDevice()) {
            return 0;
        }

        return GeneralUtil.getNavigationBarHeight(mWXSDKInstance.getContext());
    }

    @JSMethod(uiThread = false)
    public void setRootViewResizeListener() {
        if(listenerAdded){
            return;
        }
        View mWeexRootView = mWXSDKInstance.getRootView();
        if(mWeexRootView != null){
            // The starting size is taken now, so the first layout pass reports only if the width
            // differs from this value.
            mLayerWidth = mWeexRootView.getWidth();
            mLayerHeight = mWeexRootView.getHeight();
            if(mWeexRootView.getViewTreeObserver() != null){
                mWeexRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                listenerAdded = true;
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        View mWeexRootView = mWXSDKInstance.getRootView();
        if(mWeexRootView != null){
            if(mWeexRootView.getViewTreeObserver() != null){
                mWeexRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
        super.onActivityDestroy();
    }

    @Override
    public void onGlobalLayout() {
        View mWeexRootView = mWXSDKInstance.getRootView();
        if(mWeexRootView != null) {
            float w=mWeexRootView.getWidth();
            float h=mWeexRootView.getHeight();
            // only a width change is reported
            if(w != mLayerWidth){
                mLayerWidth = w;
                mLayerHeight = h;
                Map<String, Object> resultMap = new HashMap<String, Object>();
                int viewportWidth = mWXSDKInstance.getInstanceViewPortWidth();
                // Height is converted with getWebPxByWidth as well, so both values use the same
                // viewport-width scale.
                resultMap.put("width", WXViewUtils.getWebPxByWidth(mLayerWidth,viewportWidth));
                resultMap.put("height",WXViewUtils.getWebPxByWidth(mLayerHeight,viewportWidth));
                mWXSDKInstance.fireGlobalEventCallback("rootViewResize",resultMap);
            }
        }
    }
}
