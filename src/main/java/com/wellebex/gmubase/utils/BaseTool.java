/*
 * Static helpers used across the framework: version comparison, timestamps, JSON value coercion,
 * device state and device safety probes. The coercions return null instead of throwing on values
 * they can't convert. Each safety check returns true at the first sign it finds and false only
 * after every probe passes; the probes only read the device and change nothing.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Version compare and the device safety checks (root, hook frameworks, emulator).
 */
public class BaseTool {

    /**
     * Checked for existence only; nothing is run.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/app/Superuser.apk"};

    private static final String[] HOOK_PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate",
            "org.meowcat.edxposed.manager", "org.lsposed.manager", "top.canyie.dreamland.manager"};

    /**
     * Probed by name in the system class loader, without initializing them.
     */
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};

    /**
     * Compares dotted versions part by part as numbers: 1 if v1 is higher, -1 if lower, 0 if equal
     * (missing parts count as 0, e.g. "1.0" equals "1.0.0"; "1.1.0" is higher than "1.0.9").
     * Parts that are not numbers are compared as text.
     */
    public static int compareVersion(String v1, String v2) {
        // The dot is escaped because split takes a regex, where a bare dot matches anything;
        // "1.10" against "1.9" compares 10 with 9 and gives 1, unlike a text comparison.
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The shorter version is padded with "0" parts, so "1.0" and "1.0.0" come out equal.
            String p1 = i < a.length ? a[i] : "0";
            String p2 = i < b.length ? b[i] : "0";
            int diff;
            try {
                // trim allows " 2"; parsing as long keeps parts larger than an int from
                // overflowing.
                diff = Long.compare(Long.parseLong(p1.trim()), Long.parseLong(p2.trim()));
            } catch (NumberFormatException e) {
                // If either part isn't a number, both are compared as text: "2a" against "10"
                // compares '2' with '1' and gives 1.
                diff = p1.compareTo(p2);
            }
            if (diff != 0) {
                // compareTo can return any magnitude, so the result is clamped to 1 or -1.
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    /** The version name of the app of context ("" when unknown). */
    public static String getAppVersionNumber(Context context) {
        try {
            // Any failure, including an unknown package, gives ""; versionName itself can still be
            // null when the app declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Now as UTC ISO 8601 time, e.g. 2024-01-31T08:00:00Z (signed requests' TimeStamp). */
    public static String getTimeStamp() {
        // A fresh format on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A JSON value as a boolean: a Boolean, or the text "true"/"false" (any case); null otherwise. */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /** A JSON value as text: a String as it is, a number or boolean written out; null otherwise. */
    public static String toString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }

    /** A JSON value as an Integer: a number (fraction dropped) or the text of a whole number; null otherwise. */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            // intValue truncates toward zero (3.9 gives 3, -3.9 gives -3), and a long outside int
            // range wraps.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, but "12.0" or "12abc" gives null.
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** True when the device has Bluetooth and it is switched on. */
    public static boolean getBlueToothStatus() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** True when location (GPS or network) is switched on. */
    public static boolean getLocationStatus(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider enabled is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** {width, height} in px of the whole display of activity (with system bars); of the default display when null. */
    public static int[] getValidSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        if (activity != null) {
            // getRealMetrics includes the system bars; the null branch uses the system resources'
            // metrics instead.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = Resources.getSystem().getDisplayMetrics();
        }
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** "landscape" or "portrait", as the screen is turned now. */
    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    /** Height in px of the system status bar (0 when the system tells none). */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system defines no such resource.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /** True when an su binary or the Superuser app is on the device, or the system is built with test keys. */
    public static boolean isDeviceRoot() {
        String tags = Build.TAGS;
        // test-keys marks a build signed with the public test keys, as custom system images often
        // are.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** True when an Xposed/Substrate style hook framework is installed or loaded in this process. */
    public static boolean isHook(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            for (String pkg : HOOK_PACKAGES) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so
                    // reaching the return means it is installed.
                    pm.getPackageInfo(pkg, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        for (String cls : HOOK_CLASSES) {
            try {
                // initialize false keeps the probe from running the class's static setup; any
                // Throwable, including linkage errors, counts as absent.
                Class.forName(cls, false, ClassLoader.getSystemClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        // A fresh Throwable's stack lists the frames that led into isHook, so a hook framework
        // class among them means this call ran through hooked code.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String cls = element.getClassName();
            if (cls.startsWith("de.robv.android.xposed") || cls.startsWith("com.saurik.substrate")) {
                return true;
            }
        }
        return false;
    }

    /** True when the build properties or the telephony operator are those of an emulator. */
    public static boolean isRunInEmulator(Context context) {
        // Each test is a build property emulator images are known to carry; any single one is
        // enough.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name "Android" together with a real phone type marks an emulated radio;
            // PHONE_TYPE_NONE keeps Wi-Fi-only devices out.
            if (tm != null && "android".equalsIgnoreCase(tm.getNetworkOperatorName())
                    && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        }
        return false;
    }
}
