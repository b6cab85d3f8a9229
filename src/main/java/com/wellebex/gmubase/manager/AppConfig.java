package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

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

    private static Context sContext;
    private static boolean sPrivacyPage = false;
    private static final Map<String, String> sConfig = new HashMap<String, String>();

    static void init(Context context) {
        sContext = context;
        QII__LOCAL_FILEPATH_TRANSFER = context.getFilesDir().getAbsolutePath() + File.separator;
        QII_LOCAL_GMU_PATH = QII__LOCAL_FILEPATH_TRANSFER + "gmu" + File.separator;
        QII_LOCAL_STREAM_PATH = QII__LOCAL_FILEPATH_TRANSFER + "stream" + File.separator;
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

    /** The app id: the application package. */
    public static String getAppId() {
        return sContext == null ? null : sContext.getPackageName();
    }

    public static String getAppName() {
        if (sContext == null) {
            return "";
        }
        ApplicationInfo info = sContext.getApplicationInfo();
        return String.valueOf(sContext.getPackageManager().getApplicationLabel(info));
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes of text; "" for null text. */
    public static String sha(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
