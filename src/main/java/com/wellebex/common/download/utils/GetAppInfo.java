/*
 * Static PackageManager lookups: the current app's label and package name, and the package name
 * inside an apk file on disk.
 */
package com.wellebex.common.download.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 获取应用信息：应用名、本应用包名、安装包(apk)包名
 */
public class GetAppInfo {

    public static CharSequence getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        // loadLabel resolves the label resource and falls back to the package name when no label
        // is set.
        return context.getApplicationInfo().loadLabel(pm);
    }

    /**
     * 读取apk文件中的包名，文件不是有效的安装包时返回null
     */
    public static String getAPKPackageName(Context context, String apkPath) {
        // Flags 0 asks only for the basic package fields.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
