/*
 * Drives the app-package update by choosing, from persisted state, whether to start a fresh APK
 * download, resume one, install a finished one, or discard it. State is shared through static
 * fields in DownloadKey and UpdateKey and through the Version SharedPreferences file. There
 * androidPackageCrc32 records which package the file on disk belongs to, and appcomplete stays 0
 * until the download finishes. DownloadKey.androidPackageCrc32 is read but not set here, and it
 * decides the branch taken.
 */
package com.wellebex.common.download;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.utils.GetAppInfo;
import com.wellebex.common.download.view.DownLoadAPPDialog;
import com.wellebex.fzfb.splash.SplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.io.File;

public class UpdateAPP {
	private static volatile UpdateAPP sInst;
	private static Thread download;

	/**
	 * The first call builds the singleton, whose constructor shows the download view; later calls
	 * show it directly, so every call ends in showDownloadView with the new apkUrl already stored.
	 */
	public static UpdateAPP init(Context context,String apkUrl) {
		UpdateAPP inst = sInst;
		DownloadKey.apkUrl=apkUrl;
		if (inst == null) {
			synchronized (UpdateAPP.class) {
				inst = sInst;
				if (inst == null) {
					inst = new UpdateAPP(context);
					sInst = inst;
				}
			}
		} else {
			showDownloadView(context);
		}
		return inst;
	}

	private UpdateAPP(Context context) {
		// Dialog mode is set here, so onStop's interrupt branch, which needs notification mode,
		// stays off unless other code switches the mode.
		UpdateKey.DialogOrNotification = UpdateKey.WITH_DIALOG;
		DownloadKey.FROMACTIVITY = context;
		showDownloadView(context);
	}

	/**
	 * 显示进度条界面，进行软件升级更新操作
	 */
	public static void showDownloadView(Context context) {
		// 下载APK文件存放的目录
		DownloadKey.savePath=context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Android/";
		DownloadKey.saveFileName = DownloadKey.savePath + "new.apk";
		
		File temp = new File(DownloadKey.savePath);
		if (!temp.exists()) {
			temp.mkdir();
		}
		SharedPreferences preferences = context.getSharedPreferences("Version",
				Context.MODE_PRIVATE);
		String crc32 = preferences.getString("androidPackageCrc32", "");
		// Matching, non-empty checksums mean the file on disk belongs to the current package;
		// anything else, such as a first run, is treated as a new download.
		if (!TextUtils.isEmpty(crc32)
				&& !TextUtils.isEmpty(DownloadKey.androidPackageCrc32)
				&& DownloadKey.androidPackageCrc32.equals(crc32)) {
			String flag = preferences.getString("appcomplete", "0");
			// The context is cast to Activity, so it must be one; the dialog opens for result with
			// request code 0.
			if ("0".equals(flag)) {
				Intent intent=new Intent();			
				intent.setClass(context, DownLoadAPPDialog.class);
				intent.putExtra("downloadstate", "continue");
				((Activity)context)
				.startActivityForResult(intent,0);
				
			} else if(checkApk(context)){
				UpdateAPP.startInstall(context, DownloadKey.saveFileName);
			}else {
				File xmlfile = new File(DownloadKey.saveFileName);
				if(xmlfile.exists()){
					xmlfile.delete();
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("androidPackageCrc32", "");
				editor.putString("appcomplete", "0");
				editor.commit();
			}
		} else {
			// The stale file is deleted before the new checksum is recorded and completion is
			// reset to 0.
			File xmlfile = new File(DownloadKey.saveFileName);

			if(xmlfile.exists()){
				xmlfile.delete();
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("androidPackageCrc32",
					DownloadKey.androidPackageCrc32);
			editor.putString("appcomplete", "0");
			editor.commit();
			Intent intent=new Intent();			
			intent.setClass(context, DownLoadAPPDialog.class);
			intent.putExtra("downloadstate", "start");
			((Activity)context)
			.startActivityForResult(intent,0);
		}
	}

	private static Notification.Builder notificationInit(Context context) {
		// The content intent reopens the caller's own activity class; the builder is returned
		// unbuilt for the caller to finish.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, context.getClass()), 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("开始下载")
				.setContentTitle(GetAppInfo.getAppName(context))
				.setContentText("正在更新").setContentIntent(contentIntent)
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
		// Interrupts the download thread only in notification mode with TOShowDownloadView at 2,
		// and always drops the stored activity reference.
		if (DownloadKey.TOShowDownloadView == 2
				&& UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION && download != null) {
			download.interrupt();
		}
		if(DownloadKey.FROMACTIVITY!=null){
			DownloadKey.FROMACTIVITY=null;
		}
	}

	/**
	 * 检验下载的apk包名是否与当前app包名一致
	 */
	private static boolean checkApk(Context context) {
		// Returns true only when both package names are non-empty and equal; each failing case
		// shows a toast and returns false.
		String fileapkPackageName=GetAppInfo.getAPKPackageName(context, DownloadKey.saveFileName);
		
		String appPackageName=GetAppInfo.getAppPackageName(context);
		if(TextUtils.isEmpty(fileapkPackageName)){
			Toast.makeText(context, "下载的安装包损坏，请重新打开APP下载", Toast.LENGTH_LONG).show();
		}else {
			if(TextUtils.isEmpty(appPackageName)){
				Toast.makeText(context, "获取老包名失败", Toast.LENGTH_LONG).show();
			}else if(appPackageName.equals(fileapkPackageName)){
				Log.i("UpdateFun TAG", "apk检验:包名相同,安装apk");
				return true;
			}else {
				Log.i("UpdateFun TAG", String.format("apk检验:包名不同。该app包名:%s，下载的包名:%s",appPackageName,fileapkPackageName));
				Toast.makeText(context, "apk检验:新包名与老包名不同,不能进行安装", Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}
	
	public static void startInstall(Context context, String fileName) {
		File file=new File(fileName);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// From Android N a file URI can't be handed to another app, so a FileProvider content URI
		// with authority packageName.provider is used, with read permission granted. The installer
		// starts for result with request code 10000 only from SplashActivity or PageBaseActivity;
		// any other context starts nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri data = FileProvider.getUriForFile(context,
					context.getPackageName()+".provider", file);
			intent.setDataAndType(data,
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
		}
		// 如果用户取消安装的话,或者安装完成后会返回到 context 页面

		if(context instanceof SplashActivity){
			((SplashActivity)context).startActivityForResult(intent, 10000);
		}else if(context instanceof PageBaseActivity){
			((PageBaseActivity)context).startActivityForResult(intent, 10000);
		}
	}
}
