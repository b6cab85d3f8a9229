/*
 * Runs the WeChat OAuth login and hands the user profile back to a JavaScript plugin callback and
 * an optional native callback. The constructor reads the app key and secret from the "share"
 * configuration, or from "socialwechat" when that is absent, and registers the SDK; login() then
 * sends an authorization request to the WeChat app. The authorization code comes back through the
 * static callBackFromWXEntryActivity. It either forwards the bare code or, when a secret is
 * configured, exchanges it for a token and then the profile on two background threads.
 * Configuration, credentials, callbacks and results are static, so the callback path relies on a
 * constructor and login() having run first, and a later instance overwrites what an earlier one
 * stored.
 */
package com.wellebex.sharegmu.login;

import android.app.Activity;
import android.widget.Toast;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.HttpManager;
import com.wellebex.share.widget.ISocialLoginCallBack;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLogin {
    /**
     * Instance field, so each object registers its own SDK handle; it stays null when no usable
     * app key was configured, which makes login() do nothing and isWXAppInstalled() return false.
     */
    private     IWXAPI api                = null;
    /**
     * One shared object reused across logins; getUserInfo replaces its "result" entry each time,
     * so anyone holding it from getUserInfoResult sees the newest profile.
     */
    private static JSONObject mUserInfoResult  = new JSONObject();
    private static JSONObject mTokenResult     = null;
    private static JSONObject mAppIdConfig     = null;
    /**
     * Set by login() and read by the static paths; the last caller of login() receives every later
     * result.
     */
    private static IPluginCallback mPluginCallback = null;
    private static ISocialLoginCallBack mSocialLoginCallBack = null;
    private static String WX_APPID;
    private static String WX_APPSECRET;

    public WeiXinLogin(Activity activity) {
        try {
            if (api == null) {
                GmuConfig socialGmuConfig = GmuManager.getInstance().parseGmuConfig("share", null, null);
                if (socialGmuConfig == null) {
                    socialGmuConfig = GmuManager.getInstance().parseGmuConfig("socialwechat", null, null);
                }
                if (socialGmuConfig != null) {
                    mAppIdConfig = socialGmuConfig.getConfig();
                    // The key must be present and non-empty; otherwise api stays null and the
                    // static credentials keep whatever an earlier instance stored.
                    if (mAppIdConfig != null && mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0) {
                        WX_APPID = mAppIdConfig.optString("wechat_appKey");
                        WX_APPSECRET = mAppIdConfig.optString("wechat_appSecret");
                        api = WXAPIFactory.createWXAPI(activity, WX_APPID, true);
                        api.registerApp(WX_APPID);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores into a static field, so the callback applies to every instance and to the static
     * result paths.
     */
    public void setiSocialLoginCallBack(ISocialLoginCallBack mSocialLoginCallBack) {
        WeiXinLogin.mSocialLoginCallBack = mSocialLoginCallBack;
    }

    public static JSONObject getUserInfoResult() {
        return mUserInfoResult;
    }

    public static JSONObject getTokenResult() {
        return mTokenResult;
    }

    /**
     * 判断是否安装了微信客户端
     *
     */
    public boolean isWXAppInstalled() {
        if (api != null) {
            return api.isWXAppInstalled();
        }
        return false;
    }

    public void login(Activity activity, IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
        // With no api this returns without telling pluginCallback anything.
        if (api != null) {
            if (!api.isWXAppInstalled()) {
                Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
                return;
            }
            // 发送授权登录授权
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wx_login_duzun";
            // sendReq only hands the request off; the authorization code arrives later through
            // callBackFromWXEntryActivity, which has no other link to this call.
            api.sendReq(req);
        }
    }

    /**
     * 微信授权回调，code 为授权返回的 code 值
     */
    public static void callBackFromWXEntryActivity(String code) {
        // If no configuration was ever loaded, the code is dropped and no callback is invoked.
        if (mAppIdConfig != null) {
            // 检测微信配置是否存在 AppSecret
            if (mAppIdConfig.has("wechat_appSecret")) {
                getAccessToken(code);
            } else {
                try {
                    JSONObject baseInfo = new JSONObject();  // 用户信息
                    JSONObject userInfo = new JSONObject();  // 最终数据格式
                    baseInfo.put("code", code);
                    // Shape sent when there is no secret: {"result":{"code":code}}, leaving the
                    // token exchange to whoever receives it.
                    userInfo.put("result", baseInfo);

                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(userInfo);
                    }

                    if (mSocialLoginCallBack != null) {
                        mSocialLoginCallBack.loginResult(userInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取AccessToken
     */
    public static void getAccessToken(String code) {
        try {
            final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WX_APPID
                    + "&secret=" + WX_APPSECRET
                    + "&code=" + code
                    + "&grant_type=authorization_code";
            // The network work runs on a new thread; the surrounding catch covers only building
            // the URL and starting the thread, not failures inside run().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Kept in the static field so getTokenResult can return it after the exchange;
                    // a null or token-less response is reported as error 10004 with the whole
                    // response as text.
                    mTokenResult = (JSONObject) HttpManager.syncGet(url);
                    if (mTokenResult != null && mTokenResult.optString("access_token").length() > 0) {
                        // Chains into a second request on another thread, passing the token and
                        // openid from this response.
                        getUserInfo(mTokenResult.optString("access_token"),
                                mTokenResult.optString("openid"));
                    } else if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + String.valueOf(mTokenResult));
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 获取微信用户信息
     *
     * @param accessToken 成功获取AccessToken后返回的 access_token 值
     * @param openID      成功获取AccessToken后返回的 openid 值
     */
    public static void getUserInfo(String accessToken, String openID) {
        try {
            final String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                    + accessToken + "&openid=" + openID;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on its own thread, so both callbacks below are invoked off the main
                    // thread.
                    JSONObject result = (JSONObject) HttpManager.syncGet(url);
                    if (result != null) {
                        try {
                            JSONObject baseInfo = new JSONObject();   // 用户信息

                            baseInfo.put("openId", openID);                   // openId
                            baseInfo.put("userName", result.optString("nickname"));        // 用户名
                            baseInfo.put("userHeadPic", result.optString("headimgurl"));   // 头像地址
                            baseInfo.put("unionid", result.optString("unionid"));          // unionid
                            // The full server response is kept under "raw" next to the picked
                            // fields, which are empty strings when the response lacks them.
                            baseInfo.put("raw", result);

                            // Final payload is
                            // {"result":{openId,userName,userHeadPic,unionid,raw}}, the same
                            // object getUserInfoResult returns.
                            mUserInfoResult.put("result", baseInfo);

                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(mUserInfoResult);
                            }

                            if (mSocialLoginCallBack != null) {
                                mSocialLoginCallBack.loginResult(mUserInfoResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:null");
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

}
