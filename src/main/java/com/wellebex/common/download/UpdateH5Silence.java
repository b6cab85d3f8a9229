/*
 * Runs the H5 package update without any dialog: it resumes or starts a background download
 * through DownloadH5SilenceService, or unzips a finished h5.zip into hybrid/www and broadcasts the
 * outcome locally. It uses the same Version preference keys, file path and DownloadKey statics as
 * the dialog-driven H5 updater, so the two share one download state.
 */
package com.wellebex.common.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.view.DownloadH5SilenceService;

import java.io.File;

/**
 * 静默升级
 */
public class UpdateH5Silence {
    private static volatile UpdateH5Silence sInst;
    private static Thread download;

    /**
     * Unlike the dialog updater, only the first call runs showDownloadView, through the
     * constructor. Later calls just replace h5Url and the server version, so a rerun needs
     * onResume with TOShowDownloadView at 2 or a direct showDownloadView call.
     */
    public static UpdateH5Silence init(Context context, String h5Url, String serviceResourceVersion) {
        UpdateH5Silence inst = sInst;
        DownloadKey.h5Url = h5Url;
        DownloadKey.serviceResourceVersion = serviceResourceVersion;
        if (inst == null) {
            synchronized (UpdateH5Silence.class) {
                inst = sInst;
                if (inst == null) {
                    inst = new UpdateH5Silence(context);
                    sInst = inst;
                }
            }
        }
        return inst;
    }

    /**
     * The context stays in DownloadKey.FROMACTIVITY until onStop clears it.
     */
    private UpdateH5Silence(Context context) {
        UpdateKey.DialogOrNotification = UpdateKey.WITH_DIALOG;
        DownloadKey.FROMACTIVITY = context;
        showDownloadView(context);
    }

    /**
     * 静默下载或解压H5更新包
     */
    public static void showDownloadView(Context context) {
        // 下载H5文件存放的目录
        DownloadKey.savePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/Android/";
        DownloadKey.saveH5FileName = DownloadKey.savePath + "h5.zip";

        File temp = new File(DownloadKey.savePath);
        if (!temp.exists()) {
            temp.mkdir();
        }
        // No Activity cast happens in this method, so an application context works.
        SharedPreferences preferences = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
        String crc32 = preferences.getString("androidUpdateH5PackageCrc32", "");
        // A matching stored checksum with h5complete at 0 resumes the service download; the
        // service is started statically, without this context.
        if (!TextUtils.isEmpty(crc32) && !TextUtils.isEmpty(DownloadKey.androidUpdateH5PackageCrc32)
                && DownloadKey.androidUpdateH5PackageCrc32.equals(crc32)) {
            String flag = preferences.getString("h5complete", "0");
            if ("0".equals(flag)) {
               DownloadH5SilenceService.startContinueDownloadH5SilenceService();

            } else if (new UpdateAndCheckService(context, "hybrid/www", false).unZipUpdateFile2(DownloadKey.saveH5FileName)) {
                // After a good unzip, resourceVersion takes the server value and UPDATE_OVER
                // reaches in-process receivers only.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("resourceVersion", DownloadKey.serviceResourceVersion);
                editor.putString("h5complete", "0");
                editor.commit();
                Intent intent = new Intent("UPDATE_OVER");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent); // 更新完成，发送广播
            } else {
                // A failed unzip deletes the archive and clears the checksum, so the next run
                // falls to the else branch and downloads again; UPDATE_FAIL_UNZIP reports the
                // failure.
                File xmlfile = new File(DownloadKey.saveH5FileName);
                if (xmlfile.exists()) {
                    xmlfile.delete();
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("androidUpdateH5PackageCrc32", "");
                editor.putString("h5complete", "0");
                editor.commit();
                Intent intent = new Intent("UPDATE_FAIL_UNZIP");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            // New or changed checksum: the old archive is deleted, the new checksum is saved with
            // completion 0, then a fresh silent download starts.
            File xmlfile = new File(DownloadKey.saveH5FileName);
            if (xmlfile.exists()) {
                xmlfile.delete();
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("androidUpdateH5PackageCrc32", DownloadKey.androidUpdateH5PackageCrc32);
            editor.putString("h5complete", "0");
            editor.commit();
            DownloadH5SilenceService.startDownloadH5SilenceService();
        }
    }

    /**
     * 生命周期中 OnResume 方法的调用者
     * <p>
     * 需要手动调用
     */
    public static void onResume(Context context) {
        if (DownloadKey.TOShowDownloadView == 2) {
            showDownloadView(context);
        }
    }

    /**
     * 生命周期中 OnStop 方法的调用者
     * <p>
     * 需要手动调用
     */
    public static void onStop(Context context) {
        // The interrupt needs notification mode, but the constructor sets dialog mode, so only
        // other code changing UpdateKey enables it.
        if (DownloadKey.TOShowDownloadView == 2
                && UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION && download != null) {
            download.interrupt();
        }
        if (DownloadKey.FROMACTIVITY != null) {
            DownloadKey.FROMACTIVITY = null;
        }
    }
}
