/*
 * Bound service whose binder runs JS API calls forwarded from other processes. exec splits an
 * action such as "module.method", checks the module against the app's root path, loads the plugin
 * class, gives it a callback that replies to the caller, then calls the method with parsed JSON
 * arguments. Other binder methods pass page show/hide and XUI mode switches to HybridCore, return
 * the current user as JSON, and relay global JS bridge calls. Their results are pushed back to the
 * sub that MultiProcessManager holds for the result's appId. The stub keeps no state of its own;
 * shared state lives in singletons.
 */
package com.wellebex.miniapp.aidlserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.miniapp.HSMultiProcessCallSub;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.IHSMultiProcessCallBack;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName MultiProcessService.java
 * @Description mulit process for server side
 */
public class MultiProcessService extends Service {
    private ConcurrentHashMap<String, IHSMultiProcessCallBack> mCallbacks;

    @Override
    public IBinder onBind(Intent intent) {
        return new ProcessStub();
    }

    /**
     * Static, so the binder holds no reference to the service instance.
     */
    private static class ProcessStub extends HSMultiProcessJSAPI.Stub {

        public ProcessStub(){}

        @Override
        public void exec(String appId, String action, final String callbackid, String arguments, String pageid, IHSMultiProcessCallBack callback){
            LogUtils.d("HSMultiProcess", "HSJSBridge exec:[pageid=" + pageid + ",action=" + action + ",callbackId=" + callbackid + ",arguments=" + arguments + "]");

            // Resolved before the appId check; null means no class is mapped for this action.
            String apiPath = ClassUtil.getClassFromName(action);

            // Returns without using the callback, so the caller gets no reply for an empty appId.
            if(TextUtils.isEmpty(appId)){
                return;
            }
            String strRootPath = LMAJSCoreManager.getInstance().getRootPath(appId);

            // The permission module is the text before the first dot: "push.addEventListener"
            // gives "push". An action with no dot fails here with code 10005.
            int dotIndex = action.indexOf(".");
            boolean authAction = dotIndex >= 0 && JSAPIManager.getInstance().requestAction(strRootPath, action.substring(0, dotIndex));
            if (!authAction) {
                HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                cb.sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
                return;
            }

            // There is no return here; the apiPath check just below skips the rest.
            if(apiPath == null){
                HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                cb.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
            }

            if (apiPath != null){
                Class<?> cls = ClassManager.getClass(apiPath);
                if (cls == null) {
                    HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                    cb.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action+","+apiPath);
                    return;
                }

                // The method name is the text after the last dot: "a.b.c" gives "c".
                String methodName = action.substring(action.lastIndexOf(".") + 1);
                Object obj = ClassManager.newInstance(cls);

                Object result = null;
                // Only this action gets its callback from LMAJSCoreManager, looked up by page,
                // method name, callback id and app. Every other action gets an HSJSBridgeCallback
                // that replies through the caller's IHSMultiProcessCallBack.
                if("push.addEventListener".equals(action)){
                    String node = methodName;
                    IPluginCallback pluginCallback = LMAJSCoreManager.getInstance().getJSCallback(pageid,node,callbackid,appId);
                    result = ClassManager.invoke(obj, "setPluginCallback", new Object[] { pluginCallback }, new Class[] { IPluginCallback.class });
                }else{
                    IPluginCallback iPluginCallback = new HSJSBridgeCallback(callbackid ,pageid, callback);
                    result = ClassManager.invoke(obj, "setPluginCallback", new Object[] { iPluginCallback }, new Class[] { IPluginCallback.class });
                }

                // The code treats a null return as the plugin having no setPluginCallback method.
                if (result == null) {
                    HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                    cb.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "未实现setPluginCallback方法!");
                }
                else {
                    try {
                        JSONObject argumentsObj = new JSONObject();
                        // An empty string or the literal text "null" both become an empty object.
                        if(TextUtils.isEmpty(arguments) || "null".equals(arguments)){
                            argumentsObj = new JSONObject("{}");
                        }else{
                            argumentsObj = new JSONObject(arguments);
                        }

                        // XUI mode is left while the plugin method runs. The finally block
                        // re-enters it for appId, even when argument parsing threw before this
                        // exit happened.
                        HybridCore.getInstance().exitXUIMode();
                        result = ClassManager.invoke(obj, methodName, new Object[] { argumentsObj }, new Class[] { JSONObject.class });
                        // A null return is again reported as an unsupported API, named by
                        // methodName.
                        if (result == null) {
                            HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                            cb.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + methodName);
                        }
                    } catch (JSONException e) {
                        HSJSBridgeCallback cb = new HSJSBridgeCallback(callbackid, pageid, callback);
                        cb.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
                    } finally {
                        HybridCore.getInstance().enterXUIMode(appId);
                    }

                }
            }
        }

        @Override
        public void enterXUIMode(String mAppId) {
            HybridCore.getInstance().enterXUIMode(mAppId);
        }

        @Override
        public void exitXUIMode() {
            HybridCore.getInstance().exitXUIMode();
        }

        @Override
        public void showPage(String appId, String pageId) {
            // The call is ignored when no page manager is registered for appId.
            if (HybridCore.getInstance() != null && HybridCore.getInstance().getMiniAppPageManagers() != null && HybridCore.getInstance().getMiniAppPageManagers().get(appId) != null) {
                PageManager pageManager = HybridCore.getInstance().getMiniAppPageManagers().get(appId);
                pageManager.showPage(pageId);
            }
        }

        @Override
        public void hidePage(String appId, String pageId) {
            if (HybridCore.getInstance() != null && HybridCore.getInstance().getMiniAppPageManagers() != null && HybridCore.getInstance().getMiniAppPageManagers().get(appId) != null) {
                PageManager pageManager = HybridCore.getInstance().getMiniAppPageManagers().get(appId);
                pageManager.hidePage(pageId);
            }
        }

        @Override
        public String getUserInfo() {
            JSONObject obj = new JSONObject();
            try {
                String uid = UserManager.getUid();
                String nickname = UserManager.getNickname();
                String photoURL = UserManager.getPhotoURL();
                JSONObject extraInfo = UserManager.getExtraInfo();
                String country = UserManager.getCountry();
                String province = UserManager.getProvince();
                String city = UserManager.getCity();
                String language = UserManager.getLanguage();
                int gender = UserManager.getGender();
                String token = UserManager.getToken();

                // Null values become empty strings, or an empty object for extraInfo, so every key
                // is always present.
                obj.put("uid", uid == null ? "" : uid);
                obj.put("nickname", nickname == null ? "" : nickname);
                obj.put("photoURL", photoURL == null ? "" : photoURL);
                obj.put("extraInfo", extraInfo == null ? new JSONObject() : extraInfo);
                obj.put("country", country == null ? "" : country);
                obj.put("province", province == null ? "" : province);
                obj.put("city", city == null ? "" : city);
                obj.put("language", language == null ? "" : language);
                // Only 0, 1 and 2 are kept; any other gender, such as 5, becomes 0.
                obj.put("gender", gender == 0 || gender == 1 || gender == 2 ? gender : 0);
                obj.put("token", token == null ? "" : token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj.toString();
        }

        @Override
        public void globaljsExecute(String node, String params, boolean persit, final String callbackid) {
            IGMUGlobalJSBridge jsBridge = GmuManager.getInstance().getGMUGlobalJSBridge();
            if (jsBridge != null) {
                JSONObject args = new JSONObject();
                // Params that cannot be parsed are logged and replaced by an empty object.
                if (!TextUtils.isEmpty(params)) {
                    try {
                        args = new JSONObject(params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsBridge.execute(node, args, persit, new IGMUGlobalJSCallback() {
                    public void onResult(JSONObject result) {
                        // The result is routed by its own appId field, not by the caller. The
                        // callbackid is added so the receiver can match the reply. If no sub is
                        // registered for that appId, the result is dropped.
                        String appId = result.optString("appId");
                        try {
                            result.put("callbackid", callbackid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        HSMultiProcessCallSub sub = MultiProcessManager.getInstance().getMultiProcessSubService(appId);
                        if (sub != null){
                            try {
                                sub.onEvent("gjsb", "GMUGlobalJSCallback", result.toString());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public boolean globaljsisRegisterd(String node) {
            IGMUGlobalJSBridge jsBridge = GmuManager.getInstance().getGMUGlobalJSBridge();
            if (jsBridge != null) {
                return jsBridge.isRegistered(node);
            }
            // Returns false when no global bridge is installed.
            return false;
        }

        @Override
        public void registerSub(String appId, HSMultiProcessCallSub sub) throws RemoteException {
            // An app must register here before globaljsExecute results can reach it.
            MultiProcessManager.getInstance().setMultiProcessSubService(appId,sub);
        }
    }
}
