/*
 * Opens the system package installer for an apk path, from an activity. When the screen is off, it
 * instead saves the path and an isScreenOff flag in the private "config" preferences and returns.
 * Otherwise it builds an ACTION_VIEW intent for the apk MIME type and starts it for a result.
 */
package com.wellebex.common.download.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 调起系统安装器安装apk；屏幕熄灭时记下安装包，回到界面(onResume)后再安装
 */
public class InstallApk {

    public static void startInstall(Activity activity, String path) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A null power service skips this check and installs at once. commit() writes
        // synchronously, so the saved path is on disk before the return.
        if (pm != null && !pm.isInteractive()) {
            activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putBoolean("isScreenOff", true).putString("installFilePath", path).commit();
            return;
        }
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 on, file URIs cannot be handed to other apps, so a content URI is
            // taken from the FileProvider whose authority is the package name plus ".provider".
            // That provider must be declared in the manifest.
            Uri data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without any storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // 安装器返回(取消或完成)时，DownLoadAPPDialog.onActivityResult 结束界面
        activity.startActivityForResult(intent, 10000);
    }
}
