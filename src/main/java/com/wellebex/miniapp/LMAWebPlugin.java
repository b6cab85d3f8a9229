/*
 * Bridge object handed to web views, whose @JavascriptInterface methods let page script call
 * native plugins and drive mini-app pages. The exec and execSync methods turn an action such as
 * "module.method" into a plugin class through ClassUtil and ClassManager, check module permission
 * with JSAPIManager, then call the named method with a JSONObject that carries the caller's
 * arguments plus bridge and page ids. exec reports results and failures to script through
 * HSJSBridgeCallback, while execSync returns a JSON string directly. postPatch and triggerEvent
 * work on page contexts of the bridge registered in LMAJSCoreManager under the app id, queuing
 * script or dispatching events and navigation.
 */
package com.wellebex.miniapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAWebPlugin {
    private static final String TAG = "LMAWebPlugin";
    /**
     * Page key to script snippets that postPatch queues while that page has no context yet. It
     * holds the map given to the constructor, so queued entries land in the caller's map; if null
     * was given, postPatch creates a map of its own on first use.
     */
    private HashMap<String, ArrayList<String>> mCachePatchs;

    /**
     * Its getId() keys bridge and root-path lookups and becomes the lmabridgeid argument; when
     * null, exec returns silently and execSync returns failure 10004.
     */
    private LMAInfo mAppInfo;

    /** cachePatchs: the JS core's patch cache, which its pages read (queryPatchCache) once they have a container. */
    public LMAWebPlugin(LMAInfo currentApp, HashMap<String, ArrayList<String>> cachePatchs) {
        mAppInfo = currentApp;
        mCachePatchs = cachePatchs;
    }


    /**
     * Asynchronous entry: checks permission, resolves and instantiates the plugin, attaches a
     * callback through setPluginCallback, then calls the method; every failure is sent back to
     * script under callbackID, as 10005 for a denied module and 10000 for anything unresolved.
     */
    @JavascriptInterface
    public void exec(String action, String callbackID, String jsonArgs, String pageID) {
        LogUtils.d(TAG, "LMAWebPlugin exec:" + "[pageid=" + pageID + ",action=" + action + ",callbackId=" + callbackID + ",arguments=" + jsonArgs + "]");

        // A null result means no plugin class is mapped to this action.
        String actionClzz = ClassUtil.getClassFromName(action);

        if (mAppInfo == null) {
            return;
        }

        String debugUrl = mAppInfo.getId();

        String url = LMAJSCoreManager.getInstance().getRootPath(debugUrl);

        // The module is the text before the first dot, so "stream.fetch" gives "stream"; with no
        // dot indexOf is -1, Math.max clamps it to 0 and the module is empty.
        String miniappModuleName = action.substring(0, Math.max(action.indexOf("."), 0));
        // A call is refused only when JSAPIManager rejects the module and the core is not in
        // mini-app mode; in mini-app mode this check never refuses.
        if (!JSAPIManager.getInstance().requestAction(url, miniappModuleName) && !HybridCore.getInstance().isMiniAppMode()) {
            HSJSBridgeCallback HSJSBridgeCallback = new HSJSBridgeCallback(callbackID, pageID, debugUrl);
            HSJSBridgeCallback.sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
            return;
        }

        // No return here: the following block is skipped by its own null check, so only this
        // failure is sent.
        if (actionClzz == null) {
            new HSJSBridgeCallback(callbackID, pageID, debugUrl).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
        }

        if (actionClzz != null) {
            Class clazz = ClassManager.getClass(actionClzz);
            if (clazz == null) {
                new HSJSBridgeCallback(callbackID, pageID, debugUrl).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "," + actionClzz);
                return;
            }

            // Text after the last dot, e.g. "push.addEventListener" gives "addEventListener"; with
            // no dot lastIndexOf is -1 and the whole action is used.
            String methodName = action.substring(action.lastIndexOf(".") + 1);

            Object object = ClassManager.newInstance(clazz);
            Object result = null;

            // Only this action takes its callback from LMAJSCoreManager, looked up by page id,
            // method name, callback id and app id; all others get a new HSJSBridgeCallback.
            if (action.equals("push.addEventListener")) {

                IPluginCallback HSJSCallback = LMAJSCoreManager.getInstance().getJSCallback(pageID, methodName, callbackID, debugUrl);
                result = ClassManager.invoke(object, "setPluginCallback", new Object[]{HSJSCallback}, new Class[]{IPluginCallback.class});

            } else {
                HSJSBridgeCallback HSJSBridgeCallback = new HSJSBridgeCallback(callbackID, pageID, debugUrl);
                result = ClassManager.invoke(object, "setPluginCallback", new Object[]{HSJSBridgeCallback}, new Class[]{IPluginCallback.class});
            }

            // A null return from invoke is reported as the plugin lacking setPluginCallback, and
            // the API method is not called.
            if (result == null) {
                HSJSBridgeCallback HSJSBridgeCallback = new HSJSBridgeCallback(callbackID, pageID, debugUrl);
                HSJSBridgeCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "未实现setPluginCallback方法!");
                return;
            }

            try {

                // Empty, "null" and "undefined" become "{}" so parsing succeeds; any other
                // malformed text throws JSONException, reported below as 10000 with the parser
                // message.
                if (TextUtils.isEmpty(jsonArgs) || "null".equals(jsonArgs) || "undefined".equals(jsonArgs)) {
                    jsonArgs = "{}";
                }
                JSONObject argumentsJson = null;
                argumentsJson = new JSONObject(jsonArgs);

                argumentsJson.put("lmabridgeid", debugUrl);
                if (!TextUtils.isEmpty(pageID)) argumentsJson.put("lmaPageid", pageID);
                // as the JS core's bridge does: APIs that answer through a callback of their own read it
                if (!TextUtils.isEmpty(callbackID)) argumentsJson.put("callbackid", callbackID);

                // For stream.fetch in mini-app mode with a non-http root path, lma_server_list is
                // attached from ServerListManager, falling back to ["*"] when lookup throws or
                // returns null.
                if ("stream.fetch".equals(action) && HybridCore.getInstance().isMiniAppMode()) {
                    if (url != null && (url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("http"))) {
                        JSONArray serverList = new JSONArray();
                        serverList.put("*");
                    } else {
                        JSONArray serverList = null;
                        try {
                            // 只保留下划线之后的部分作为查询服务器列表的ID
                            if (debugUrl != null && debugUrl.contains("_")) {
                                // App id "abc_123" is queried as "123". Since debugUrl itself is
                                // reassigned, the failure callbacks created later in this call
                                // carry the shortened id.
                                debugUrl = debugUrl.substring(debugUrl.indexOf("_") + 1);
                            }
                            serverList = ServerListManager.getServerList(debugUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (serverList == null) {
                            serverList = new JSONArray();
                            serverList.put("*");
                        }
                        argumentsJson.put("lma_server_list", serverList);
                    }
                }

                // The plugin must take exactly one JSONObject; it answers script through the
                // callback attached above, and a null return here is reported as unsupported.
                Object object1 = ClassManager.invoke(object, methodName, new Object[]{argumentsJson}, new Class[]{JSONObject.class});
                if (object1 == null) {
                    new HSJSBridgeCallback(callbackID, pageID, debugUrl).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + methodName);
                }

            } catch (JSONException e) {
                HSJSBridgeCallback HSJSBridgeCallback = new HSJSBridgeCallback(callbackID, pageID, debugUrl);
                HSJSBridgeCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
            }

        }

    }

    /**
     * Synchronous counterpart that returns the plugin's JSON string itself; it attaches no
     * callback, and also passes bundleurl and issync=true to the method.
     */
    @JavascriptInterface
    public String execSync(String action, String jsonArgs, String pageID) {
        LogUtils.d(TAG, "HSJSBridge execSync:" + "[pageid=" + pageID + ",action=" + action + ",arguments=" + jsonArgs + "]");

        String actionClzz = ClassUtil.getClassFromName(action);

        if (mAppInfo == null) {
            return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:" + "miniapp bridge is release").toString();
        }

        String debugUrl = mAppInfo.getId();

        String url = LMAJSCoreManager.getInstance().getRootPath(debugUrl);

        String miniappModuleName = action.substring(0, Math.max(action.indexOf("."), 0));
        if (!JSAPIManager.getInstance().requestAction(url, miniappModuleName) && !HybridCore.getInstance().isMiniAppMode()) {
            return new HSJSSyncResult().generateFailInfo(null, "10005", "10005[" + action + "]").toString();
        }

        if (actionClzz == null) {
            return new HSJSSyncResult().generateFailInfo(null, "10000", "不支持或未集成的API:" + action).toString();
        }

        if (actionClzz != null) {
            Class clazz = ClassManager.getClass(actionClzz);
            if (clazz == null) {
                return new HSJSSyncResult().generateFailInfo(null, "10000", "不支持或未集成的API:" + action + "," + actionClzz).toString();
            }

            String methodName = action.substring(action.lastIndexOf(".") + 1);

            Object object = ClassManager.newInstance(clazz);

            try {

                // Unlike exec, "undefined" is not replaced, so it fails to parse and returns
                // 10000.
                if (TextUtils.isEmpty(jsonArgs) || "null".equals(jsonArgs)) {
                    jsonArgs = "{}";
                }
                JSONObject argumentsJson = null;
                argumentsJson = new JSONObject(jsonArgs);
                argumentsJson.put("lmabridgeid", debugUrl);
                if (!TextUtils.isEmpty(pageID)) argumentsJson.put("lmaPageid", pageID);
                argumentsJson.put("bundleurl", mAppInfo.getRootPath());
                argumentsJson.put("issync", true);

                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is JSONObject; otherwise NoSuchMethodException falls to the generic
                // catch as 10000.
                Method method = clazz.getMethod(methodName, JSONObject.class);
                // A non-String return throws ClassCastException, caught below as 10000; a null or
                // empty string returns 10004.
                String result = (String) method.invoke(object, argumentsJson);
                if (TextUtils.isEmpty(result)) {
                    return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:" + action + "is not sync function").toString();
                }

                return result;
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the plugin are unwrapped so their own message reaches
                // script as 10004.
                Throwable targetException = e.getTargetException();
                return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:" + targetException.getMessage()).toString();
            } catch (Exception e) {
                return new HSJSSyncResult().generateFailInfo(null, "10000", "不支持或未集成的API:" + e.getMessage()).toString();
            }
        }
        return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:" + "unknow error").toString();
    }

    /**
     * 控制台输出js错误
     */
    @JavascriptInterface
    public void goBrowser(String message) {
        // Messages shorter than two characters and Vue warnings are dropped.
        if (!TextUtils.isEmpty(message) && message.length() >= 2 && !message.startsWith("[Vue warn]")) {
            Log.v("LMAWebPlugin", "js_console_error:" + message);
        }
    }

    /**
     * 调用此方法能够执行一段js代码
     *
     * @param code     js代码
     * @param innerKey 控制页面
     */
    @JavascriptInterface
    public void postPatch(String code, String innerKey) {
        // An empty page key defaults to "/index".
        if (TextUtils.isEmpty(innerKey)) {
            innerKey = "/index";
        }

        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(mAppInfo.getId());

        if (bridge == null) {
            return;
        }
        // Until the page's context exists, snippets are queued per key in arrival order instead of
        // run.
        if (bridge.getContextByID(innerKey) == null) {
            if (mCachePatchs == null) {
                mCachePatchs = new HashMap<>();
            }
            if (mCachePatchs.containsKey(innerKey)) {
                mCachePatchs.get(innerKey).add(code);
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(code);
                mCachePatchs.put(innerKey, list);

            }
            return;
        }

        // With a context present, the code runs at once in that page's container.
        LMAView view = bridge.getContextByID(innerKey).getContainer();
        view.evaluateJavaScript(code);
    }

    /**
     * 调用此方法能够触发一个LMAJSCoreContext的事件
     *
     * @param type     事件类型
     * @param argument argument[1]是json字符串，其中path是控制的页面，整个字符串作为事件数据传出；argument[2]为"true"时事件不是本地事件
     */
    @JavascriptInterface
    public void triggerEvent(String type, String... argument) {
        // Page key defaults to "/index" and is replaced by the "path" field of argument[1];
        // malformed JSON or an empty path keeps "/index".
        String innerKey = "/index";
        if (argument.length > 1) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(argument[1]);
                innerKey = jsonObject.optString("path");
                if (TextUtils.isEmpty(innerKey)) {
                    innerKey = "/index";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ("goPage".equals(type)) {
            final String id = innerKey;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("lma_key", mAppInfo.getId());
                    bundle.putString("lmaPageid", id);
                    if (LMAJSCoreManager.getInstance().isMultiLoadMode()) {
                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb", null, bundle);
                    } else {
                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getMiniAppPageManager(mAppInfo.getId()).getCurrentActivity(), "gmu://miniapp_sub",
                                null, bundle);
                    }
                }
            });
        } else if ("navigateBack".equals(type)) {
            // Back navigation is skipped when no page manager is available.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    if (pageManager != null) {
                        pageManager.backButtonClick();
                    }
                }
            });
        }
        // The event is dispatched for every type, goPage and navigateBack included; the posted
        // navigation runs asynchronously, so dispatch does not wait for it.
        LMAJSCoreEvent event = new LMAJSCoreEvent();

        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(mAppInfo.getId());
        if (bridge != null) {
            event.setContext(bridge.getContextByID(innerKey));
        }
        if (argument.length > 1) {
            event.setData(argument[1]);
        }
        event.setType(type);
        // Events are local unless argument[2] is exactly "true".
        if (argument.length > 2) {
            event.setLocal(!TextUtils.equals("true", argument[2]));
        } else {
            event.setLocal(true);
        }

        LMAJSCoreManager.getInstance().getBridge(mAppInfo.getId()).triggerEvent(event);
    }
}
