/*
 * Static helpers for the app shell, mostly delegating to BaseTool, GmuUtils, NetworkManager or app
 * resources. The only state is lastClickTime, shared by every caller of isFastDoubleClick in the
 * process. Version texts get their two-digit padding in formaVersionAddZero before they are
 * compared as numbers.
 */
package com.wellebex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.InputStream;

import cn.com.jrj.easyrich.R;

/**
 * App-level helpers: app version, server URL, screen sizes, resources by name and the device
 * checks of the start (root, emulator, Wi-Fi proxy).
 */
public class GeneralUtil {

    /**
     * Time in ms of the last click that was let through. It starts at 0, so the first call passes.
     */
    private static long lastClickTime;

    /** versionName of the installed app (the start compares it as a decimal number, e.g. "2.1"). */
    public static String getSysVersion(Context context) {
        return BaseTool.getAppVersionNumber(context);
    }

    /** Address of a back-end service: the base URL of string common_server_url followed by path. */
    public static String getUrl(String path, Context context) {
        // Plain concatenation: no separator is added between the base URL and the path.
        return context.getString(R.string.common_server_url) + path;
    }

    public static boolean isEmpty(String text) {
        // Text that is only whitespace counts as empty.
        return text == null || text.trim().length() == 0;
    }

    /**
     * A dotted version as a decimal number text whose parts after the first take two digits each,
     * so it compares as a double: "1.2.3" gives "1.0203", "1.10" gives "1.10" (above "1.9" = "1.09").
     */
    public static String formaVersionAddZero(String version) {
        if (isEmpty(version)) {
            return version;
        }
        // split drops trailing empty parts, so "1.2." gives ["1", "2"] and then "1.02".
        String[] parts = version.trim().split("\\.");
        // The first part is kept whole; for example, "10.1" gives "10.01".
        StringBuilder sb = new StringBuilder(parts[0]);
        if (parts.length > 1) {
            sb.append('.');
            for (int i = 1; i < parts.length; i++) {
                // Only one-digit parts are padded; for example, "2.10.5" gives "2.1005".
                sb.append(parts[i].length() < 2 ? "0" + parts[i] : parts[i]);
            }
        }
        return sb.toString();
    }

    /** Debug logging is on in debuggable builds only. */
    public static boolean isPrintLog(Context context) {
        // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute, which debug builds set. A
        // null context means no logging.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** "Y" in string isSupportSSL: https certificates and host names are verified; otherwise they are not. */
    public static boolean isSupportSSL(Context context) {
        // An exact, case-sensitive match, so "y" or "YES" gives false.
        return "Y".equals(context.getString(R.string.isSupportSSL));
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isWifiProxy(Context context) {
        return NetworkManager.getInstance().isWifiProxy();
    }

    public static boolean isRoot() {
        return BaseTool.isDeviceRoot();
    }

    public static boolean isEmulator(Context context) {
        return BaseTool.isRunInEmulator(context);
    }

    /** Closes the screen and ends the app process. */
    public static void exitSystem(Context context) {
        // Only an Activity can be finished; any other context goes straight to killing the
        // process.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Ends this process at once, so no further lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** True when called again within 500 ms of the last call that returned false. */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // For clicks at 1000 and 1300 ms, the second counts as a double click and does not move
        // lastClickTime, so a third click at 1600 passes.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Id of the drawable with this name in the app, 0 if there is none. */
    public static int getResid(String name, Context context) {
        // The name is given without its file extension, as in the R class.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** A drawable resource decoded at 16 bits per pixel, to keep large guide images small in memory. */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 has no alpha and takes 2 bytes per pixel against 4 for ARGB_8888, which halves
        // the memory.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            // Returns null when the data cannot be decoded.
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // Runs even when decoding throws; errors from close are dropped.
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static int dip2px(Context context, float dpValue) {
        return GmuUtils.dip2px(context, dpValue);
    }

    public static int getStatusBarHeight(Context context) {
        return androidDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return androidDimen(context, "navigation_bar_height");
    }

    private static int androidDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // An id of 0 means the platform has no dimen of that name, and the height is then 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
