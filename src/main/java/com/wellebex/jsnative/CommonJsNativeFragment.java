/*
 * onCreateContentView creates the Weex instance and an empty frame and starts rendering at once.
 * The frame is filled only when Weex calls back with its root view. onDestroy notifies the
 * instance before the base class unregisters the page.
 */
package com.wellebex.jsnative;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellebex.gmubase.widget.PageBaseFragment;

import org.apache.weex.IWXRenderListener;
import org.apache.weex.WXSDKInstance;

/**
 * Weex (JSNative) page (gmu://jsnative): renders input param startPage (the page's bundle URL),
 * with the input params as its init data, in a WXSDKInstance whose root view fills the page. The
 * page's modules live until the page is destroyed.
 */
public class CommonJsNativeFragment extends PageBaseFragment implements IWXRenderListener {

    protected WXSDKInstance mInstance;
    private FrameLayout mContainer;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(getActivity());
        mInstance = new WXSDKInstance(getActivity());
        mInstance.registerRenderListener(this);
        // With no params or an empty startPage nothing renders and the page stays an empty frame;
        // the page id is passed as the render's page name.
        String startPage = mInputParam == null ? null : mInputParam.optString("startPage", null);
        if (!TextUtils.isEmpty(startPage)) {
            mInstance.renderByUrl(mPageId, startPage, null, mInputParam.toString());
        }
        return mContainer;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Earlier views are cleared so a repeated callback leaves a single root view.
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    @Override
    public void onDestroy() {
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
        super.onDestroy();
    }
}
