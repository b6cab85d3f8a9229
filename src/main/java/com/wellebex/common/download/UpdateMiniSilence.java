/*
 * Starts a silent background download of a mini package. init stores the download URL, app number
 * and version in DownloadKey and creates the single instance once. That constructor sets dialog
 * mode, keeps the context and calls showDownloadView. showDownloadView rebuilds the save paths
 * under the app files directory, removes the old zip and the old unpacked entry, then starts the
 * download service. onResume repeats this only when DownloadKey.TOShowDownloadView equals 2, a
 * value this code never sets.
 */
package com.wellebex.common.download;

import android.content.Context;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.view.DownloadMiniSilenceService;

import java.io.File;

/**
 * 功能：静默更新mini
 * <p>
 * 用法：
 * 初始化：
 * {@link #init(Context, String, String, String)}
 * 在需要检测更新的activity的onResume方法中调用：
 * {@link #onResume(Context)}
 */
public class UpdateMiniSilence {

    /**
     * Volatile so the double-checked locking in init sees a fully built instance. It is never
     * cleared, so only the first init runs the constructor and its download.
     */
    private static volatile UpdateMiniSilence sInst;

    /**
     * 初始化静默更新
     *
     * @param context
     */
    public static UpdateMiniSilence init(Context context, String miniDownloadUrl, String serviceMiniappNo, String serviceMiniVersion) {
        UpdateMiniSilence inst = sInst;
        // These fields are written on every call, before the instance check. A later init
        // therefore updates URL, app number and version but does not start a download by itself.
        DownloadKey.miniDownloadUrl = miniDownloadUrl;
        DownloadKey.serviceMiniappNo = serviceMiniappNo;
        DownloadKey.serviceMiniVersion = serviceMiniVersion;
        if (inst == null) {
            synchronized (UpdateMiniSilence.class) {
                inst = sInst;
                if (inst == null) {
                    inst = new UpdateMiniSilence(context);
                    sInst = inst;
                }
            }
        }
        return inst;
    }


    /**
     * 应用回到前台时调用
     * @param context
     */
    public static void onResume(Context context) {
        if (DownloadKey.TOShowDownloadView == 2)
            showDownloadView(context);
    }

    private UpdateMiniSilence(Context context) {
        UpdateKey.DialogOrNotification = UpdateKey.WITH_DIALOG;
        DownloadKey.FROMACTIVITY = context;
        showDownloadView(context);
    }

    /**
     * 开启后台服务去下载
     */
    public static void showDownloadView(Context context) {
        // Example: with a files directory of /data/x/files, savePath becomes
        // /data/x/files/Android/ and saveMiniFileName becomes /data/x/files/Android/mini.zip.
        DownloadKey.savePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/Android/";
        DownloadKey.saveMiniFileName = DownloadKey.savePath + "mini.zip";//mini更新包的本地保存地址

        //创建文件夹或删除旧的更新包文件
        File fdir = new File(DownloadKey.savePath);
        if (!fdir.exists()) {
            fdir.mkdir();
        }
        File f = new File(DownloadKey.saveMiniFileName);
        if (f.exists()) {
            f.delete();
        }
        //删除旧的解压包
        f = new File(context.getApplicationContext().getFilesDir().getAbsoluteFile() + "/stream/" + DownloadKey.serviceMiniappNo);
        if (f.exists()) {
            f.delete();
        }
        DownloadMiniSilenceService.startDownloadMiniSilenceService();
    }
}
