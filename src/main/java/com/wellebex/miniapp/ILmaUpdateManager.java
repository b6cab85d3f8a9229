/*
 * Declares fetching, updating, searching, uploading and downloading operations, most of them keyed
 * by a mini-app key. Results are delivered through callback parameters such as
 * IGMUServiceCallback, Handler, IDownloadInterface or IInterceptListener rather than return
 * values. isProcessedPackUpdate is the only method that returns a value.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.os.Handler;

import com.wellebex.gmubase.Interface.IDownloadInterface;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.network.IGMUServiceCallback;

import org.json.JSONObject;

//对外的更新管理类
public interface ILmaUpdateManager {
    //获取单个小程序详情
    void getMiniAppInfo(Context context, String miniAppKey, JSONObject localExtInfo, IGMUServiceCallback httpListener);
    //更新小程序
    void mpUpdateByKey(Context context, String miniAppKey, JSONObject params);
    /**
     * The mpUpdateByKey overloads differ by the useCache flag and, in the last form, an
     * IInterceptListener.
     */
    void mpUpdateByKey(Context context,boolean useCache, String miniAppKey, JSONObject params);
    //检测小程序业务包是否有更新
    boolean isProcessedPackUpdate(String key);
    void uploadFeedbackForMPKey(String miniAppKey, String feedbackMsg, String reportPackAddr, Handler handler);
    void uploadMiniImgForMPKey(Context context, String mpKey, int type, Handler handler, String filePath, String fileName);
    void downloadMiniIcon(String miniAppKey, String imageURL, IDownloadInterface callback);
    //根据关键词搜索小程序
    void searchMiniListForKeyWord(String word, JSONObject extendInfo, IGMUServiceCallback listener);
    void preMPUpdateByKey(Context context, String key, JSONObject params);

    void mpUpdateByKey(Context context,boolean useCache, String miniAppKey, JSONObject param, IInterceptListener listener);
}
