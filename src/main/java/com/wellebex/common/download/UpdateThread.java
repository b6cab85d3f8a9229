/*
 * Checks the server for newer native and H5 versions and reports the result to the caller's
 * Handler as a message code. run posts a form to the version endpoint through OkHttp. The callback
 * reads the version fields from versionJsonObject or from the response root, stores both CRC
 * values in DownloadKey, and passes everything to appUpdateCheck, which falls through to
 * h5UpdateCheck when no native prompt is due. Codes are 1 forced native, 2 optional native with H5
 * data, 3 forced H5, 4 H5 prompt, and 6 for nothing to show or any failure.
 */
package com.wellebex.common.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.update.update.UpdateH5Listener;
import com.wellebex.common.download.utils.JsonUtils;
import com.wellebex.common.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 功能:版本升级检查线程
 * <p>
 * 用法：
 * 构造函数接受一个Handler
 * 例如：{@link com.wellebex.common.download.UpdateThread#UpdateThread(Context, Handler)}
 * 调用{@link UpdateThread#run()}就会去升级检查，
 * 检查结果通过handler发送消息处理
 */
public class UpdateThread {

    private Context mContext;
    private Handler mHandler;
    /**
     * One Message is shared by every outcome. Each path sets what, and obj where needed, just
     * before sending it.
     */
    private Message handlerMessage = new Message();
    /**
     * The Version preferences supply resourceVersion as the stored H5 version and androidchecksum
     * as the stored native checksum. This class only reads them.
     */
    private SharedPreferences preferences;// 获取配置文件

    public UpdateThread(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        preferences = mContext.getSharedPreferences("Version", Context.MODE_PRIVATE);
    }

    /**
     * 与服务器交互,向服务器请求
     */
    public void updateSysVersion() {
        // The installed version is read here for the form. The callback reads it again for the
        // comparisons.
        String currentVersion = GeneralUtil.getSysVersion(mContext);
        String url = GeneralUtil.getUrl("system/common/lastNWVersion.json", mContext);
        // Both timeouts are three seconds, so a slow server ends in onFailure and code 6.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        // App number, merchant id, mode and channel all come from string resources, so the context
        // must still have access to its resources.
        FormBody formBody = new FormBody.Builder()
                .add("appno", mContext.getResources().getString(R.string.appno))
                .add("merId", mContext.getResources().getString(R.string.merId))
                .add("mode", mContext.getResources().getString(R.string.mode))
                .add("version", currentVersion)//当前用户使用版本
                .add("channel", mContext.getResources().getString(R.string.common_channel))//渠道
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // enqueue returns at once. The result arrives later on an OkHttp worker thread, and
        // sendMessage hands it to the Handler's own looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure sends code 6 with obj left as it was.
                handlerMessage.what = 6;
                mHandler.sendMessage(handlerMessage);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObj;
                String receiveData;
                try {
                    receiveData = response.body().string();
                } catch (IOException e) {
                    // A body read error is treated the same as a network failure.
                    onFailure(call, e);
                    return;
                }
                try {
                    // An empty body means there is nothing to compare and ends in code 6.
                    if (GeneralUtil.isEmpty(receiveData)) {
                        handlerMessage.what = 6;
                        mHandler.sendMessage(handlerMessage);
                    } else {
                        jsonObj = new JSONObject(receiveData);
                        // When successful is false, the else branch below sends code 6.
                        if (JsonUtils.getBoolean(jsonObj, "successful")) {
                            JSONObject infoObj = jsonObj.optJSONObject("versionJsonObject");
                            // Without versionJsonObject, the root fields are copied into a new
                            // object so the reads below work the same way. The H5 message reuses
                            // androidupdateMessage, and the checksum is always blank.
                            if (infoObj == null) {
                                //没有versionJsonObject时从根对象取数据
                                infoObj = new JSONObject();
                                infoObj.put("androidversion", jsonObj.optString("androidversion"));
                                infoObj.put("androidlastForceVersion", jsonObj.optString("androidlastForceVersion"));
                                infoObj.put("androidresourceVersion", jsonObj.optString("androidresourceVersion"));
                                infoObj.put("androidlastForceResourceVersion", jsonObj.optString("androidlastForceResourceVersion"));
                                infoObj.put("androidupdateApkUrl", jsonObj.optString("androidupdateApkUrl"));
                                infoObj.put("androidupdateH5Url", jsonObj.optString("androidupdateH5Url"));
                                infoObj.put("androidupdateMessage", jsonObj.optString("androidupdateMessage"));//apk升级时需要展示的信息
                                infoObj.put("androidh5UpdateMessage", jsonObj.optString("androidupdateMessage"));//h5更新需要展示的信息
                                infoObj.put("androidchecksum", "");//apk校验码，根据这个值判断是否需要重新提示native升级
                                infoObj.put("androidisPrompt", jsonObj.optString("androidisPrompt"));//静默升级标识，非"1"：静默升级，"1"：非静默升级
                                infoObj.put("androidPackageCrc32", jsonObj.optString("androidPackageCrc32"));
                                infoObj.put("androidUpdateH5PackageCrc32", jsonObj.optString("androidUpdateH5PackageCrc32"));
                            }
                            // Missing server versions default to "1.0" and a missing isPrompt
                            // defaults to "1", which means prompt rather than silent.
                            String clientNativeVersion = GeneralUtil.getSysVersion(mContext);
                            //获取服务器返回的最新native版本号
                            String serviceNativeVersion = JsonUtils.getStr(infoObj, "androidversion", "1.0");
                            //获取服务器返回强制升级的最低版本
                            String lastForceVersion = JsonUtils.getStr(infoObj, "androidlastForceVersion", "1.0");
                            //获取客户端保存的h5版本号code
                            String clientH5Version = preferences.getString("resourceVersion", clientNativeVersion);
                            //获取服务器返回的最新h5版本号code
                            String serviceH5Version = JsonUtils.getStr(infoObj, "androidresourceVersion", "1.0");
                            //获取服务器返回强制更新h5的最低版本
                            String h5LastForceVersion = JsonUtils.getStr(infoObj, "androidlastForceResourceVersion", "1.0");
                            //native 升级地址
                            String apkUrl = JsonUtils.getStr(infoObj, "androidupdateApkUrl", "");
                            //h5 升级地址
                            String h5Url = JsonUtils.getStr(infoObj, "androidupdateH5Url", "");
                            //native 升级提示内容
                            String updateMessage = JsonUtils.getStr(infoObj, "androidupdateMessage");
                            //h5更新提示信息
                            String h5UpdateMessage = JsonUtils.getStr(infoObj, "androidh5UpdateMessage");
                            //apk校验值，根据这个值判断是否需要提示native升级
                            String checkSum = JsonUtils.getStr(infoObj, "androidchecksum", "");
                            //静默升级标识，非"1"：静默升级，"1"：非静默升级
                            String isPrompt = JsonUtils.getStr(infoObj, "androidisPrompt", "1");
                            // The CRC values are stored globally before the checks run, even when
                            // no update follows.
                            DownloadKey.androidPackageCrc32 = JsonUtils.getStr(infoObj, "androidPackageCrc32", "");
                            DownloadKey.androidUpdateH5PackageCrc32 = JsonUtils.getStr(infoObj, "androidUpdateH5PackageCrc32", "");
                            appUpdateCheck(clientNativeVersion, serviceNativeVersion, lastForceVersion, clientH5Version, serviceH5Version, h5LastForceVersion, apkUrl, h5Url, updateMessage, h5UpdateMessage, checkSum, isPrompt);
                        } else {
                            handlerMessage.what = 6;
                            mHandler.sendMessage(handlerMessage);
                        }
                    }
                } catch (Exception e) {
                    // This also catches JSON errors and the NumberFormatException that
                    // Double.parseDouble throws on a non-numeric version in appUpdateCheck or
                    // h5UpdateCheck. Both are reported as code 6.
                    handlerMessage.what = 6;
                    mHandler.sendMessage(handlerMessage);
                }
            }
        });
    }

    /**
     * This only enqueues the request. The check finishes asynchronously and creates no thread of
     * its own.
     */
    public void run() {
        updateSysVersion();
    }

    /**
     * App更新检查：apk->h5
     *
     * @param clientNativeVersion   客户端的native版本信息
     * @param serviceNativeVersion  服务返回的native版本信息
     * @param lastForceVersion      服务返回的强制升级native的最低版本信息
     * @param clientH5Version       客户端保存的h5版本信息
     * @param serviceH5Version      服务返回的h5版本信息
     * @param h5LastForceVersion    服务返回的强制更新h5的最低版本信息
     * @param apkUrl                native升级地址
     * @param h5Url                 h5更新地址
     * @param updateMessage         native升级提示信息
     * @param h5UpdateMessage       h5更新提示信息
     * @param serviceNativeCheckSum 服务返回的native更新包校验号
     * @param isPrompt              是否静默升级，非"1"：静默升级，"1"：非静默升级
     */
    private void appUpdateCheck(String clientNativeVersion
            , String serviceNativeVersion, String lastForceVersion
            , String clientH5Version, String serviceH5Version, String h5LastForceVersion
            , String apkUrl, String h5Url, String updateMessage, String h5UpdateMessage, String serviceNativeCheckSum, String isPrompt) {
        // Versions are compared as doubles. Client 2.1 against lastForceVersion 2.3 gives code 1.
        // Client 2.1 against service 2.2 with lastForce 2.0 goes to the checksum test. "1.10"
        // parses as 1.1, so it ranks below "1.9". The forced branch also needs a non-empty apkUrl;
        // without one, control moves to the optional check.
        HashMap<String, String> map = new HashMap<>();
        map.put("version", serviceNativeVersion);
        map.put("appUrl", apkUrl);
        map.put("updateMessage", updateMessage);
        map.put("androidchecksum", serviceNativeCheckSum);
        //native版本号判断
        if (!TextUtils.isEmpty(lastForceVersion) && !"null".equals(lastForceVersion) && !TextUtils.isEmpty(apkUrl) && !"null".equals(apkUrl) && Double.parseDouble(clientNativeVersion) < Double.parseDouble(lastForceVersion)) {
            //强制更新,比较本地版本号与服务器返回的最低版本号
            handlerMessage.what = 1;
            // The forced message carries only the four native entries.
            handlerMessage.obj = map;
            mHandler.sendMessage(handlerMessage);
        } else if (!TextUtils.isEmpty(serviceNativeVersion) && !"null".equals(serviceNativeVersion) && Double.parseDouble(clientNativeVersion) < Double.parseDouble(serviceNativeVersion)) {
            //普通更新
            if (!TextUtils.isEmpty(apkUrl) && !"null".equals(apkUrl)) {
                //获取保存的apk校验号
                String clientNativeCheckSum = preferences.getString("androidchecksum", "");
                // If the stored checksum is empty or differs, code 2 is sent and the map also
                // carries the H5 fields. An equal checksum suppresses the native prompt and only
                // H5 is checked.
                if (TextUtils.isEmpty(clientNativeCheckSum) || !clientNativeCheckSum.equals(serviceNativeCheckSum)) {
                    //校验号不等弹native升级，此时serviceNativeCheckSum必填，否则会一直提示更新
                    map.put("clientResourceVersion", clientH5Version);
                    map.put("serviceResourceVersion", serviceH5Version);
                    map.put("lastForceResourceVersion", h5LastForceVersion);
                    map.put("h5url", h5Url);
                    map.put("h5UpdateMessage", h5UpdateMessage);
                    //静默升级标识，非"1"：静默升级，"1"：非静默升级
                    map.put("isPrompt", isPrompt);
                    handlerMessage.what = 2;
                    handlerMessage.obj = map;
                    mHandler.sendMessage(handlerMessage);
                } else {
                    //校验号与本地保存的相等，不弹native升级，走h5判断
                    h5UpdateCheck(clientH5Version, serviceH5Version, h5LastForceVersion, h5Url, h5UpdateMessage, isPrompt);
                }
            } else {
                // A newer native version without an apkUrl cannot be offered, so only the H5 check
                // runs.
                h5UpdateCheck(clientH5Version, serviceH5Version, h5LastForceVersion, h5Url, h5UpdateMessage, isPrompt);
            }
        } else {
            //服务返回的native版本号不高于本地版本号，不用走native升级流程，判断h5升级
            h5UpdateCheck(clientH5Version, serviceH5Version, h5LastForceVersion, h5Url, h5UpdateMessage, isPrompt);
        }
    }

    /**
     * h5更新检查
     *
     * @param clientH5Version    客户端本地存储的h5版本号
     * @param serviceH5Version   服务器返回的h5版本号
     * @param h5LastForceVersion 本地h5版本所需达到的最低版本
     * @param h5Url              服务器返回的h5解压包更新地址
     * @param h5UpdateMessage    服务器返回的h5更新提示信息
     * @param isPrompt           是否静默升级，非"1"：静默升级，"1"：非静默升级
     */
    public void h5UpdateCheck(String clientH5Version, String serviceH5Version, String h5LastForceVersion, String h5Url, String h5UpdateMessage, String isPrompt) {
        // The forced test runs first. For example, a stored 3.0 against h5LastForceVersion 3.2
        // gives code 3 when h5Url is set. Without h5Url it ends in 6 and does not fall back to the
        // optional check.
        HashMap<String, String> h5Map = new HashMap<>();
        h5Map.put("clientResourceVersion", clientH5Version);
        h5Map.put("serviceResourceVersion", serviceH5Version);
        h5Map.put("lastForceResourceVersion", h5LastForceVersion);
        h5Map.put("h5url", h5Url);
        h5Map.put("h5UpdateMessage", h5UpdateMessage);
        h5Map.put("isPrompt", isPrompt);

        //h5版本号判断
        if (!TextUtils.isEmpty(clientH5Version) && !"null".equals(clientH5Version) && !TextUtils.isEmpty(h5LastForceVersion) && !"null".equals(h5LastForceVersion) && Double.parseDouble(clientH5Version) < Double.parseDouble(h5LastForceVersion)) {
            //h5强制更新
            if (!TextUtils.isEmpty(h5Url) && !"null".equals(h5Url)) {
                handlerMessage.what = 3;
                handlerMessage.obj = h5Map;
                mHandler.sendMessage(handlerMessage);
            } else {
                handlerMessage.what = 6;
                mHandler.sendMessage(handlerMessage);
            }
        } else if (!TextUtils.isEmpty(clientH5Version) && !"null".equals(clientH5Version) && !TextUtils.isEmpty(serviceH5Version) && !"null".equals(serviceH5Version) && Double.parseDouble(clientH5Version) < Double.parseDouble(serviceH5Version)) {
            //服务端有新的h5版本,需要判断是否静默
            if (!TextUtils.isEmpty(h5Url) && !"null".equals(h5Url)) {
                //非"1"说明静默升级
                if (!"1".equals(isPrompt)) {
                    //静默升级h5代码，无动画
                    UpdateH5Silence.init(mContext, h5Url, serviceH5Version);
                    // The silent path starts UpdateH5Silence from this callback thread and still
                    // reports 6, so the Handler sees no prompt.
                    handlerMessage.what = 6;
                    mHandler.sendMessage(handlerMessage);
                } else {
                    //弹h5升级提示框
                    handlerMessage.what = 4;
                    // Code 4 is used only when isPrompt is exactly "1" and h5Url is usable.
                    handlerMessage.obj = h5Map;
                    mHandler.sendMessage(handlerMessage);
                }
            } else {
                handlerMessage.what = 6;
                mHandler.sendMessage(handlerMessage);
            }
        } else {
            //不需要更新
            handlerMessage.what = 6;
            // This branch is also reached when clientH5Version is empty or "null", which skips
            // both version comparisons.
            mHandler.sendMessage(handlerMessage);
        }
    }

    /**
     * 更新H5文件
     *
     * @param mContext
     * @param savePath
     * @param preferences
     * @param h5Url
     */
    private void updateH5File(Context mContext, String savePath, SharedPreferences preferences, String h5Url) {

        try {
            // UpdateAndCheckService is built with "hybrid/www" and false. The download goes to
            // savePath, and UpdateH5Listener receives the same path and preferences.
            UpdateAndCheckService updateUtil = new UpdateAndCheckService(mContext, "hybrid/www", false);
            updateUtil.loadUpdateFile(h5Url, null, savePath, new UpdateH5Listener(savePath, preferences));
        } catch (Exception e) {
            // Errors are swallowed. The stack trace is printed only when GeneralUtil.isPrintLog
            // allows it.
            if (GeneralUtil.isPrintLog(mContext)) {
                e.printStackTrace();
            }
        }

    }
}
