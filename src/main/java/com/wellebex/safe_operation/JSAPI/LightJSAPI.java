/*
 * Connects JavaScript plugin calls to native features: a verification screen, a fingerprint
 * capability check, system settings, 3DES token encryption and close or loading requests.
 * setPluginCallback must be called first. It stores the callback in a static field that every
 * instance shares, and it registers this object with SafeOperationActivity so verification results
 * come back through verifyOperationCallback. Close and loading requests are not handled here; they
 * are posted as Message objects to CallbackManager's handler, with what set to 0 or 1. Failures
 * while building a JSON reply are reported through sendFailInfoJavascript with code "10004".
 */
package com.wellebex.safe_operation.JSAPI;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.safe_operation.CallbackManager;
import com.wellebex.safe_operation.DES3Encryptor;
import com.wellebex.safe_operation.DES3Util;
import com.wellebex.safe_operation.ISafeOperationCallback;
import com.wellebex.safe_operation.R;
import com.wellebex.safe_operation.SafeOperationActivity;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI  implements ISafeOperationCallback {

    /**
     * Static, so the callback set most recently serves every instance; methods that reply send
     * nothing while it is null.
     */
    private static IPluginCallback mPluginCallback;

    public LightJSAPI() {
    }

    public void setPluginCallback(IPluginCallback mPluginCallback) {
        LightJSAPI.mPluginCallback = mPluginCallback;
        // Without this registration, SafeOperationActivity has no object to hand its result to,
        // and verifyOperationCallback would never reach the page.
        SafeOperationActivity.gmuCallback = LightJSAPI.this;
    }

    public void verifyOpeation(JSONObject parameter) {

        try {
            final Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            //判断当前界面是否是手势锁页面与页面是否显示加载loading
            if (activity.getClass() == SafeOperationActivity.class || SafeOperationActivity.isShow) {

            } else {
                // The flag is set before the activity starts, so a second request arriving during
                // the launch is dropped by the check above.
                SafeOperationActivity.isShow = true;
                // The avatar travels through a static field and is removed from the JSON before it
                // is serialized, so {"avatar":"a","x":1} goes out as h5Json {"x":1}.
                SafeOperationActivity.avatar = this.getStringOrDefault(parameter, "avatar", "");
                parameter.remove("avatar");
                Intent intent = new Intent(activity,SafeOperationActivity.class);
                intent.putExtra("h5Json",parameter.toString());
                activity.startActivity(intent);
                // The transition is overridden right after startActivity so it applies to this
                // launch; a missing or unknown value falls to the right-to-left pair.
                String animationType = getStringOrDefault(parameter,"animationType","");
                //打开登录页面动画效果
                if ("bottom".equals(animationType)){//从下往上
                    activity.overridePendingTransition(R.anim.bottom,R.anim.top);
                }else if ("alpha".equals(animationType)){//渐显
                    activity.overridePendingTransition(R.anim.alpha_show,R.anim.alpha_hide);
                }else {//从右往左（ios风格）
                    activity.overridePendingTransition(R.anim.right,R.anim.left);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private String getStringOrDefault(JSONObject parameter, String key,String defaultValue) {
        try {
            defaultValue = parameter.optString(key,defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    //获取指纹识别能力
    public void getSafeStatus(JSONObject parameter) {
        // A new FingerprintIdentify is built on every call, using the application context rather
        // than the activity.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();

        //指纹识别能力
        FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(activity.getApplicationContext());
        mFingerprintIdentify.setSupportAndroidL(true);
        // Library exceptions are swallowed here, so a failure shows up only as false from the two
        // checks below.
        mFingerprintIdentify.setExceptionListener(new BaseFingerprint.ExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {

            }
        });
        mFingerprintIdentify.init();
        boolean isHardware = mFingerprintIdentify.isHardwareEnable();
        boolean isRegister = mFingerprintIdentify.isRegisteredFingerprint();
        if (mPluginCallback != null) {
            JSONObject errorJson = new JSONObject();
            try {
                // For example, hardware present with no fingerprint enrolled replies
                // {"hardwareType":"FP","registerEnable":"0"}.
                errorJson.put("hardwareType", isHardware ? "FP" : "");
                errorJson.put("registerEnable", isRegister ? "1" : "0");
                mPluginCallback.sendSuccessInfoJavascript(errorJson);
            } catch (JSONException e) {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    public void toSetting(JSONObject parameter) {


        // When the verification screen is in front or marked as showing, the call does nothing and
        // sends no reply.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        //判断当前界面是否是手势锁页面与页面是否显示加载loading
        if (activity.getClass() == SafeOperationActivity.class || SafeOperationActivity.isShow) {

        } else {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        }
    }

    public void verifyClose(JSONObject parameter) {

        // The close request is only queued with what 0; no reply goes to JavaScript from here.
        Message message = new Message();
        message.what = 0;
        CallbackManager.getInstance();
        CallbackManager.getHandler().sendMessage(message);
    }

    public void encryptToken(JSONObject parameter) {

        String key = "";
        String str = "";

        try {
            // If a key is missing, getString throws, the empty default stays, and the check below
            // skips encryption without any reply.
            key = parameter.getString("key");
            str = parameter.getString("str");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPluginCallback != null) {

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(str)) {
                // Both strings are turned into bytes with the platform default charset; a null
                // result also ends without a reply.
                byte[] bytes = DES3Encryptor.encrypt(key.getBytes(), str.getBytes());
                if (bytes != null) {
                    JSONObject jo = new JSONObject();
                    try {
                        // The encrypted bytes are returned as a hex string under "result".
                        jo.put("result", DES3Util.byte2hex(bytes));
                        mPluginCallback.sendSuccessInfoJavascript(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * 加载错误信息回调
     */

    private void sendRespInfo(JSONObject errorJson) {
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(errorJson);
        }
    }

    /**
     * Called by SafeOperationActivity; result and gestureLock are passed to the page unchanged.
     */
    @Override
    public void verifyOperationCallback(String result, String gestureLock) {

        if (mPluginCallback != null) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("result", result);
                jo.put("gestureLock", gestureLock);
                mPluginCallback.sendSuccessInfoJavascript(jo);
            } catch (JSONException e) {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    public static void closeLoading(Activity activity,JSONObject loading){


        // Static so it can be called without an instance; the loading JSON rides in message.obj
        // with what 1.
        Message message = new Message();
        message.what = 1;
        message.obj = loading;
        CallbackManager.getInstance();
        CallbackManager.getHandler().sendMessage(message);
    }
}
