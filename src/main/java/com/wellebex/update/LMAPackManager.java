/*
 * Stores, per mini app key, the package info the mini app service gave, whether the package is
 * signed, and per version its encrypted hash list and encryption config. Each kind lives as a
 * serialized string-to-string map under its own MultiProcessDataHelper key, read whole and
 * rewritten whole. It also finds installed version folders on disk and checks a downloaded zip's
 * MD5 against an AES-encrypted digest. Readers turn missing entries into "", null or false, so
 * callers never see a missing-key error.
 */
package com.wellebex.update;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mini app (platform) packages on this device, the twin of GmuOfflinePackManager: the package
 * info the mini app service gave for each key, the installed versions under
 * AppConfig.QII_LOCAL_STREAM_PATH/&lt;mpKey&gt;/&lt;version&gt;/, and each package's integrity data (whether
 * it is signed, its encrypted file hash list and its encryption config).
 */
public class LMAPackManager {

    private static final String TAG = "LMAPackManager";
    /**
     * Each of these names holds one serialized map keyed by mpKey, or by mpKey_version for the
     * hash and config maps.
     */
    private static final String LMA_PACKAGE_INFO_MAP = "lma_package_info_map";
    private static final String LMA_DIGEST_MAP = "lma_digest_map";
    private static final String LMA_HASH_JSON = "lma_hash_json";
    private static final String LMA_CONFIG_JSON = "lma_config_json";

    private static LMAPackManager mInstance;

    /**
     * Synchronized lazy creation, so threads calling at the same time share one instance.
     */
    public static synchronized LMAPackManager getInstance() {
        if (mInstance == null) {
            mInstance = new LMAPackManager();
        }
        return mInstance;
    }

    /** The package info saved for mpKey, or null. */
    public JSONObject getLMAPackageInfo(String mpKey) {
        String info = get(LMA_PACKAGE_INFO_MAP, mpKey);
        // A missing entry reads as "", and so does one saved as null by saveLMAPackageInfo; both
        // give null here.
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        try {
            return new JSONObject(info);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveLMAPackageInfo(String mpKey, JSONObject info) {
        // A null info is stored as "", which getLMAPackageInfo and checkLMAContain treat as
        // absent.
        put(LMA_PACKAGE_INFO_MAP, mpKey, info == null ? "" : info.toString());
    }

    /** Whether the mini app service has described package mpKey on this device. */
    public boolean checkLMAContain(String mpKey) {
        return getLMAPackageInfo(mpKey) != null;
    }

    /** The manifest.json at path, or null when it is missing or not JSON. */
    public JSONObject loadManifest(String path) {
        // The file is read as text through GmuUtils; empty text counts as a missing manifest.
        String text = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), path);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LogUtils.e(TAG, "loadManifest " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The folder (with a trailing separator) of the version of mpKey its package info names when it
     * is installed, else of the highest installed version; "" when none is installed.
     */
    public String getMatchedUrlFromLocalFiles(String mpKey) {
        JSONObject info = getLMAPackageInfo(mpKey);
        // Example: info version "3.1" with stream/<mpKey>/3.1/ present gives that folder plus a
        // separator; otherwise, or with no info, the highest installed folder plus a separator is
        // used.
        String version = info == null ? "" : info.optString("version");
        File folder = new File(AppConfig.QII_LOCAL_STREAM_PATH + mpKey + File.separator + version);
        // An empty version would point at the package folder itself, so the folder check alone is
        // not enough.
        if (!TextUtils.isEmpty(version) && folder.isDirectory()) {
            return folder.getAbsolutePath() + File.separator;
        }
        String max = getMaxVersionPath(mpKey);
        return TextUtils.isEmpty(max) ? "" : max + File.separator;
    }

    /** The folder of the highest installed version of mpKey (no trailing separator), or "". */
    public String getMaxVersionPath(String mpKey) {
        // Only directories count as versions; stray files in the package folder are ignored.
        File[] versions = new File(AppConfig.QII_LOCAL_STREAM_PATH + mpKey).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // A missing package folder makes listFiles return null, which is handled the same way as
        // no versions.
        if (versions == null || versions.length == 0) {
            return "";
        }
        File max = versions[0];
        for (File version : versions) {
            // Only a compare result of exactly 1 replaces the current maximum, so among equal
            // versions the first one listed wins.
            if (BaseTool.compareVersion(version.getName(), max.getName()) == 1) {
                max = version;
            }
        }
        return max.getAbsolutePath();
    }

    /**
     * Whether the zip at zipPath is the package the service signed: digest is the zip's MD5,
     * AES-encrypted with the MD5 of the upper-case fileId + "WELLEBEX" as key and the first 16
     * characters of the SHA-1 of mpKey as IV. A package the service gave no digest passes (its
     * files are then not checked either, see updateMiniGmuDigest).
     */
    public boolean checkMiniZipSafe(String digest, String fileId, String mpKey, String zipPath) {
        if (TextUtils.isEmpty(digest)) {
            return true;
        }
        File zip = new File(zipPath);
        // A missing zip, an empty fileId or an empty SHA-1 of mpKey fails the check, because no
        // key or IV could be formed.
        if (!zip.isFile() || TextUtils.isEmpty(fileId) || TextUtils.isEmpty(AppConfig.sha(mpKey))) {
            return false;
        }
        try {
            String key = MD5Utils.getInstance().getStringMD5(fileId.toUpperCase() + "WELLEBEX");
            // The IV is the first 16 characters of the SHA-1 of mpKey; the decrypted text is the
            // expected MD5 of the zip.
            String zipMd5 = EncryptUtils.decryptAES(digest, key, AppConfig.sha(mpKey).substring(0, 16));
            // Compared ignoring case, so upper- and lower-case hex digests match.
            return zipMd5.equalsIgnoreCase(MD5Utils.getInstance().getProtectFileMD5String(zip));
        } catch (Exception e) {
            LogUtils.e(TAG, "checkMiniZipSafe " + mpKey + ": " + e.getMessage());
            // Any error in decryption or hashing counts as not verified rather than being passed
            // to the caller.
            return false;
        }
    }

    /** value "true": the service signs package mpKey, so its files are checked against its hash list. */
    public void updateMiniGmuDigest(String mpKey, String value) {
        put(LMA_DIGEST_MAP, mpKey, value);
    }

    public boolean getMiniGmuDigest(String mpKey) {
        // Only "true" (in any case) gives true; a missing key, read as "", gives false.
        return Boolean.parseBoolean(get(LMA_DIGEST_MAP, mpKey));
    }

    /** The encrypted gmu-hash-manifest.json of a package version (key mpKey_version). */
    public void updateMiniGmuHashJSON(String key, String value) {
        put(LMA_HASH_JSON, key, value);
    }

    public String getMiniGmuHashJSON(String key) {
        return get(LMA_HASH_JSON, key);
    }

    /** The gmu-config-manifest.json (encryption config) of a package version (key mpKey_version). */
    public void updateMiniGmuConfigJSON(String key, String value) {
        put(LMA_CONFIG_JSON, key, value);
    }

    public String getEncryptMiniConfigCache(String key) {
        return get(LMA_CONFIG_JSON, key);
    }

    /**
     * The hash of the file at relativePath in a hash list ({"dir": {"file": "hash"}}), read as an
     * offline package's list is; "" when it is not listed.
     */
    public String getMiniFileHash(String relativePath, String hashJSON) throws JSONException {
        // The hash list is read with the same lookup an offline package's list uses.
        return GmuOfflinePackManager.getInstance().getOfflineFileHash(relativePath, hashJSON);
    }

    private static String get(String map, String key) {
        // A key missing from the stored map reads as "", never as null.
        String value = GmuUtils.transStringToMap(MultiProcessDataHelper.getInstance().get(map)).get(key);
        return value == null ? "" : value;
    }

    /**
     * Synchronized on the class so that two puts in this process cannot both read the old map and
     * lose each other's key.
     */
    private static synchronized void put(String map, String key, String value) {
        Map<String, String> values = GmuUtils.transStringToMap(MultiProcessDataHelper.getInstance().get(map));
        values.put(key, value);
        MultiProcessDataHelper.getInstance().set(map, GmuUtils.transMapToString(values));
    }
}
