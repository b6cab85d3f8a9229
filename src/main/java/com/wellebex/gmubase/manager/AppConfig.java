/*
 * A static holder filled by init, which stores the application context and derives the storage
 * paths from the files folder. Until init runs, the context-based getters fall back to "" or null.
 * A synchronized map serves as a runtime key/value store, and the remaining methods are stateless
 * helpers that read package information or hash text into hex.
 */
package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wellebex.gmubase.utils.BaseTool;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * App-wide settings of the framework: storage paths (set when HybridCore starts), the app id and
 * name, a runtime key/value config and a SHA digest helper.
 */
public class AppConfig {

    /** App files folder, with a trailing "/". */
    public static String QII__LOCAL_FILEPATH_TRANSFER;
    /** Where the splash copies assets gmu/ (GMU configs and icons). */
    public static String QII_LOCAL_GMU_PATH;
    /** Where the splash copies assets stream/ (offline H5 packages); GmuOfflinePackManager's stream folder. */
    public static String QII_LOCAL_STREAM_PATH;
    /** The framework's own local files (e.g. the mini apps' error pages), with a trailing "/". */
    public static String QII_LOCAL_PATH;

    /**
     * Null until init runs; until then getDeviceUUID and getAppName return "" and getAppId returns
     * null.
     */
    private static Context sContext;
    private static boolean sPrivacyPage = false;
    /**
     * Guarded by locking on the map itself in both setConfig and getConfig.
     */
    private static final Map<String, String> sConfig = new HashMap<String, String>();

    /**
     * Package-private, so only this package can call it. With files folder F, the paths become F/,
     * F/gmu/, F/stream/ and F/qii/, each with a trailing separator.
     */
    static void init(Context context) {
        sContext = context;
        QII__LOCAL_FILEPATH_TRANSFER = context.getFilesDir().getAbsolutePath() + File.separator;
        QII_LOCAL_GMU_PATH = QII__LOCAL_FILEPATH_TRANSFER + "gmu" + File.separator;
        QII_LOCAL_STREAM_PATH = QII__LOCAL_FILEPATH_TRANSFER + "stream" + File.separator;
        QII_LOCAL_PATH = QII__LOCAL_FILEPATH_TRANSFER + "qii" + File.separator;
        // the sandbox's data folder, where plugins write their files (e.g. a recording)
        new File(QII__LOCAL_FILEPATH_TRANSFER + "data").mkdirs();
    }

    /** The app shows its own privacy page (the splash's dialog). */
    public static void setPrivacyPage(boolean privacyPage) {
        sPrivacyPage = privacyPage;
    }

    public static void setConfig(String key, String value) {
        synchronized (sConfig) {
            sConfig.put(key, value);
        }
    }

    /** The value set under key, or null. */
    public static String getConfig(String key) {
        synchronized (sConfig) {
            return sConfig.get(key);
        }
    }

    /** This install's device id: a random UUID made on first use and kept in prefs "device". */
    public static synchronized String getDeviceUUID() {
        // Before init there is no prefs store, so "" is returned and nothing is saved.
        if (sContext == null) {
            return "";
        }
        SharedPreferences prefs = sContext.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // The method is synchronized, so two first calls can't each create a different id. apply
        // writes in the background while the value is returned at once.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Digest (algorithm, e.g. "SHA1") of the signing certificate of the installed package pkg, as
     * upper-case hex; "" when it can't be read.
     */
    public static String getSingInfo(Context context, String pkg, String algorithm) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; a package without signatures gives "".
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps leading zeros, so byte 0x0A becomes "0A"; the 20 bytes of SHA1 give
                // 40 characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Covers an unknown package or algorithm name; either one yields "".
            return "";
        }
    }

    /** The app version the services are told (the version name). */
    public static String getServiceAppVersion() {
        // Reports the version name through getAppVersionNumber, so the two always agree.
        return getAppVersionNumber();
    }

    /** The app's version name ("" when unknown). */
    public static String getAppVersionNumber() {
        return BaseTool.getAppVersionNumber(sContext);
    }

    /** The system's name and version, e.g. "Android 15". */
    public static String getSysVersionInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** The app id: the application package. */
    public static String getAppId() {
        // Unlike getAppName, returns null rather than "" before init.
        return sContext == null ? null : sContext.getPackageName();
    }

    public static String getAppName() {
        if (sContext == null) {
            return "";
        }
        ApplicationInfo info = sContext.getApplicationInfo();
        // The label as the package manager resolves it from the application info.
        return String.valueOf(sContext.getPackageManager().getApplicationLabel(info));
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes of text; "" for null text. */
    public static String sha(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Hashes the UTF-8 bytes so the same text gives the same digest whatever the
            // platform's default charset.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Lower-case with zero padding: the 20 digest bytes always give 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields "" rather than an exception.
            return "";
        }
    }
}
