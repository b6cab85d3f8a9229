package com.wellebex.miniapp.JSAPI;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.ui.LMAUserInfoView;
import java.net.URI;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    private static final String HSMiniProgramPortalId = "gmu://miniapp";
    private static final String HSUserId = "lma_user_id";
    private static final String HSNickName = "lma_nick_name";
    /**
     * These are static and shared by every instance. Each result below goes to whatever callback
     * was set most recently.
     */
    private static IPluginCallback mPluginCallback;

    /**
     * The static field allows only one authorization dialog to exist across all instances.
     */
    private static LMAUserInfoView mUserInfoView;

    /************************************************ navigateToMiniProgram ***************************************************/

    public void navigateToMiniProgram(final JSONObject param) {
        // A missing or non-string appId fails before any config or bridge is looked up.
        if(param==null||!param.has("appId")){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[appId]");
            }
            return;
        }
        String bridgeid = param.optString("lmabridgeid");
        JSONObject info = new JSONObject();
        JSONObject audienceConfig = MiniAppInfo.getConfig(bridgeid);

        final Object obj = param.opt("appId");
        String appId;
        if(obj instanceof String){
            appId = ((String)obj).trim();
        }else{
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]");
            }
            return;
        }
        if(TextUtils.isEmpty(appId)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]");
            }
            return;
        }
        // Asking to open the mini program that is already current is a silent no-op: no success or
        // failure callback is sent, so the JS side gets no answer.
        if (appId.equals(HybridCore.getInstance().getCurretnXUIKey())) {
            return;
        }
        String referrerAppId = "";
        // 跳哪个页面
        final String hsroutepath;
        if (param.has("path")) {
            Object hs = param.opt("path");
            if (hs instanceof String) {
                hsroutepath = (String) hs;
            } else {
                hsroutepath = "";
            }
        } else {
            hsroutepath = "";
        }
        String hspath = hsroutepath.replace(" ", "");
        // 第三方页面透传数据
        final JSONObject extraData;
        if (param.has("extraData")) {
            Object extra = param.opt("extraData");
            if (extra instanceof JSONObject) {
                extraData = (JSONObject) extra;
            } else {
                extraData = null;
            }
        } else {
            extraData = null;
        }
        JSONObject patchParams = param.optJSONObject("params");
        if (patchParams == null) {
            patchParams = new JSONObject();
        }

        // standaloneMode 支持风格样式
        boolean standaloneMode = LMAJSCoreManager.getInstance().getBridge(bridgeid).getAppInfo().getDynamicConfig()
                .optBoolean("lmainmain", false);
        boolean std = true;
        // The caller's standaloneMode is honoured only when the launching app's dynamic config
        // enables lmainmain and the value is a real Boolean. Otherwise the target always opens
        // with standaloneMode true.
        if (standaloneMode && param.opt("standaloneMode") instanceof Boolean) {
            std = param.optBoolean("standaloneMode");
        }
        try {
            patchParams.put("standaloneMode", std);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (param.has("animated")) {
            try {
                patchParams.put("animated", param.optBoolean("animated", true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (param.has("animationType")) {
            try {
                // The default animationType only applies if the key is present but its value is
                // null. A missing key leaves animationType unset, and a present non-string value
                // is turned into a string by optString.
                patchParams.put("animationType", param.optString("animationType", standaloneMode ? "right" : "bottom"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PageManager pageManager;
        if (HybridCore.getInstance().isMiniAppMode()) {
            pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
        } else {
            pageManager = HybridCore.getInstance().getPageManager();
        }
        // When no page manager is found, this method ends without any callback to JS.
        if (pageManager != null) {
            try {
                if (HybridCore.getInstance().isMiniAppMode()) {
                    patchParams.put("fromAppId", bridgeid);
                    // The "_" prefix is stripped only when fromPackageType is 0 or absent. For
                    // bridgeid "abc_wx123" the referrer becomes "wx123", and with no "_" the whole
                    // id is kept. For any other package type, referrerAppId stays "" in the
                    // referrer info.
                    if (audienceConfig.optInt("fromPackageType", 0) == 0) {
                        // 来源 appId 去掉 "_" 之前的前缀
                        int index = bridgeid.indexOf("_");
                        if (index != -1) {
                            referrerAppId = bridgeid.substring(index + 1);
                        } else {
                            referrerAppId = bridgeid;
                        }
                    }
                }
                if (!TextUtils.isEmpty(hspath) && !"null".equalsIgnoreCase(hspath)) {
                    JSONObject jumpquery = new JSONObject();
                    // URI.create throws IllegalArgumentException on characters a URI rejects. The
                    // catch below absorbs it, so the jump target and every later key in this try
                    // block are skipped, yet the page still opens.
                    URI uri = URI.create(hspath);
                    String path = uri.getRawPath();
                    // One trailing slash is dropped, so "pages/index/" becomes "pages/index". Only
                    // the last "/" is removed, so "a//" leaves "a/".
                    if (!TextUtils.isEmpty(path) && path.endsWith("/")) {
                        path = path.substring(0, path.lastIndexOf("/"));
                    }
                    patchParams.put("lmajumpto", path);
                    String query = uri.getRawQuery();
                    if (!TextUtils.isEmpty(query)) {
                        // The query is split naively: pairs without "=" or with an empty value are
                        // dropped, and values stay percent-encoded because getRawQuery is used.
                        // For "a=1&b&c=2=3" the result is {"a":"1","c":"2"}, since only split2[1]
                        // is kept.
                        String[] split = query.split("&");
                        for (String str : split) {
                            String[] split2 = str.split("=");
                            if (split2.length > 1) {
                                jumpquery.put(split2[0], split2[1]);
                            }
                        }
                    }
                    patchParams.put("lmajumpquery", jumpquery);
                }

                if (HybridCore.getInstance().isMiniAppMode()) {
                    patchParams.put("openbyminiapp", true);
                }
                if (extraData == null) {
                    patchParams.put("lmajumpdata", new JSONObject());
                } else {
                    patchParams.put("lmajumpdata", extraData);
                }
                info.put("appId", referrerAppId);
                if (extraData == null) {
                    info.put("extraData", new JSONObject());
                } else {
                    info.put("extraData", extraData);
                }
                patchParams.put("lmajumpreferrerInfo", info);

                Activity activity = pageManager.getCurrentActivity();
                if (activity != null && HybridCore.getInstance().isMiniAppMode()) {
                    //携带来源页面component
                    patchParams.put("fromPageComponent", activity.getComponentName().toShortString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            if (HybridCore.getInstance().isMiniAppMode()) {
                // 多进程
                try {
                    HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeid).getMultiProcessJSAPI();
                    String remote_userInfo = multiProcessJSAPI.getUserInfo();
                    // The user info comes from another process through the multi-process bridge.
                    // Any RemoteException or malformed JSON leaves the bundle without uid and
                    // nickname, and navigation still continues.
                    JSONObject userInfoJSONObject = new JSONObject(remote_userInfo);
                    bundle.putString(HSUserId, userInfoJSONObject.optString("uid"));
                    bundle.putString(HSNickName, userInfoJSONObject.optString("nickname"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                bundle.putString(HSUserId, UserManager.getUid());
                bundle.putString(HSNickName, UserManager.getNickname());
            }
            int ret;
            // appId was already checked non-empty above, so the id-qualified gmu URL is the branch
            // that always runs.
            if (!TextUtils.isEmpty(appId)) {
                ret = GmuManager.getInstance().openGmu(pageManager.getCurrentActivity(), HSMiniProgramPortalId + "?id=" + appId, patchParams, bundle);
            } else {
                ret = GmuManager.getInstance().openGmu(pageManager.getCurrentActivity(), HSMiniProgramPortalId, patchParams, bundle);
            }
            // openGmu returns 0 on success. Any other value is reported to JS as a routing failure
            // (10004).
            if (ret == 0) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:页面路由失败");
                }
            }
        }
    }

    /************************************************ navigateBackMiniProgram ***************************************************/

    public void navigateBackMiniProgram(final JSONObject param) {
        // Outside mini-app mode this returns with no callback. Unlike navigateToMiniProgram, a
        // null param is not checked here and would throw.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }
        JSONObject extraData = null;
        if (param.has("extraData")) {
            Object data = param.opt("extraData");
            if (data instanceof JSONObject) {
                extraData = (JSONObject) data;
            }
        }
        String appId = param.optString("lmabridgeid");
        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(appId);
        if (pageManager != null) {
            Activity activity = pageManager.getCurrentActivity();
            // 带回 透传数据
            if (activity instanceof PageBaseActivity) {
                // fromAppId was written into the launch params by navigateToMiniProgram. The
                // return data is written into the config of that app, which is the app being
                // returned to, so it can read lmajumpdata and referrer info on return.
                String fromAppId = ((PageBaseActivity) activity).getGMUInputParam().optString("fromAppId");
                if (!TextUtils.isEmpty(fromAppId)) {
                    JSONObject audienceConfig = MiniAppInfo.getConfig(fromAppId);
                    try {
                        // extraData is only ever assigned a JSONObject, so the JSONObject.NULL
                        // comparison can never match here. Both branches below still store an
                        // empty object when no data was passed.
                        if (extraData == null || extraData == JSONObject.NULL) {
                            audienceConfig.put("lmajumpdata", new JSONObject());
                        } else {
                            audienceConfig.put("lmajumpdata", extraData);
                        }
                        JSONObject info = new JSONObject();
                        info.put("appId", appId);
                        if (extraData == null) {
                            info.put("extraData", new JSONObject());
                        } else {
                            info.put("extraData", extraData);
                        }
                        audienceConfig.put("lmajumpreferrerInfo", info);
                        MiniAppInfo.setConfig(fromAppId, audienceConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Success is reported even when the current activity is neither a splash page nor an
            // LMAActivity and no back navigation happens.
            if (activity instanceof ILMASplashPage) {
                ((ILMASplashPage) activity).navigateBackMiniapp();
            } else if (activity instanceof LMAActivity) {
                ((LMAActivity) activity).navigateBackMiniapp(param);
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
        }
    }


    /********************************************************* 授权管理 ********************************************************/

    public void authorize(JSONObject param) {
        // Outside mini-app mode every scope is reported as already authorized (status 0).
        if (!HybridCore.getInstance().isMiniAppMode()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
            }
            return;
        }
        String bridgeId = param.optString("lmabridgeid");
        JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeId);
        String uid = "";
        if (userInfo != null) {
            uid = userInfo.optString("uid");
        }
        if (TextUtils.isEmpty(uid)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:用户未登录");
            }
            return;
        }
        // isNull covers both JSON null and a missing key, so the later null check on scopeObj is a
        // second guard for the same case.
        if(!param.has("scope")||param.isNull("scope")){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
            }
            return;
        }
        final Object scopeObj = param.opt("scope");
        if(scopeObj==null){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[scope]");
            }
            return;
        }
        if(!(scopeObj instanceof String)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[scope]");
            }
            return;
        }
        final String scope = param.optString("scope");
        String description = "";
        if (param.has("description")) {
            final Object desObj = param.opt("description");
            if(desObj instanceof String){
                description = ((String)desObj).trim();
            }
        }
        final String tempDescription = description;
        try {
            HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeId).getMultiProcessJSAPI();
            // When the host registered a global "wx.authorize" handler, the decision is delegated
            // to it, and its reply drives the dialog or the direct result. Only when no handler is
            // registered, or the remote call fails, does the local dialog path below run.
            if (multiProcessJSAPI != null && multiProcessJSAPI.globaljsisRegisterd("wx.authorize")) {
                // The callback id is derived from this instance's hashCode, so concurrent
                // authorize calls on the same instance share one id.
                final String callId = hashCode() + "";
                LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(callId, new IGMUGlobalJSCallback() {
                    @Override
                    public void onResult(JSONObject object) {
                        String result = object.optString("result");
                        // A description supplied by the host's reply takes precedence. The
                        // caller's trimmed description is the fallback when the reply's
                        // description is blank.
                        String description = object.optString("description").trim();
                        if(TextUtils.isEmpty(description)){
                            description = tempDescription;
                        }
                        if ("force".equals(result)) {
                            showAuthorizeView(scope, description, bridgeId, true);
                        } else if ("granted".equals(result)) {
                            JSONObject json = new JSONObject();
                            try {
                                // 已授权
                                json.put("status", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(json);
                            }
                        } else if ("refused".equals(result)) {
                            JSONObject json = new JSONObject();
                            try {
                                // 拒绝授权
                                json.put("status", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(json);
                            }
                        } else if ("unknown".equals(result)) {
                            showAuthorizeView(scope, description, bridgeId, false);
                        }
                    }
                });
                // The forwarded payload replaces the internal lmabridgeid with appId. Note that
                // this mutates the caller's param object.
                param.remove("lmabridgeid");
                try {
                    param.put("appId", bridgeId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                multiProcessJSAPI.globaljsExecute("wx.authorize", param.toString(), false, callId);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        showAuthorizeView(scope, description, bridgeId, false);
    }

    // 展示授权弹框
    private void showAuthorizeView(String scope, final String des, final String bridgeId, boolean force) {
        JSONObject authUserInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeId);
        String uid = "";
        if (authUserInfo != null) {
            uid = authUserInfo.optString("uid");
        }
        final String userId = uid;
        // Without force, only scope.userInfo is handled locally. A stored "granted" status answers
        // 0 at once, and any other stored status falls through to show the dialog. Unknown scopes
        // are answered with status 2 and no dialog.
        if (!force) {
            if ("scope.userInfo".equals(scope)) {
                String status = LMAAuthManager.getInstance().getScopeAuth(bridgeId, userId, "scope.userInfo");
                if ("granted".equals(status)) {
                    // 已授权
                    JSONObject json = new JSONObject();
                    try {
                        json.put("status", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(json);
                    }
                    return;
                } else {
                    force = true;
                }
            } else {
                JSONObject json = new JSONObject();
                try {
                    // 未能识别的 直接拒绝
                    json.put("status", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(json);
                }
                return;
            }
        }
        if (force) {
            final String tempScope = scope;
            // The dialog must be built and shown on the main thread, because this can run from a
            // remote-callback thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeId);
                    if (pageManager != null) {
                        FragmentActivity activity = pageManager.getCurrentActivity();
                        // Only one dialog exists at a time, held in a static field. A stale
                        // reference to a dismissed dialog is cleared, but a dialog that is still
                        // showing makes this request do nothing and send no callback.
                        if (mUserInfoView != null && !mUserInfoView.isShowing()) {
                            mUserInfoView = null;
                        }
                        if (activity != null && mUserInfoView == null) {
                            mUserInfoView = new LMAUserInfoView(bridgeId);
                            mUserInfoView.setButtonClickListener(new LMAUserInfoView.IButtonClickListener() {
                                @Override
                                public void onClick(int buttonStatus) {
                                    String result = "";
                                    int status = -1;
                                    // The button statuses map to status 3 (granted) or 4
                                    // (rejected). Any other status saves an empty result and
                                    // reports status -1.
                                    if (buttonStatus == 1) {
                                        // 允许
                                        status = 3;
                                        result = "granted";
                                    } else if (buttonStatus == 2) {
                                        // 拒绝
                                        status = 4;
                                        result = "rejected";
                                    }
                                    // 存储授权信息
                                    LMAAuthManager.getInstance().saveScopeAuth(bridgeId, userId, tempScope, result);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("status", status);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                                    }

                                    // The field is cleared before the host notification, so a new
                                    // authorize request can open a fresh dialog right away.
                                    mUserInfoView = null;
                                    // 调消费者授权
                                    try {
                                        HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(bridgeId).getMultiProcessJSAPI();
                                        // The host is told about the user's choice only if it
                                        // registered "wx.setAuthorize". Its reply is forwarded to
                                        // JS as a second success message, sent after the status
                                        // above.
                                        if (multiProcessJSAPI != null && multiProcessJSAPI.globaljsisRegisterd("wx.setAuthorize")) {

                                            JSONObject jsonObject1 = new JSONObject();
                                            jsonObject1.put("appId", bridgeId);
                                            jsonObject1.put("scope", tempScope);
                                            jsonObject1.put("uid", userId);
                                            jsonObject1.put("result", result);
                                            String callId = hashCode() + "";
                                            LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(callId, new IGMUGlobalJSCallback() {
                                                @Override
                                                public void onResult(JSONObject object) {
                                                    if (mPluginCallback != null) {
                                                        mPluginCallback.sendSuccessInfoJavascript(object,true);
                                                    }
                                                }
                                            });
                                            multiProcessJSAPI.globaljsExecute("wx.setAuthorize",
                                                    jsonObject1.toString(), false, callId);
                                        }
                                    } catch (RemoteException | JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mUserInfoView.show(activity, des);
                        }
                    }

                }
            });
        }
    }

    /********************************************************* 小程序内搜索 ********************************************************/

    public void search(JSONObject param) {
        // isNull also treats an absent key as null, so the has() check only short-circuits the
        // common case.
        if (param == null || !param.has("keyword")||param.isNull("keyword")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[keyword必须非空]");
            }
            return;
        }
        if(!(param.opt("keyword") instanceof String)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:keyword必须为String");
            }
            return;
        }
        if (!param.has("pageIndex")||param.isNull("pageIndex")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[pageIndex必须非空]");
            }
            return;
        }
        if(!(param.opt("pageIndex") instanceof Number)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:pageIndex必须为number");
            }
            return;
        }
        // optInt truncates fractions, so a pageIndex of 0.5 becomes 0 and is rejected, while 1.9
        // is accepted as 1.
        if(param.optInt("pageIndex")<=0){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[pageIndex]不能小于1");
            }
            return;
        }
        if (!param.has("pageSize")||param.isNull("pageSize")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[pageSize必须非空]");
            }
            return;
        }
        if(!(param.opt("pageSize") instanceof Number)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:pageSize必须为number");
            }
            return;
        }
        // The same truncation applies here: pageSize must be at least 1 after it is converted to
        // int.
        if(param.optInt("pageSize")<=0){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[pageSize]不能小于1");
            }
            return;
        }
        searchMini(param.optString("lmabridgeid"), param);
    }

}
