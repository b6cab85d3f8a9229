// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.apache.weex.bridge.JSCallback;
import org.apache.weex.bridge.WXModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One Weex page. This stand-in has no renderer: renderByUrl gives the page its empty root view;
 * the page's modules and global events run as in the engine.
 */
public class WXSDKInstance {
    private final Context mContext;
    private IWXRenderListener mRenderListener;
    private View mRootView;
    private final Map<String, List<JSCallback>> mGlobalEvents = new HashMap<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public View getRootView() {
        return mRootView;
    }

    /** Page width in Weex units. */
    public int getInstanceViewPortWidth() {
        // Fixed at Weex's default of 750; Weex's instance lets setInstanceViewPortWidth change it.
        return 750;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData) {
        // Loads nothing from url and calls the listener at once; Weex calls onViewCreated once the
        // fetched bundle has created its root view.
        mRootView = new FrameLayout(mContext);
        if (mRenderListener != null) {
            mRenderListener.onViewCreated(this, mRootView);
        }
    }

    /** What the page's globalEvent.addEventListener registers. */
    public void addEventListener(String eventName, JSCallback callback) {
        if (!mGlobalEvents.containsKey(eventName)) {
            mGlobalEvents.put(eventName, new ArrayList<JSCallback>());
        }
        mGlobalEvents.get(eventName).add(callback);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<JSCallback> callbacks = mGlobalEvents.get(eventName);
        if (callbacks != null) {
            for (JSCallback callback : callbacks) {
                callback.invokeAndKeepAlive(params);
            }
        }
    }

    public void onActivityDestroy() {
        WXModuleManager.onActivityDestroy(this);
    }
}
