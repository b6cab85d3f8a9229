package com.wellebex.gmubase.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.AppConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers of the GMU/offline-package runtime: sizes, asset names, stream reading, the map codec of
 * the stored maps, and the marker of complete package folders.
 */
public class GmuUtils {

    /** Marker file in stream/&lt;id&gt;/&lt;version&gt;/ of a folder whose files are all in place. */
    private static final String FOLDER_CHECK_FILE = ".folder_check";

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Path of a bundled file inside the APK assets, e.g. "stream/abc" (no leading "/"). */
    public static String constructAssetName(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /** The map written by transMapToString (a JSON object of strings); empty for an empty or unreadable text. */
    public static Map<String, String> transStringToMap(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            LogUtils.e("GmuUtils", "transStringToMap: " + e.getMessage());
        }
        return map;
    }

    public static String transMapToString(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            try {
                json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString());
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }

    /** The whole stream as UTF-8 text, "" if it can't be read; the stream is closed. */
    public static String getString(InputStream in) {
        try {
            return new String(readStreamByte(in), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The whole stream, null if it can't be read; the stream is closed. */
    public static byte[] readStreamByte(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Text of a file, "" if it can't be read; a relative path is taken from the app files folder. */
    public static String readFileFromStorage(Context context, String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), path);
        }
        try {
            return getString(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    /** True when the folder of the package version carries the marker of a complete folder. */
    public static boolean checkFolderIntegrity(String streamId, String streamVersion) {
        return new File(streamFolder(streamId, streamVersion), FOLDER_CHECK_FILE).isFile();
    }

    /** Marks the folder of the package version as complete. */
    public static void createFolderCheckFile(String streamId, String streamVersion) {
        try {
            new File(streamFolder(streamId, streamVersion), FOLDER_CHECK_FILE).createNewFile();
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "createFolderCheckFile: " + e.getMessage());
        }
    }

    /** Deletes the file or folder with all it holds. */
    public static void deleteFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static File streamFolder(String streamId, String streamVersion) {
        return new File(AppConfig.QII_LOCAL_STREAM_PATH + streamId + File.separator + streamVersion);
    }
}
