/*
 * Runs mini-app JavaScript inside a LightWebView that serves as the script engine. The view is
 * given a Java object named "lmawebplugin" and a small JS shim that routes the __base__ and
 * hsbridge calls to it. The constructor loads the shim and the framework script, starts a looper
 * thread, and binds a cross-process service when in mini-app mode. Scripts passed to executeScript
 * wait in a queue until loadBundlejs has run on that thread, and are then run one per posted
 * message. Events go to per-context listeners and to global listeners, with an intercept pass
 * first; the patch map is shared with the plugin object.
 */
package com.wellebex.miniapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.widget.LightWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class LMAWebBridge implements ILMAJSBridge {

    private static final String TAG = "LMAV8Bridge";
    private static final int EXEC = 1;
    //事件队列
    private ConcurrentLinkedQueue<String> mScriptBuffer = new ConcurrentLinkedQueue<>();
    /**
     * The WebView used only to evaluate scripts; once disposeInstance sets it to null, loadjs
     * silently does nothing.
     */
    private LightWebView mWebJSCore;
    //bundlejs加载标志位
    private boolean isBundleJSLoadFinish = false;
    /**
     * True from the moment loadBundlejs schedules the load until that runnable finishes, so a
     * second call made in between returns false.
     */
    private boolean isBundleJSLoading = false;
    //虚拟机线程
    private LMAAppLooperThread thread;
    //上下文列表
    private ConcurrentHashMap<String, LMAContext> contextHashMap = new ConcurrentHashMap<>();
    //桥接监听列表
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> globalListenerMap = new HashMap<>();
    /**
     * Recreated by createNative and handed by reference to LMAWebPlugin, so the plugin and
     * queryPatchCache see the same map, keyed by bundle id.
     */
    private HashMap<String, ArrayList<String>> mCachePatchs;
    /**
     * While this is empty, getCurrentContext returns null whatever contexts are registered.
     */
    private String currentContextID = "";
    //app信息
    private LMAInfo mAppInfo;
    private HSMultiProcessJSAPI mMultiProcessJSAPI;
    private HSMultiProcessCallSub mMultiProcessCallSub;
    /**
     * Holds the return value of bindService; unbindMultiProcessService acts only while it is true.
     */
    private boolean mIsMultiProcessServiceBound = false;

    /**
     * Defines global as window and sets up __base__ and hsbridge, each forwarding to the Java
     * interface registered as lmawebplugin. triggerEvent passes the third argument only when it is
     * truthy, so the Java side gets either two or three arguments. execSync returns the Java
     * result to the caller directly.
     */
    private String webpluginjs = "var global = window;\n" +
            "global.__base__ = {\n" +
            "    goBrowers: goBrowers,\n" +
            "    start: start,\n" +
            "    postPatch: postPatch,\n" +
            "    triggerEvent: triggerEvent\n" +
            "}\n" +
            "function goBrowers(message) {\n" +
            "    lmawebplugin.goBrowers(message);\n" +
            "}\n" +
            "function start(message) {\n" +
            "    lmawebplugin.start(message);\n" +
            "}\n" +
            "function postPatch(patch, param) {\n" +
            "    lmawebplugin.postPatch(patch, param);\n" +
            "}\n" +
            "function triggerEvent(event, param, global) {\n" +
            "    if (global) {\n" +
            "        lmawebplugin.triggerEvent(event, param, global);\n" +
            "    } else {\n" +
            "        lmawebplugin.triggerEvent(event, param);\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "global.hsbridge = {\n" +
            "    exec: exec,\n" +
            "    execSync: execSync\n" +
            "}\n" +
            "function exec(action, callid, arg, pageid) {\n" +
            "    lmawebplugin.exec(action, callid, arg, pageid);\n" +
            "}\n" +
            "function execSync(action, arg, pageid) {\n" +
            "    return lmawebplugin.execSync(action, arg, pageid);\n" +
            "}\n" +
            "\n" +
            "global.__thread__ = {};";
    private ServiceConnection MultiProcessServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Only a service whose class name ends with ".MultiProcessService" is used; any other
            // connection is ignored.
            if (className != null && className.getClassName().endsWith(".MultiProcessService")) {
                mMultiProcessJSAPI = HSMultiProcessJSAPI.Stub.asInterface(service);
                // Callback stub that the other process calls; only the "gjsb" key is acted on, and
                // its param and bundle id are passed to LMAJSCoreManager.
                mMultiProcessCallSub = new HSMultiProcessCallSub.Stub() {
                    @Override
                    public void onEvent(String cb, String param, String bundleid) {
                        if ("gjsb".equals(cb)) { //说明是来自其他进程的回调通知 小程序（或H5）有通过大管家发送给各插件的
                            LMAJSCoreManager.getInstance().doInMiniAppProcess(param, bundleid);
                        }
                    }
                };
                if (mMultiProcessJSAPI != null) {
                    try {
                        // Registers the stub under the current app id, so it reads mAppInfo when
                        // the connection arrives.
                        mMultiProcessJSAPI.registerSub(mAppInfo.getId(), mMultiProcessCallSub);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The manager is told about the bind even when registerSub threw or the interface
                // came back null.
                LMAJSCoreManager.getInstance().sendMultiProcessOnBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After a disconnect, getMultiProcessJSAPI returns null, and unbindMultiProcessService
            // still releases the binding.
            mMultiProcessJSAPI = null;
            mMultiProcessCallSub = null;
        }
    };

    /**
     * Order matters here: the service is bound only in mini-app mode, the framework script is
     * fetched by app id, and the looper thread is started before createNative loads scripts. A
     * null appInfo is replaced by one whose id and base version are empty strings.
     */
    public LMAWebBridge(Context context, LMAInfo appInfo) {

        //如果没有传入App信息，那么就用默认值作为对象
        if (appInfo != null) {//存储基本信息
            mAppInfo = appInfo;
        } else {
            mAppInfo = new LMAInfo();
            mAppInfo.setId("");
            mAppInfo.setBaseVersion("");
        }
        if (HybridCore.getInstance().isMiniAppMode()) {
            bindMultiProcessService();
        }
        //获取framework的js
        String strframeworkjs = LMAJSCoreManager.getInstance().getFrameworkJS(mAppInfo.getId());
        //启动应用线程
        getThread().start();
        //执行 
        createNative(context, null, strframeworkjs);

    }


    /**
     * The intent names only a package and an action, so the platform resolves the service inside
     * this app; BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void bindMultiProcessService() {
        Intent intent = new Intent();
        intent.setPackage(AppConfig.getAppId());  //这里你需要设置你应用的包名
        intent.setAction("com.wellebex.miniapp.multi");//启动多进程的服务
        mIsMultiProcessServiceBound = HybridCore.getInstance().getContext().bindService(intent, MultiProcessServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //创建Native
    public void createNative(Context currentcontext, CountDownLatch latch, String strframeworkjs) {

        // Each call builds a fresh WebView and a fresh patch map, so any patches cached before are
        // no longer visible through queryPatchCache.
        mWebJSCore = new LightWebView(currentcontext);
        mCachePatchs = new HashMap<>();
        mWebJSCore.addJavascriptInterface(new LMAWebPlugin(mAppInfo, mCachePatchs), "lmawebplugin");
        // The shim is evaluated before the framework script so that __base__, hsbridge and
        // __thread__ are defined when framework code runs.
        loadjs(webpluginjs);

        //编译framework的js
        if (TextUtils.isEmpty(strframeworkjs)) {
            // With no framework script, only the shim is loaded.
            return;
        }

        try {
            loadjs(strframeworkjs);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }


    //获取应用的基本信息
    public LMAInfo getAppInfo() {
        return mAppInfo;
    }

    //销毁，在Activity退出的时候，会触发
    public void disposeInstance() {

        //停止WebView加载
        mWebJSCore.stopLoading();
        // After this point queued scripts can still be polled, but loadjs drops them because the
        // view is null.
        mWebJSCore = null;

        //重置Bundle加载完成标志位
        isBundleJSLoadFinish = false;

        //删除JS虚拟机对应的线程
        thread.interrupt();
        // If getThread is called after this, it builds a new thread object that is not started
        // here.
        thread = null;

        //删除JS虚拟机
        LMAJSCoreManager.getInstance().destroyMiniApp(mAppInfo.getId());

        //清空应用信息
        mAppInfo = null;

        unbindMultiProcessService();

        if (globalListenerMap != null) {
            globalListenerMap.clear();
        }

        if (contextHashMap != null) {
            contextHashMap.clear();
        }

        if (mCachePatchs != null) {
            mCachePatchs.clear();
        }

        System.gc();

    }

    //普通脚本执行
    public void executeScript(String eventType) {

        // The script is always queued first; if the bundle has not finished loading it stays there
        // until loadBundlejs calls invalidBuffer.
        mScriptBuffer.add(eventType);
        invalidBuffer();

    }


    //缓存队列处理器，可以保证在缓存中的请求按需执行
    private void invalidBuffer() {

        //因为bundlejs是异步阻塞操作，因此在其没有被完成的情况下，需要将事件发送到事件缓存当中
        //在bundlejs加载完成之后，需要执行缓存的事件。

        if (isBundleJSLoadFinish) {//加载完毕
            //队列内有元素
            if (mScriptBuffer.size() > 0) {

                //将堆栈中的从顶端取出，同时执行
                getThread().getHandler().post(new Runnable() {
                    // Each message polls one script and then calls invalidBuffer again, so the
                    // queue drains in FIFO order, one message per script. For example, three
                    // scripts queued before the bundle loads are run in three successive messages,
                    // after which size 0 stops the chain.
                    @Override
                    public void run() {

                        //执行事件
                        String strscript = mScriptBuffer.poll();
                        loadjs(strscript);

                        //递归调用自身的方法
                        invalidBuffer();

                    }
                });

            }
        } else {//未加载完毕，回调

            Log.v(TAG, "bundlejs not yet,cache");

        }
    }

    //加载bundlejs方法
    public boolean loadBundlejs(LMAContext context, String jstype, String strBundleJS) {

        // A return of true only means the load was scheduled. It returns false when the bundle has
        // already loaded or is loading, or the context is null or purged.
        if (isBundleJSLoadFinish || isBundleJSLoading || context == null || context.isPurged()) {
            return false;
        }
        // Set before posting so that a call arriving before the runnable runs is rejected.
        isBundleJSLoading = true;
        getThread().getHandler().post(new Runnable() {
            @Override
            public void run() {

                // The context may be purged between scheduling and running; in that case nothing
                // is evaluated and neither flag changes.
                if (context.isPurged()) {
                    return;
                }

                String bindappid = context.getBindAppID();

                //获取分辨率信息
                HybridCore.getInstance().getContext().getResources().getDisplayMetrics();

                // The env config is placed between braces unchanged, so it must be the body of a
                // JS object literal.
                String env_config = mAppInfo.getEnvConfig();
                String framework = "";
                String appconfigjs = "";
                if ("miniapp".equals(jstype)) {
                    JSONArray jSONArray = LMATabBarManager.getInstance(bindappid).getCurrentTabArray();
                    // For example, a tab array [{"pagePath":"a"}] gives __base__.appJSON =
                    // {tabBar:{list:[{"pagePath":"a"}]}}; a null array becomes an empty list.
                    // Other jstype values get no appJSON.
                    framework = "__base__.appJSON = {tabBar:{list:" + (jSONArray != null ? jSONArray.toString() : "[]") + "}};";
                }

                appconfigjs = framework
                        + "__base__.config = {" + env_config + "};";
                String rootPath = LMAJSCoreManager.getInstance().getRootPath(bindappid);
                if (!rootPath.startsWith("http://") && !rootPath.startsWith("https://")) {
                    appconfigjs += "__base__.bundleUrl='file://" + LMAJSCoreManager.getInstance().getBundleJSUrl(bindappid) + "';";
                } else {
                    appconfigjs += "__base__.bundleUrl='" + LMAJSCoreManager.getInstance().getBundleJSUrl(bindappid) + "';";
                }

                String jsStr = appconfigjs;
                // An empty bundle argument makes the manager supply the bundle for the bound app
                // id.
                if (TextUtils.isEmpty(strBundleJS)) {
                    jsStr += LMAJSCoreManager.getInstance().getBundleJS(bindappid);
                } else {
                    jsStr += strBundleJS;
                }
                // Config and bundle are evaluated as one script, so __base__.config and bundleUrl
                // are set before any bundle code runs.
                loadjs(jsStr);

                // The flags are switched only after the bundle is queued for evaluation;
                // invalidBuffer then starts draining scripts held while loading.
                isBundleJSLoadFinish = true;
                isBundleJSLoading = false;
                invalidBuffer();

            }
        });
        return true;
    }

    //添加事件监听回调
    public void registerBridgeListener(String event, LMAJSCoreEvent.IJSCoreEventListener listener, LMAContext context) {

        //判断上下文是否为空，这里是添加到全局
        if (context == null) {

            List<LMAJSCoreEvent.IJSCoreEventListener> list;
            // Lists are created lazily per event type and are never deduplicated, so a listener
            // registered twice is notified twice.
            if (!globalListenerMap.containsKey(event)) {

                list = new ArrayList<>();
                globalListenerMap.put(event, list);

            } else {

                list = globalListenerMap.get(event);

            }

            //在list列表中添加观察者
            list.add(listener);

        } else {//添加到本地的列表

            // A listener given a context goes only into that context's list and never receives
            // global dispatch from this map.
            context.registerLocalEventListener(event, listener);

        }
    }

    //触发
    public void triggerEvent(LMAJSCoreEvent event) {
        //不是本地事件
        if (!event.isLocal()) {

            //只是遍历所有
            for (Map.Entry<String, LMAContext> entry : contextHashMap.entrySet()) {

                //将事件修改为自身的事件,重新封装
                LMAContext context = entry.getValue();
                // For a non-local event, every registered context gets its own copy that shares
                // the data and native handles but points to that context. Global listeners then
                // receive the original event once. With two contexts, that is two local dispatches
                // plus one call per global listener.
                LMAJSCoreEvent newEvent = new LMAJSCoreEvent();
                newEvent.setLocal(false);
                newEvent.setData(event.getData());
                newEvent.setType(event.getType());
                newEvent.setContext(context);
                newEvent.setNativeObjectHandles(event.getNativeObjectHandles());

                //执行本地回调
                triggerLocalEvent(context, newEvent);
            }

                //获取观察者
                List<LMAJSCoreEvent.IJSCoreEventListener> listeners = globalListenerMap.get(event.getType());

                //发送事件
                if (listeners != null) {

                    // Every listener's interceptEvent is called, with no early exit. onEvent runs
                    // for all listeners only if none intercepted and the event was not already
                    // intercepted, and the combined result is stored back on the event.
                    boolean intercept = event.isIntercepted();
                    for (LMAJSCoreEvent.IJSCoreEventListener l : listeners) {
                        if (l.interceptEvent(event)) {
                            intercept = true;
                        }
                    }
                    event.setIntercepted(intercept);
                    if (!intercept) {
                        for (LMAJSCoreEvent.IJSCoreEventListener l : listeners) {
                            l.onEvent(event);
                        }
                    }

                }

        } else {

            //先本地回调
            triggerLocalEvent(event.getContext(), event);

            //获取观察者
            List<LMAJSCoreEvent.IJSCoreEventListener> listeners = globalListenerMap.get(event.getType());

            //发送事件
            if (listeners != null) {
                // Local listeners have already run above, so interception here stops only the
                // global listeners.
                boolean intercept = event.isIntercepted();
                for (LMAJSCoreEvent.IJSCoreEventListener l : listeners) {
                    if (l.interceptEvent(event)) {
                        intercept = true;
                    }
                }
                event.setIntercepted(intercept);
                if (!intercept) {
                    for (LMAJSCoreEvent.IJSCoreEventListener l : listeners) {
                        l.onEvent(event);
                    }
                }

            }

        }
    }

    //触发本地事件
    private void triggerLocalEvent(LMAContext context, LMAJSCoreEvent event) {

        // A null context skips local dispatch; for a local event without a context, only global
        // listeners run.
        if (context == null) {
            return;
        }
        //触发trigger
        context.triggerEvent(event);

        //接下来是加载页面
        context.getContainer().onEvent(event);

    }

    public void addToContextList(String bundleid, LMAContext lmaContext) {

        if (contextHashMap == null) {
            contextHashMap = new ConcurrentHashMap<>();
        }
        // A second context with the same bundle id replaces the first.
        contextHashMap.put(bundleid, lmaContext);

    }

    public ArrayList<String> queryPatchCache(String bundleid) {

        if (mCachePatchs != null && !TextUtils.isEmpty(bundleid)) {
            // The entry is removed on read, so each cached patch list is returned once and a
            // repeat query gives null.
            return mCachePatchs.remove(bundleid);
        }
        return null;

    }

    public LMAAppLooperThread getThread() {

        // Created lazily but not started here; the constructor starts the first instance.
        if (thread == null) {
            thread = new LMAAppLooperThread();
        }

        return thread;

    }

    public void removeFromContextList(String bundleid) {

        if (contextHashMap != null && !TextUtils.isEmpty(bundleid)) {
            contextHashMap.remove(bundleid);
        }

    }

    public LMAContext getCurrentContext() {

        if (!TextUtils.isEmpty(currentContextID)) {

            if (contextHashMap != null) {
                return contextHashMap.get(currentContextID);
            }

        }

        return null;
    }

    public LMAContext getContextByID(String bundleid) {

        if (!TextUtils.isEmpty(bundleid)) {

            if (contextHashMap != null) {
                return contextHashMap.get(bundleid);
            }

        }

        return null;
    }

    /**
     * Clears the same collections as disposeInstance but keeps the WebView, the thread and the
     * service binding.
     */
    public void clearData() {

        if (globalListenerMap != null) {
            globalListenerMap.clear();
        }

        if (contextHashMap != null) {
            contextHashMap.clear();
        }

        if (mCachePatchs != null) {
            mCachePatchs.clear();
        }

    }

    public HSMultiProcessJSAPI getMultiProcessJSAPI() {
        return mMultiProcessJSAPI;
    }

    /**
     * Both ILMAJSBridge callbacks have empty bodies here.
     */
    @Override
    public void disposeNativeRef(LMAJSCoreObject jsCoreObject) {

    }

    @Override
    public void onMessage(String jsCoreObject, JSONObject jsCoreMessage) {

    }

    private void unbindMultiProcessService() {

        if (mIsMultiProcessServiceBound) {
            // Cleared before unbinding, so a second call does not unbind the same connection
            // again.
            mIsMultiProcessServiceBound = false;
            HybridCore.getInstance().getContext().unbindService(MultiProcessServiceConnection);
        }

    }

    /**
     * Adds no handling of its own; every message goes to the default Handler behaviour.
     */
    public static class LMAAppLooperHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }

    }

    private void loadjs(String js) {
        if (mWebJSCore != null) {
            // On KitKat and later the script is evaluated with a null callback, so its result is
            // discarded. Older versions load it as a javascript: URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebJSCore.evaluateJavascript(js, (ValueCallback) null);
            } else {
                mWebJSCore.loadUrl("javascript:" + js);
            }
        }
    }

}
