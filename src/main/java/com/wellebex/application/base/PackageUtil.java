/*
 * Reads the running app's own package details.
 */
package com.wellebex.application.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 包信息工具类
 */
public class PackageUtil {

    /**
     * Flag 0 asks only for the basic fields. On NameNotFoundException an empty PackageInfo comes
     * back instead of null, so callers get default fields: null strings and zero numbers.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
