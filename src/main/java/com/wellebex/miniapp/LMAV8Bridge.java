/*
 * Runs one mini app's JavaScript in a J2V8 runtime that lives on its own looper thread. The
 * constructor starts that thread, posts runtime creation to it, and waits up to one second on a
 * latch. Creation injects native functions into the runtime: console logging, `__base__` (patches,
 * events, native plugins), `hsbridge` (plugin API calls) and the timer functions. Patches are
 * pushed to a page's web container, or cached per page ID until that page is ready. Events go out
 * to page contexts and global listeners. In mini-app mode a multi-process service is bound, and
 * `disposeInstance` tears everything down.
 */
package com.wellebex.miniapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptException;
import com.eclipsesource.v8.utils.MemoryManager;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.manager.LMABridgeEventManager;
import com.wellebex.miniapp.manager.NativePluginHolder;
import com.wellebex.miniapp.manager.NativePluginManager;
import com.wellebex.miniapp.util.V8ParamsReadUtil;
import com.wellebex.plugin.GmuJsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description js执行环境-v8
 */
public class LMAV8Bridge implements ILMAJSBridge {

    /**
     * Log tag shared by every log call here, including the static `SafeCallback`, which has no
     * instance of its own.
     */
    private final static String TAG = "LMAV8Bridge";

    /**
     * Looper thread that owns the V8 runtime. It is created lazily by `getThread`, and every touch
     * of the runtime is posted to its handler, because a J2V8 runtime may only be used on the
     * thread that created it.
     */
    private LMAAppLooperThread thread;
    /**
     * Created on the runtime thread during setup and null until then. Timer messages use the JS
     * callback's `hashCode` as their `what`, which is also the ID handed back to JavaScript.
     */
    private Handler mRuntimeExecHandler;

    /**
     * Set by the constructor and never null afterwards until `disposeInstance` clears it. Its ID
     * doubles as the bridge ID passed to plugins and services.
     */
    private LMAInfo mAppInfo;

    /**
     * Null until the posted setup runs, and again after `disposeInstance`. Every entry point
     * checks it before executing anything.
     */
    private V8 mV8Runtime;
    /**
     * J2V8 memory manager created right after the runtime, so it tracks the handles made during
     * setup. It is released before the runtime is closed.
     */
    private MemoryManager scope;
    /**
     * Plugin-call dispatcher, created on the first `exec` or `execSync` call from JavaScript.
     */
    private HSJSBridge mHSJSBridge;
    /**
     * Patches that arrived for pages not yet ready, keyed by context ID and kept in arrival order.
     * The map is created on the first patch that has to wait.
     */
    private HashMap<String, ArrayList<String>> mCachePatchs;
    /**
     * Page contexts keyed by page ID or path. JS callbacks look pages up here on the runtime
     * thread, and posted UI runnables read it again later.
     */
    private ConcurrentHashMap<String, LMAContext> contextHashMap = new ConcurrentHashMap<>();
    /**
     * Listeners registered without a context, keyed by event type. They run after the per-context
     * delivery in `triggerEvent`.
     */
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> globalListenerMap = new HashMap<>();
    /**
     * ID that `getCurrentContext` looks up. While it is empty, that method returns null.
     */
    private String currentContextID = "";

    /**
     * Stores interval IDs as strings. The timer handler re-posts a message only while its ID is in
     * this list, so removing it here is what stops an interval from repeating.
     */
    private ArrayList<String> intervalHandlerIdList = new ArrayList<>();

    /**
     * Blocks the calling thread for up to one second while the runtime is built on its own thread.
     * It falls back to an info object with empty ID and base version, so later `getId` calls don't
     * hit null.
     */
    public LMAV8Bridge(Context context, LMAInfo info) {

        if (info != null) {
            mAppInfo = info;
        } else {
            mAppInfo = new LMAInfo();
            mAppInfo.setId("");
            mAppInfo.setBaseVersion("");
        }

        //多进程模式bind service
        if (HybridCore.getInstance().isMiniAppMode()) {
            // Binding starts before the runtime exists. The connection callbacks can therefore
            // arrive at any point after this, on the main thread.
            bindMultiProcessService();
        }

        // The thread must be running before `createNative` posts to its handler, otherwise the
        // setup runnable would have nowhere to run.
        getThread().start();

        // Counted down only as the very last step of the posted setup, so a successful wait means
        // every global has been injected.
        CountDownLatch createLatch = new CountDownLatch(1);

        createNative(createLatch);

        try {
            // The boolean result is ignored. Both a timeout and an interruption fall through to
            // the null-runtime check below.
            createLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "init lite app context native failed", e);
        }

        // If the runtime was not created within the wait, the whole instance is disposed,
        // including unbinding the service and notifying the core manager.
        if (mV8Runtime == null) {
            LogUtils.e(TAG, "lite app context init failed");
            disposeInstance();
        }

    }

    /**
     * Exposes a Java callback as a global JS function under `methodName`. Calls are silently
     * dropped while no runtime exists; setup calls this on the runtime thread right after creating
     * it.
     */
    public void registerJavaMethod(String methodName, JavaCallback method) {
        if (mV8Runtime == null) {
            return;
        }

        mV8Runtime.registerJavaMethod(method, methodName);
    }

    //多进程
    private HSMultiProcessJSAPI mMultiProcessJSAPI;
    /**
     * Callback stub handed to the remote service. Its events come back in through `onEvent`.
     */
    private HSMultiProcessCallSub mMultiProcessCallSub;
    /**
     * Records whether `bindService` succeeded, so `unbindMultiProcessService` unbinds only a
     * binding that actually exists.
     */
    private boolean mIsMultiProcessServiceBound = false;

    /**
     * The intent is pinned to the app's own package plus a fixed action, and the service is
     * auto-created. The connection object below receives the result.
     */
    private void bindMultiProcessService() {
        Intent intent = new Intent();
        intent.setPackage(AppConfig.getAppId());
        intent.setAction("com.wellebex.miniapp.multi");
        mIsMultiProcessServiceBound = HybridCore.getInstance().getContext().bindService(intent, MultiProcessServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection MultiProcessServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only a component whose class name ends in `.MultiProcessService` is accepted; any
            // other connection is ignored.
            if (componentName != null && componentName.getClassName().endsWith(".MultiProcessService")) {


                mMultiProcessJSAPI = HSMultiProcessJSAPI.Stub.asInterface(iBinder);
                // Receives calls from the other process. Only the "gjsb" category is forwarded,
                // with its bridge ID and arguments, to the core manager; all other categories are
                // dropped.
                mMultiProcessCallSub = new HSMultiProcessCallSub.Stub() {
                    @Override
                    public void onEvent(String category, String bridgeid, String args) {
                        if ("gjsb".equals(category)) {
                            LMAJSCoreManager.getInstance().doInMiniAppProcess(bridgeid, args);
                        }
                    }
                };

                if (mMultiProcessJSAPI != null && mAppInfo != null) {
                    try {
                        // The stub is registered under the app ID so the remote side can route
                        // events back to this app. A `RemoteException` is only printed.
                        mMultiProcessJSAPI.registerSub(mAppInfo.getId(), mMultiProcessCallSub);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Sent whether or not registration succeeded, once the API proxy has been stored.
                LMAJSCoreManager.getInstance().sendMultiProcessOnBind();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, `getMultiProcessJSAPI` returns null until the service connects
            // again.
            mMultiProcessJSAPI = null;
            mMultiProcessCallSub = null;
        }
    };

    /**
     * All setup runs inside one runnable on the runtime thread. If any step throws before the
     * final countdown, the latch is never released and the constructor waits out the full second.
     */
    public void createNative(CountDownLatch countDownLatch) {

        getThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mV8Runtime = V8.createV8Runtime();
                scope = new MemoryManager(mV8Runtime);
                // A handler built with no explicit looper binds to the current thread's looper,
                // which here is the runtime thread. Timer callbacks therefore run where V8 may be
                // used.
                mRuntimeExecHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.obj instanceof IntervalData) {
                            IntervalData o = (IntervalData) msg.obj;
                            try {
                                // The JS function is called with no receiver and no arguments, so
                                // timer callbacks never receive the extra arguments that
                                // JavaScript can pass to `setTimeout`.
                                o.v8Function.call(null, null);
                            } catch (Exception e) {
                                LogUtils.e(TAG, "js_console_error:" + e.getMessage());
                                // Script errors are reported back into JS as
                                // `__thread__.triggerEvent('onError', {message, stack})`. The call
                                // is wrapped in `try`/`catch` so a missing handler cannot throw
                                // again inside the error path.
                                if (e instanceof V8ScriptException) {
                                    JSONObject errorResult = new JSONObject();
                                    try {
                                        errorResult.put("message", e.getMessage());
                                        errorResult.put("stack", ((V8ScriptException) e).getJSStackTrace());

                                        if (mV8Runtime != null) {
                                            mV8Runtime.executeScript("try{__thread__.triggerEvent('onError'," + errorResult.toString() + ")}catch(e){}");
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // Re-posting needs a positive delay and an ID still in the interval
                            // list. `setTimeout` data always has delay 0, so a timeout fires once,
                            // and so does an interval created with delay 0.
                            if (o.getDelay() > 0 && intervalHandlerIdList.contains(String.valueOf(msg.what))) {
                                long nextTime = o.getNextTime();
                                // Keeps a steady cadence without catch-up bursts. With delay 100
                                // and a due time of 1000: if it runs at 1050 the next run is 1100;
                                // if it ran late at 1250 the next run is 1350, not 1100.
                                if (nextTime >= SystemClock.uptimeMillis()) {
                                    o.setNextTime(o.getDelay() + nextTime);
                                } else {
                                    o.setNextTime(SystemClock.uptimeMillis() + o.getDelay());
                                }
                                // Takes a copy, because Android recycles the delivered message
                                // once `handleMessage` returns. The copy keeps the same `what`, so
                                // `clearInterval` can still remove it.
                                Message timerMsg = Message.obtain(msg);
                                mRuntimeExecHandler.sendMessageAtTime(timerMsg, o.getNextTime());
                            }
                        }
                    }
                };
                //初始化 V8环境
                V8Object global = mV8Runtime;
                mV8Runtime.add("global", global);
                V8Object base = new V8Object(mV8Runtime);
                V8Object console = new V8Object(mV8Runtime);

                //注入console对象 - log
                SafeCallback v8log = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b != null && b.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length(); i++) {
                                sb.append(b.get(i) == null ? "null" : b.get(i).toString());
                                sb.append(" ");
                            }

                            LogUtils.v(TAG, "js_console_log:" + sb.toString());
                            //预览调试日志保存
                            previewStatusSaveLog("info", sb.toString(), "", System.currentTimeMillis() + "");
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8log", v8log);
                // `registerJavaMethod` places the function on the global object under its `v8*`
                // name. The same function object is then fetched and attached as a console method,
                // so both names work.
                console.add("log", mV8Runtime.getObject("v8log"));

                //注入console对象 - error
                SafeCallback v8error = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b != null && b.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length(); i++) {
                                sb.append(b.get(i) == null ? "null" : b.get(i).toString());
                                sb.append(" ");
                            }

                            // Messages starting with the Vue warning prefix stay out of logcat but
                            // are still saved to the preview log. The logcat line shows only the
                            // first argument, not the joined text.
                            if (!sb.toString().startsWith("[Vue warn]")) {
                                LogUtils.e(TAG, "js_console_error:" + b.get(0).toString());
                            }
                            //预览调试日志保存
                            previewStatusSaveLog("error", sb.toString(), "", System.currentTimeMillis() + "");
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8error", v8error);
                console.add("error", mV8Runtime.getObject("v8error"));

                //注入console对象 - debug
                SafeCallback v8debug = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b != null && b.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length(); i++) {
                                sb.append(b.get(i) == null ? "null" : b.get(i).toString());
                                sb.append(" ");
                            }

                            LogUtils.d(TAG, "js_console_debug:" + sb.toString());
                            //预览调试日志保存
                            previewStatusSaveLog("debug", sb.toString(), "", System.currentTimeMillis() + "");
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8debug", v8debug);
                console.add("debug", mV8Runtime.getObject("v8debug"));

                //注入console对象 - warn
                SafeCallback v8warn = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b != null && b.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length(); i++) {
                                sb.append(b.get(i) == null ? "null" : b.get(i).toString());
                                sb.append(" ");
                            }

                            LogUtils.w(TAG, "js_console_warn:" + sb.toString());
                            //预览调试日志保存
                            previewStatusSaveLog("warn", sb.toString(), "", System.currentTimeMillis() + "");
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8warn", v8warn);
                console.add("warn", mV8Runtime.getObject("v8warn"));

                //注入console对象 - info
                SafeCallback v8info = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b != null && b.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < b.length(); i++) {
                                sb.append(b.get(i) == null ? "null" : b.get(i).toString());
                                sb.append(" ");
                            }

                            LogUtils.i(TAG, "js_console_info:" + sb.toString());
                            //预览调试日志保存
                            previewStatusSaveLog("info", sb.toString(), "", System.currentTimeMillis() + "");
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8info", v8info);
                console.add("info", mV8Runtime.getObject("v8info"));


                //注入函数体
                SafeCallback goBrowser = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() == 0 || b.get(0) == null || TextUtils.isEmpty(b.get(0).toString()))
                            return 0;

                        if (b.get(0).toString().length() < 2) return 0;

                        if (!b.get(0).toString().startsWith("[Vue warn]")) {
                            Log.v(TAG, "js_console_error:" + b.get(0).toString());
                        }

                        return 0;
                    }
                };
                registerJavaMethod("v8goBrowser", goBrowser);
                base.add("goBrowser", mV8Runtime.getObject("v8goBrowser"));


                //注入函数体
                SafeCallback start = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() == 0 || b.get(0) == null || TextUtils.isEmpty(b.get(0).toString()))
                            return 0;

                        if (b.get(0).toString().length() < 2) return 0;

                        if (b.get(1) != null && !TextUtils.isEmpty(b.get(1).toString())) {

                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8start", start);
                base.add("start", mV8Runtime.getObject("v8start"));


                //注入函数体
                SafeCallback postPatch = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        String contextID = "/index";
                        if (b != null && b.length() > 1 && b.get(1) != null && !TextUtils.isEmpty(b.get(1).toString())) {
                            contextID = b.get(1).toString();
                        }
                        if (b == null || b.get(0) == null || TextUtils.isEmpty(b.get(0).toString()))
                            return 0;

                        if (b.get(0).toString().length() < 2) return 0;

                        final String contextPatch = b.get(0).toString();

                        LogUtils.d("miniapp_debug", "lmaV8 收到patch:" + contextPatch);

                        //有context或者当前有webview的处理方式
                        if (contextHashMap.get(contextID) != null && contextHashMap.get(contextID).isNativePageReady()) {
                            if (mCachePatchs != null && mCachePatchs.containsKey(contextID)) {
                                ArrayList<String> list = mCachePatchs.remove(contextID);
                                if (list != null && !list.isEmpty()) {
                                    for (String item : list) {
                                        LogUtils.d("miniapp_debug", "lmaV8 发送缓存patch:" + contextPatch);
                                        contextHashMap.get(contextID).getContainer().evaluateJavaScript(item);
                                    }
                                }
                            }
                            LogUtils.d("miniapp_debug", "lmaV8 发送patch:" + contextPatch);
                            contextHashMap.get(contextID).getContainer().evaluateJavaScript(contextPatch);
                        } else {
                            //无context或者当前无webview的处理方式
                            LogUtils.d("miniapp_debug", "lmaV8 无webview缓存patch:" + contextPatch);
                            if (mCachePatchs == null) {
                                mCachePatchs = new HashMap<>();
                            }

                            if (mCachePatchs.containsKey(contextID)) {
                                mCachePatchs.get(contextID).add(contextPatch);
                            } else {
                                ArrayList<String> data = new ArrayList<>();
                                data.add(contextPatch);
                                mCachePatchs.put(contextID, data);
                            }
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8postPatch", postPatch);
                base.add("postPatch", mV8Runtime.getObject("v8postPatch"));

                // Arguments are (type, dataJson, broadcast). The context comes from the data's
                // "path" field and defaults to "/index". Malformed JSON is printed and the default
                // is kept.
                SafeCallback triggerEvent = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() == 0 || b.get(0) == null || TextUtils.isEmpty(b.get(0).toString()))
                            return 0;

                        if (b.get(0).toString().length() < 2) return 0;

                        String contextID = "/index";
                        if (b != null && b.length() > 1) {
                            try {
                                JSONObject json = new JSONObject(b.get(1).toString());
                                String path = json.optString("path");
                                if (!TextUtils.isEmpty(path)) {
                                    contextID = path;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // `goPage` opens a page on the main thread with the app ID and the path as
                        // page ID. Multi-load mode opens the lightweb module from the global page
                        // manager; otherwise it opens the miniapp_sub module from this app's own
                        // page manager.
                        if ("goPage".equals(b.get(0).toString())) {
                            // Copied into a new local, because `contextID` is reassigned and so
                            // cannot be captured by the runnable.
                            String pageId = contextID;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle params = new Bundle();
                                    params.putString("lma_key", mAppInfo.getId());
                                    params.putString("lmaPageid", pageId);
                                    if (LMAJSCoreManager.getInstance().isMultiLoadMode()) {
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb", null, params);
                                    } else {
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getMiniAppPageManager(mAppInfo.getId()).getCurrentActivity(), "gmu://miniapp_sub", null, params);
                                    }
                                }
                            });
                            return 0;
                        } else if ("navigateBack".equals(b.get(0).toString())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                                    if (pageManager != null) {
                                        pageManager.backButtonClick();
                                    }
                                }
                            });
                        } else if ("insertWebview".equals(b.get(0).toString())) {

                            String src = null;
                            String progressBarColor = "#3F8EF0";
                            boolean showProgressBar = false;
                            if (b != null && b.length() > 1) {
                                try {
                                    JSONObject json = new JSONObject(b.get(1).toString());
                                    String pageId = json.optString("pageId");
                                    src = json.optString("src");
                                    progressBarColor = json.optString("progressBarColor", "#3F8EF0");
                                    showProgressBar = json.optBoolean("showProgressBar", false);
                                    if (!TextUtils.isEmpty(pageId)) {
                                        contextID = pageId;
                                    }
                                } catch (Exception e) {
                                    LogUtils.e(TAG, e.getMessage());
                                }
                            }

                            if (!TextUtils.isEmpty(contextID)) {
                                if (contextHashMap.get(contextID) != null) {
                                    contextHashMap.get(contextID).addSinglePage(src, showProgressBar, progressBarColor);
                                }

                            }
                            return 0;
                        } else if ("onJSPageLoad".equals(b.get(0).toString())) {
                            LMABridgeEventManager manager = LMAJSCoreManager.getInstance().getBridgeEventManager(mAppInfo.getId());
                            if (manager == null) {
                                return 0;
                            }
                            if (b != null && b.length() > 1) {
                                try {
                                    JSONObject json = new JSONObject(b.get(1).toString());
                                    manager.setJsPageLoad(json.optString("pageId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return 0;
                        } else if ("initVConsole".equalsIgnoreCase(b.get(0).toString())) {

                            try {
                                JSONObject json = new JSONObject(b.get(1).toString());
                                String pageId = json.optString("pageId");
                                contextHashMap.get(pageId).getContainer().loadVConsoleWithConfig();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return 0;
                        }

                        // Any other type becomes a core event for the looked-up context, which may
                        // be null, with the second argument as its data. Only a third argument of
                        // exactly "true" makes it a broadcast. For example, `('x',
                        // '{"path":"/a"}', 'true')` reaches every registered context.
                        LMAJSCoreEvent event = new LMAJSCoreEvent();
                        event.setContext(contextHashMap.get(contextID));
                        event.setData(b.get(1).toString());
                        event.setType(b.get(0).toString());
                        if (b.length() > 2 && b.get(2) != null) {
                            event.setLocal(!TextUtils.equals("true", b.get(2).toString()));
                        } else {
                            event.setLocal(true);
                        }
                        triggerEvent(event);

                        return 0;
                    }
                };
                registerJavaMethod("v8triggerEvent", triggerEvent);
                base.add("triggerEvent", mV8Runtime.getObject("v8triggerEvent"));

                // Arguments are (type, x, y, width, height, pageId, paramsJson). Coordinates are
                // rounded by adding 0.5 and truncating: 10.5 becomes 11, 10.4 becomes 10, and -0.7
                // becomes 0 because truncation goes toward zero.
                SafeCallback registerNativePlugin = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, final V8Array b) {
                        if (b == null || b.length() < 6) {
                            return 0;
                        }
                        final String pageContextID = b.getString(5);
                        // A JS `undefined` arrives as the string "undefined", so it is rejected
                        // along with an empty page ID.
                        if (TextUtils.isEmpty(pageContextID) || "undefined".equals(pageContextID)) {
                            return 0;
                        }
                        final NativePluginHolder holder = new NativePluginHolder();
                        holder.pageid = pageContextID;
                        holder.type = b.getString(0);
                        holder.x = (int) (b.getDouble(1) + 0.5);
                        holder.y = (int) (b.getDouble(2) + 0.5);
                        holder.width = (int) (b.getDouble(3) + 0.5);
                        holder.height = (int) (b.getDouble(4) + 0.5);

                        String params = b.getString(6);
                        JSONObject paramsJson = null;
                        // "ref" and "parentRef" are copied onto the holder, and the app and page
                        // IDs are added so the plugin can address this bridge. If parsing fails,
                        // the holder gets null params.
                        try {
                            paramsJson = new JSONObject(params);
                            if (paramsJson.has("ref")) {
                                holder.ref = paramsJson.getString("ref");
                            }
                            if (paramsJson.has("parentRef")) {
                                holder.parentRef = paramsJson.getString("parentRef");
                            }
                            paramsJson.put("lmabridgeid", mAppInfo.getId());
                            paramsJson.put("lmaPageid", pageContextID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        holder.params = paramsJson;


                        if (contextHashMap.get(pageContextID) != null) {
                            // The plugin is created through a post to the page's container view,
                            // which moves the work onto the UI thread. The web view's inflate view
                            // is the parent. The page is checked when the call arrives and read
                            // from the map again inside the runnable.
                            contextHashMap.get(pageContextID).getContainer().getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    NativePluginManager.getInstance().createNativePlugin(contextHashMap.get(pageContextID).getPageContext(), holder, (ViewGroup) contextHashMap.get(pageContextID).getContainer().getWebView().getInflateView());
                                }
                            });
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8registerNativePlugin", registerNativePlugin);
                base.add("registerNativePlugin", mV8Runtime.getObject("v8registerNativePlugin"));

                // Arguments are (ignored, pageId, paramsJson). The plugin is found by page ID plus
                // the "ref" in the new params, and those params are applied on the UI thread. Bad
                // JSON is printed and nothing happens.
                SafeCallback updateNativePlugin = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() < 3) {
                            return 0;
                        }
                        b.getString(0);
                        final String pageid = b.getString(1);
                        final String newParams = b.getString(2);
                        try {
                            final JSONObject paramsJson = new JSONObject(newParams);
                            final String ref = paramsJson.optString("ref");
                            if (contextHashMap.get(pageid) != null) {
                                contextHashMap.get(pageid).getContainer().getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NativePluginManager.getInstance().setPluginParams(pageid, ref, paramsJson);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                };
                registerJavaMethod("v8updateNativePlugin", updateNativePlugin);
                base.add("updateNativePlugin", mV8Runtime.getObject("v8updateNativePlugin"));

                // Same argument shape as the update call. The "ref" from the third argument picks
                // the plugin to remove from the page, again posted to the UI thread.
                SafeCallback removeNativePlugin = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() < 3) {
                            return 0;
                        }
                        final String pageid = b.getString(1);
                        final String param = b.getString(2);
                        try {
                            final String ref = new JSONObject(param).optString("ref");
                            if (contextHashMap.get(pageid) != null) {
                                contextHashMap.get(pageid).getContainer().getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NativePluginManager.getInstance().removePlugin(pageid, ref);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return 0;
                    }
                };
                registerJavaMethod("v8removeNativePlugin", removeNativePlugin);
                base.add("removeNativePlugin", mV8Runtime.getObject("v8removeNativePlugin"));

                V8Object hsbridge = new V8Object(mV8Runtime);
                mV8Runtime.add("hsbridge", hsbridge);


                //注入环境
                global.add("__base__", base);
                global.add("console", console);
                global.add("hsbridge", hsbridge);
                global.add("__thread__", new V8Object(mV8Runtime));
                global.add("Vue", new V8Object(mV8Runtime));


                // Arguments are (action, callbackId, arguments, pageId), and at least four are
                // required. The result comes back asynchronously through the callback ID.
                SafeCallback hsBridgeExec = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() <= 3) {
                            return 0;
                        }
                        if (mHSJSBridge == null) {
                            mHSJSBridge = new HSJSBridge();
                        }
                        String strAction = b.get(0) == null ? "" : b.get(0).toString();
                        String strCallbackId = b.get(1) != null ? b.get(1).toString() : "";
                        String strArguments = b.get(2) == null ? null : b.get(2).toString();
                        String strPageId = b.get(3) != null ? b.get(3).toString() : null;

                        mHSJSBridge.exec(strAction, strCallbackId, strArguments, strPageId);
                        return 0;
                    }
                };

                // Arguments are (action, arguments, pageId), and at least three are required,
                // otherwise "" is returned. The string result of the plugin call is returned
                // directly to JavaScript.
                SafeCallback hsBridgeExecSync = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object a, V8Array b) {
                        if (b == null || b.length() <= 2) {
                            return "";
                        }
                        String result = "";
                        for (int i = 0; i < b.length() - 1; i++) {
                            result += b.get(i);
                            b.length();
                        }

                        if (mHSJSBridge == null) {
                            mHSJSBridge = new HSJSBridge();
                        }
                        String strAction = b.get(0) == null ? "" : b.get(0).toString();
                        String strArguments = b.get(1) == null ? null : b.get(1).toString();
                        String strPageId = b.get(2) != null ? b.get(2).toString() : null;
                        result = mHSJSBridge.execSync(strAction, strArguments, strPageId);

                        return result;
                    }
                };

                registerJavaMethod("v8exec", hsBridgeExec);
                registerJavaMethod("v8execSync", hsBridgeExecSync);
                hsbridge.add("exec", mV8Runtime.getObject("v8exec"));
                hsbridge.add("execSync", mV8Runtime.getObject("v8execSync"));

                // The callback's `hashCode` serves as both the message `what` and the ID returned
                // to JS. The delay is read from the second argument with 0 as the fallback. Data
                // built without a delay makes the handler fire it once.
                SafeCallback setTimeoutCallBack = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object receiver, V8Array parameters) {
                        if (parameters == null || parameters.get(0) == null) return 0;

                        V8Function callback = (V8Function) parameters.getObject(0);
                        long delay = V8ParamsReadUtil.readLongNotNegative(parameters, 1, 0);
                        if (mRuntimeExecHandler != null) {
                            Message message = Message.obtain(mRuntimeExecHandler, callback.hashCode(), new IntervalData(callback));
                            mRuntimeExecHandler.sendMessageAtTime(message, SystemClock.uptimeMillis() + delay);
                        }

                        return callback.hashCode();
                    }
                };

                registerJavaMethod("setTimeout", setTimeoutCallBack);


                // Removes every pending message with that `what`. A callback that is already
                // running cannot be stopped, and one that has already fired has nothing left to
                // remove.
                SafeCallback clearTimeoutCallback = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object receiver, V8Array parameters) {
                        if (parameters == null || parameters.get(0) == null || parameters.length() == 0) {
                            return 0;
                        }
                        int handler = V8ParamsReadUtil.readInteger(parameters, 0, 0);

                        if (mRuntimeExecHandler != null) {
                            mRuntimeExecHandler.removeMessages(handler);
                        }

                        return 0;
                    }
                };

                registerJavaMethod("clearTimeout", clearTimeoutCallback);


                // The first run is scheduled at now plus delay. The ID is added to the interval
                // list before posting, so the handler knows to re-post after each run.
                SafeCallback setIntervalCallBack = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object receiver, V8Array parameters) {
                        if (parameters == null || parameters.length() == 0 || parameters.get(0) == null)
                            return 0;

                        V8Function callback = (V8Function) parameters.getObject(0);
                        long delay = V8ParamsReadUtil.readLongNotNegative(parameters, 1, 0);
                        if (mRuntimeExecHandler != null) {
                            IntervalData data = new IntervalData(callback, delay);
                            Message message = Message.obtain(mRuntimeExecHandler, callback.hashCode(), data);
                            intervalHandlerIdList.add(String.valueOf(callback.hashCode()));

                            Log.d("interval-log", "开始 id:" + callback.hashCode());
                            mRuntimeExecHandler.sendMessageAtTime(message, data.getNextTime());
                        }

                        return callback.hashCode();
                    }
                };

                registerJavaMethod("setInterval", setIntervalCallBack);


                // Both steps are needed. Dropping the ID stops the handler from re-posting, and
                // `removeMessages` drops the next run that is already queued. Both happen on the
                // runtime thread, so they cannot interleave with a callback run.
                SafeCallback clearIntervalCallBack = new SafeCallback() {
                    @Override
                    Object safeInvoke(V8Object receiver, V8Array parameters) {
                        if (parameters == null || parameters.length() == 0 || parameters.get(0) == null)
                            return 0;

                        String id = V8ParamsReadUtil.readString(parameters, 0);
                        LogUtils.d("interval-log", "删除 id:" + id);
                        intervalHandlerIdList.remove(id);
                        if (mRuntimeExecHandler != null) {
                            mRuntimeExecHandler.removeMessages(V8ParamsReadUtil.readInteger(parameters, 0, 0));
                        }
                        return 0;
                    }
                };

                registerJavaMethod("clearInterval", clearIntervalCallBack);


                // Released last, so a constructor that gets past the wait sees the runtime with
                // all globals in place.
                countDownLatch.countDown();

            }
        });
    }


    @Override
    public void disposeNativeRef(LMAJSCoreObject jsObject) {

    }


    /**
     * interval定时器参数
     */
    private static class IntervalData {
        private V8Function v8Function;
        private long nextTime;
        private long delay;

        /**
         * Used by `setTimeout`. `delay` and `nextTime` stay 0, so the handler never re-posts the
         * message.
         */
        public IntervalData(V8Function v8Function) {
            this.v8Function = v8Function;
        }

        /**
         * Used by `setInterval`. The first due time is the current uptime plus the delay, and the
         * same delay is kept as the repeat period.
         */
        public IntervalData(V8Function v8Function, long delay) {
            this.v8Function = v8Function;
            this.nextTime = SystemClock.uptimeMillis() + delay;
            this.delay = delay;
        }

        public V8Function getV8Function() {
            return v8Function;
        }

        public void setV8Function(V8Function v8Function) {
            this.v8Function = v8Function;
        }

        public long getNextTime() {
            return nextTime;
        }

        public void setNextTime(long nextTime) {
            this.nextTime = nextTime;
        }

        public long getDelay() {
            return delay;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }
    }

    @Override
    public void onMessage(String type, JSONObject params) {

    }

    @Override
    public LMAInfo getAppInfo() {
        return mAppInfo;
    }


    public static class LMAAppLooperHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }


    /**
     * Runs asynchronously on the runtime thread and returns at once. An empty script is skipped,
     * and script errors are reported to JS as `onError` in the same way as timer errors.
     */
    @Override
    public void executeScript(final String script) {

        getThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mV8Runtime == null) {
                    LogUtils.e(TAG, "null reference for executing script");
                    return;
                }

                if (!TextUtils.isEmpty(script)) {
                    try {
                        if (mV8Runtime != null) {
                            mV8Runtime.executeScript(script);
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e.getMessage());

                        if (e instanceof V8ScriptException) {
                            JSONObject errorResult = new JSONObject();
                            try {
                                errorResult.put("message", e.getMessage());
                                errorResult.put("stack", ((V8ScriptException) e).getJSStackTrace());

                                if (mV8Runtime != null) {
                                    mV8Runtime.executeScript("try{__thread__.triggerEvent('onError'," + errorResult + ")}catch(e){}");
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only checks the context: false when it is null or purged, true otherwise. No script is
     * loaded here.
     */
    @Override
    public boolean loadBundlejs(LMAContext context, String path, String rootpath) {

        if (context == null || context.isPurged()) {
            return false;
        }

        return true;
    }


    /**
     * A broadcast is copied once per registered context so each copy carries its own context; a
     * local event goes only to its own context. Global listeners then receive the original event.
     */
    @Override
    public void triggerEvent(LMAJSCoreEvent event) {
        if (!event.isLocal()) {
            for (Map.Entry<String, LMAContext> entry : this.contextHashMap.entrySet()) {
                LMAContext context = entry.getValue();
                LMAJSCoreEvent singleEvent = new LMAJSCoreEvent();
                singleEvent.setLocal(false);
                singleEvent.setData(event.getData());
                singleEvent.setType(event.getType());
                singleEvent.setContext(context);
                singleEvent.setNativeObjectHandles(event.getNativeObjectHandles());
                triggerLocalEvent(context, singleEvent);
            }
        } else {
            triggerLocalEvent(event.getContext(), event);
        }
        List<LMAJSCoreEvent.IJSCoreEventListener> list = globalListenerMap.get(event.getType());
        if (list != null) {
            // Every listener is asked, even after one has intercepted. `onEvent` runs only if none
            // intercepted and the event was not already intercepted. With listeners A and B where
            // B intercepts, neither receives `onEvent`.
            boolean isIntercept = event.isIntercepted();
            for (LMAJSCoreEvent.IJSCoreEventListener listener : list) {
                if (listener.interceptEvent(event)) {
                    isIntercept = true;
                }
            }
            event.setIntercepted(isIntercept);
            if (!isIntercept) {
                for (LMAJSCoreEvent.IJSCoreEventListener listener : list) {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * A second context under the same key replaces the first.
     */
    @Override
    public void addToContextList(String key, LMAContext context) {
        if (this.contextHashMap == null) {
            this.contextHashMap = new ConcurrentHashMap<String, LMAContext>();
        }
        this.contextHashMap.put(key, context);
    }

    /**
     * Removes as it returns, so each cached list is handed out only once. It returns null for an
     * empty page ID or when nothing is cached.
     */
    @Override
    public ArrayList<String> queryPatchCache(String pageID) {
        if (mCachePatchs != null && !TextUtils.isEmpty(pageID)) {
            return mCachePatchs.remove(pageID);
        }

        return null;
    }

    /**
     * Lazily creates the looper thread. The constructor starts it before any work is posted to it.
     */
    @Override
    public LMAAppLooperThread getThread() {
        if (thread == null) {
            thread = new LMAAppLooperThread();
        }

        return thread;
    }

    @Override
    public void removeFromContextList(String key) {
        if (this.contextHashMap != null && !TextUtils.isEmpty(key)) {
            this.contextHashMap.remove(key);
        }
    }

    @Override
    public LMAContext getCurrentContext() {
        if (TextUtils.isEmpty(currentContextID) || this.contextHashMap == null) {
            return null;
        }

        return this.contextHashMap.get(currentContextID);
    }

    @Override
    public LMAContext getContextByID(String id) {
        if (TextUtils.isEmpty(id) || this.contextHashMap == null) {
            return null;
        }

        return this.contextHashMap.get(id);
    }

    /**
     * Drops all global listeners, page contexts and cached patches. The runtime and its thread are
     * left untouched.
     */
    @Override
    public void clearData() {
        if (this.globalListenerMap != null) {
            this.globalListenerMap.clear();
        }

        if (this.contextHashMap != null) {
            this.contextHashMap.clear();
        }

        if (mCachePatchs != null) {
            mCachePatchs.clear();
        }
    }

    @Override
    public HSMultiProcessJSAPI getMultiProcessJSAPI() {
        return mMultiProcessJSAPI;
    }

    /**
     * Null-safe delivery, because a context lookup by ID can miss.
     */
    private void triggerLocalEvent(LMAContext context, LMAJSCoreEvent event) {
        if (context == null) {
            return;
        }
        context.triggerEvent(event);
    }

    /**
     * A null context registers the listener globally for every event of that type; otherwise it is
     * handed to that context only. Duplicates are not filtered, so registering the same listener
     * twice means it is called twice.
     */
    public void registerBridgeListener(String type, LMAJSCoreEvent.IJSCoreEventListener listener, LMAContext context) {
        if (context == null) {
            List<LMAJSCoreEvent.IJSCoreEventListener> list;
            if (!globalListenerMap.containsKey(type)) {
                list = new ArrayList<>();
                globalListenerMap.put(type, list);
            } else {
                list = globalListenerMap.get(type);
            }
            list.add(listener);
        } else {
            context.registerLocalEventListener(type, listener);
        }
    }

    /**
     * Calls the global JS function named by the object's constructor name. With no params, a
     * one-element `[""]` array is used. Whatever array is used is closed afterwards, so a caller
     * must not reuse the params it passed in.
     */
    public void callNativeRefFunction(final V8Object nativeObject, final V8Array params) {
        getThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mV8Runtime == null || nativeObject == null) {
                    LogUtils.e(TAG, "null reference for jni call native ref function");
                    return;
                }

                V8Array args = params != null ? params : new V8Array(mV8Runtime).push("");
                mV8Runtime.executeJSFunction(nativeObject.getConstructorName(), args);
                args.close();
            }
        });
    }

    /**
     * Turns `hsbridge` calls from JavaScript into plugin calls. Every call is tagged with the
     * app's bridge ID, bundle URL and, when given, the page ID.
     */
    private class HSJSBridge {
        public void exec(final String action, final String callbackId, final String arguments, final String pageId) {
            LogUtils.d(TAG, "HSJSBridge exec:[pageid=" + pageId + ",action=" + action + ",callbackId=" + callbackId + ",arguments=" + arguments + "]");

            if (mAppInfo == null) {
                return;
            }

            // The app ID acts as the bridge ID; it is also used for the root-path lookup and for
            // the async callback.
            final String finalBridgeId = mAppInfo.getId();

            final String url = LMAJSCoreManager.getInstance().getRootPath(finalBridgeId);

            // The callback creator binds the callback ID, page ID and bridge ID, so async results
            // are routed back to the right page and JS callback.
            GmuJsBridge.Builder builder = new GmuJsBridge.Builder().setAction(action)
                    .setApiJsonParams(arguments)
                    .setCallbackId(callbackId)
                    .setCommonCallbackCreator(new GmuJsBridge.IPluginCallbackCreator() {
                        @Override
                        public IPluginCallback create() {
                            return new HSJSBridgeCallback(callbackId, pageId, finalBridgeId);
                        }
                    })
                    .addParams("lmabridgeid", finalBridgeId)
                    .addParams("bundleurl", mAppInfo.getRootPath());
            if (!TextUtils.isEmpty(pageId)) {
                builder.addParams("lmaPageid", pageId);
            }

            if (!TextUtils.isEmpty(callbackId)) {
                builder.addParams("callbackid", callbackId);
            }
            // Derived from the MD5 of the bridge ID, so each app gets its own fixed value.
            builder.addParams("isolationPath", GmuUtils.md5(finalBridgeId));
            // In mini-app mode, "stream.fetch" calls get extra params carrying a server list.
            // Otherwise an interceptor asks the API manager whether the root URL may use the
            // action's category.
            if (HybridCore.getInstance().isMiniAppMode()) {
                builder.addSpecialParams("stream.fetch", new GmuJsBridge.ISpecialParamsListener() {
                    @Override
                    public JSONObject specialParamsCreate() {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        // The "http" prefix already covers "https". For online roots nothing is
                        // put into the returned object.
                        boolean isOnline = url != null && (url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("http"));
                        boolean isOnlineUrl = isOnline;
                        if (isOnlineUrl) {
                            JSONArray array = new JSONArray();

                            array.put("*");
                        } else {
                            //网络白名单
                            try {
                                // Only the text after the first underscore is used for the lookup.
                                // For example, "abc_123" is looked up as "123".
                                String bridgeId = finalBridgeId;
                                if (finalBridgeId != null && finalBridgeId.contains("_")) {
                                    int start = finalBridgeId.indexOf("_");
                                    bridgeId = finalBridgeId.substring(start + 1);
                                }
                                jsonArray = ServerListManager.getServerList(bridgeId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If the lookup throws or returns null, the list falls back to the
                            // single entry "*".
                            if (jsonArray == null) {
                                jsonArray = new JSONArray();
                                jsonArray.put("*");
                            }
                            try {
                                jsonObject.put("lma_server_list", jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return jsonObject;
                    }
                });
            } else {
                builder.addInterceptor(new GmuJsBridge.JsBridgeInterceptor() {
                    @Override
                    public boolean intercept(String s, JSONObject jsonObject) {
                        // The category is the part before the first dot, so "device.getInfo" gives
                        // "device". Returning true blocks the call, which happens when
                        // `requestAction` denies that category for the root URL.
                        String category = s.substring(0, s.indexOf("."));
                        return !JSAPIManager.getInstance().requestAction(url, category);
                    }
                });
            }
            GmuJsBridge jsBridge = builder.build();
            jsBridge.exec();
        }

        /**
         * Synchronous version of `exec`. It adds "issync", has no callback ID, adds no server list
         * in mini-app mode, and returns the string the plugin produces.
         */
        public String execSync(final String action, final String arguments, final String pageId) {
            LogUtils.d(TAG, "HSJSBridge execSync:[pageid=" + pageId + ",action=" + action + ",arguments=" + arguments + "]");

            final String finalBridgeId = mAppInfo.getId();
            final String url = LMAJSCoreManager.getInstance().getRootPath(finalBridgeId);

            String returnStr;
            GmuJsBridge.Builder builder = new GmuJsBridge.Builder().setAction(action)
                    .setApiJsonParams(arguments)
                    .addParams("lmabridgeid", finalBridgeId)
                    .addParams("bundleurl", mAppInfo.getRootPath())
                    .addParams("issync", true);
            if (!TextUtils.isEmpty(pageId)) {
                builder.addParams("lmaPageid", pageId);
            }
            if (!HybridCore.getInstance().isMiniAppMode()) {
                builder.addInterceptor(new GmuJsBridge.JsBridgeInterceptor() {
                    @Override
                    public boolean intercept(String s, JSONObject jsonObject) {
                        String category = s.substring(0, s.indexOf("."));
                        return !JSAPIManager.getInstance().requestAction(url, category);
                    }
                });
            }
            GmuJsBridge jsBridge = builder.build();
            returnStr = jsBridge.execSync();
            return returnStr;
        }
    }

    /**
     * Wraps every native function exposed to JS. Any Exception is logged and turned into a return
     * value of 0, so Java exceptions never propagate into the script.
     */
    private abstract static class SafeCallback implements JavaCallback {
        @Override
        public Object invoke(V8Object receiver, V8Array parameters) {
            try {
                return safeInvoke(receiver, parameters);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
                return 0;
            }
        }

        abstract Object safeInvoke(V8Object receiver, V8Array parameters);
    }

    /**
     * Runtime teardown is posted to the runtime thread; everything after that post runs at once on
     * the caller's thread. Pending timers are dropped, the thread is interrupted, the core manager
     * is told to destroy the app, the service is unbound and the caches are cleared.
     */
    @Override
    public void disposeInstance() {
        getThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Handles tracked by the memory manager are released before the runtime is closed.
                if (!scope.isReleased()) {
                    scope.release();
                    scope = null;
                }
                if (mV8Runtime != null) {
                    mV8Runtime.close();
                }
                mV8Runtime = null;
                Looper looper = getThread().getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        });

        if (mRuntimeExecHandler != null) {
            // Removes every queued timer message, timeouts and intervals alike, before the handler
            // reference is dropped.
            mRuntimeExecHandler.removeCallbacksAndMessages(null);
            mRuntimeExecHandler = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        if (mAppInfo != null) {
            // The app info is nulled after notifying, so a second dispose skips this notification.
            LMAJSCoreManager.getInstance().destroyMiniApp(mAppInfo.getId());
            mAppInfo = null;
        }
        unbindMultiProcessService();
        clearData();
        System.gc();
    }

    /**
     * Saves console output to the preview log when a preview log manager exists and the app info
     * has a non-null bundle path. The URL is always passed as "" and the time as epoch
     * milliseconds in text form.
     */
    private void previewStatusSaveLog(String type, String message, String url, String time) {
        if (HybridCore.getAppPreviewLogManager() != null && mAppInfo != null && mAppInfo.getBundlejsPath() != null) {
            if (mAppInfo.getBundlejsPath().contains("")) {
                HybridCore.getAppPreviewLogManager().saveLog(type, message, url, time);
            }
        }
    }

    /**
     * The flag is cleared before unbinding, so a repeated call does not unbind twice.
     */
    private void unbindMultiProcessService() {
        if (mIsMultiProcessServiceBound) {
            mIsMultiProcessServiceBound = false;
            HybridCore.getInstance().getContext().unbindService(MultiProcessServiceConnection);
        }
    }
}
