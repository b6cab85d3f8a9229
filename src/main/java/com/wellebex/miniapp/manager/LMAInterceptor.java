/*
 * Guards a mini-app's local resources by checking them against stored hashes, decrypting encrypted
 * text files, and re-downloading the package when a check fails. Every public entry point first
 * branches on LmaManager's package type: type 2 is handed to GmuOfflinePackManager and type 1 is
 * handled here with LMAPackManager's hash and encryption configs. Recovery is tracked per mpKey in
 * recoverPackSets under LOCK, so only one download per mini-app runs at a time. Listeners that
 * arrive while it runs wait in callbackMap until it finishes. A successful recovery can end in
 * reCoverCompleteDialog, which reloads the mini-app's resources once the user confirms.
 */
package com.wellebex.miniapp.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.SafeResourceLoader;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.ui.LMAConfirmDialog;
import com.wellebex.miniapp.util.LMALocalCacheUtils;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拦截操作管理工具类
 */
public class LMAInterceptor {

    /**
     * Keys of mini-apps whose recovery download is currently running; it is read and changed only
     * inside synchronized(LOCK) blocks, so concurrent intercept calls for the same mpKey start
     * just one download.
     */
    private Set<String> recoverPackSets = new HashSet<String>();
    private static final Object LOCK = new Object();
    private LMAConfirmDialog lmaConfirmDialog;

    /**
     * Handler bound to the main Looper, so dialog work posted from any thread runs on the UI
     * thread.
     */
    private MyHandler mainHandler = new MyHandler();

    /**
     * Core-file listeners that arrived while a recovery for their mini-app was already running,
     * keyed by URL path, so a second request for the same path replaces the first; entries are
     * drained only when a recovery reports status 0.
     */
    private HashMap<String, IInterceptListener> callbackMap = new HashMap<>();
    /**
     * Decrypted text keyed only by local file path; with sizeOf fixed at 1 the max size of 10
     * means at most ten files are held, and the least recently used is evicted first.
     */
    private LruCache<String, String> decryptFileCache = new LruCache<String, String>(10) {
        @Override
        protected int sizeOf(String key, String value) {
            return 1;
        }
    };

    private LMAInterceptor() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches SingletonHolder, and
     * class initialization makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {
        private static LMAInterceptor instance = new LMAInterceptor();
    }

    public static LMAInterceptor getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 小程序核心文件异步拦截,recover及时通知
     */
    public void interceptCoreFile(final String mpKey, final String url, final IInterceptListener interceptListener) {
        // Type 2 restores the file through GmuOfflinePackManager with the caller's listener; type
        // 1 always triggers a full package recovery. Any other type does nothing and the listener
        // is never called.
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2) {
            LogUtils.d("HSLight", "离线包小程序:" + mpKey + "主文件进行恢复操作");
            GmuOfflinePackManager.getInstance().reCoverOfflineAsync(url, interceptListener);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
            LogUtils.d("HSLight", "平台小程序:" + mpKey + "进行恢复操作");
            recoverCorePack(mpKey, url, interceptListener);
        }
    }

    /**
     * 小程序核心文件异步拦截,recover及时通知
     */
    public void interceptFile(final String mpKey, final String url, final IInterceptListener interceptListener) {
        // Unlike interceptCoreFile, type 1 recovers only when the local hash check fails; for type
        // 2 the URL is passed to SafeResourceLoader and interceptListener is not used.
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2) {
            SafeResourceLoader.getInstance().loadSafeDataForURL(url, null);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1 && !checkLocalMiniFileSafe(url)) {
            LogUtils.d("HSLight", "平台小程序:" + mpKey + "进行恢复操作");
            recoverCorePack(mpKey, url, interceptListener);
        }
    }

    /**
     * 检测文件是否支持校验
     *
     * @param mpKey
     * @param url
     * @return
     */
    public boolean needMiniCheckSafe(String mpKey, String url) {
        // Returns true only when a hash config exists for this file; other package types return
        // false, so callers such as checkMiniFile skip verification for them.
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2) {
            return GmuOfflinePackManager.getInstance().needOfflineCheckSafe(url);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
            return needMiniPackCheckSafe(mpKey, url);
        }
        return false;
    }

    /**
     * 检测本地文件安全性
     *
     * @param mpKey
     * @param url
     * @return
     */
    private boolean checkLocalMiniFileSafe(String mpKey, String url) {
        // Unknown package types count as safe (true), so only types 1 and 2 can ever fail
        // verification.
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2) {
            return GmuOfflinePackManager.getInstance().checkLocalOfflineFileSafe(url);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
            return checkLocalMiniFileSafe(url);
        }
        return true;
    }

    /**
     * 检测本地文件、加密文件安全
     *
     * @param mpKey
     * @param url
     * @return
     */
    public boolean checkMiniFile(String mpKey, String url) {
        // A file with no hash config passes; verification, and so a possible failure, happens only
        // when a config exists.
        if (needMiniCheckSafe(mpKey, url)) {
            return checkLocalMiniFileSafe(mpKey, url);
        }
        return true;
    }

    /**
     * 检测分包内本地文件、加密文件安全
     *
     * @param mpKey
     * @param subPackKey
     * @param url
     * @return
     */
    public boolean checkSubMiniFile(String mpKey, String subPackKey, String url) {
        // Same gate as checkMiniFile, but the config lookup uses the subpack key built from mpKey,
        // subPackKey and version instead of the stream id.
        if (needSubMiniCheckSafe(mpKey, subPackKey, url)) {
            return checkLocalSubMiniFileSafe(mpKey, subPackKey, url);
        }
        return true;
    }

    /**
     * 分包修复
     *
     * @param mpKey
     * @param subPackKey
     * @param url
     * @param interceptListener
     */
    public void interceptSubPack(final String mpKey, final String subPackKey, final String url, final IInterceptListener interceptListener) {
        // Subpacks have no package-type branch; recovery always downloads through the mini-app's
        // LmaSubPackManager.
        LogUtils.d("HSLight", "平台小程序:" + mpKey + "分包:" + subPackKey + "进行恢复操作");
        recoverSubPack(mpKey, subPackKey, url, interceptListener);
    }

    /**
     * 将原始数据解密为文本
     *
     * @param mpKey
     * @param url
     * @return
     */
    public String getDecryptContentByData(String mpKey, String url, String data, byte[] orgData) {
        // Defaults to the caller's already-decoded text, so a missing config, empty raw bytes or
        // any exception returns data unchanged.
        String decryptContent = data;
        try {
            String result = getEncryptContent(mpKey, url);
            // The raw bytes are Base64-encoded before decryption, because both decrypt paths take
            // Base64 text rather than byte arrays.
            if (!TextUtils.isEmpty(result) && orgData != null && orgData.length != 0) {
                decryptContent = parseEncryptData(result, mpKey, url, Base64Utils.encode(orgData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }

    /**
     * 解密文件
     *
     * @param mpKey
     * @param filePath
     * @return
     */
    public String getDecryptContentByLocalFilePath(String mpKey, String filePath) {
        // Starts empty, so a read or decrypt failure returns "" instead of throwing.
        String decryptContent = "";
        try {
            String result = getEncryptContent(mpKey, filePath);
            byte[] filedata = GmuUtils.getByteFromUrl(filePath);
            if (!TextUtils.isEmpty(result)) {
                if (filedata != null && filedata.length != 0) {
                    decryptContent = parseEncryptData(result, mpKey, filePath, Base64Utils.encode(filedata));
                }
            } else {
                // No encryption config means the file is plain text and is decoded with the
                // platform default charset; if the read returned null, the resulting exception is
                // caught and "" is returned.
                decryptContent = new String(filedata, Charset.defaultCharset());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }

    /**
     * 小程序按Url解密文件
     *
     * @param mpKey
     * @param url
     * @return
     */
    public String getDecryptContentByUrl(String mpKey, String url) {
        // Decrypts only when the file's relative path is listed in the config's encryptionList;
        // otherwise it returns "" even for a readable file.
        String decryptContent = "";
        try {
            String result = getEncryptContent(mpKey, url);
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("encryptionList");
                String filename = "";
                int length = jsonArray.length();
                // Type 2 and vhost-fallback URLs take their relative path from
                // GmuOfflinePackManager; for type 1 the path is parsed from the URL path, using
                // the subpack layout when the URL belongs to a subpack.
                if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2 || GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                    filename = GmuOfflinePackManager.getInstance().getStreamPathData(url).getStreamRelativeFilePath();
                } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
                    Uri uri = Uri.parse(url);
                    String filePath = uri.getPath();
                    if (checkSubPackResource(mpKey, url)) {

                        filename = GmuStreamPathData.generateStreamSubPackPathData(filePath).getSteamSubRelativeFilePath();
                    } else {
                        filename = GmuStreamPathData.generateStreamPathData(filePath).getStreamRelativeFilePath();
                    }
                }
                // The loop does not break on a match; a duplicate entry in encryptionList simply
                // decrypts the same file again.
                for (int i = 0; i < length; i++) {
                    String filePath = jsonArray.optString(i);
                    // encryptionList entries carry no leading slash, so "/js/app.js" is trimmed to
                    // "js/app.js" before the comparison.
                    if (filename.startsWith("/")) {
                        filename = filename.substring(1);
                    }
                    if (filePath.equals(filename)) {
                        decryptContent = parseEncryptDataByUrl(mpKey, url);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }

    /**
     * 获取加密内容
     *
     * @param mpKey
     * @param url
     * @return
     */
    private String getEncryptContent(String mpKey, String url) {
        // Vhost-fallback URLs are routed to the offline manager even for type 1 mini-apps, so this
        // check comes before the type-1 branch.
        String result = "";
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2 || GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            result = GmuOfflinePackManager.getInstance().getEncryptConfigByUrl(url);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
            result = getEncryptMiniConfigByUrl(mpKey, url);
        }
        return result;
    }

    /**
     * 数据解密
     *
     * @param result
     * @param url
     * @param fileData
     * @return
     */
    private String parseEncryptData(String result, String mpKey, String url, String fileData) {
        // Starts as the Base64 input, so if the config JSON fails to parse or the type is unknown,
        // the caller receives the still-encoded data rather than an empty string.
        String decryptContent = fileData;
        try {
            Uri uri = Uri.parse(url);
            String filePath = uri.getPath();
            JSONObject jsonObject = new JSONObject(result);
            String timestamp = jsonObject.optString("timestamp");
            String encryptionAlgorithm = jsonObject.optString("encryptionAlgorithm");
            // The file path passed down also serves as the key of decryptFileCache on the type-1
            // path.
            if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2 || GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                decryptContent = GmuOfflinePackManager.getInstance().getDecryptContentByData(encryptionAlgorithm, timestamp, decryptContent, filePath);
            } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
                decryptContent = getDecryptContentByData(encryptionAlgorithm, timestamp, decryptContent, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptContent;
    }

    /**
     * 数据解密
     *
     * @param mpKey
     * @param url
     * @return
     */
    private String parseEncryptDataByUrl(String mpKey, String url) {
        String decryptContent = "";
        if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 2 || GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            decryptContent = GmuOfflinePackManager.getInstance().getDecryptContentByUrl(url);
        } else if (LmaManager.getInstance(mpKey).getMiniAppPackageType() == 1) {
            decryptContent = getDecryptContent(mpKey, url);
        }
        return decryptContent;
    }

    /**
     * 拦截检测开关
     *
     * @return
     */
    private boolean needMiniPackCheckSafe(String mpKey, String url) {
        // Three gates, all needed: the URL must point into the local stream directory,
        // LMAPackManager's digest flag must be set for this mpKey, and a hash JSON must be stored
        // for this stream id and version.
        if (!url.contains(AppConfig.QII_LOCAL_STREAM_PATH)) {
            return false;
        }
        if (!LMAPackManager.getInstance().getMiniGmuDigest(mpKey)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamPathData(path);
        String streamVersion = streamPathData.getStreamVersion();
        String streamId = streamPathData.getStreamId();
        // Main-package configs are keyed "streamId_version", for example "abc_1.0.2" for stream
        // abc at version 1.0.2.
        String cacheKey = streamId + "_" + streamVersion;
        String encryptJson = LMAPackManager.getInstance().getMiniGmuHashJSON(cacheKey);
        if (TextUtils.isEmpty(encryptJson)) {
            return false;
        }
        return true;
    }

    /**
     * 拦截检测开关
     *
     * @return
     */
    private boolean needSubMiniCheckSafe(String mpKey, String subPackKey, String url) {
        // Same three gates as needMiniPackCheckSafe, except that the hash key uses mpKey and
        // subPackKey instead of the stream id.
        if (!url.contains(AppConfig.QII_LOCAL_STREAM_PATH)) {
            return false;
        }
        if (!LMAPackManager.getInstance().getMiniGmuDigest(mpKey)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamSubPackPathData(path);
        String streamVersion = streamPathData.getStreamVersion();
        // Subpack key example: mpKey "m1", subpack "s2" and version "1.0" give "m1_s2_1.0".
        String cacheKey = mpKey + "_" + subPackKey + "_" + streamVersion;
        String encryptJson = LMAPackManager.getInstance().getMiniGmuHashJSON(cacheKey);
        if (TextUtils.isEmpty(encryptJson)) {
            return false;
        }
        return true;
    }

    /**
     * 检测分包内本地文件安全
     *
     * @param mpKey
     * @param subPackKey
     * @param url
     * @return
     */
    private boolean checkLocalSubMiniFileSafe(String mpKey, String subPackKey, String url) {
        // Decrypts the stored hash JSON, looks up the expected short hash for this file and
        // compares it with the file's own hash; any exception counts as a failure.
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamSubPackPathData(path);
            String streamId = streamPathData.getStreamId();
            String relativeFilePath = streamPathData.getSteamSubRelativeFilePath();
            String streamVersion = streamPathData.getStreamVersion();
            // Must match the key built in needSubMiniCheckSafe, or the hash JSON found there will
            // not be found here.
            String gmuHashJSONCacheKey = mpKey + "_" + subPackKey + "_" + streamVersion;
            String encryptJON = LMAPackManager.getInstance().getMiniGmuHashJSON(gmuHashJSONCacheKey);
            // The decrypt key is the MD5 of the upper-cased stream id plus a fixed suffix, so ids
            // "abc" and "ABC" give the same key.
            String safeKey = MD5Utils.getInstance().getStringMD5(streamId.toUpperCase() + "WELLEBEX"); //对小程序id生成安全Key
            String appId = AppConfig.getAppId();
            // The first 16 characters of the app id's SHA string are the AES vector; if that
            // string is empty the comparison is skipped and the method falls through to true.
            if (!TextUtils.isEmpty(AppConfig.sha(appId))) {
                String subString = AppConfig.sha(appId).substring(0, 16);
                String decryptJSON = EncryptUtils.decryptAES(encryptJON, safeKey, subString);
                String orginHashCode = LMAPackManager.getInstance().getMiniFileHash(relativeFilePath, decryptJSON);
                File file = new File(path);
                String fileHashCode = "";
                if (file.exists()) {
                    String md5String = MD5Utils.getInstance().getProtectFileMD5String(file);
                    // Only the first 7 characters of the file's MD5 string are compared with the
                    // stored value; a missing file keeps fileHashCode at "" and so never matches.
                    fileHashCode = md5String.substring(0, 7);
                }
                // An empty expected hash also fails, so a file missing from the hash list is
                // treated as altered.
                if (!TextUtils.isEmpty(orginHashCode) && orginHashCode.equals(fileHashCode)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 检测本地文件安全
     *
     * @param url
     * @return
     */
    private boolean checkLocalMiniFileSafe(String url) {
        // Main-package version of checkLocalSubMiniFileSafe; it differs only in the path parser
        // and in the "streamId_version" key, which must match needMiniPackCheckSafe.
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamPathData(path);
            String streamId = streamPathData.getStreamId();
            String streamVersion = streamPathData.getStreamVersion();
            String relativeFilePath = streamPathData.getStreamRelativeFilePath();
            String cacheKey = streamId + "_" + streamVersion;
            String encryptJON = LMAPackManager.getInstance().getMiniGmuHashJSON(cacheKey);
            String realKey = streamId.toUpperCase() + "WELLEBEX";
            String safeKey = MD5Utils.getInstance().getStringMD5(realKey); //对小程序id生成安全Key
            String appId = AppConfig.getAppId();
            // If the SHA string is empty, no hash comparison runs and the method returns true at
            // its end.
            if (!TextUtils.isEmpty(AppConfig.sha(appId))) {
                String subString = AppConfig.sha(appId).substring(0, 16);
                String decryptJSON = EncryptUtils.decryptAES(encryptJON, safeKey, subString);
                String orginHashCode = LMAPackManager.getInstance().getMiniFileHash(relativeFilePath, decryptJSON);
                File file = new File(path);
                String fileHashCode = "";
                if (file.exists()) {
                    String md5String = MD5Utils.getInstance().getProtectFileMD5String(file);
                    fileHashCode = md5String.substring(0, 7);
                }
                if (!TextUtils.isEmpty(orginHashCode) && orginHashCode.equals(fileHashCode)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //获取缓存的encryptMiniConfig
    private String getEncryptMiniConfigByUrl(String mpKey, String url) {
        // Returns "" for empty URLs, non-text extensions, paths outside the local stream directory
        // or a cache miss; callers treat "" as not encrypted.
        String cacheConfig = "";
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            boolean isTxt;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // Only html and js are matched case-insensitively; json, css and txt must be lower
            // case, so a ".JSON" file is treated as not encrypted.
            if ("html".equalsIgnoreCase(extension) || "js".equalsIgnoreCase(extension) || "json".equals(extension) || "css".equals(extension) || "txt".equals(extension)) {
                isTxt = true;
            } else {
                isTxt = false;
            }
            if (isTxt) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                // This uses startsWith on the parsed path, while the need-check methods use
                // contains on the whole URL.
                if (!path.startsWith(AppConfig.QII_LOCAL_STREAM_PATH))
                    return "";
                String cacheKey = "";
                // Subpack configs are keyed "streamId_subPackId_version", for example
                // "abc_s1_2.0"; main-package configs use "streamId_version".
                if (checkSubPackResource(mpKey, url)) {
                    GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamSubPackPathData(path);
                    String streamId = streamPathData.getStreamId();
                    String streamVersion = streamPathData.getStreamVersion();
                    String streamSubPackId = streamPathData.getStreamSubPackId();
                    cacheKey = streamId + "_" + streamSubPackId + "_" + streamVersion;
                } else {
                    GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamPathData(path);
                    String streamVersion = streamPathData.getStreamVersion();
                    String streamId = streamPathData.getStreamId();
                    cacheKey = streamId + "_" + streamVersion;
                }
                cacheConfig = LMAPackManager.getInstance().getEncryptMiniConfigCache(cacheKey);
                if (!TextUtils.isEmpty(cacheConfig)) {
                    return cacheConfig;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheConfig;
    }

    //按url解密文件,只取设置了加密算法的数据
    private String getDecryptContent(String mpKey, String url) {
        // Type-1 decryption of a local file: read its config, Base64-encode the file from disk,
        // then decrypt; with an empty config the JSONObject constructor throws, the exception is
        // caught and "" is returned.
        String decryptFileContent = "";
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            Uri uri = Uri.parse(url);
            String filePath = uri.getPath();
            String cacheConfig = getEncryptMiniConfigByUrl(mpKey, url);
            JSONObject jsonObject = new JSONObject(cacheConfig);
            String encryptionAlgorithm = jsonObject.optString("encryptionAlgorithm");
            String timestamp = jsonObject.optString("timestamp");
            // Reads the file at the URL's path directly, so the URL must resolve to a real local
            // path.
            String encryptedFile = Base64Utils.encodeFile(filePath);
            if (!TextUtils.isEmpty(encryptedFile)) {
                decryptFileContent = getDecryptContentByData(encryptionAlgorithm, timestamp, encryptedFile, filePath);
            }
            return decryptFileContent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptFileContent;
    }

    /**
     * Shared decryptor for type 1: derives a key and vector from the config timestamp, decrypts
     * with AES and caches the result by path.
     */
    private String getDecryptContentByData(String encryptionAlgorithm, String timestamp, String encryptedFile, String filePath) {
        String decryptFileContent = "";
        try {
            // Only this algorithm tag is supported; any other value returns "" without decrypting.
            if ("gmu1.0".equals(encryptionAlgorithm)) {
                // The cache ignores the timestamp, so a file replaced at the same path keeps its
                // old decrypted text until the entry is evicted.
                if (!TextUtils.isEmpty(decryptFileCache.get(filePath))) {
                    LogUtils.d("HSL", "读取缓存解密数据" + filePath);
                    decryptFileContent = decryptFileCache.get(filePath);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(timestamp));
                    // The key text is the timestamp, a "/", then the local date and time as
                    // yyyyMMdd+HHmmss with every field zero-padded (month 3 becomes "03");
                    // Calendar.getInstance uses the device time zone, so the derived key depends
                    // on it.
                    String realKey = timestamp + "/" + calendar.get(Calendar.YEAR)
                            + String.format("%02d", (calendar.get(Calendar.MONTH) + 1))
                            + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "+"
                            + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
                            + String.format("%02d", calendar.get(Calendar.MINUTE))
                            + String.format("%02d", calendar.get(Calendar.SECOND));
                    String safeKey = MD5Utils.getInstance().getStringMD5(realKey);
                    // The AES key is the MD5 of that text and the vector is the first 16
                    // characters of its SHA string; if the SHA string is empty nothing is
                    // decrypted or cached and "" is returned.
                    if (!TextUtils.isEmpty(AppConfig.sha(realKey))) {
                        String shaVector = AppConfig.sha(realKey).substring(0, 16);
                        decryptFileContent = EncryptUtils.decryptAES(encryptedFile, safeKey, shaVector);
                        // The result is cached even when decryptAES returns empty, and an empty
                        // entry is not served from the cache, so such files are decrypted again on
                        // every call.
                        decryptFileCache.put(filePath, decryptFileContent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptFileContent;
    }


    /**
     * 启动小程序恢复操作
     *
     * @param mpkey
     * @param interceptListener
     */
    private void recoverSubPack(final String mpkey, final String subPackKey, String url, final IInterceptListener interceptListener) {
        // If a recovery for this mini-app is already running, the request is dropped without
        // storing interceptListener, unlike recoverCorePack.
        if (isRecoverProcessedStart(mpkey)) {
            return;
        }
        // The check and the add take the lock separately, so two threads can both pass the check
        // before either adds the key.
        addRecoverProcess(mpkey);
        // The running mark is cleared on every status, but interceptListener hears only success
        // (status 0).
        LmaManager.getInstance(mpkey).getLmaSubPackManager().downloadSubPack(mpkey, subPackKey, new IInterceptListener() {
            @Override
            public void onComplete(int statusCode, String responseString) {
                deleteRecoverProcess(mpkey);
                if (statusCode == 0 && interceptListener != null) {
                    interceptListener.onComplete(statusCode, responseString);
                }
            }
        });
    }

    /**
     * 启动小程序恢复操作
     *
     * @param mpkey
     */
    private void recoverCorePack(final String mpkey, String url, final IInterceptListener interceptListener) {
        // The URL path is the key under which a waiting listener is stored in callbackMap.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A recovery is already in progress, so the listener is queued and will be called when
        // that recovery succeeds.
        if (isRecoverProcessedStart(mpkey)) {
            callbackMap.put(path, interceptListener);
            return;
        }
        addRecoverProcess(mpkey);
        // Clears the stored version before the update so the forced update below downloads the
        // package again.
        LMALocalCacheUtils.updateLMAVersionCache(mpkey, "");
        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject();
            JSONObject jsonUserInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(mpkey);
            if (jsonUserInfo != null) {
                jsonObject.put("userId", jsonUserInfo.optString("uid"));
                jsonObject.put("userName", jsonUserInfo.optString("nickname"));
            }
            //删除恢复的文件
            GmuUtils.deleteFile(url);
            // Deletes the file at this URL, then starts a forced update with the user's uid and
            // nickname when the core manager has them; the current Activity is passed as the UI
            // context.
            LMAUpdateManager.getInstance().mpUpdateByKey(HybridCore.getInstance().getCurrentActivity(), true, mpkey, jsonObject, new IInterceptListener() {
                @Override
                public void onComplete(int statusCode, String responseString) {
                    // Cleared on every status so a failed download can be retried; on failure,
                    // queued listeners stay in callbackMap until a later recovery succeeds.
                    deleteRecoverProcess(mpkey);
                    if (statusCode == 0) {
                        if (interceptListener != null) {
                            interceptListener.onComplete(statusCode, responseString);
                        }
                        // Queued listeners receive an empty response string, and each is removed
                        // as it is called so it runs once.
                        if (callbackMap != null && callbackMap.size() > 0) {
                            Iterator<Map.Entry<String, IInterceptListener>> iterator = callbackMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, IInterceptListener> next = iterator.next();
                                IInterceptListener listener = next.getValue();
                                listener.onComplete(statusCode, "");
                                iterator.remove();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three helpers lock the same object so that reads and writes of recoverPackSets do not
     * run concurrently.
     */
    private boolean isRecoverProcessedStart(String mpkey) {
        synchronized (LOCK) {
            return recoverPackSets.contains(mpkey);
        }
    }

    private void addRecoverProcess(String mpkey) {
        synchronized (LOCK) {
            recoverPackSets.add(mpkey);
            LogUtils.d("HSLight", "小程序包" + mpkey + " 被加入更新列表");
        }
    }

    private void deleteRecoverProcess(String mpkey) {
        synchronized (LOCK) {
            recoverPackSets.remove(mpkey);
        }
    }

    /**
     * Posting to mainHandler lets this be called from download or interception callbacks off the
     * UI thread.
     */
    public void reCoverCompleteDialog(final String mpkey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null dialog means one is already showing, so further calls add no second
                // dialog until the user confirms.
                if (lmaConfirmDialog == null) {
                    lmaConfirmDialog = new LMAConfirmDialog(HybridCore.getInstance().getCurrentActivity());
                    lmaConfirmDialog.setButtonTextColor("#1578DD");
                    lmaConfirmDialog.show("检测到有资源被篡改，点击“确定”按钮进行恢复", "确定", null, new LMAConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirmClick() {
                            // Cleared before the reload so that a later tamper detection can show
                            // a new dialog.
                            lmaConfirmDialog.dismiss();
                            lmaConfirmDialog = null;
                            LmaManager.getInstance(mpkey).reloadMiniResource(mpkey);
                        }
                    });
                }
            }
        });
    }

    private static class MyHandler extends Handler {
        public MyHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * 分包模式下检测url是否为分包资源
     *
     * @param mpkey
     */
    public boolean checkSubPackResource(String mpkey, String urlStr) {
        // Outside subpack mode every URL counts as main-package, which sends the decrypt paths to
        // the main-package parsers.
        if (LmaManager.getInstance(mpkey).isSubPackMode()) {
            return LmaManager.getInstance(mpkey).getLmaSubPackManager().checkSubPackResource(urlStr);
        }
        return false;
    }

    /**
     * 分包模式下按url获取分包key
     *
     * @param mpkey
     */
    public String getSubPackKeyByUrl(String mpkey, String urlStr) {
        // Returns "" outside subpack mode; otherwise the answer comes from LmaSubPackManager.
        if (LmaManager.getInstance(mpkey).isSubPackMode()) {
            return LmaManager.getInstance(mpkey).getLmaSubPackManager().getSubPackKeyByUrl(urlStr);
        }
        return "";
    }


    /**
     * 同步检测文件是否正常,如果需要恢复则在回调中刷新页面
     *
     * @param mpkey
     * @param filePath
     */
    public void checkLocalFileRightAsyncAndReloadIfError(final String mpkey, String filePath) {
        // Verifies only files that have a hash config; interceptFile then starts recovery only
        // when the hash check fails, and a successful recovery ends in the confirm dialog that
        // reloads resources.
        if (getInstance().needMiniCheckSafe(mpkey, filePath)) {
            getInstance().interceptFile(mpkey, filePath, new IInterceptListener() {
                @Override
                public void onComplete(int statusCode, String responseString) {
                    // Non-zero status codes are ignored, so a failed recovery shows no dialog and
                    // no reload.
                    if (statusCode == 0) {
                        getInstance().reCoverCompleteDialog(mpkey);
                    }
                }
            });
        }
    }

}
