/*
 * Binds one mini app page to its bridge, its LMAView container and its page context.
 * createInstance or setPageInfo registers the context in the bridge's context list under the page
 * id, destroy removes it, and setBundle runs the page data as a script on the bridge. getContainer
 * blocks the caller until setContainer supplies a container, and setContainer then evaluates any
 * patch scripts the bridge cached for the page. Events go first to local listeners, which can
 * intercept them, and then to the container of the event's own context.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LMAContext {

    public static final int CONTEXT_TYPE_PAGE = 1;

    /**
     * type is static and mutable, so all instances share it; triggerEvent forwards to a container
     * only when the event context's type equals CONTEXT_TYPE_PAGE.
     */
    public static int type = CONTEXT_TYPE_PAGE;

    private static final String TAG = "LMAContext";
    private boolean mNativePageReady = false;
    private LMAView container;
    private JSONObject bundle;
    private String miniAppID;
    private boolean purged;
    private LMAInfo.PageDetail mPageInfo;
    private String curPagePath;
    Context pageContext;
    String baseVersion;
    public String getBaseVersion() {
        return baseVersion;
    }

    private HashMap<String, Object> attachedTags = new HashMap<>();
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> localListenerMap = new HashMap<>();
    /**
     * Built from the page context's main looper by createInstance or setPageContext; addNewWebPage
     * posts to it, so one of those must run first.
     */
    Handler mainHandler = null;

    public void createInstance(Context pageContext, LMAInfo.PageDetail pageDetail) {
        this.pageContext = pageContext;
        if (pageDetail != null && !TextUtils.isEmpty(pageDetail.getId())) {
            mPageInfo = pageDetail;
            // The bridge is looked up by miniAppID and used without a null check, so setAppID must
            // come first.
            LMAJSCoreManager.getInstance().getBridge(miniAppID).addToContextList(mPageInfo.getId(), this);
        }
        // pageContext must be non-null here, since its main looper backs mainHandler.
        mainHandler = new  Handler(getPageContext().getMainLooper());
    }

    public void setPageContext(Context context) {
        this.pageContext = context;
        mainHandler = new  Handler(getPageContext().getMainLooper());
    }

    public void setAppID(String appid) {
        miniAppID = appid;
    }

    public String getBindAppID() {
        return miniAppID;
    }

    public LMAInfo.PageDetail getPageInfo() {
        return mPageInfo;
    }

    public void setPageInfo(LMAInfo.PageDetail pageDetail) {
        mPageInfo = pageDetail;
        if (pageDetail != null && !TextUtils.isEmpty(pageDetail.getId()) && LMAJSCoreManager.getInstance().getBridge(miniAppID) != null) {
            LMAJSCoreManager.getInstance().getBridge(miniAppID).addToContextList(mPageInfo.getId(), this);
        }
    }

    /**
     * Dispose instance.
     */
    void disposeInstance() {
        // Marking the context purged first stops setBundle from injecting scripts; clearing
        // container on the looper thread queues that step behind work already posted there.
        purge();
        LMAJSCoreManager.getInstance().getBridge(miniAppID).disposeInstance();
        if (getThread() != null) {
            getThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    container = null;
                }
            });
        } else {
            container = null;
        }
    }

    public void registerLocalEventListener(String type, LMAJSCoreEvent.IJSCoreEventListener listener) {
        List<LMAJSCoreEvent.IJSCoreEventListener> listeners;
        // Listeners accumulate per type with no de-duplication, so registering one listener twice
        // makes its onEvent run twice.
        if (!localListenerMap.containsKey(type)) {
            listeners = new ArrayList<LMAJSCoreEvent.IJSCoreEventListener>();
            localListenerMap.put(type, listeners);
        } else {
            listeners = localListenerMap.get(type);
        }
        listeners.add(listener);
    }

    /**
     * Dispatches the event to local listeners and then to the page container.
     *
     * @param event the event
     */
    public void triggerEvent(LMAJSCoreEvent event) {
        List<LMAJSCoreEvent.IJSCoreEventListener> listeners = localListenerMap.get(event.getType());
        if (listeners != null) {
            // The flag starts from the event's existing intercepted state; every listener's
            // interceptEvent runs, even after one returns true. onEvent reaches all listeners only
            // if none intercepts. For example, with two listeners where the second intercepts,
            // neither gets onEvent.
            boolean forward = event.isIntercepted();
            for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                if (listener.interceptEvent(event)) {
                    forward = true;
                }
            }
            event.setIntercepted(forward);
            if (!forward) {
                for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                    listener.onEvent(event);
                }
            }
        }
        // The container step runs whether or not a local listener intercepted, and it targets the
        // event's context, which can differ from this one.
        if (null == event.getContext()) {
            return;
        }
        if (event.getContext().getType() == CONTEXT_TYPE_PAGE) {
            event.getContext().getContainer().onEvent(event);
        }
    }

    public int getType() {
        return type;
    }

    boolean isPurged() {
        return purged;
    }

    /**
     * Purge.
     */
    void purge() {
        purged = true;
    }

    /**
     * Sets tag.
     *
     * @param key   the key
     * @param value the value
     */
    public void setTag(String key, Object value) {
        // Null values are ignored, so setTag(key, null) neither stores nor removes an existing
        // entry.
        if (value == null) {
            return;
        }

        attachedTags.put(key, value);
    }

    /**
     * Gets tag.
     *
     * @param key the key
     * @return the tag
     */
    public Object getTag(String key) {
        return attachedTags.get(key);
    }


    public LMAAppLooperThread getThread() {
        return LMAJSCoreManager.getInstance().getBridge(miniAppID).getThread();
    }

    /**
     * Gets bundle.
     *
     * @return the bundle
     */
    public JSONObject getBundle() {
        return bundle;
    }

    /**
     * Sets bundle.
     *
     * @param bundle the bundle
     * @return the bundle
     */
    public LMAContext setBundle(JSONObject bundle) {
        this.bundle = bundle;
        // After purge, or for a null bundle, the bundle is only stored and no script runs.
        // Example: {"a":1} becomes the script var __page__data={"a":1}; on the bridge.
        if (!purged && bundle != null) {
            LMAJSCoreManager.getInstance().getBridge(miniAppID).executeScript(prepareInjectJSONObject("__page__data", bundle));
        }
        return this;
    }

    public Context getPageContext() {
        return pageContext;
    }

    public static String prepareInjectJSONObject(String var, JSONObject value) {
        StringBuilder stringBuilder = new StringBuilder();

        // var is inserted as given, so it must be a valid JavaScript identifier.
        stringBuilder.append("var ").append(var).append("=").append(value.toString()).append(";");
        Log.v(TAG, ": " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    public LMAView getContainer() {
        // lockSelf repeats the null check under the lock, so a container set between the two
        // checks is not waited on; if none is ever set, the caller blocks.
        if (container == null) {
            Log.v(TAG, "wait:" + System.currentTimeMillis());
            lockSelf(false);
        }
        return container;
    }

    private synchronized void lockSelf(boolean unlock) {
        try {
            if (unlock) {
                notify();
            } else {
                if (container == null) {
                    // A single wait with no loop: any notify on this object returns here, and an
                    // interrupt is logged, after which null can be returned.
                    wait();
                }
            }

        } catch (InterruptedException e) {
            LogUtils.e(TAG, "error lock self", e);
        }

    }

    /**
     * Sets container.
     *
     * @param container the container
     * @return the container
     */
    public LMAContext setContainer(LMAView container) {

        // Assigned before the notify, so a waiter woken by it reads the new container.
        this.container = container;
        // Setting null never notifies, so waiting threads stay blocked.
        if (container != null) {
            Log.v(TAG, "notify:" + System.currentTimeMillis());
            lockSelf(true);
        }
        if (mPageInfo != null && !TextUtils.isEmpty(mPageInfo.getId())) {
            // Patch scripts the bridge cached for this page id are evaluated on the new container
            // in list order.
            ArrayList<String> patchResult = LMAJSCoreManager.getInstance().getBridge(miniAppID).queryPatchCache(mPageInfo.getId());
            if (patchResult != null && patchResult.size() > 0) {
                for (int i = 0; i < patchResult.size(); i++) {
                    container.evaluateJavaScript(patchResult.get(i));
                }
            }
        }
        return this;
    }


    /**
     * 创建页面实例
     *
     * @param context
     * @param pageDetail
     */
    public void createPageInstance(Context context, LMAInfo.PageDetail pageDetail) {
        // Unlike createInstance, this stores neither mPageInfo nor mainHandler, so destroy will
        // not unregister the page and addNewWebPage needs setPageContext first.
        this.pageContext = context;
        if (pageDetail != null && !TextUtils.isEmpty(pageDetail.getId())) {
            LMAJSCoreManager.getInstance().getBridge(miniAppID).addToContextList(pageDetail.getId(), this);
        }
    }

    public void addSinglePage(final String url, final Boolean SHOW_PROGRESS_BAR, final String PROGRESS_BAR_COLOR) {
        // Empty or null URLs stop here; addNewWebPage does no such check.
        if (!TextUtils.isEmpty(url)) {
            addNewWebPage(url, SHOW_PROGRESS_BAR, PROGRESS_BAR_COLOR);
        }
    }

    public void addNewWebPage(final String url, final Boolean SHOW_PROGRESS_BAR, final String PROGRESS_BAR_COLOR) {
        // The overlay is built on the calling thread, but its web view setup and attachment run on
        // the main thread through mainHandler, where getContainer can block until a container is
        // set.
        final LMAOverlyView lmaOverlyView = new LMAOverlyView(getPageContext(), getCurPagePath(), this);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                lmaOverlyView.initWebView(getPageContext(), SHOW_PROGRESS_BAR, PROGRESS_BAR_COLOR);
                lmaOverlyView.loadUrl(url);
                getContainer().setOverlyView(lmaOverlyView);
                getContainer().getWebView().addView(lmaOverlyView.getWebView().getInflateView());
            }
        };
        mainHandler.post(task);
    }


    /**
     * 销毁容器，并移除页面的JS回调和上下文记录
     */
    public void destroy() {
        // The container is torn down first. The JS callback and the context-list entry are removed
        // only for a page with an id, and the list removal is skipped when the bridge no longer
        // exists.
        if (container != null) {
            container.destroy();
        }
        if (mPageInfo != null && !TextUtils.isEmpty(mPageInfo.getId())) {
            LMAJSCoreManager.getInstance().removeJSCallback(mPageInfo.getId());
            if (LMAJSCoreManager.getInstance().getBridge(miniAppID) != null) {
                LMAJSCoreManager.getInstance().getBridge(miniAppID).removeFromContextList(mPageInfo.getId());
            }
        }
    }

    public String getCurPagePath() {
        return curPagePath;
    }

    public void setCurPagePath(String curPagePath) {
        this.curPagePath = curPagePath;
    }

    public boolean isNativePageReady() {
        return mNativePageReady;
    }
    /**
     * One-way flag: nothing here resets it to false.
     */
    public void setNativePageReady() {
        mNativePageReady = true;
    }
}
