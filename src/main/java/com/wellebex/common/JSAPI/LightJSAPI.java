/*
 * Bridges JavaScript calls from hybrid pages to native Android features: runtime permissions,
 * installed-app checks, helper web views, a PDF viewer, mini-app launching, app and H5 update
 * checks, and process exit. Each public method takes the page's JSON parameters and acts on the
 * current activity from HybridCore. It answers through the static plugin callback set by
 * setPluginCallback, either as success JSON or as a fail call with code 10004. The CommonCallback
 * overrides carry results back from the web-view activities that this class registers itself with.
 * Asynchronous work shares the params and mActivity fields, so the latest call decides which page
 * and parameters a pending response uses. checkVersion writes update settings that updateApp later
 * reads.
 */
package com.wellebex.common.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.jrj.easyrich.R;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.application.base.LightSchemeActivity;
import com.wellebex.common.VibratorUtil;
import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.UpdateH5;
import com.wellebex.common.download.UpdateMiniSilence;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.utils.JsonUtils;
import com.wellebex.common.util.EncodingUtil;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.fzfb.AllInPayCMBWebViewActivity;
import com.wellebex.fzfb.CommonWebViewActivity;
import com.wellebex.fzfb.ShowPDFActivity;
import com.wellebex.fzfb.ToSettingTransparentActivity;
import com.wellebex.fzfb.WebViewActivity;
import com.wellebex.fzfb.WebViewCMBActivity;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.ShutdownMaintainDialog;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI implements CommonCallback {

    /**
     * Static, so every instance replies through the same callback, and whichever instance called
     * setPluginCallback last owns it. Every reply method skips sending while it is still null.
     */
    private static IPluginCallback mPluginCallback;

    /**回调函数，通过webview与js交互**/
    public void setPluginCallback( IPluginCallback pluginCallback )
    {
        // Besides storing the page callback, registers this instance as gmuCallback on five
        // web-view activities. Their completion events can then reach payCallback,
        // unionPayCallback and the other CommonCallback overrides below, which pass them on to the
        // page.
        LightJSAPI.mPluginCallback = pluginCallback;
        WebViewActivity.gmuCallback = this;
        WebViewCMBActivity.gmuCallback = this;
        LightSchemeActivity.gmuCallback = this;
        CommonWebViewActivity.gmuCallback = this;
        AllInPayCMBWebViewActivity.gmuCallback = this;
    }

    /**
     * 打开银联认证页面
     * @param params
     */
    public void unionPayCertification( JSONObject params )
    {
        // getString throws when a key is missing, and the catch only logs it. Later extras then
        // stay unset while the page is still started; for example, without "title" the web view
        // opens with only url and pageUrl.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        Intent intent = new Intent(activity, WebViewActivity.class);
        try {
            intent.putExtra("url", params.getString("unionPayUrl"));
            intent.putExtra("pageUrl", params.getString("pageUrl"));
            intent.putExtra("title", params.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.startActivity(intent);
    }

    /**
     * Called back through CommonCallback; tells the page to go back to its index by sending
     * {"backToIndex":"true"}, with the value as the string "true", not a boolean.
     */
    @Override
    public void payCallback() {
        /**回调结果返回**/
        if( mPluginCallback != null ) {
            try
            {
                JSONObject returnJson = new JSONObject();
                returnJson.put("backToIndex", "true");
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Turns the query part of a result URL into a flat JSON object of strings and sends it to the
     * page; a JSON parse error is reported as a 10004 failure.
     */
    @Override
    public void unionPayCallback(String result) {
        // Worked example: "pay?a=1&b=2" keeps "a=1&b=2". Each "=" becomes a quote-colon-quote
        // separator and each "&" a quote-comma-quote separator, and the result is wrapped in
        // brace-quote and quote-brace, giving {"a":"1","b":"2"}. Without a "?", indexOf gives -1,
        // so the whole string is used.
        String json = "{\"" + result.substring(result.indexOf("?") + 1).replace("=","\":\"").replace("&","\",\"") + "\"}";
        if( mPluginCallback != null ) {
            try
            {
                JSONObject returnJson = new JSONObject(json);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 权限列表权限开关，存储读写，读取手机状态，相机，录音，定位
     * @param params
     */
    public void getPermissionListSwitch( JSONObject params )
    {
        // Only checks and reports; nothing is requested here. The cast assumes the current
        // activity is a FragmentActivity and throws ClassCastException otherwise.
        FragmentActivity activity = (FragmentActivity)HybridCore.getInstance().getPageManager().getCurrentActivity();

        int storage1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean storage1Succee = (storage1 == PackageManager.PERMISSION_GRANTED);
        int storage2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean storage2Succee = (storage2 == PackageManager.PERMISSION_GRANTED);

        int phoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        boolean phoneStateSucces = (phoneState == PackageManager.PERMISSION_GRANTED);

        int camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        boolean cameraSucces = (camera == PackageManager.PERMISSION_GRANTED);

        int recordAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        boolean recordAudioSucces = (recordAudio == PackageManager.PERMISSION_GRANTED);

        int location1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int location2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // Location counts as granted only when both coarse and fine are granted, just as storage
        // below needs both read and write.
        boolean locationSecces = (location1 == PackageManager.PERMISSION_GRANTED) && (location2 == PackageManager.PERMISSION_GRANTED);

        if( mPluginCallback != null )
        {
            try
            {
                // The reply is an array of five one-key objects in fixed order: storage,
                // phoneState, camera, recordAudio, location, each "1" or "0". For example, with
                // only the camera granted:
                // [{"storage":"0"},{"phoneState":"0"},{"camera":"1"},{"recordAudio":"0"},{"location":"0"}].
                JSONObject returnJson;
                JSONArray returnJsonArray = new JSONArray();

                returnJson = new JSONObject();
                returnJson.put("storage", (storage1Succee && storage2Succee) ? "1" : "0");
                JSONObject returnJson2 = new JSONObject();
                returnJson2.put("phoneState", phoneStateSucces ? "1" : "0");
                JSONObject returnJson3 = new JSONObject();
                returnJson3.put("camera", cameraSucces ? "1" : "0");
                JSONObject returnJson4 = new JSONObject();
                returnJson4.put("recordAudio", recordAudioSucces ? "1" : "0");
                JSONObject returnJson5 = new JSONObject();
                returnJson5.put("location", locationSecces ? "1" : "0");

                returnJsonArray.put(returnJson);
                returnJsonArray.put(returnJson2);
                returnJsonArray.put(returnJson3);
                returnJsonArray.put(returnJson4);
                returnJsonArray.put(returnJson5);

                mPluginCallback.sendSuccessInfoJavascript(returnJsonArray);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e2.getMessage());
            }
        }
    }

    /**
     * 申请权限
     * @param params
     */
    public void applyPermission( JSONObject params )
    {
        // Dispatches on params.permissionType through separate if blocks; an unknown or missing
        // type matches none of them, so the page gets no reply. When everything needed is already
        // granted, havePermission replies {"havePermission":true}; otherwise apply answers with
        // applyResult, so the page must handle both shapes.
        final FragmentActivity activity = (FragmentActivity)HybridCore.getInstance().getPageManager().getCurrentActivity();

        if("storage".equals(params.optString("permissionType"))) {
            // Collects only the storage permissions not yet granted, so the system dialog asks
            // only for the missing ones. For example, read granted and write denied gives a
            // one-element array holding WRITE_EXTERNAL_STORAGE.
            List<String> pers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            } else {
                pers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            } else {
                pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Copies the list into the array form that PermissionsHelper.checkPermission takes; a
            // zero length means both are already granted.
            String[] permissions = new String[pers.size()];
            for (int i = 0; i < pers.size(); i++) {
                permissions[i] = pers.get(i);
            }
            if (permissions.length > 0) {
                apply( activity, permissions );
            }else{
                havePermission();
            }
        }
        if("phoneState".equals(params.optString("permissionType"))) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                havePermission();
            } else {
                apply( activity, new String[]{Manifest.permission.READ_PHONE_STATE} );
            }
        }
        if("camera".equals(params.optString("permissionType"))) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                havePermission();
            } else {
                apply( activity, new String[]{Manifest.permission.CAMERA} );
            }
        }
        if("recordAudio".equals(params.optString("permissionType"))) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                havePermission();
            } else {
                apply( activity, new String[]{Manifest.permission.RECORD_AUDIO} );
            }
        }
        if("location".equals(params.optString("permissionType"))) {
            // Same collect-missing pattern as storage, over coarse and fine location.
            List<String> pers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            } else {
                pers.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            } else {
                pers.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            String[] permissions = new String[pers.size()];
            for (int i = 0; i < pers.size(); i++) {
                permissions[i] = pers.get(i);
            }
            if (permissions.length > 0) {
                apply( activity, permissions );
            }else{
                havePermission();
            }
        }
    }

    /**
     * Requests the given permissions through PermissionsHelper and reports the outcome to the page
     * as applyResult true or false. Exceptions thrown by the helper call itself are only logged,
     * and the page then gets no reply.
     */
    private void apply(final Activity activity, final String[] permissions )
    {
        try {
            PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {
                    JSONObject returnJson = new JSONObject();
                    if( mPluginCallback != null )
                    {
                        try
                        {
                            returnJson.put("applyResult", true);
                            mPluginCallback.sendSuccessInfoJavascript(returnJson);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(Bundle bundle) {
                    // Set when any denied permission has no rationale to show, which Android
                    // reports once the user has chosen not to be asked again. The page can then
                    // send the user to settings via toSetting instead of asking again.
                    boolean noAasking = false;
                    // The grant results are matched by position against the permissions array, so
                    // both must follow the requested order. For example, [DENIED, GRANTED] means
                    // permissions[0] was denied.
                    int[] result = bundle.getIntArray("result_grantresult");
                    for (int i = 0; i < result.length; i++) {
                        if (result[i] == PackageManager.PERMISSION_DENIED
                                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                            noAasking = true;
                        }
                    }
                    // Both branches reply with success and applyResult false and differ only in
                    // noAsking, so a denial is never sent as a failure.
                    if (noAasking) {
                        JSONObject returnJson = new JSONObject();
                        if (mPluginCallback != null) {
                            try {
                                returnJson.put("applyResult", false);
                                returnJson.put("noAsking", true);
                                mPluginCallback.sendSuccessInfoJavascript(returnJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                            }
                        }
                    } else {
                        JSONObject returnJson = new JSONObject();
                        if (mPluginCallback != null) {
                            try {
                                returnJson.put("applyResult", false);
                                returnJson.put("noAsking", false);
                                mPluginCallback.sendSuccessInfoJavascript(returnJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                            }
                        }
                    }
                }
            });
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Reply for the case where nothing had to be requested; applyPermission uses it when all
     * permissions of the type are already granted.
     */
    private void havePermission(){
        JSONObject returnJson = new JSONObject();
        if( mPluginCallback != null )
        {
            try
            {
                returnJson.put("havePermission", true);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 前往系统权限设置页面
     * @param params
     */
    public void toSetting( JSONObject params )
    {
        // Hands off to ToSettingTransparentActivity, tagging the origin through the "from" extra;
        // nothing is sent back to the page from here.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        Intent intent = new Intent(activity, ToSettingTransparentActivity.class);
        intent.putExtra("from", "LightJSAPI");
        activity.startActivity(intent);
    }

    /**
     * 在app上弹一个新的透明层，本身页面相同
     * @param params
     */
    public void showAlert( JSONObject params )
    {
        try {
            // These four puts overwrite whatever the page sent, so every alert layer is
            // transparent, has no swipe-back gesture and has no animation.
            params.put("backgroundColor", "#00FFFFFF");
            params.put("disableSwipeGestureBack", true);
            params.put("animationType", "none");
            params.put("animated", false);

            // animated was just set to false, so this branch always runs and the page-transition
            // animation keys are always set to "null".
            if (!params.optBoolean("animated", true))
            {
                // 页面切换动画设置
                params.put("prepage_anim_out", "null");
                params.put("anim_in", "null");
                params.put("anim_out", "null");
            }

            // The cache and history flags go into extraData only when the page supplied them;
            // otherwise the opener's defaults apply. history false maps to bundle_key_pop_history
            // true.
            Bundle extraData = new Bundle();
            if(params.has("cache")){
                if(params.optBoolean("cache",true)){
                    //缓存
                    extraData.putBoolean("bundle_key_need_cache",true);
                }else{
                    //不缓存
                    extraData.putBoolean("bundle_key_need_cache",false);
                }
            }
            if(params.has("history")){
                if(!params.optBoolean("history",true)){
                    //不放入历史
                    extraData.putBoolean("bundle_key_pop_history",true);
                }else{
                    //放入历史
                    extraData.putBoolean("bundle_key_pop_history",false);
                }
            }

            // The target URL is URL-encoded into the startPage query value, navBarType is fixed at
            // 0, and params is passed along with its forced overrides. A missing "url" makes
            // getString throw; the exception is caught here and nothing opens.
            GmuManager.getInstance().openGmu(HybridCore.getInstance().getCurrentActivity(), "gmu://jsnative?startPage=" + URLEncoder.encode(params.getString("url")) + "&navBarType=0", params, extraData );
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 关闭透明层
     * @param params
     */
    public void closeAlert( JSONObject params )
    {
        // Finishes whatever activity is current, which is expected to be the layer opened by
        // showAlert; no reply is sent.
        HybridCore.getInstance().getCurrentActivity().finish();
    }

    /**
     * app退出关闭
     * @param params
     */
    public void exitApp( JSONObject params )
    {
        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                // Clearing the page stack and exiting both run on the UI thread, in that order,
                // and the process ends with status 0.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HybridCore.getInstance().getPageManager().clearAllPages();
                        System.exit(0);
                    }
                });
            }
        }
    }

    /**
     * 判断微信是否安装
     * @param params
     */
    public void isWeixinAvilible(JSONObject params) {
        boolean isWeixinAvilible = false;
        // Scans the full installed-package list for one fixed package name; the platform's
        // package-visibility rules decide which packages appear in that list. Once the flag turns
        // true it stays true.
        PackageManager packageManager = HybridCore.getInstance().getPageManager().getCurrentActivity().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if( pinfo != null )
        {
            for( int i = 0; i < pinfo.size(); i++)
            {
                String packageName = pinfo.get(i).packageName;
                if(packageName.equals("com.tencent.mm"))
                {
                    isWeixinAvilible = true;
                }
            }
        }
        JSONObject returnJson = new JSONObject();
        if( mPluginCallback != null ) {
            try
            {
                returnJson.put("isWeixinAvilible", isWeixinAvilible);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 判断QQ是否安装
     * @param params
     */
    public void isQQAvailable(JSONObject params) {
        // Same scan as isWeixinAvilible with another fixed package name; replies under the key
        // isQQAvailable.
        boolean isQQAvailable = false;
        PackageManager packageManager = HybridCore.getInstance().getPageManager().getCurrentActivity().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if( pinfo != null )
        {
            for( int i = 0; i < pinfo.size(); i++)
            {
                String packageName = pinfo.get(i).packageName;
                if(packageName.equals("com.tencent.mobileqq"))
                {
                    isQQAvailable = true;
                }
            }
        }
        JSONObject returnJson = new JSONObject();
        if( mPluginCallback != null ) {
            try
            {
                returnJson.put("isQQAvailable", isQQAvailable);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 判断app是否安装
     * @param params
     */
    public void isAppInstalled(JSONObject params) {
        // An absent packageName yields an empty string, which matches no package, so the reply is
        // {"isAppInstalled":false}. The local isQQAvailable holds the result for whichever package
        // was asked about.
        String appName = params.optString("packageName");

        boolean isQQAvailable = false;
        PackageManager packageManager = HybridCore.getInstance().getPageManager().getCurrentActivity().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if( pinfo != null )
        {
            for( int i = 0; i < pinfo.size(); i++)
            {
                String packageName = pinfo.get(i).packageName;
                if(packageName.equals(appName))
                {
                    isQQAvailable = true;
                }
            }
        }
        JSONObject returnJson = new JSONObject();
        if( mPluginCallback != null ) {
            try
            {
                returnJson.put("isAppInstalled", isQQAvailable);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 通过url唤起app
     * @param params
     */
    public void callCMBApp( JSONObject params )
    {
        // An empty or missing url still reaches startActivity. If no app handles the ACTION_VIEW
        // intent, the exception is only logged and the page gets no reply.
        String url = params.optString("url");
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        try{
            Intent intent = new Intent();
            //指定intent的值
            intent.setData(Uri.parse(url));
            //指定intent的动作
            intent.setAction(Intent.ACTION_VIEW);
            //将intent传递给Android系统
            activity.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
    * key:callCMBWebView
    * des:打开招商银行自己的webview
    * param:JSONObject

    {
    "callCMBWebView":

        {"url": "",
        "jsonRequestData": "",
        "pageUrl":"xxxxxxx/xxxxx.html",
        "title":"招商银行",
        "titleColor":"FFFFFF"}
    }
    * */
    public void callCMBWebView( JSONObject params )
    {
        try {
            // Every field is copied with optString, so missing keys become empty strings rather
            // than exceptions; errors in starting the activity are only logged.
            Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            Intent intent = new Intent(activity, WebViewCMBActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("url",params.optString("url"));
            bundle.putString("jsonRequestData",params.optString("jsonRequestData"));
            bundle.putString("pageUrl",params.optString("pageUrl"));
            bundle.putString("title",params.optString("title"));
            bundle.putString("titleColor",params.optString("titleColor"));
            intent.putExtras(bundle);

            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 招商银行回调
     */
    @Override
    public void callCMBWebViewCallback() {
        /**回调结果返回**/
        if( mPluginCallback != null ) {
            // Sends an empty JSON object, so the page learns only that the web view finished, with
            // no data.
            try
            {
                JSONObject returnJson = new JSONObject();
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Sends a one-time subscribe-message request through an IWXAPI client built from the
     * wechat_appKey of the socialwechat GMU config. Without a non-empty key nothing happens and
     * nothing is sent to the page; errors are only logged.
     */
    public void subscribe( JSONObject params ){
        try {
            JSONObject config = GmuManager.getInstance().parseGmuConfig("socialwechat", null, null).getConfig();
            if( config.has("wechat_appKey") && config.optString("wechat_appKey").length()>0 ) {
                final String WX_APPID = config.optString("wechat_appKey");
                final Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                final IWXAPI api = WXAPIFactory.createWXAPI( activity, WX_APPID, true);
                // 将应用的appId注册到微信
                api.registerApp( WX_APPID);
                // Each call creates and registers a new receiver on the current activity, which
                // registers the same app id again whenever the refresh broadcast arrives.
                BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // 将该app注册到微信
                        api.registerApp(WX_APPID);
                    }
                };
                IntentFilter refreshFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
                // the broadcast comes from WeChat (another app): Android 14 refuses a receiver that doesn't say it is exported
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(refreshReceiver, refreshFilter);
                }

                SubscribeMessage.Req req = new SubscribeMessage.Req();
                req.scene = 123; // 提供一个由开发者自定义的参数，用于后续业务逻辑区分场景值
                // An absent template_id is sent as an empty string; the result of the request is
                // not handled in this class.
                req.templateID = params.optString("template_id"); // 所需下发的订阅模板id
                req.reserved = "com.fund.wanjia"; // 用于保持请求和回调的状态，授权请求后原样带回给第三方
                api.sendReq(req);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 初始化消息推送
     * @param params
     */
    public void initPush( JSONObject params )
    {
        // Passes the Application rather than the activity, so the push service is not tied to the
        // current page. Does nothing if HybridCore, the activity or the push manager instance is
        // missing.
        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                if( AbstractPushManager.getInstance() != null ){
                    AbstractPushManager.getInstance().initPushService(activity.getApplication());
                }
            }
        }
    }

    /**
     * 初始化腾讯文档解析
     * @param params
     */
    public void initTbs( JSONObject params )
    {
        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                // The callback records "fileviewer_init" in AppConfig as "yes" only when the X5
                // core loaded, and as an empty string otherwise, so the stored value reflects the
                // latest initialization.
                QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
                    @Override
                    public void onViewInitFinished(boolean isX5Core) {
                        // x5內核初始化完成的回调，为true表示x5内核加载成功
                        if( isX5Core ){
                            AppConfig.setConfig("fileviewer_init","yes");
                        }else{
                            AppConfig.setConfig("fileviewer_init","");
                        }
                    }

                    @Override
                    public void onCoreInitFinished() {
                    }
                };
                // Device id, Android id and subscriber id access are switched off in QbSdk before
                // initX5Environment is called with the application context.
                QbSdk.canGetDeviceId(false);
                QbSdk.canGetAndroidId(false);
                QbSdk.canGetSubscriberId(false);
                //x5内核初始化接口
                QbSdk.initX5Environment(activity.getApplicationContext(), cb);
            }
        }
    }

    /**
     * 展示维护告警
     * @param params
     */
    public void showOutageNotice( JSONObject params )
    {
        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                // Builds the dialog from the params title and content; its only action is the
                // positive button, which ends the app.
                ShutdownMaintainDialog.Builder builder = new ShutdownMaintainDialog.Builder(activity);
                builder.setTitle(params.optString("title"));
                builder.setContent(params.optString("content"));
                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The exit is posted to the main looper instead of running inline, so the
                        // click handler and the dismissal finish first. Pages are cleared before
                        // System.exit(0).
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                HybridCore.getInstance().getPageManager().clearAllPages();
                                System.exit(0);
                            }
                        });
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Holds the parameters of the latest openMiniApp or showPDF call. openMiniAppByUrl reads it
     * after the network response arrives, so a newer call in between changes what is opened.
     */
    private JSONObject params;
    /**
     * 打开小程序
     */
    public void openMiniApp( JSONObject params )
    {
        // Stores params and the current activity for the asynchronous reply in
        // requestMiniAppVersionInfo. A missing or empty miniappNo stops here with no request and
        // no reply.
        this.params = params;
        if (HybridCore.getInstance() != null) {
            mActivity = HybridCore.getInstance().getCurrentActivity();
            if (mActivity != null) {
                String miniAppno = params != null && params.has("miniappNo") ? params.optString("miniappNo") : "";
                if( !TextUtils.isEmpty(miniAppno) ) {
                    requestMiniAppVersionInfo(miniAppno);
                }
            }
        }
    }

    /**
     * Activity of the latest openMiniApp, checkVersion, updateApp or showPDF call; async
     * callbacks, dialogs and install checks all use it.
     */
    private Activity mActivity;

    /**
     * 获取小程序最新版本信息
     *
     * @param appNo 小程序编号
     */
    private void requestMiniAppVersionInfo(String appNo) {
        // Builds the request on the main thread, and enqueue then runs it on OkHttp's background
        // threads. The form posts the mini-app number together with merId, channel and mode from
        // string resources.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String url = GeneralUtil.getUrl("system/common/lastNWVersion.json", mActivity); // api提供的网络地址
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
                FormBody formBody = new FormBody.Builder()
                        .add("appno", appNo)
                        .add("merId", mActivity.getResources().getString(R.string.merId))
                        .add("channel", mActivity.getResources().getString(R.string.common_channel))
                        .add("mode", mActivity.getResources().getString(R.string.envBaseCode))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged: the mini app is not opened and the
                        // page gets no reply.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on OkHttp's background thread, and parsing is then
                        // moved to the UI thread because it opens pages and starts downloads.
                        final String result = response.body().string();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An empty body, an unsuccessful result, a missing
                                    // versionJsonObject, or any empty field among miniappNo,
                                    // version, downloadurl and onlineUrl ends silently without
                                    // opening anything.
                                    if (TextUtils.isEmpty(result)) {
                                        return;
                                    }
                                    JSONObject jsonResult = new JSONObject(result);
                                    boolean successful = JsonUtils.getBoolean(jsonResult, "successful");
                                    if (successful) { // 判断版本信息是否获取成功
                                        //版本信息解析
                                        JSONObject versionJsonObject = jsonResult.optJSONObject("versionJsonObject");
                                        if (versionJsonObject == null) {
                                            return;
                                        }
                                        // 获取小程序编号、新版本号、下载地址、在线地址
                                        String appNo = versionJsonObject.optString("miniappNo");
                                        String newVersion = versionJsonObject.optString("version");
                                        String downloadurl = versionJsonObject.optString("downloadurl");
                                        String onlineUrl = versionJsonObject.optString("onlineUrl");

                                        if (TextUtils.isEmpty(appNo) || TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(downloadurl) || TextUtils.isEmpty(onlineUrl)) {
                                            return;
                                        }
                                        // The "Version" preferences map each mini-app number to
                                        // its stored local version; an empty value means no local
                                        // package is recorded.
                                        SharedPreferences setting = mActivity.getSharedPreferences("Version", Context.MODE_PRIVATE);
                                        //读取本地版本信息
                                        String version = setting.getString(appNo, "");
                                        String currentVersion = GeneralUtil.formaVersionAddZero(newVersion);
                                        String localVersion = GeneralUtil.formaVersionAddZero(version);
                                        // With no local version, or a local version below the
                                        // server's, the online URL is opened while
                                        // UpdateMiniSilence fetches the new package. Otherwise the
                                        // empty URL makes openMiniAppByUrl build the local
                                        // address. Both values pass through
                                        // GeneralUtil.formaVersionAddZero before being parsed as
                                        // doubles; an unparsable value throws and is only logged.
                                        if (TextUtils.isEmpty(version)) {
                                            openMiniAppByUrl(onlineUrl);
                                            UpdateMiniSilence.init(mActivity, downloadurl, appNo, newVersion);
                                        } else {
                                            //版本对比
                                            if (Double.parseDouble(localVersion) < Double.parseDouble(currentVersion)) {
                                                openMiniAppByUrl(onlineUrl);
                                                UpdateMiniSilence.init(mActivity, downloadurl, appNo, newVersion);
                                            } else {
                                                openMiniAppByUrl("");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void openMiniAppByUrl(String url) {
        String miniapp_no = params != null && params.has("miniappNo") ? params.optString("miniappNo") : "";
        boolean standaloneMode = params != null && params.has("standaloneMode") ? params.optBoolean("standaloneMode") : false;
        String path = params != null && params.has("path") ? params.optString("path") : "";
        String mExtras = "";
        if (params != null && params.has("extraData")) {
            JSONObject extraData = params.optJSONObject("extraData");
            Iterator<String> it = extraData.keys();
            while (it.hasNext()) {// 获得key
                String key = it.next();
                String value = extraData.optString(key);
                // Joins every extraData entry as key=value& and then cuts the trailing "&", so
                // {"a":"1","b":"2"} becomes "a=1&b=2". Key order follows the JSONObject iterator,
                // and values are not encoded one by one here.
                mExtras += key + "=" + value + "&";
            }
            if (!TextUtils.isEmpty(mExtras)) {
                mExtras = mExtras.substring(0, mExtras.length() - 1);
            }
        }

        // An empty url means the local package is used, addressed by the mini-app number.
        if (TextUtils.isEmpty(url)) {
            url = miniapp_no + ".vhost.light.com/app.miniapp.js";
        }
        if (!TextUtils.isEmpty(path)) {
            url += "#" + path;
        }
        if (!TextUtils.isEmpty(mExtras)) {
            url += "?" + mExtras;
        }

        if (!TextUtils.isEmpty(path) || !TextUtils.isEmpty(mExtras)) {
            url = EncodingUtil.URLEncode(url);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("gmu://miniapp")
                .append("?standaloneMode=" + standaloneMode)
                .append("&startPage=" + url);

        GmuManager.getInstance().openGmu(mActivity, buffer.toString());
    }

    /**
     * Reads sound.enable, sound.filename, vibrate.enable and vibrate.intensity, each only when
     * present, defaulting to false or an empty string, and hands them to
     * VibratorUtil.vibrateAndPlayTone. No reply is sent, and errors are only logged.
     */
    public void makeSoundAndVibrate( JSONObject params ){
        try {
            if (HybridCore.getInstance() != null) {
                Activity activity = HybridCore.getInstance().getCurrentActivity();
                if (activity != null) {
                    boolean soundEnable = false;
                    String fileName = "";
                    boolean vibrateEnable = false;
                    String intensity = "";
                    if( params!=null && params.has("sound") ){
                        JSONObject sound = params.optJSONObject("sound");
                        if( sound != null && sound.has("enable") ){
                            soundEnable = sound.optBoolean("enable");
                        }
                        if( sound != null && sound.has("filename") ){
                            fileName = sound.optString("filename");
                        }
                    }
                    if( params!=null && params.has("vibrate") ){
                        JSONObject sound = params.optJSONObject("vibrate");
                        if( sound != null && sound.has("enable") ){
                            vibrateEnable = sound.optBoolean("enable");
                        }
                        if( sound != null && sound.has("intensity") ){
                            intensity = sound.optString("intensity");
                        }
                    }
                    VibratorUtil.vibrateAndPlayTone(activity,soundEnable,fileName,vibrateEnable, intensity);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the latest version data and replies {"needUpdate":true|false}. Before
     * replying true, it stores the update type, URL, message and version that updateApp reads, so
     * the page must call checkVersion before updateApp.
     */
    public void checkVersion( JSONObject params ){
        mActivity = HybridCore.getInstance().getCurrentActivity();
        // 向服务器端检查版本状态
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The H5 resource version falls back to the app version when the "Version"
                // preferences hold no resourceVersion, so a fresh install compares its resources
                // using the app version.
                final String clientVersion = GeneralUtil.getSysVersion(mActivity); // 获取正在使用的app版本信息
                SharedPreferences setting = mActivity.getSharedPreferences("Version", Context.MODE_PRIVATE);
                String clientResourceVersion = setting.getString("resourceVersion", clientVersion); // 获取正在使用的h5版本信息

                String url = GeneralUtil.getUrl("system/common/lastNWVersion.json", mActivity); // 获取请求URL
                //建立请求，添加参数
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
                final FormBody formBody = new FormBody.Builder()
                        .add("appno", mActivity.getResources().getString(R.string.appno))
                        .add("merId", mActivity.getResources().getString(R.string.merId))
                        .add("mode", mActivity.getResources().getString(R.string.mode))
                        .add("version", clientVersion)
                        .add("channel", mActivity.getResources().getString(R.string.common_channel))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();     // 创建请求
                Call call = mOkHttpClient.newCall(request);

                //发送请求获取响应
                call.enqueue(new Callback() {
                    // Callbacks run on OkHttp's background thread, so needUpdate and the plugin
                    // callback are called off the UI thread on this path. A network failure
                    // replies needUpdate false.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        needUpdate(false);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        //解析Json数据
                        String resp;
                        // A failed body read is routed through onFailure, so the page still gets
                        // needUpdate false.
                        try {
                            resp = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        try {
                            // An empty body returns with no reply at all, unlike the other failure
                            // paths.
                            if (GeneralUtil.isEmpty(resp)) {
                                return;
                            }

                            JSONObject resultJsonObject = new JSONObject(resp);
                            boolean successful = JsonUtils.getBoolean(resultJsonObject, "successful");
                            if (!successful) { // 判断版本信息是否获取成功
                                needUpdate(false);
                            } else {
                                //版本信息解析
                                JSONObject versionJsonObject = resultJsonObject.optJSONObject("versionJsonObject");
                                // When the fields arrive at the top level instead of nested, they
                                // are copied into a new versionJsonObject so the reads below work
                                // for both layouts. androidh5UpdateMessage reuses
                                // androidupdateMessage, and checksum is left empty. optString
                                // never returns null, so each check keeps the value that was read.
                                if (versionJsonObject == null) {
                                    versionJsonObject = new JSONObject();
                                    versionJsonObject.put("androidversion", resultJsonObject.optString("androidversion") != null ? resultJsonObject.optString("androidversion") : "");
                                    versionJsonObject.put("androidlastForceVersion", resultJsonObject.optString("androidlastForceVersion") != null ? resultJsonObject.optString("androidlastForceVersion") : "");
                                    versionJsonObject.put("androidresourceVersion", resultJsonObject.optString("androidresourceVersion") != null ? resultJsonObject.optString("androidresourceVersion") : "");
                                    versionJsonObject.put("androidlastForceResourceVersion", resultJsonObject.optString("androidlastForceResourceVersion") != null ? resultJsonObject.optString("androidlastForceResourceVersion") : "");
                                    versionJsonObject.put("androidupdateApkUrl", resultJsonObject.optString("androidupdateApkUrl") != null ? resultJsonObject.optString("androidupdateApkUrl") : "");
                                    versionJsonObject.put("androidupdateH5Url", resultJsonObject.optString("androidupdateH5Url") != null ? resultJsonObject.optString("androidupdateH5Url") : "");
                                    versionJsonObject.put("androidupdateMessage", resultJsonObject.optString("androidupdateMessage") != null ? resultJsonObject.optString("androidupdateMessage") : "");
                                    versionJsonObject.put("androidh5UpdateMessage", resultJsonObject.optString("androidupdateMessage") != null ? resultJsonObject.optString("androidupdateMessage") : "");
                                    versionJsonObject.put("androidchecksum", "");
                                    versionJsonObject.put("androidisPrompt", resultJsonObject.optString("androidisPrompt") != null ? resultJsonObject.optString("androidisPrompt") : "");
                                    versionJsonObject.put("androidPackageCrc32", resultJsonObject.optString("androidPackageCrc32"));
                                    versionJsonObject.put("androidUpdateH5PackageCrc32", resultJsonObject.optString("androidUpdateH5PackageCrc32"));
                                }
                                // 获取新版本号、强制更新版本号、资源版本号、下载地址、更新提示信息等
                                String newVersion = JsonUtils.getStr(versionJsonObject, "androidversion", "1.0");
                                String latestForceVersion = JsonUtils.getStr(versionJsonObject, "androidlastForceVersion", "1.0");
                                String resourceVersion = JsonUtils.getStr(versionJsonObject, "androidresourceVersion", "1.0");
                                String latestForceResourceVersion = JsonUtils.getStr(versionJsonObject, "androidlastForceResourceVersion", "1.0");
                                String downloadApk = JsonUtils.getStr(versionJsonObject, "androidupdateApkUrl", "");
                                String downloadH5 = JsonUtils.getStr(versionJsonObject, "androidupdateH5Url", "");
                                String newVersionMessage = JsonUtils.getStr(versionJsonObject, "androidupdateMessage");
                                String h5VersionMessage = JsonUtils.getStr(versionJsonObject, "androidh5UpdateMessage");
                                String checksum = JsonUtils.getStr(versionJsonObject, "androidchecksum", "");
                                String isPrompt = JsonUtils.getStr(versionJsonObject, "androidisPrompt", "1");
                                // The two CRC32 values go straight into static DownloadKey fields
                                // instead of being passed on to appUpdateCheck.
                                DownloadKey.androidPackageCrc32 = JsonUtils.getStr(versionJsonObject, "androidPackageCrc32", "");
                                DownloadKey.androidUpdateH5PackageCrc32 = JsonUtils.getStr(versionJsonObject, "androidUpdateH5PackageCrc32", "");

                                // Any exception in parsing or in the comparisons, including a
                                // version string that is not a decimal number, lands in the catch
                                // below and replies needUpdate false.
                                appUpdateCheck(clientVersion, newVersion, latestForceVersion, clientResourceVersion, resourceVersion, latestForceResourceVersion, downloadApk, downloadH5, newVersionMessage, h5VersionMessage, checksum, isPrompt);

                            }
                        } catch (Exception e) {
                            needUpdate(false);
                        }
                    }
                });

            }
        });
    }

    /**
     * Picks the first matching update in priority order: a forced app update, then a newer app,
     * then the H5 checks in h5UpdateCheck. A match writes S_APP_UPDATE_TYPE "1" to HybridCore
     * config along with the APK URL, message and version, then replies true. The string "null"
     * counts as missing.
     */
    private void appUpdateCheck(String clientVersion, String newVersion, String latestForceVersion, String clientResourceVersion, String resourceVersion, String latestForceResourceVersion, String downloadApk, String downloadH5, String newVersionMessage, String h5VersionMessage, String checksum, String isPrompt ){
        //检查是否强制更新新版本
        if (!TextUtils.isEmpty(latestForceVersion) && !"null".equals(latestForceVersion) && !TextUtils.isEmpty(downloadApk) && !"null".equals(downloadApk)) {
            // Versions are compared as decimal numbers: a client at "2.5" against a forced "3.0"
            // gives 2.5 < 3.0, so type "1" is stored and later installed by updateApp.
            if (Double.parseDouble(clientVersion) < Double.parseDouble(latestForceVersion)) { //如果是就强制更新
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_TYPE", "1");
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_URL", downloadApk);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_MESSAGE", newVersionMessage);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_VERSION", newVersion);
                needUpdate(true);
                return;
            }
        }
        //检查是否更新新版本
        if (!TextUtils.isEmpty(newVersion) && !"null".equals(newVersion) && !TextUtils.isEmpty(downloadApk) && !"null".equals(downloadApk)) {
            // A forced version at or below the client falls through to here, so an ordinary newer
            // version can still trigger the same type "1" update. Example: client 2.5, forced 2.0,
            // new 2.6.
            if (Double.parseDouble(clientVersion) < Double.parseDouble(newVersion)) { //如果是就更新
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_TYPE", "1");
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_URL", downloadApk);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_MESSAGE", newVersionMessage);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_VERSION", newVersion);
                needUpdate(true);
                return;
            }
        }
        // Reached only when no app update applies, so an app update always takes precedence over
        // resources.
        h5UpdateCheck(clientResourceVersion, resourceVersion, latestForceResourceVersion, downloadH5, h5VersionMessage, checksum);
    }

    /**
     * Same two-step check for H5 resources, writing type "3" with the H5 package URL; unlike the
     * app check, it also needs a usable client resource version. If nothing applies it replies
     * needUpdate false, which ends every checkVersion path that reaches it.
     */
    private void h5UpdateCheck(String clientResourceVersion, String resourceVersion, String latestForceResourceVersion, String downloadH5, String h5VersionMessage, String checksum){
        //检查是否强制更新新版本
        if (!TextUtils.isEmpty(clientResourceVersion) && !"null".equals(clientResourceVersion) && !TextUtils.isEmpty(latestForceResourceVersion) && !"null".equals(latestForceResourceVersion) && !TextUtils.isEmpty(downloadH5) && !"null".equals(downloadH5)) {
            // Example: a stored resource version of 1.3 against a forced 1.5 records type "3". The
            // version stored is resourceVersion, not the forced number, so updateApp fetches the
            // latest resources.
            if (Double.parseDouble(clientResourceVersion) < Double.parseDouble(latestForceResourceVersion)) { //如果是就强制更新
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_TYPE", "3");
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_URL", downloadH5);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_MESSAGE", h5VersionMessage);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_VERSION", resourceVersion);
                needUpdate(true);
                return;
            }
        }
        //检查是否更新新版本
        if (!TextUtils.isEmpty(clientResourceVersion) && !"null".equals(clientResourceVersion) && !TextUtils.isEmpty(resourceVersion) && !"null".equals(resourceVersion) && !TextUtils.isEmpty(downloadH5) && !"null".equals(downloadH5)) {
            if (Double.parseDouble(clientResourceVersion) < Double.parseDouble(resourceVersion)) {
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_TYPE", "3");
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_URL", downloadH5);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_MESSAGE", h5VersionMessage);
                HybridCore.getInstance().writeConfig("S_APP_UPDATE_VERSION", resourceVersion);
                needUpdate(true);
                return;
            }
        }
        needUpdate(false);
    }

    /**
     * The single reply shape for checkVersion, {"needUpdate":true} or {"needUpdate":false}, sent
     * as success either way.
     */
    private void needUpdate(boolean needUpdate){
        JSONObject returnJson = new JSONObject();
        if( mPluginCallback != null ) {
            try
            {
                returnJson.put("needUpdate", needUpdate);
                mPluginCallback.sendSuccessInfoJavascript(returnJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * Acts on the settings recorded by checkVersion; any other or missing S_APP_UPDATE_TYPE does
     * nothing and sends no reply.
     */
    public void updateApp( JSONObject params ){
        mActivity = HybridCore.getInstance().getCurrentActivity();
        String updateType = HybridCore.getInstance().readConfig("S_APP_UPDATE_TYPE");
        String updateUrl = HybridCore.getInstance().readConfig("S_APP_UPDATE_URL");
        String updateMessage = HybridCore.getInstance().readConfig("S_APP_UPDATE_MESSAGE");
        String updateVersion = HybridCore.getInstance().readConfig("S_APP_UPDATE_VERSION");

        // "1" 为整包更新，"3" 为H5资源更新
        if( "1".equals(updateType) ) {
            // DownloadKey.handUpdate is set before any install path starts, including the delayed
            // one through checkInstallPermission.
            DownloadKey.handUpdate = true;
            // From API 26, installing an APK needs the per-app unknown-sources grant, so without
            // canRequestPackageInstalls the download waits for checkInstallPermission.
            if (Build.VERSION.SDK_INT >= 26) {
                if (mActivity.getPackageManager().canRequestPackageInstalls()) {
                    UpdateAPP.init(mActivity, updateUrl);
                } else {
                    checkInstallPermission();
                }
            } else {
                UpdateAPP.init(mActivity, updateUrl);
            }
        }else if( "3".equals(updateType) ){
            // The local receiver is registered before UpdateH5.init starts, so the finish or
            // unzip-failure broadcast is not missed. The field keeps it so the dialogs can
            // unregister it.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UPDATE_OVER");
            intentFilter.addAction("UPDATE_FAIL_UNZIP");
            updateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("UPDATE_OVER")) {
                        showDialog( mActivity );
                    } else if(action.equals("UPDATE_FAIL_UNZIP")) {
                        showUpdateFailTip("升级文件解压失败，请退出APP后重试");
                    }
                }
            };
            localBroadcastManager.registerReceiver(updateReceiver, intentFilter);
            // updateVersion and updateMessage come from the same config keys that h5UpdateCheck
            // wrote.
            UpdateH5.init(mActivity, updateUrl, updateVersion, updateMessage);
        }
    }

    /**
     * Gets the unknown-sources grant before starting UpdateAPP with the stored S_APP_UPDATE_URL.
     * On a PageBaseActivity it first hooks activity results, so that returning from the settings
     * screen either starts the download or shows a notice.
     */
    private void checkInstallPermission(){
        if( mActivity instanceof PageBaseActivity) {
            PageBaseActivity pageBaseActivity = (PageBaseActivity) mActivity;
            pageBaseActivity.setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Request code 10086 matches the startActivityForResult in onFailed below;
                    // results with any other code pass through this hook untouched.
                    if (requestCode == 10086) {
                        if( resultCode == Activity.RESULT_OK ){
                            UpdateAPP.init(mActivity, HybridCore.getInstance().readConfig("S_APP_UPDATE_URL"));
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setCancelable(false);
                            builder.setTitle("提示");
                            builder.setMessage("需要开启安装包权限，才能使用该功能");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            });
        }

        // Only denied entries are added to the request list; an empty array is still passed to
        // PermissionsHelper.
        String[] apply = new String[]{
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        };
        List<String> pers = new ArrayList<>();
        for (int i = 0; i < apply.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, apply[i]) == PackageManager.PERMISSION_DENIED) {
                pers.add(apply[i]);
            }
        }
        String[] permissions = new String[pers.size()];
        for (int i = 0; i < pers.size(); i++) {
            permissions[i] = pers.get(i);
        }
        try {
            PermissionsHelper.checkPermission(mActivity, permissions, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {
                    // Starts the APK download with the URL that checkVersion stored, read from
                    // config at the moment permission arrives.
                    UpdateAPP.init(mActivity, HybridCore.getInstance().readConfig("S_APP_UPDATE_URL"));
                }

                @Override
                public void onFailed(Bundle bundle) {

                    // On failure, the system screen for this package's unknown-sources setting
                    // opens with request code 10086, matching the hook above. On activities that
                    // are not a PageBaseActivity no hook is set, so that result is not handled
                    // here.
                    Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    mActivity.startActivityForResult(intent, 10086);
                }
            });
        }catch (Exception e ){
            e.printStackTrace();
        }

    }

    /**
     * Receiver from the latest H5 update in updateApp, kept so showDialog and showUpdateFailTip
     * can unregister it before exit.
     */
    private BroadcastReceiver updateReceiver = null;

    /**
     * Announces that the H5 update is done and needs a restart. Submit unregisters the update
     * receiver and ends the process; cancel or dismiss only close the dialog and the app keeps
     * running.
     */
    private void showDialog(final Context context) {
        final NoXDialog mDialog = new NoXDialog(context);
        mDialog.setNoShow(false);
        mDialog.setContext("热更新已完成，重启才能生效！");
        mDialog.setSubmitTxt("确定");
        mDialog.setListener(new NoXDialog.DialogListener() {

            @Override
            public void onDlgEvent(NoXDialog dialog, int positon, int flag, Object... params) {
                switch (flag) {
                    case NoXDialog.DialogListener.CANCEL:
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.SUBMIT:
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
                        System.exit(0);
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.DISMISS:
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * Same dialog pattern for an H5 unzip failure, showing the message given by updateApp; submit
     * also unregisters the receiver and exits.
     */
    private void showUpdateFailTip( String msg ){
        final NoXDialog mDialog = new NoXDialog(mActivity);
        mDialog.setNoShow(false);
        mDialog.setContext(msg);
        mDialog.setSubmitTxt("确定");
        mDialog.setListener(new NoXDialog.DialogListener() {

            @Override
            public void onDlgEvent(NoXDialog dialog, int positon, int flag, Object... params) {
                switch (flag) {
                    case NoXDialog.DialogListener.CANCEL:
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.SUBMIT:
                        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(updateReceiver);
                        System.exit(0);
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.DISMISS:
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * 展示pdf
     * @param params
     */
    public void showPDF( JSONObject params )
    {
        // Also replaces the shared params field. The result hook is installed before the viewer
        // starts, so the request-code 100 result reaches handleOnActivityResult; on activities
        // that are not a PageBaseActivity no result is sent back.
        this.params = params;
        if (HybridCore.getInstance() != null) {
            mActivity = HybridCore.getInstance().getCurrentActivity();
            if (mActivity != null) {

                if( mActivity instanceof PageBaseActivity) {
                    PageBaseActivity pageBaseActivity = (PageBaseActivity) mActivity;
                    pageBaseActivity.setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            handleOnActivityResult( requestCode, resultCode, data );
                        }
                    });
                }

                Intent intent = new Intent(mActivity, ShowPDFActivity.class);
                // readToEnd, showAgreeBtn and showClose default to true, and other missing options
                // become empty strings.
                intent.putExtra("url", params.optString("url"));
                intent.putExtra("title", params.optString("title"));
                intent.putExtra("countdownTime", params.optString("countdownTime"));
                intent.putExtra("readToEnd", params.optBoolean("readToEnd", true));
                intent.putExtra("primaryColor", params.optString("primaryColor"));
                intent.putExtra("showAgreeBtn", params.optBoolean("showAgreeBtn", true));
                intent.putExtra("showClose", params.optBoolean("showClose", true));
                intent.putExtra("readToEndBtnText", params.optString("readToEndBtnText"));
                intent.putExtra("agreeBtnText", params.optString("agreeBtnText"));
                mActivity.startActivityForResult( intent, 100 );
                // Called right after startActivityForResult so that this start uses the
                // R.anim.bottom and R.anim.top transition.
                mActivity.overridePendingTransition(R.anim.bottom,R.anim.top);
            }
        }
    }

    /**
     * Replies {"operate":...} only for request 100 with RESULT_OK and non-null data; a cancelled
     * viewer or any other code sends nothing. operate is whatever extra the viewer returned,
     * possibly null.
     */
    private void handleOnActivityResult( int requestCode, int resultCode, Intent data ){
        if( requestCode == 100 && resultCode == Activity.RESULT_OK && data != null ){
            String operate = data.getStringExtra("operate");
            JSONObject returnJson = new JSONObject();
            if( mPluginCallback != null ) {
                try
                {
                    returnJson.put("operate", operate);
                    mPluginCallback.sendSuccessInfoJavascript(returnJson);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
                }
            }
        }
    }

    /*
     * key:callCommonWebView
     * des:打开常用的webview
     * param:JSONObject

        {
        "callCommonWebView":
                {"url": "http://xxxxxxx/xxxxx.html",
                "returnUrl":"http://xxxxxxx/xxxxx.html"}
        }
     * */
    public void callCommonWebView( JSONObject params )
    {
        try {
            // Copies url and returnUrl with optString into the extras; exceptions are only logged
            // and no reply is sent from here.
            Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            Intent intent = new Intent(activity, CommonWebViewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("url",params.optString("url"));
            bundle.putString("returnUrl",params.optString("returnUrl"));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 常用回调
     */
    @Override
    public void callCommonWebViewCallback(JSONObject params) {
        /**回调结果返回**/
        if( mPluginCallback != null ) {
            try
            {
                // Forwards the JSON from the common web view to the page as given, without
                // wrapping it.
                mPluginCallback.sendSuccessInfoJavascript(params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /*
       * key:callAllInPayCMBWebView
       * des:打开加载html内容的招商银行webview
       * param:JSONObject

            {
            "callAllInPayCMBWebView":
                    {"html": "aaaaaaaaaaaaa",
                    "pageUrl":"",
                    "title":"",
                    "titleColor": ""}
            }
       * */
    public void callAllInPayCMBWebView( JSONObject params )
    {
        try {
            // Passes raw html rather than a URL, plus the same pageUrl, title and titleColor
            // fields as callCMBWebView.
            Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            Intent intent = new Intent(activity, AllInPayCMBWebViewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("html",params.optString("html"));
            bundle.putString("pageUrl",params.optString("pageUrl"));
            bundle.putString("title",params.optString("title"));
            bundle.putString("titleColor",params.optString("titleColor"));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加载html的招商银行webview回调
     */
    @Override
    public void callAllInPayCMBWebViewCallback(JSONObject params) {
        /**回调结果返回**/
        if( mPluginCallback != null ) {
            try
            {
                // Forwards the activity's JSON unchanged, like callCommonWebViewCallback.
                mPluginCallback.sendSuccessInfoJavascript(params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript( null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }
}
