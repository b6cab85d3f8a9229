/*
 * Sends three kinds of requests through LMAServiceHelper: a paged mini app search, an avatar image
 * upload and a feedback submission. The search and feedback bodies carry the same device and app
 * description plus user identity, built field by field into a JSONObject. That description covers
 * package, signing hash, platform, versions, root flag, network type, model, system version and
 * device UUID. Search results go to an IGMUServiceCallback. Upload and feedback results arrive as
 * Handler messages: the what value tells them apart, and obj is pre-parsed by
 * handleUploadFileResult or by the boolean uploadFeedback overload.
 */
package com.wellebex.miniapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.network.LMAServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniHttpUtil {

    /**
     * Endpoint paths passed as the function argument of requestApi and uploadFile.
     */
    private static final String FUCTION_SEARCH = "/ampinfo/searchProdAmp";
    private static final String FUCTION_UPLOAD = "/upload";
    private static final String FUCTION_FEEDBACK = "/ampsuggestion1/insertAmpSuggestion";


    /* *
     *搜索请求调用
     *
     * {packageName}    string	包名
     * {androidSignHash} string	android签名
     * {platform} string	平台
     * {userId} string	用户id
     * {userName} string	用户名称
     * {appVersion} string	应用版本
     * {fwVersion} string	框架版本
     * {breakout} boolean	是否越狱
     * {network} string	网络类型
     * {model} string	手机型号
     * {sysInfo} string	系统版本
     * {udid} string	唯一标示
     * {keywords} string	搜索关键词
     * {pageNo} int	第几页
     * {pageSize} int	每页条数
     * **/
    public static void sendSearchPost(String appID,
                                      final JSONObject request,
                                      final IGMUServiceCallback callback) {
        // Caller keys differ from service keys: keyword becomes keywords and pageIndex becomes
        // pageNo. Missing values default to "" and 0 through optString and optInt.
        String keywords = request.optString("keyword");
        int pageNo = request.optInt("pageIndex");
        int pageSize = request.optInt("pageSize");
        final JSONObject searchParam = new JSONObject();
        try {

            // 包名
            searchParam.put("packageName", AppConfig.getAppId());
            // 签名
            searchParam.put("androidSignHash", AppConfig.getSingInfo(HybridCore
                    .getInstance().getContext(), AppConfig.getAppId(), "SHA1"));
            // 平台
            searchParam.put("platform", "android");
            // 版本号
            searchParam.put("appVersion", AppConfig.getServiceAppVersion());
            // 设备是否root
            searchParam.put("breakout", BaseTool.isDeviceRoot());
            // 网络状态
            searchParam.put("network", NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext()) ? "wifi"
                    : "wwan");
            // 型号
            searchParam.put("model", android.os.Build.MODEL);
            // 系统版本
            searchParam.put("sysInfo", AppConfig.getSysVersionInfo());
            // With an app ID, the user comes from that mini app's user info (uid and nickname);
            // without one, the host app's user from UserManager is sent.
            if (!TextUtils.isEmpty(appID)) {
                JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(appID);
                searchParam.put(
                        "userId",
                        userInfo.optString("uid"));

                searchParam.put(
                        "userName",
                        userInfo.optString("nickname"));
            } else {
                // 用户ID
                searchParam.put(
                        "userId",
                        UserManager.getUid());
                // 用户名
                searchParam.put(
                        "userName",
                        UserManager.getNickname());
            }

            // 平台版本号
            searchParam.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            // 设备UUID
            searchParam.put("udid", LMAServiceHelper.getInstance().getDeviceUUID());
            // 关键字
            searchParam.put("keywords", keywords);
            // 分页参数
            searchParam.put("pageNo", pageNo);

            searchParam.put("pageSize", pageSize);
        } catch (JSONException e) {
            // A JSONException stops filling at the failing put, but the request is still sent with
            // the fields set so far.
            e.printStackTrace();
        }
        // The wrapper forwards every result, including null, and allows a null callback.
        LMAServiceHelper.getInstance().requestApi(
                false,
                HybridCore.getInstance().getContext(),
                FUCTION_SEARCH, searchParam, new IGMUServiceCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
    }

    /**
     * @param localPath 上传路径
     * @param handler   通知handler
     * @param url       图片网络地址
     */
    public static void upLoaPic(Context context, String localPath, int index, final Handler handler, String url, String flag) {
        // The upload is always tagged with bizType "avatar"; localPath and flag are passed through
        // unchanged.
        JSONObject param = new JSONObject();
        try {
            param.put("bizType", "avatar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LMAServiceHelper.getInstance().uploadFile(localPath, false, context, FUCTION_UPLOAD, flag, param, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject result) {
                // A null result or a null handler produces no message. Otherwise what is 0x111,
                // and obj is the uploaded file's data string, or null when err_no is non-zero or
                // missing.
                if (result != null && handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 0x111;
                    message.obj = handleUploadFileResult(result);
                    handler.sendMessage(message);
                }
            }
        });
    }


    /**
     * 意见反馈
     * androidSignHash	android签名
     * pic	图片地址
     * content	反馈内容
     * platfrom	平台
     * userId	用户id
     * userName	用户名称
     * appVersion	应用版本
     * fwVersion	框架版本
     * breakout	是否越狱
     * network	网络类型
     * model	手机型号
     * sysInfo	系统版本
     * udid	唯一标识
     * ampVersion	小程序版本
     * mpKey	小程序mpkey
     */
    public static void uploadFeedback(final String appID, String url, String content, final Handler mHandler) {

        JSONObject sugParam = new JSONObject();
        try {
            // 包名
            sugParam.put("packageName", AppConfig.getAppId());
            // 签名
            sugParam.put("androidSignHash", AppConfig.getSingInfo(HybridCore
                    .getInstance().getContext(), AppConfig.getAppId(), "SHA1"));
            // 平台
            sugParam.put("platform", "android");
            // 版本号
            sugParam.put("appVersion", AppConfig.getServiceAppVersion());
            // 设备是否root
            sugParam.put("breakout", BaseTool.isDeviceRoot());
            // 网络状态
            sugParam.put("network", NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext()) ? "wifi"
                    : "wwan");
            // 型号
            sugParam.put("model", android.os.Build.MODEL);
            // 系统版本
            sugParam.put("sysInfo", AppConfig.getSysVersionInfo());

            // Feedback always takes the user from the mini app user info for appID, with no
            // fallback to UserManager as in search.
            JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(appID);
            // 用户ID
            sugParam.put(
                    "userId",
                    userInfo.optString("uid"));
            // 用户名
            sugParam.put(
                    "userName",
                    userInfo.optString("nickname"));
            // 平台版本号
            sugParam.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            // 设备UUID
            sugParam.put("udid", LMAServiceHelper.getInstance().getDeviceUUID());
            // ampVersion is the version field of the app's package info.
            JSONObject appInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(appID);
            sugParam.put("ampVersion", JOSNUtil.optString(appInfo, "version"));
            //带环境前缀的小程序ID取前缀之后的部分
            String tempKey = appID;
            // Environment-prefixed IDs send only the segment after the first underscore, e.g.
            // "release_abc" gives "abc". Since only index 1 of the split is kept, "trial_a_b"
            // gives "a". Unprefixed IDs are sent whole.
            boolean flag = !TextUtils.isEmpty(appID)
                    && ((appID.startsWith("trial_") || appID.startsWith("review_") || appID.startsWith("release_")));
            if (flag) {
                tempKey = appID.split("_")[1];
            }
            sugParam.put("mpKey", tempKey);
            sugParam.put("pic", url);
            sugParam.put("content", content);
            // createTime is the device clock in epoch milliseconds at the moment the body is
            // built.
            sugParam.put("createTime", System.currentTimeMillis());
            sugParam.put("type", "user_suggestion");
            sugParam.put("brand", BaseTool.getDeviceBrand());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LMAServiceHelper.getInstance().requestApi(false,
                HybridCore.getInstance().getContext(),
                FUCTION_FEEDBACK, sugParam, new IGMUServiceCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        // what 0x112 marks a feedback reply, and obj is a Boolean from the private
                        // uploadFeedback overload. Java picks that overload here because the
                        // argument is a JSONObject.
                        if (result != null && mHandler != null) {
                            Message message = mHandler.obtainMessage();
                            message.what = 0x112;
                            message.obj = uploadFeedback(result);
                            mHandler.sendMessage(message);
                        }
                    }
                });
    }

    /**
     * Returns the data string only when err_no is 0. A missing or non-integer err_no makes getInt
     * throw, which is logged and yields null, as does a missing data field.
     */
    private static String handleUploadFileResult(JSONObject uploadResult) {
        try {
            int errNo = uploadResult.getInt("err_no");
            if (errNo == 0) {
                return uploadResult.optString("data", null);
            }
        } catch (JSONException e) {
            LogUtils.e("HSLight", "upLoadImgHead --> " + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * True only for a non-null result whose err_no is exactly 0; anything else, including a parse
     * error, gives false.
     */
    private static boolean uploadFeedback(JSONObject result) {
        boolean res = false;
        try {
            if (result != null) {
                int errNo = result.getInt("err_no");
                if (errNo == 0) {
                    res = true;
                }
            }
        } catch (JSONException e) {
            LogUtils.e("HSLight", "uploadFeedback --> " + e.getMessage());
        }
        return res;
    }


}
