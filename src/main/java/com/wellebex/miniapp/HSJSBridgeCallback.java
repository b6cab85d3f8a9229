/*
 * Delivers the result of a native plugin call back to the JavaScript side, either as a JSON string
 * sent through an IHSMultiProcessCallBack or as a script run on the mini-app's bridge. Each send
 * method builds a JSON object whose "info" member holds the error code and message fields and adds
 * any result under "data". It then picks the route: mCallBack when set, otherwise a Message posted
 * to a main-looper Handler if callbackId is non-empty. The Handler runs the script on the main
 * thread, taking the keeplive flag from the message code, and the overloads without a keeplive
 * argument pass false.
 */
package com.wellebex.miniapp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HSJSBridgeCallback implements IPluginCallback {

    /**
     * Id of the JavaScript callback, placed as is into the generated script: inside single quotes
     * outside debug mode, and as a function name in debug mode. An empty value disables the
     * Handler route.
     */
    private String callbackId;

    private String mLMAcontextId;

    /**
     * Set only by the first constructor; when it is null or empty the Handler drops every message
     * and getBundleUrl returns an empty string.
     */
    private String mMiniAppId;

    /**
     * Set only by the second constructor; when non-null it takes priority over the Handler route
     * in every send method.
     */
    IHSMultiProcessCallBack mCallBack;
    
    /**
     * Message codes telling the Handler whether to pass true or false as the last argument of
     * LightJSBridge.callbackFromNative.
     */
    private static final int KEEP_LIVE = 6001;
    private static final int UNKEEP_LIVE = 6002;
    //回调方法，让callback可以在页面执行
     Handler doInUIThread = new Handler(Looper.getMainLooper()){
        // Runs on the main thread because the Handler is bound to the main looper, so scripts run
        // there whatever thread called a send method. A message is dropped silently if the
        // mini-app id is empty or the bridge lookup returns null, and msg.obj must be the
        // JSONObject put there by a send method.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg != null){
                if(msg.what == KEEP_LIVE){
                    try{
                        if(TextUtils.isEmpty(mMiniAppId)){
                            return;
                        }
                        if(LMAJSCoreManager.getInstance().getBridge(mMiniAppId) == null){
                            return;
                        }
                        JSONObject param = (JSONObject) msg.obj;
                        // In debug mode the callback id is called directly as a function with the
                        // payload, as in cb1({...}), and no keeplive flag is passed.
                        if(LMAJSCoreManager.getInstance().isDebugMode()){
                            LMAJSCoreManager.getInstance().getBridge(mMiniAppId).executeScript(callbackId + "(" + param.toString() + ")");
                        } else{
                            // Example: callbackId "cb1" with a plain success payload gives
                            // LightJSBridge.callbackFromNative('cb1',{"info":{"error_code":"0","error_message":"success"}},true).
                            LMAJSCoreManager.getInstance().getBridge(mMiniAppId).executeScript("LightJSBridge.callbackFromNative('" + callbackId + "'," + param.toString() +",true)");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(msg.what == UNKEEP_LIVE){
                    try{
                        if(TextUtils.isEmpty(mMiniAppId)){
                            return;
                        }
                        if(LMAJSCoreManager.getInstance().getBridge(mMiniAppId) == null){
                            return;
                        }
                        JSONObject param = (JSONObject) msg.obj;

                        if(LMAJSCoreManager.getInstance().isDebugMode()){
                            LMAJSCoreManager.getInstance().getBridge(mMiniAppId).executeScript(callbackId + "(" + param.toString() + ")");
                        } else{
                            // Same script as the KEEP_LIVE branch except the last argument is
                            // false.
                            LMAJSCoreManager.getInstance().getBridge(mMiniAppId).executeScript("LightJSBridge.callbackFromNative('" + callbackId + "'," + param.toString() +",false)");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Results go through the mini-app's bridge via the Handler; mCallBack stays null.
     */
    public HSJSBridgeCallback(String callbackId,String contextId,String miniapp_id){
        this.callbackId = callbackId;
        this.mMiniAppId = miniapp_id;
        this.mLMAcontextId = contextId;
    }

    /**
     * Results go through the given callback; mMiniAppId stays null, so getBundleUrl returns an
     * empty string.
     */
    public HSJSBridgeCallback(String callbackId,String contextId,IHSMultiProcessCallBack callBack){
        this.callbackId = callbackId;
        this.mLMAcontextId = contextId;
        this.mCallBack = callBack;
    }

    @Override
    public String getBundleUrl() {
        // The root path is looked up only when a mini-app id is present.
        if(!TextUtils.isEmpty(mMiniAppId)){
            return LMAJSCoreManager.getInstance().getRootPath(mMiniAppId);
        } else{
            return "";
        }
    }

    /**
     * The overloads without keeplive delegate with false, so a Handler-routed result uses
     * UNKEEP_LIVE.
     */
    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam) {
        sendSuccessInfoJavascript(jsonParam,false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray) {
        sendSuccessInfoJavascript(jsonArray,false);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg) {
        sendFailInfoJavascript(param,errorCode,errorMsg,false);
    }

    @Override
    public void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg) {
        sendFailInfoJavascript(errorMessage,code,errorCode,errorMsg,false);
    }

    @Override
    public void sendFailInfoJavascript(String code, String errorMsg) {
        sendFailInfoJavascript(code,errorMsg,false);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject jsonParam, boolean keeplive) {
        JSONObject jsonObject = new JSONObject();
        try {
            //error 信息
            JSONObject error_info = new JSONObject();
            // error_code "0" marks success; the failure paths put other codes here.
            error_info.put("error_code","0");
            error_info.put("error_message","success");
            jsonObject.put("info",error_info);

            //返回参数信息
            if(jsonParam != null && !jsonParam.toString().equals("{}")){
                // "data" is left out when jsonParam is null or serializes to "{}", so an empty
                // result yields only "info".
                jsonObject.put("data",jsonParam);
            }

            // mCallBack wins over the Handler; when mCallBack is null and callbackId is empty, the
            // result is dropped without notice.
            if(mCallBack != null){
                mCallBack.send(true,jsonObject.toString());
            } else if(!TextUtils.isEmpty(callbackId)){
                // Message.obtain takes a message from the shared pool, and the looper recycles it
                // after handleMessage returns.
                Message message = Message.obtain();
                if(keeplive){
                    message.what = KEEP_LIVE;
                } else{
                    message.what = UNKEEP_LIVE;
                }
                message.obj = jsonObject;
                // sendMessage returns at once, so the script runs later on the main thread rather
                // than inside this call.
                doInUIThread.sendMessage(message);
            }
        } catch (Exception e) {
            // JSON and callback failures are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray jsonArray, boolean keeplive) {
        JSONObject jsonObject = new JSONObject();
        try {
            //error 信息
            JSONObject error_info = new JSONObject();
            error_info.put("error_code","0");
            error_info.put("error_message","success");
            jsonObject.put("info",error_info);

            //返回参数信息
            if(jsonArray != null){
                // Unlike the object overload, an empty array is still added as "data"; only null
                // is skipped.
                jsonObject.put("data",jsonArray);
            }

            if(mCallBack != null){
                mCallBack.send(true,jsonObject.toString());
            } else if(!TextUtils.isEmpty(callbackId)){
                Message message = Message.obtain();
                if(keeplive){
                    message.what = KEEP_LIVE;
                } else{
                    message.what = UNKEEP_LIVE;
                }
                message.obj = jsonObject;
                doInUIThread.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendFailInfoJavascript(JSONObject param, String errorCode, String errorMsg, boolean keeplive) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Chosen when a param object comes without a message: error_code is fixed to "10004",
            // the caller's code moves to error_no and the param's text becomes error_message.
            // Example: param {"x":1}, code "E1", errorMsg "" give error_code "10004", error_no
            // "E1", error_message "{\"x\":1}".
            if(param != null && TextUtils.isEmpty(errorMsg)){
                JSONObject error_info = new JSONObject();
                error_info.put("error_code","10004");
                error_info.put("error_no",errorCode);
                error_info.put("error_info",param);
                error_info.put("error_message",param.toString());
                error_info.put("error_extinfo","API内部错误:API内部处理失败");
                jsonObject.put("info",error_info);
            } else{
                JSONObject error_info = new JSONObject();
                error_info.put("error_code",errorCode);
                error_info.put("error_no",errorCode);
                // Message and info text come from JSErrors.ERROR_MAP keyed by errorCode; if the
                // lookup yields null, org.json's put leaves those keys out.
                error_info.put("error_message",JSErrors.ERROR_MAP.get(errorCode));
                error_info.put("error_info",JSErrors.ERROR_MAP.get(errorCode));
                error_info.put("error_extinfo",errorMsg);
                jsonObject.put("info",error_info);
            }

            if(mCallBack != null){
                mCallBack.send(true,jsonObject.toString());
            } else if(!TextUtils.isEmpty(callbackId)){
                Message message = Message.obtain();
                if(keeplive){
                    message.what = KEEP_LIVE;
                } else{
                    message.what = UNKEEP_LIVE;
                }
                message.obj = jsonObject;
                doInUIThread.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendFailInfoJavascript(String errorMessage, String code, String errorCode, String errorMsg, boolean keeplive) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject error_info = new JSONObject();
            // The caller supplies every field: code goes to error_code, errorCode to error_no,
            // errorMessage fills error_info and error_message, and errorMsg goes to error_extinfo.
            error_info.put("error_code",code);
            error_info.put("error_no",errorCode);
            error_info.put("error_info",errorMessage);
            error_info.put("error_message",errorMessage);
            error_info.put("error_extinfo",errorMsg);
            jsonObject.put("info",error_info);
            if(mCallBack != null){
                mCallBack.send(true,jsonObject.toString());
            } else if(!TextUtils.isEmpty(callbackId)){
                Message message = Message.obtain();
                if(keeplive){
                    message.what = KEEP_LIVE;
                } else{
                    message.what = UNKEEP_LIVE;
                }
                message.obj = jsonObject;
                doInUIThread.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendFailInfoJavascript(String code, String errorMsg, boolean keeplive) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject error_info = new JSONObject();
            // One code and one message fill all fields: ("1001","timeout") gives error_code and
            // error_no "1001" and error_info, error_message and error_extinfo "timeout".
            error_info.put("error_code",code);
            error_info.put("error_no",code);
            error_info.put("error_info",errorMsg);
            error_info.put("error_message",errorMsg);
            error_info.put("error_extinfo",errorMsg);
            jsonObject.put("info",error_info);

            if(mCallBack != null){
                mCallBack.send(true,jsonObject.toString());
            } else if(!TextUtils.isEmpty(callbackId)){
                Message message = Message.obtain();
                if(keeplive){
                    message.what = KEEP_LIVE;
                } else{
                    message.what = UNKEEP_LIVE;
                }
                message.obj = jsonObject;
                doInUIThread.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
