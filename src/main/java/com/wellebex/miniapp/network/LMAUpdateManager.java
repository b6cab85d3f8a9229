/*
 * Forwards mini app package updates, info queries, keyword search, feedback and image uploads, and
 * icon downloads to one ILmaUpdateManager implementation, passing every argument through
 * unchanged. The implementation is chosen once, when the singleton is built: the first provider
 * that ServiceLoader finds for ILmaUpdateManager, or MiniUpdateManager's instance when none is
 * registered. Callers reach it through getInstance(), and getILmaUpdateManager() hands out the
 * chosen implementation directly for calls this class does not wrap.
 */
package com.wellebex.miniapp.network;

import android.content.Context;
import android.os.Handler;

import com.wellebex.gmubase.Interface.IDownloadInterface;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.ILmaUpdateManager;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.json.JSONObject;

public class LMAUpdateManager {
    private static final String TAG = LMAUpdateManager.class.getSimpleName();
    private static LMAUpdateManager mInstance = null;
    /**
     * Chosen in the constructor and never reassigned in this class; every forwarding method calls
     * through it.
     */
    private ILmaUpdateManager iLmaUpdateManager;

    private LMAUpdateManager() {

        if (iLmaUpdateManager == null) {
            // ServiceLoader reads the providers registered under META-INF/services for
            // ILmaUpdateManager; only the first one found is used and any others are ignored.
            ServiceLoader<ILmaUpdateManager> iLmaUpdateManagers = ServiceLoader.load(ILmaUpdateManager.class);
            Iterator<ILmaUpdateManager> iterator = iLmaUpdateManagers.iterator();
            if (iterator.hasNext()) {
                iLmaUpdateManager = iterator.next();
            } else {
                // Fallback used when no provider is registered, so the field is set in both
                // branches of this check.
                iLmaUpdateManager = MiniUpdateManager.getInstance();
            }
        } else {
            LogUtils.d(TAG, "LMAUpdateManager 已经遍历过小程序更新实现类");
        }
    }

    /**
     * Lazily creates the single instance on first call; the implementation lookup therefore
     * happens only once per process.
     */
    public static LMAUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new LMAUpdateManager();
        }
        return mInstance;
    }

    public ILmaUpdateManager getILmaUpdateManager() {
        return iLmaUpdateManager;
    }

    /**
     * @param mpKey
     * 是否处理过此小程序包的更新
     * @return
     */
    public boolean isProcessedPackUpdate(String mpKey) {
        return iLmaUpdateManager.isProcessedPackUpdate(mpKey);
    }

    /**
     * Overload that also carries the activity flag and an intercept listener; the other overloads
     * reach the implementation's four-argument version instead.
     */
    public void mpUpdateByKey(Context context, boolean activity, String mpKey, JSONObject jsonObject, IInterceptListener listener) {
        iLmaUpdateManager.mpUpdateByKey(context, activity, mpKey, jsonObject, listener);
    }

    /**
     * 根据mpKey更新小程序
     *
     * @param context
     * @param mpKey
     */
    public void mpUpdateByKey(Context context, String mpKey, JSONObject paramInfo) {
        // Same as the overload below with forceUpdate fixed to false.
        iLmaUpdateManager.mpUpdateByKey(context, false, mpKey, paramInfo);
    }

    public void mpUpdateByKey(Context context, boolean forceUpdate, String mpKey, JSONObject paramInfo) {
        iLmaUpdateManager.mpUpdateByKey(context, forceUpdate, mpKey, paramInfo);
    }

    /**
     * 根据mpKey获取小程序信息
     *
     * @param context
     * @param mpKey
     * @param paramInfo
     * @param callback
     */
    public void getMiniAppInfo(Context context, final String mpKey, final JSONObject paramInfo, IGMUServiceCallback callback) {
        iLmaUpdateManager.getMiniAppInfo(context, mpKey, paramInfo, callback);
    }


    /**
     * 根据关键字搜索小程序列表
     *
     * @param keyWord  关键字
     * @param paramMap 参数
     * @param callback 回调
     */
    public void searchMiniListForKeyWord(String keyWord, JSONObject paramMap, IGMUServiceCallback callback) {
        iLmaUpdateManager.searchMiniListForKeyWord(keyWord, paramMap, callback);
    }


    /**
     * 上传反馈信息
     *
     * @param mpKey        小程序key
     * @param feedbackInfo 反馈信息
     * @param feedbackType 反馈类型
     * @param callback     回调
     */
    public void uploadFeedbackForMPKey(String mpKey, String feedbackInfo, String feedbackType, Handler callback) {
        iLmaUpdateManager.uploadFeedbackForMPKey(mpKey, feedbackInfo, feedbackType, callback);
    }


    /**
     * 上传小程序图片
     *
     * @param context  上下文
     * @param path     小程序路径
     * @param filePath 文件路径
     */
    public void uploadMiniImgForMPKey(Context context, String path, int screenSNum, Handler callback, String filePath, String fileName) {
        iLmaUpdateManager.uploadMiniImgForMPKey(context, path, screenSNum, callback, filePath, fileName);
    }


    public void preMPUpdateByKey(Context context, String mpKey, JSONObject paramInfo) {

        iLmaUpdateManager.preMPUpdateByKey(context, mpKey, paramInfo);
    }

    /**
     * 下载小程序图片
     *
     * @param mpKey          小程序id
     * @param imgNameAndPath
     * @param iDownloadInterface
     */
    public void downloadMiniIcon(String mpKey, String imgNameAndPath, IDownloadInterface iDownloadInterface) {
        iLmaUpdateManager.downloadMiniIcon(mpKey, imgNameAndPath, iDownloadInterface);
    }
}
