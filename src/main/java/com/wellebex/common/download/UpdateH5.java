/*
 * Drives the H5 resource-package update with a dialog: from persisted state it starts a fresh
 * h5.zip download, resumes one, or unzips a finished one into hybrid/www and reports the result as
 * a local broadcast. Its Version-file state is keyed on androidUpdateH5PackageCrc32 and
 * h5complete. It shares the download directory and the DownloadKey and UpdateKey statics with the
 * other updaters.
 */
package com.wellebex.common.download;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.update.DownLoadH5Dialog;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.utils.GetAppInfo;

import java.io.File;

public class UpdateH5 {
	private static volatile UpdateH5 sInst;
	private static Thread download;

	/**
	 * Stores the URL, server resource version and message before any branch runs, so the dialog
	 * and the unzip step read the new values; the first call shows through the constructor, later
	 * calls directly.
	 */
	public static UpdateH5 init(Context context, String h5Url, String serviceResourceVersion, String h5UpdateMessage) {
		UpdateH5 inst = sInst;
		DownloadKey.h5Url = h5Url;
		DownloadKey.serviceResourceVersion = serviceResourceVersion;
		DownloadKey.h5UpdateMessage = h5UpdateMessage;
		if (inst == null) {
			synchronized (UpdateH5.class) {
				inst = sInst;
				if (inst == null) {
					inst = new UpdateH5(context);
					sInst = inst;
				}
			}
		} else {
			showDownloadView(context);
		}
		return inst;
	}

	private UpdateH5(Context context) {
		UpdateKey.DialogOrNotification = UpdateKey.WITH_DIALOG;
		DownloadKey.FROMACTIVITY = context;
		showDownloadView(context);
	}

	/**
	 * 显示进度条界面，进行软件升级更新操作
	 */
	public static void showDownloadView(Context context) {
		// 下载H5文件存放的目录
		DownloadKey.savePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/Android/";
		DownloadKey.saveH5FileName = DownloadKey.savePath + "h5.zip";

		File temp = new File(DownloadKey.savePath);
		if (!temp.exists()) {
			temp.mkdir();
		}
		SharedPreferences preferences = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
		String crc32 = preferences.getString("androidUpdateH5PackageCrc32", "");
		// Equal, non-empty checksums mean h5.zip is for the current package; otherwise the old
		// file is dropped and a new download starts.
		if (!TextUtils.isEmpty(crc32) && !TextUtils.isEmpty(DownloadKey.androidUpdateH5PackageCrc32)
				&& DownloadKey.androidUpdateH5PackageCrc32.equals(crc32)) {
			String flag = preferences.getString("h5complete", "0");
			// The context is cast to Activity for the resume dialog, so a non-activity context
			// fails here.
			if ("0".equals(flag)) {
				Intent intent = new Intent();
				intent.setClass(context, DownLoadH5Dialog.class);
				intent.putExtra("downloadstate", "continue");
				((Activity) context).startActivityForResult(intent, 0);

			} else if (new UpdateAndCheckService(context, "hybrid/www", false).unZipUpdateFile2(DownloadKey.saveH5FileName)) {
				// After a successful unzip the server version becomes the stored resourceVersion
				// and completion goes back to 0. UPDATE_OVER goes through LocalBroadcastManager,
				// so only receivers in this process hear it.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("resourceVersion", DownloadKey.serviceResourceVersion);
				editor.putString("h5complete", "0");
				editor.commit();
				Intent intent = new Intent("UPDATE_OVER");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent); // 更新完成，发送广播
			} else {
				// On unzip failure the archive is deleted and the checksum cleared, so the next
				// call starts a fresh download, and UPDATE_FAIL_UNZIP is broadcast.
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
			File xmlfile = new File(DownloadKey.saveH5FileName);
			if (xmlfile.exists()) {
				xmlfile.delete();
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("androidUpdateH5PackageCrc32", DownloadKey.androidUpdateH5PackageCrc32);
			editor.putString("h5complete", "0");
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(context, DownLoadH5Dialog.class);
			intent.putExtra("downloadstate", "start");
			((Activity) context).startActivityForResult(intent, 0);
		}
	}

	private static Notification.Builder notificationInit(Context context) {
		// The notification's tap reopens the caller's activity class; the builder is returned
		// unbuilt.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()), 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("开始下载")
				.setContentTitle(GetAppInfo.getAppName(context)).setContentText("正在更新").setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis());
		return builder;
	}

	/**
	 * 生命周期中 OnResume 方法的调用者
	 * 
	 * 需要手动调用
	 */
	public static void onResume(Context context) {
		if (DownloadKey.TOShowDownloadView == 2) {
			showDownloadView(context);
		}
	}

	/**
	 * 生命周期中 OnStop 方法的调用者
	 * 
	 * 需要手动调用
	 */
	public static void onStop(Context context) {
		// Interrupts the download only in notification mode with TOShowDownloadView at 2; the
		// activity reference is always cleared.
		if (DownloadKey.TOShowDownloadView == 2
				&& UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION && download != null) {
			download.interrupt();
		}
		if (DownloadKey.FROMACTIVITY != null) {
			DownloadKey.FROMACTIVITY = null;
		}
	}
}
