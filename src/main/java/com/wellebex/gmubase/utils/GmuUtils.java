package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Helpers of the GMU/offline-package runtime: sizes, asset names, stream reading, the map codec of
 * the stored maps, and the marker of complete package folders.
 */
public class GmuUtils {

    /** Marker file in stream/&lt;id&gt;/&lt;version&gt;/ of a folder whose files are all in place. */
    private static final String FOLDER_CHECK_FILE = ".folder_check";

    /** The image file at path as a Drawable, or null when it is missing or not an image. */
    public static Drawable getDrawable(Context context, String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: with density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, which the
        // cast turns into 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Path of a bundled file inside the APK assets, e.g. "stream/abc" (no leading "/"). */
    public static String constructAssetName(String name) {
        // Asset paths are relative to the assets root, so "/stream/abc" becomes "stream/abc"; only
        // one leading slash is removed.
        return name.startsWith("/") ? name.substring(1) : name;
    }

    /** The map written by transMapToString (a JSON object of strings); empty for an empty or unreadable text. */
    public static Map<String, String> transStringToMap(String text) {
        Map<String, String> map = new HashMap<String, String>();
        // Null and empty text return the empty map without logging; a parse failure is logged and
        // also gives the empty map.
        if (text == null || text.length() == 0) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns a non-text value into its text, e.g. the number 5 becomes "5",
                // so any JSON object reads back as strings.
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            LogUtils.e("GmuUtils", "transStringToMap: " + e.getMessage());
        }
        return map;
    }

    /**
     * Keys become their String.valueOf text and null values become "", so a null value comes back
     * from transStringToMap as "" rather than null. Two keys with the same text collapse into the
     * last one put.
     */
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
            // readStreamByte gives null on a read error; new String(null, ...) then throws, and
            // the catch turns that into "".
            return new String(readStreamByte(in), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The text of the file at path, null if it can't be read. */
    public static String getString(String path) {
        try {
            // A missing file already fails in the FileInputStream constructor. Both that and a
            // read error return null here, unlike the "" of the stream version.
            return new String(readStreamByte(new FileInputStream(path)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of asset path, "" if it can't be read. */
    public static String readFileFromAssets(Context context, String path) {
        try {
            return getString(context.getAssets().open(path));
        } catch (IOException e) {
            return "";
        }
    }

    /** Whether the assets folder dir holds a file name. */
    public static boolean assetExists(String dir, String name) {
        try {
            // Needs HybridCore's context to be set. list returns only the direct entries of dir,
            // so name must be a single entry name, not a path.
            String[] names = HybridCore.getInstance().getContext().getAssets().list(dir);
            return names != null && Arrays.asList(names).contains(name);
        } catch (IOException e) {
            return false;
        }
    }

    /** The bytes of the local file url (a path or file:// url), null if it is no readable local file. */
    public static byte[] getByteFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        try {
            return readStreamByte(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of text ("" for null). */
    public static String md5(String text) {
        try {
            return MD5Utils.getInstance().getStringMD5(text);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A preview package of the mini app in front was downloaded: that app reloads its source
     * (local broadcast RELOAD_MINIAPP_SOURCE).
     */
    public static void updateLightPreviewPackage() {
        Intent intent = new Intent("RELOAD_MINIAPP_SOURCE");
        // The receiver gets HybridCore's current key under the extra "lmabridgeid".
        intent.putExtra("lmabridgeid", HybridCore.getInstance().getCurretnXUIKey());
        LocalBroadcastManager.getInstance(
                HybridCore.getInstance().getContext()).sendBroadcast(intent);
    }

    /** The whole stream, null if it can't be read; the stream is closed. */
    public static byte[] readStreamByte(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1; the output grows as needed, so the whole
            // stream ends up in memory.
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

    /** Deletes file, or the folder with all it holds; nothing happens for a missing file. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete fails on a folder that still holds entries.
        // listFiles gives null on an I/O error, and then only the delete of file itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Deletes the file (or folder) at path, which may be a file:// address. */
    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path));
        }
    }

    /** Unpacks zip into destDir (FileTool.unzipFiles). */
    public static void unzipFiles(File zip, String destDir) throws IOException {
        FileTool.unzipFiles(zip, destDir);
    }

    /** base and name joined by exactly one "/"; name alone when base is empty. */
    public static String appendUrl(String base, String name) {
        if (base == null || base.length() == 0) {
            return name;
        }
        // ("a/", "/b"), ("a", "b") and ("a", "/b") all give "a/b"; a doubled slash inside either
        // part is kept.
        return base.endsWith("/") ? base + (name.startsWith("/") ? name.substring(1) : name)
                : base + (name.startsWith("/") ? name : "/" + name);
    }

    /** The app's sandbox folder (the app files folder), without a trailing "/". */
    public static String getSandBoxPathNoSlash() {
        String path = AppConfig.QII__LOCAL_FILEPATH_TRANSFER;
        // Removes one trailing separator: "/data/files/" gives "/data/files".
        return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Copies the file at path into the common file store as tmp_&lt;time&gt;.&lt;type&gt; and returns
     * its page path "LightResource://&lt;name&gt;", or null when it can't be copied.
     */
    public static String saveToCommonFileData(String path, String type) {
        try {
            byte[] data = readStreamByte(new FileInputStream(path));
            // The stored name is "tmp_" plus the current milliseconds, e.g. tmp_<millis>.jpg for
            // type "jpg". A read error, which readStreamByte reports as null, also gives null.
            return data == null ? null : saveToCommonFileData("tmp_" + System.currentTimeMillis(), type, data);
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "saveToCommonFileData: " + e.getMessage());
            return null;
        }
    }

    /** The file path of a page path "LightResource://&lt;name&gt;" (the scheme in any case) of the common file store. */
    public static String getLightResourceFilePath(String src) {
        String scheme = LightResourcePathUtils.SCHEME;
        String name = src.regionMatches(true, 0, scheme, 0, scheme.length()) ? src.substring(scheme.length()) : src;
        // "commonTempFile" is appended straight to QII__LOCAL_FILEPATH_TRANSFER with no separator
        // added in between.
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile" + File.separator + name;
    }

    /** Text of a file, "" if it can't be read; a relative path is taken from the app files folder. */
    public static String readFileFromStorage(Context context, String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            // "cfg/a.json" is read from <filesDir>/cfg/a.json; an absolute path is used as given.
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
        // Only the marker is checked, not the files themselves, so createFolderCheckFile must run
        // only after every file of the version is written.
        return new File(streamFolder(streamId, streamVersion), FOLDER_CHECK_FILE).isFile();
    }

    /** Marks the folder of the package version as complete. */
    public static void createFolderCheckFile(String streamId, String streamVersion) {
        try {
            // createNewFile fails when the version folder doesn't exist. The error is only logged,
            // and the folder then still counts as incomplete.
            new File(streamFolder(streamId, streamVersion), FOLDER_CHECK_FILE).createNewFile();
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "createFolderCheckFile: " + e.getMessage());
        }
    }

    /** Deletes the file or folder with all it holds. */
    public static void deleteFolder(String path) {
        deleteFile(new File(path));
    }

    /** Size of the screen in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes data into the common file store as &lt;name&gt;.&lt;type&gt; and returns its page path
     * "LightResource://&lt;name&gt;.&lt;type&gt;".
     */
    public static String saveToCommonFileData(String name, String type, byte[] data) throws IOException {
        File target = new File(getLightResourceFilePath(name + "." + type));
        // Creates commonTempFile on first use; an existing file with the same name is overwritten.
        target.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(target);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return LightResourcePathUtils.SCHEME + target.getName();
    }

    /** The file of a page path of the common file store. */
    public static String getCommonFilePath(String path) {
        return getLightResourceFilePath(path);
    }

    /**
     * rel resolved against the page path base (its folder): "/x" stays, "./" and "../" steps are
     * applied, a query is kept; e.g. ("pages/a/index", "../b/list?id=1") gives "pages/b/list?id=1".
     */
    public static String resolvePath(String base, String rel) {
        // An absolute rel or a null base is returned unchanged.
        if (rel == null || rel.startsWith("/") || base == null) {
            return rel;
        }
        String query = "";
        // The query is cut off first so that a "../" inside it is not treated as a path step; it
        // is appended again at the end.
        int q = rel.indexOf('?');
        if (q >= 0) {
            query = rel.substring(q);
            rel = rel.substring(0, q);
        }
        LinkedList<String> parts = new LinkedList<String>();
        // Only the folder of base counts: "pages/a/index" gives "pages/a". A base with no "/"
        // resolves rel from the top.
        String folder = base.lastIndexOf('/') >= 0 ? base.substring(0, base.lastIndexOf('/')) : "";
        // Trace: "pages/a/../b/list" splits into pages, a, .., b, list; ".." pops a, leaving
        // pages, b, list. Empty parts from "//" and "." parts are dropped, and a ".." past the top
        // is ignored.
        for (String part : (folder + "/" + rel).split("/")) {
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        // Splitting removed any leading slash, so it is restored only when base had one.
        StringBuilder path = new StringBuilder(base.startsWith("/") ? "/" : "");
        for (int i = 0; i < parts.size(); i++) {
            path.append(i > 0 ? "/" : "").append(parts.get(i));
        }
        return path + query;
    }

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Whether the user lets the app post notifications. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Width in px of the activity's window now. */
    public static int getCurrScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /** Index of the main tab whose page is url (GmuManager.getMainMenus), -1 when none is. */
    public static int changeUrlToTabIndex(String url) {
        JSONArray menus = GmuManager.getInstance().getMainMenus();
        // Returns the first menu whose "page" text equals url exactly. A null menu list, a null
        // url, or a url that differs only in its query gives -1.
        for (int i = 0; menus != null && i < menus.length(); i++) {
            JSONObject menu = menus.optJSONObject(i);
            if (menu != null && url != null && url.equals(menu.optString("page"))) {
                return i;
            }
        }
        return -1;
    }

    private static File streamFolder(String streamId, String streamVersion) {
        // Built as QII_LOCAL_STREAM_PATH + id + separator + version, with no separator added after
        // the base path.
        return new File(AppConfig.QII_LOCAL_STREAM_PATH + streamId + File.separator + streamVersion);
    }
}
