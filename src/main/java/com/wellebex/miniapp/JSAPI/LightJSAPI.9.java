package com.wellebex.miniapp.JSAPI;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.bean.ActionSheetItem;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LmaActionSheet;
import com.wellebex.miniapp.util.ContactUtil;
import java.lang.reflect.Method;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI{


    /**
     * Static, so one callback serves every instance and every bridge.
     */
    private static IPluginCallback mPluginCallback;


    /**
     * Outside mini app mode the call returns without any reply, so the page never gets a callback.
     */
    public void enableAlertBeforeUnload(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }

        if(!params.has("message")){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[message]");
            }
            return;
        }

       // A message made only of spaces is trimmed to empty and rejected like a blank one.
       String message = JSONUtil.optString(params,"message").trim();
        if(TextUtils.isEmpty(message)){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[message]");
            }
            return;
        }


        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        // Page lookup uses the page and bridge ids the bridge adds to every call.
        Object page = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getPage(pageId);
        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }
        try {
            // The page type is not known here, so the setter is found by reflection; any failure,
            // including a missing method, is sent as a 10004 error.
            Method method = page.getClass().getMethod("setEnableAlertBeforeUnload", boolean.class, String.class);
            if (method != null) {
                method.invoke(page, true,message);
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }




    public void disableAlertBeforeUnload(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }
        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        Object page = HybridCore.getInstance().getMiniAppPageManager(
                bridgeId).getPage(pageId);
        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }
        try {
            Method method = page.getClass().getMethod("setEnableAlertBeforeUnload", boolean.class, String.class);
            if (method != null) {
                // Disabling passes an empty message together with false through the same setter
                // used for enabling.
                method.invoke(page, false,"");
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }





    public void setBackgroundTextStyle(JSONObject params) {
        boolean isMiniAppMode = HybridCore.getInstance().isMiniAppMode();
        if(!isMiniAppMode){
            return;
        }
        String pageId = params.optString("lmaPageid");
        String bridgeId = params.optString("lmabridgeid");
        Object page = HybridCore.getInstance().getMiniAppPageManager(
                bridgeId).getPage(pageId);

        // Here the page is checked before the arguments, so a missing page is reported as 10004
        // even when textStyle is also missing.
        if (page == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + "unknown");
            }
            return;
        }


        if(!params.has("textStyle")){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[textStyle]");
            }
            return;
        }

        String textStyle = JSONUtil.optString(params, "textStyle").trim();
        // Only "light" and "dark" are accepted, compared after trimming and case-sensitive.
        if(TextUtils.isEmpty(textStyle) || (!"light".equals(textStyle) && !"dark".equals(textStyle))){
            if (mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[textStyle]");
            }
            return;
        }

        try {
            Method method = page.getClass().getMethod("setRefreshViewStyle", String.class);
            if (method != null) {
                method.invoke(page, textStyle);
            }
        }catch (Exception e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004",
                        "API内部错误:" + e.getMessage());
            }
            return;
        }
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }




    /**
     *设置屏幕常亮
     */
    public void setKeepScreenOn(JSONObject params) {

        if(!params.has("keepScreenOn")){
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[keepScreenOn]");
                return;
            }
            return;
        }

        // keepScreenOn must be present, but a non-boolean value falls back to false rather than
        // failing.
        final boolean keepScreenOn = JSONUtil.optBoolean(params,"keepScreenOn",false);

        final String bridgeId = JSONUtil.optString(params, "lmabridgeid");
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);
        if (bridge != null) {
            // The flag is stored per bridge before the page is touched, so setScreenOnOff, which
            // takes no argument, can read the wanted state from there.
            bridge.getAppInfo().setDynamicConfig("lmascreenon", keepScreenOn);
        }
        // The page work is posted to the main looper, so the success reply below goes out before
        // it runs; a failure found inside the runnable is reported after that success.
        new MyHandler().post(new Runnable() {
            @Override
            public void run() {
                Object page = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentPage();
                if (page == null) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004",
                                "API内部错误:" + "unknown");
                    }
                    return;
                }
                try {
                    // The method is looked up by name on whatever class the current page has; a
                    // page without it ends in the failure reply with the reflection message.
                    Method method = page.getClass().getMethod("setScreenOnOff");
                    if (method != null) {
                        method.invoke(page);
                    }
                }catch (Exception e){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004",
                                "API内部错误:" + e.getMessage());
                    }
                    return;
                }
            }
        });
        if(mPluginCallback != null){
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }






    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls the
     * API.
     */
    private static class MyHandler extends Handler {
        public MyHandler() {
            super(Looper.getMainLooper());
        }
    }






    /**
     * 开启调试
     */
    public void setEnableDebug(JSONObject params) {
        /**
         * debug(bool): enable debug mode
         * */
        String bridgeId = params.optString("lmabridgeid");
        boolean debugEnable = JSONUtil.optBoolean(params, "debug", false);
        // syncConsoleLog defaults to true when missing, while debug defaults to false.
        boolean syncConsoleLog = JSONUtil.optBoolean(params, "syncConsoleLog", true);

        LmaManager lmaManager = LmaManager.getInstance(bridgeId);
        if (null != lmaManager) {
            lmaManager.getLmaApiData().setDebugEnable(bridgeId, debugEnable);
            lmaManager.getLmaApiData().setSyncConsoleLog(bridgeId, syncConsoleLog);

            sendSuccessInfoJavascript(new JSONObject());
        } else
            send10004FailInfoJavascript("");
    }



    /**
     * Every reply goes through the static callback, and none is sent while it is null.
     */
    private void sendSuccessInfoJavascript(JSONObject jsonObj) {
        if (null != mPluginCallback)
            mPluginCallback.sendSuccessInfoJavascript(jsonObj);
    }

    private void send10004FailInfoJavascript(String description) {
        if (null != mPluginCallback)
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API内部错误:" + description);
    }





    /**
     * 添加手机通讯录联系人
     */
    public void addPhoneContact(JSONObject params) {
        if (!params.has("firstName")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[firstName]");
            }
            return;
        }
        // firstName is the only required field and must be a JSON string; numbers or other types
        // are rejected, not converted.
        if (!(params.opt("firstName") instanceof String)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:firstName必须为String类型");
            }
            return;
        }

        String firstName = params.optString("firstName");

        String nickName ;
        String lastName ;
        String middleName ;
        String remark ;
        String phoneNumber ;
        String weChatNumber;

        String addressCountry ;
        String addressState;
        String addressCity;
        String addressStreet;
        String addressPostalCode ;
        String organization ;
        String title ;
        String workFaxNumber;
        String workPhoneNumber;
        String hostNumber ;
        String email;

        String url ;
        String workAddressCountry ;
        String workAddressState ;
        String workAddressCity ;
        String workAddressStreet ;
        String workAddressPostalCode ;
        String homeFaxNumber ;
        String homePhoneNumber ;
        String homeAddressCountry ;
        String homeAddressState ;
        String homeAddressCity ;
        String homeAddressStreet ;
        String homeAddressPostalCode;



        // Each optional field is taken only when it is a JSON string; missing or non-string values
        // become "" rather than failing the call.
        if(params.opt("nickName") instanceof String){
            nickName = params.optString("nickName");
        }else {
            nickName = "";
        }
        if(params.opt("lastName") instanceof String){
            lastName = params.optString("lastName");
        }else
            lastName = "";

        if(params.opt("middleName") instanceof String){
            middleName = params.optString("middleName");
        }else
            middleName = "";
        if(params.opt("remark") instanceof String){
            remark = params.optString("remark");
        }else
            remark = "";
        if(params.opt("mobilePhoneNumber") instanceof String){
            phoneNumber = params.optString("mobilePhoneNumber");
        }else
            phoneNumber = "";
        if(params.opt("weChatNumber") instanceof String){
            weChatNumber = params.optString("weChatNumber");
        }else
            weChatNumber = "";
        if(params.opt("addressCountry") instanceof String){
            addressCountry = params.optString("addressCountry");
        }else
            addressCountry = "";
        if(params.opt("addressState") instanceof String){
            addressState = params.optString("addressState");
        }else
            addressState = "";

        if(params.opt("addressCity") instanceof String){
            addressCity = params.optString("addressCity");
        }else
            addressCity = "";

        if(params.opt("addressStreet") instanceof String){
            addressStreet = params.optString("addressStreet");
        }else
            addressStreet = "";


        if(params.opt("addressPostalCode") instanceof String){
            addressPostalCode = params.optString("addressPostalCode");
        }else
            addressPostalCode = "";

        if(params.opt("organization") instanceof String){
            organization = params.optString("organization");
        }else
            organization = "";

        if(params.opt("title") instanceof String){
            title = params.optString("title");
        }else
            title = "";

        if(params.opt("workFaxNumber") instanceof String){
            workFaxNumber = params.optString("workFaxNumber");
        }else
            workFaxNumber = "";

        if(params.opt("workPhoneNumber") instanceof String){
            workPhoneNumber = params.optString("workPhoneNumber");
        }else
            workPhoneNumber = "";

        if(params.opt("hostNumber") instanceof String){
            hostNumber = params.optString("hostNumber");
        }else
            hostNumber = "";

        if(params.opt("email") instanceof String){
            email = params.optString("email");
        }else
            email = "";


        if(params.opt("url") instanceof String){
            url = params.optString("url");
        }else
            url = "";
        if(params.opt("workAddressCountry") instanceof String){
            workAddressCountry = params.optString("workAddressCountry");
        }else
            workAddressCountry = "";

        if(params.opt("workAddressState") instanceof String){
            workAddressState = params.optString("workAddressState");
        }else
            workAddressState = "";

        if(params.opt("workAddressCity") instanceof String){
            workAddressCity = params.optString("workAddressCity");
        }else
            workAddressCity = "";


        if(params.opt("workAddressStreet") instanceof String){
            workAddressStreet = params.optString("workAddressStreet");
        }else
            workAddressStreet = "";


        if(params.opt("workAddressPostalCode") instanceof String){
            workAddressPostalCode = params.optString("workAddressPostalCode");
        }else
            workAddressPostalCode = "";


        if(params.opt("homeFaxNumber") instanceof String){
            homeFaxNumber =  params.optString("homeFaxNumber");
        }else
            homeFaxNumber = "";


        if(params.opt("homePhoneNumber") instanceof String){
            homePhoneNumber =  params.optString("homePhoneNumber");
        }else
            homePhoneNumber = "";

        if(params.opt("homeAddressCountry") instanceof String){
            homeAddressCountry = params.optString("homeAddressCountry");
        }else
            homeAddressCountry = "";

        if(params.opt("homeAddressState") instanceof String){
            homeAddressState = params.optString("homeAddressState");
        }else
            homeAddressState = "";

        if(params.opt("homeAddressCity") instanceof String){
            homeAddressCity = params.optString("homeAddressCity");
        }else
            homeAddressCity = "";
        if(params.opt("homeAddressStreet") instanceof String){
            homeAddressStreet = params.optString("homeAddressStreet");
        }else
            homeAddressStreet = "";
        if(params.opt("homeAddressPostalCode") instanceof String){
            homeAddressPostalCode = params.optString("homeAddressPostalCode");
        }else
            homeAddressPostalCode = "";



        // The order of arguments must match showContactActionSheet and ContactUtil.addContact,
        // since all are plain Strings and a swap would not be caught.
        showContactActionSheet(
                 firstName
                ,nickName
                ,lastName
                ,middleName
                ,remark
                ,phoneNumber
                ,weChatNumber
                ,addressCountry
                ,addressState
                ,addressCity
                ,addressStreet
                ,addressPostalCode
                ,organization
                ,title
                ,workFaxNumber
                ,workPhoneNumber
                ,hostNumber
                ,email
                ,url
                ,workAddressCountry
                ,workAddressState
                ,workAddressCity
                ,workAddressStreet
                ,workAddressPostalCode
                ,homeFaxNumber
                ,homePhoneNumber
                ,homeAddressCountry
                ,homeAddressState
                ,homeAddressCity
                ,homeAddressStreet
                ,homeAddressPostalCode
        );


    }





    private void showContactActionSheet(
             String  firstName
            , String  nickName
            , String  lastName
            , String  middleName
            , String  remark
            , String  phoneNumber
            , String  weChatNumber
            , String  addressCountry
            , String  addressState
            , String  addressCity
            , String  addressStreet
            , String  addressPostalCode
            , String  organization
            , String  title
            , String  workFaxNumber
            , String  workPhoneNumber
            , String  hostNumber
            , String  email
            , String  url
            , String  workAddressCountry
            , String  workAddressState
            , String  workAddressCity
            , String  workAddressStreet
            , String  workAddressPostalCode
            , String  homeFaxNumber
            , String  homePhoneNumber
            , String  homeAddressCountry
            , String  homeAddressState
            , String  homeAddressCity
            , String  homeAddressStreet
            , String  homeAddressPostalCode
    ) {
        LmaActionSheet    actionSheet = new LmaActionSheet(HybridCore.getInstance().getCurrentActivity());

        // Tags 1000 and 1001 must match the checks in the click listener below.
        ActionSheetItem actionSheetItem1 = new ActionSheetItem("创建新联系人", 1000, Color.BLACK);
        ActionSheetItem actionSheetItem2 = new ActionSheetItem("添加到现有联系人", 1001, Color.BLACK);
        actionSheet.addActionSheetItem(actionSheetItem1);
        actionSheet.addActionSheetItem(actionSheetItem2);
        actionSheet.show();
        // The listener is set after show(); a tap runs ContactUtil.addContact with false for a new
        // contact (tag 1000) or true for an existing one (tag 1001).
        actionSheet.setOnClickListener(new LmaActionSheet.IActionSheetOnClickListener() {
            @Override
            public void onClick(int tag) {
                if (tag == 1000) {
                    ContactUtil.addContact(false
                            ,firstName
                            ,nickName
                            ,lastName
                            ,middleName
                            ,remark
                            ,phoneNumber
                            ,weChatNumber
                            ,addressCountry
                            ,addressState
                            ,addressCity
                            ,addressStreet
                            ,addressPostalCode
                            ,organization
                            ,title
                            ,workFaxNumber
                            ,workPhoneNumber
                            ,hostNumber
                            ,email
                            ,url
                            ,workAddressCountry
                            ,workAddressState
                            ,workAddressCity
                            ,workAddressStreet
                            ,workAddressPostalCode
                            ,homeFaxNumber
                            ,homePhoneNumber
                            ,homeAddressCountry
                            ,homeAddressState
                            ,homeAddressCity
                            ,homeAddressStreet
                            ,homeAddressPostalCode);
                }  else if(tag == 1001) {
                    ContactUtil.addContact(true
                            ,firstName
                            ,nickName
                            ,lastName
                            ,middleName
                            ,remark
                            ,phoneNumber
                            ,weChatNumber
                            ,addressCountry
                            ,addressState
                            ,addressCity
                            ,addressStreet
                            ,addressPostalCode
                            ,organization
                            ,title
                            ,workFaxNumber
                            ,workPhoneNumber
                            ,hostNumber
                            ,email
                            ,url
                            ,workAddressCountry
                            ,workAddressState
                            ,workAddressCity
                            ,workAddressStreet
                            ,workAddressPostalCode
                            ,homeFaxNumber
                            ,homePhoneNumber
                            ,homeAddressCountry
                            ,homeAddressState
                            ,homeAddressCity
                            ,homeAddressStreet
                            ,homeAddressPostalCode);

                }



                // The result listener is set only after a choice is made, and the current activity
                // is cast to PageBaseActivity without a check.
                PageBaseActivity pageBaseActivity = (PageBaseActivity) HybridCore.getInstance().getCurrentActivity();
                pageBaseActivity.setIActivityEvent(new PageBaseActivity.IActivityEvent() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Only request code 102 answers success; other results send no reply to
                        // the page.
                        if (requestCode == 102) {
                            sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });
            }
        });
    }




    /**
     * 获取屏幕亮度
     */
    public void getScreenBrightness (JSONObject params) {
        final JSONObject screenBrightnessResult = new JSONObject();
        try{
            float screenBrightnessValue = -1;
            String bridgeId = JSONUtil.optString(params, "lmabridgeid");
            ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);

            if (bridge != null) {

                JSONObject dynamicConfig =bridge.getAppInfo().getDynamicConfig();

                // A stored level from setScreenBrightness takes precedence; it was clamped to 0..1
                // when saved.
                if(dynamicConfig != null && dynamicConfig.has("lmascreenbrightness")){
                    String screenBrightness =dynamicConfig.optString("lmascreenbrightness");
                    screenBrightnessValue = Float.parseFloat(screenBrightness);
                }

            }
            // -1 marks "no stored level", so the system brightness is read instead and scaled from
            // 0..255 to 0..1, e.g. 128 gives about 0.502.
            if (screenBrightnessValue == -1)
            {
                screenBrightnessValue =  ScreenUtils.getScreenBrightness() / 255.0f;
                screenBrightnessResult.put("value", screenBrightnessValue);
                if (null != mPluginCallback)
                    mPluginCallback.sendSuccessInfoJavascript(screenBrightnessResult);
                return;
            }

            screenBrightnessResult.put("value", screenBrightnessValue);
            if (null != mPluginCallback)
                mPluginCallback.sendSuccessInfoJavascript(screenBrightnessResult);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * 设置屏幕亮度
     */
    public void setScreenBrightness (JSONObject params) {

        if (!params.has("value"))
        {
            if (null != mPluginCallback)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[value]");
            return;
        }

        if (!(params.opt("value") instanceof Number))
        {
            if (null != mPluginCallback)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:value必须为Number类型");
            return;
        }

        // The value is read back as text and parsed, so any JSON number becomes a float; it is
        // then clamped to 0..1, e.g. 1.7 becomes 1 and -0.2 becomes 0.
        float screenBrightnessValue = Float.parseFloat(params.optString("value"));
        if (screenBrightnessValue <= 0)
            screenBrightnessValue = 0;
        else if (screenBrightnessValue >= 1)
            screenBrightnessValue = 1;

        String bridgeId = JSONUtil.optString(params, "lmabridgeid");
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);
        if (bridge != null) {
            // The clamped level is stored per bridge so getScreenBrightness can report what the
            // mini app set instead of the system level.
            bridge.getAppInfo().setDynamicConfig("lmascreenbrightness", screenBrightnessValue);
        }

        final float finalScreenBrightnessValue = screenBrightnessValue;


        // Changing brightness touches the window, so the call is posted to the UI thread of the
        // current activity; the success reply below is sent before it has actually run.
        HybridCore.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.changeAppBrightness(finalScreenBrightnessValue);
            }
        });

        sendSuccessInfoJavascript(new JSONObject());
    }

}
