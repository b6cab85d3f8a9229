/*
 * Resolves web resource URLs of offline H5 packages to a local stream directory, bundled assets or
 * a remote fallback URL, and keeps per-package records for integrity checks, decryption and page
 * tracking. A virtual-domain table loaded from shared preferences drives
 * getMatchedUrlFromLocalFiles: it splits a URL into host, resource path and query, then looks for
 * the best version directory. Hash manifests, encryption configs, local versions and page data are
 * kept as "key'value^key'value" strings through MultiProcessDataHelper, and each update reads,
 * changes and rewrites the whole string. storePresetStreamHashJSON has to run before
 * needOfflineCheckSafe and checkLocalOfflineFileSafe, because it writes the digest flag and the
 * encrypted hash manifest that they read. Decryption goes through getEncryptConfigByUrl and then
 * getDecryptContentByData, which keeps recent results in a small in-memory cache.
 */
package com.wellebex.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.bean.OfflinePageData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.MIMEHelper;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton obtained through getInstance. Most lookups read the static virtual-domain table and
 * the static StreamDirectory, so changing either one affects every caller.
 */
public class GmuOfflinePackManager {

    /**
     * Keyed by virtual domain (widgetId plus PackFlag, e.g. "abc.vhost.light.com"); each value is
     * a JSON string with fields such as h5AppId, version, failbackUrl and isSync. The private
     * constructor replaces it with the table stored in shared preferences.
     */
    public static ConcurrentHashMap<String, String> CurrentOfflineWidgetMap = new ConcurrentHashMap<>();  // 离线包虚拟域名与配置信息的映射表

    /**
     * Created on the first getInstance call. Creating it also reloads CurrentOfflineWidgetMap from
     * preferences.
     */
    private static GmuOfflinePackManager mInstance ;

    /**
     * Root under which packages are unpacked as <root>/<widgetId>/<version>/<resource>.
     * isOfflinePack and isLocalOfflinePack test URLs against this text, so reSetStreamDirectory
     * changes what they match.
     */
    private static String StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";  // 离线包解析后路径
    /**
     * Suffix that turns a widgetId into its virtual host name, and the marker isOfflinePack looks
     * for in URLs.
     */
    private static final String  PackFlag = ".vhost.light.com";

    private static final String RECENT_LOCAL_WIDGETS_MAP = "light_offlinepack_r_l_map";
    /**
     * Preference key under which the constructor finds the serialized virtual-domain table.
     */
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    /**
     * MultiProcessDataHelper key for the map from streamId to the "true"/"false" flag that says a
     * hash manifest was stored.
     */
    private static final String OFFLINE_DIGEST_MAP = "offline_digest_map";
    /**
     * MultiProcessDataHelper key for the map from "streamId_version" to the encrypted hash
     * manifest.
     */
    private static final String OFFLINE_HASH_JSON = "offline_hash_json";
    /**
     * MultiProcessDataHelper key for the map from "streamId_version" to the encryption config
     * JSON.
     */
    private static final String OFFLINE_CONFIG_JSON = "offline_config_json";
    private static final String OFFLINE_LOCAL_VERSION_MAP = "offline_local_version_map";  // key=widgetId ， value=local_version
    /**
     * MultiProcessDataHelper key for the map from widgetId to the page record of the page that
     * first opened that package.
     */
    private static final String OFFLINE_PAGE_DATA_MAP = "offline_pageData_map";
    private static final String tag = "jdoe";
    /**
     * Held only in memory. isDisableDiffService reads it only after disableDiffService has set its
     * persisted marker.
     */
    private static boolean disableDiffService = false;
    /**
     * Config object of the "service" GMU, loaded once by isDisableDiffService. It is set to an
     * empty object when no config exists, so the load is not repeated.
     */
    private static JSONObject serviceGmuConfig = null;

    /**
     * Maps a file path to its decrypted content. Every entry counts as 1, so at most 10 files are
     * cached and the least recently used one is evicted first.
     */
    private LruCache<String,String> decryptFileCache;

    private ConcurrentHashMap<String, String> offlinePageMap;

    private GmuOfflinePackManager() {
        // Overwrites the static table on every construction. transStringToMap returns an empty map
        // for a missing preference, so the null check below is only a guard.
        CurrentOfflineWidgetMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP));
        if (CurrentOfflineWidgetMap == null) {
            CurrentOfflineWidgetMap = new ConcurrentHashMap<>();
        }
        decryptFileCache = new LruCache<String, String>(10){
            @Override
            protected int sizeOf(String key, String value) {
                // Counts entries instead of characters, which makes the capacity of 10 mean ten
                // files whatever their size.
                return 1;
            }
        };
    }

    public static GmuOfflinePackManager getInstance(){
        if (mInstance == null) {
            mInstance = new GmuOfflinePackManager();
        }
        return mInstance;
    }


    /**
     * 设置离线包解压路径
     *
     * @param streamDir  离线包解压路径
     */
    public void reSetStreamDirectory(String streamDir) {
        // An empty argument restores the default root rather than leaving an empty prefix, which
        // would make isLocalOfflinePack match every URL.
        if (!TextUtils.isEmpty(streamDir)) {
            StreamDirectory = streamDir;
        } else {
            StreamDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream";
        }
    }

    /**
     * 获取 离线包虚拟域名与配置信息的映射表
     */
    public ConcurrentHashMap<String, String> getCurrentOfflineWidgetMap() {
        return CurrentOfflineWidgetMap;
    }

    /**
     * Replaces the table shared by the static and the instance lookups. Passing null makes
     * checkVisualDomain and isSync return false, and makes getMatchedUrlFromLocalFiles use the
     * unconfigured-package branch.
     */
    public static void setCurrentOfflineWidgetMap(ConcurrentHashMap<String, String> currentOfflineWidgetMap) {
        CurrentOfflineWidgetMap = currentOfflineWidgetMap;
    }

    /**
     * 判断 给定的虚拟域名 是否在 离线包WidgetMap中
     *
     * @param virtualDomain 虚拟域名
     * @return 返回 boolean
     */
    public static boolean checkVisualDomain(String virtualDomain) {
        // The argument must be the full virtual domain, such as "abc.vhost.light.com"; a bare
        // widgetId never matches.
        if (!TextUtils.isEmpty(virtualDomain)
            && CurrentOfflineWidgetMap != null
            && CurrentOfflineWidgetMap.containsKey(virtualDomain)) {
            return true;
        }
        return false;
    }

    /**
     * 获取 离线包的对应的相应信息
     *
     * @param widgetId 应用ID
     * @return 返回 JSONObject
     */
    public JSONObject getOfflineWidgetInfo(String widgetId) {
        // The widgetId is turned into its virtual domain before the lookup. The result is null
        // when the package is not configured or its stored value is not valid JSON.
        if (checkVisualDomain(widgetId + PackFlag)) {
            try {
                return new JSONObject(CurrentOfflineWidgetMap.get(widgetId + PackFlag));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 判断 给定的虚拟域名 对应的错误页面离线包 是否 同步返回
     *
     * @param virtualDomain 虚拟域名
     * @return 返回 boolean
     */
    public static boolean isSync(String virtualDomain) {
        // Reads the isSync flag from the package's stored JSON. A missing domain, missing flag or
        // unparseable value all give false.
        if (!TextUtils.isEmpty(virtualDomain)) {
            try {
                if (CurrentOfflineWidgetMap != null && CurrentOfflineWidgetMap.containsKey(virtualDomain)) {
                    String widgetStr = CurrentOfflineWidgetMap.get(virtualDomain);
                    if (widgetStr != null) {
                        JSONObject widgetJson = new JSONObject(widgetStr);
                        return widgetJson.optBoolean("isSync");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断是否从离线包中取资源
     *
     * @param detectedURL
     * @return 返回 boolean
     */
    public boolean isOfflinePack(String detectedURL) {
        if (!TextUtils.isEmpty(detectedURL)){
            // The test is a plain substring match anywhere in the URL, so both virtual-host URLs
            // and file URLs under the stream root count.
            if (detectedURL.contains(PackFlag) || detectedURL.contains(StreamDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a scheme-less "host/path?query" string. Returns a two-element list, a marker
     * ("useLocal" for a local or asset path, "download" for a remote fallback) followed by the URL
     * to load. Returns null when nothing is found or when any step throws. Example:
     * "abc.vhost.light.com/js/a.js?v=1" gives host "abc.vhost.light.com", path "/js/a.js" and
     * query "?v=1".
     */
    public List<Object> getMatchedUrlFromLocalFiles(String fullURL) {
        try {
            String vhostName = getDomain(fullURL);
            String detectedURL = detectWebResourceURL(fullURL, vhostName);
            // Everything after the last occurrence of the resource path, i.e. the stripped query
            // and fragment, is appended back onto whichever URL is returned.
            String queryParameter = fullURL.substring(fullURL.lastIndexOf(detectedURL) + detectedURL.length());

            // Unconfigured packages, and every package while preview mode is on, ignore the
            // configured version: the highest unpacked version is used, or the bundled assets when
            // nothing is unpacked.
            if (CurrentOfflineWidgetMap == null || !CurrentOfflineWidgetMap.containsKey(vhostName) || GmuManager.getInstance().getPreviewStatus()) {
                // The widgetId is the text before the first dot, so "abc.vhost.light.com" gives
                // "abc".
                String vhost = vhostName.substring(0, vhostName.indexOf("."));
                String localStreamDir = StreamDirectory + "/" + vhost;
                File streamFile = new File(localStreamDir);
                if (streamFile.exists() && streamFile.isDirectory() && streamFile.listFiles() != null && streamFile.listFiles().length > 0) {

                    File[] files = streamFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory();
                        }
                    });
                    // BaseTool.compareVersion returns 1 when its first argument is newer, so the
                    // loop keeps the highest directory name; the example on getStreamVersionById
                    // shows "1.0.0" beating "0.0.5".
                    String localStreamVer = files[0].getName();
                    for (File file : files) {
                        long value = BaseTool.compareVersion(file.getName(), localStreamVer);
                        if (value == 1) {
                            localStreamVer = file.getName();
                        }
                    }
                    String filePath = StreamDirectory + File.separator + vhost + File.separator + localStreamVer + File.separator + detectedURL;
                    File file = new File(filePath);
                    if (file.exists()) {
                        String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                        List<Object> list = new ArrayList<Object>(2);
                        list.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                        list.add( "file://" + StreamDirectory + File.separator + vhost + File.separator + localStreamVer + detectedURL + queryParameter);
                        LogUtils.d(tag, "此wigetID=" + vhost + "version=" + localStreamVer + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                        return list;
                    }
                } else {
                    // Reached only when no unpacked directory exists for the widget. The highest
                    // version folder among the bundled assets is chosen, and its asset path is
                    // returned without checking that the resource itself is in that folder.
                    String[] list = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + vhost));
                    if (list != null && list.length > 0) {
                        String localStreamVer = list[0];
                        for (int i = 0; i < list.length; i++) {
                            long value = BaseTool.compareVersion(list[i], localStreamVer);
                            if (value == 1) {
                                localStreamVer = list[i];
                            }
                        }

                        String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                        List<Object> assetsList = new ArrayList<Object>(2);
                        assetsList.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                        assetsList.add(GmuUtils.constructAssetName("stream/" + vhost) + File.separator + localStreamVer + detectedURL + queryParameter);
                        LogUtils.d(tag, "此wigetID=" + vhost + "version=" + localStreamVer + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                        return assetsList;
                    }
                }
            } else {
                // 读取离线包的配置信息
                String curValue = CurrentOfflineWidgetMap.get(vhostName);
                JSONObject jsonObject = new JSONObject(curValue);
                String h5AppId = jsonObject.optString("h5AppId", "");
                String version = jsonObject.optString("version", "");
                String failbackurl = jsonObject.optString("failbackUrl", "");
                String url = jsonObject.optString("url", "");
                String network = jsonObject.optString("network", "");
                String recentVer = jsonObject.optString("recentVer", "");
                boolean isSync = jsonObject.optBoolean("isSync");//是否同步返回处理容灾

                // Needs the app id, the version and the resource path; if any is empty, the method
                // falls through and returns null.
                if (!(TextUtils.isEmpty(h5AppId)||TextUtils.isEmpty(version)||TextUtils.isEmpty(detectedURL))) {
                    String filePath = StreamDirectory + File.separator + h5AppId + File.separator + version + File.separator + detectedURL;
                    File file = new File(filePath);
                    if (file.exists()) {
                        String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                        List<Object> list = new ArrayList<Object>(2);
                        list.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                        list.add( "file://" + StreamDirectory + File.separator + h5AppId + File.separator + version + detectedURL + queryParameter);
                        LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + version + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                        return list;
                    }

                    //find local is null
                    if (isSync) {
                        // 同步处理容灾问题：仅查找本地文件夹下已有的最高版本进行递补
                        String localStreamDir = StreamDirectory + "/" + h5AppId;
                        File streamFile = new File(localStreamDir);
                        if (streamFile.exists() && streamFile.isDirectory() && streamFile.listFiles() != null && streamFile.listFiles().length > 0) {

                            //递补操作，取本地最高版本
                            File[] files = streamFile.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.isDirectory();
                                }
                            });
                            String localStreamVer = files[0].getName();
                            for (File versionFile : files) {
                                long value = BaseTool.compareVersion(versionFile.getName(), localStreamVer);
                                if (value == 1) {
                                    localStreamVer = versionFile.getName();
                                }
                            }
                            String localPath = StreamDirectory + File.separator + h5AppId + File.separator + localStreamVer + File.separator + detectedURL;
                            File localFile = new File(localPath);
                            if (localFile.exists()) {
                                String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                List<Object> list = new ArrayList<Object>(2);
                                list.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                                list.add( "file://" + StreamDirectory + File.separator + h5AppId + File.separator + localStreamVer + detectedURL + queryParameter);
                                LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + localStreamVer + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                                return list;
                            }
                        }
                    } else {
                        // 异步处理容灾问题   1、从网络请求获取   2、否则，查找本地已有的其他版本   3、否则，查找内置 assets
                        if (NetworkManager.getInstance().isNetworkConnected()) {
                            List<Object> list = new ArrayList<Object>(3);
                            list.add("download");// 标记位,在此函数中为download类型，原文件不存在，，使用failbackURL代替
                            String baseFailbackUrl = failbackurl.substring(0, failbackurl.lastIndexOf("/index.html"));
                            list.add( baseFailbackUrl + detectedURL + queryParameter);
                            LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + version + "detectedURL=" + detectedURL + "对应缓存文件不存在, 返回failbackUrl=" + failbackurl);
                            return list;
                        }
                        //网络无法获取，查询本地的其他版本
                        String localStreamDir = StreamDirectory + "/" + h5AppId;
                        File streamFile = new File(localStreamDir);
                        if (streamFile.exists() && streamFile.isDirectory() && streamFile.listFiles() != null && streamFile.listFiles().length > 0) {
                            File[] files = streamFile.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.isDirectory();
                                }
                            });
                            String localStreamVer = files[0].getName();
                            for (File versionFile : files) {
                                long value = BaseTool.compareVersion(versionFile.getName(), localStreamVer);
                                if (value == 1) {
                                    localStreamVer = versionFile.getName();
                                }
                            }
                            String localPath = StreamDirectory + File.separator + h5AppId + File.separator + localStreamVer + File.separator + detectedURL;
                            File localFile = new File(localPath);
                            if (localFile.exists()) {
                                String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                List<Object> list = new ArrayList<Object>(2);
                                list.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                                list.add( "file://" + StreamDirectory + File.separator + h5AppId + File.separator + localStreamVer + detectedURL + queryParameter);
                                LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + localStreamVer + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                                return list;
                            }
                        } else {
                            String[] list = HybridCore.getInstance().getContext().getAssets().list(GmuUtils.constructAssetName("stream/" + h5AppId));
                            if (list != null && list.length > 0) {
                                String localStreamVer = list[0];
                                for (int i = 0; i < list.length; i++) {
                                    long value = BaseTool.compareVersion(list[i], localStreamVer);
                                    if (value == 1) {
                                        localStreamVer = list[i];
                                    }
                                }

                                String MimeType = MIMEHelper.getInstance().getMimeType(detectedURL);
                                List<Object> assetsList = new ArrayList<Object>(2);
                                assetsList.add("useLocal");// 此为标记位，标识此处返回url为本地已包含url
                                assetsList.add(GmuUtils.constructAssetName("stream/" + h5AppId) + File.separator + localStreamVer + detectedURL + queryParameter);
                                LogUtils.d(tag, "此wigetID=" + h5AppId + "version=" + localStreamVer + " 对应的缓存文件存在，直接使用缓存文件\n  " + "标记:useLocal, detectedURL=" + detectedURL + ",  MimeType=" + MimeType);
                                return assetsList;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取 strURL字段中第一个"/"之前的domain字段
     *
     * @param strURL
     * @return 返回 domain
     */
    public String getDomain(String strURL) {
        // Returns everything before the first "/", e.g. "abc.vhost.light.com/js/a.js" gives
        // "abc.vhost.light.com". A URL with no slash makes substring throw;
        // getMatchedUrlFromLocalFiles catches that.
        if (TextUtils.isEmpty(strURL)) {
            return "";
        }
        return strURL.substring(0, strURL.indexOf("/"));
    }

    /**
     * 获取 strURL 对应离线包的虚拟域名(widgetId + 虚拟域名后缀)
     *
     * @param strURL
     * @return 返回 虚拟域名
     */
    public String getVirtualDomain(String strURL) {
        // Example: "abc.vhost.light.com/x" gives "abc.vhost.light.com". URLs that isOfflinePack
        // rejects give "".
        String vhost = getWidgetId(strURL);
        if (!TextUtils.isEmpty(vhost)){
            return vhost + PackFlag;
        }
        return "";
    }

    /**
     * 获取strURL字段中的widgetId字段
     *
     * @param strURL
     * @return 返回 widgetId
     */
    public String getWidgetId(String strURL) {
        String widgetId = "";
        try {
            if (isOfflinePack(strURL)) {
                String vhostName;
                if (strURL.contains(PackFlag)) {
                    vhostName = strURL.substring(0, strURL.indexOf("."));
                } else {
                    String temp = strURL.substring(strURL.indexOf(StreamDirectory + "/") + (StreamDirectory + "/").length());
                    vhostName = temp.substring(0, temp.indexOf("/"));
                }
                widgetId = vhostName;
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return widgetId;
    }

    /**
     * 去掉url中的查询参数与锚点，截取vhostName之后的资源路径
     *
     * @param strURL
     * @param vhostName
     * @return 返回 detectedURL
     */
    public String detectWebResourceURL(String strURL, String vhostName) {
        // Cuts the URL at the earlier of "?" and "#", then takes the text after the first
        // occurrence of the host. Example: "abc.vhost.light.com/a/b.js?v=1#t" gives "/a/b.js".
        // String.split treats the host as a regular expression, so each dot matches any character.
        // A URL without the host throws ArrayIndexOutOfBounds.
        if (TextUtils.isEmpty(strURL)) {
            return null;
        }
        LogUtils.d(tag, "对原始url=" + strURL + "进行探测" );
        if (strURL.contains("?") || strURL.contains("#")) {
            int queryCharIndex = strURL.indexOf("?");
            int hashCharIndex = strURL.indexOf("#");
            // Case trace: both present, take the smaller index; only "#" present, take its index;
            // only "?" present, keep its index. The 0 fallback cannot be reached, because the
            // enclosing check guarantees at least one of the two characters.
            int min = queryCharIndex;
            if (queryCharIndex != -1 && hashCharIndex != -1){
                min = Math.min(queryCharIndex,hashCharIndex);
            }else if (queryCharIndex == -1){
                min = (hashCharIndex != -1 ? hashCharIndex : 0);
            }
            strURL = strURL.substring(0,min);
        }
        String detectedURL = strURL.split(vhostName)[1];

        LogUtils.d(tag, "对原始url探测后得到的探测url=" + detectedURL);
        return detectedURL;
    }

    /**
     * 把Map转换为String类型
     *
     * @param inputMap map
     * @return 返回 result, string
     */
    public static String transMapToString(Map inputMap) {
        // Writes entries as key'value joined by "^", e.g. {a=1,b=2} gives "a'1^b'2" in iteration
        // order. A null value is written as empty. Keys and values must not contain "'" or "^", or
        // transStringToMap will split them wrongly.
        StringBuffer sbf = new StringBuffer();
        Iterator iterator = inputMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            sbf.append(next.getKey().toString());
            sbf.append("'");
            sbf.append(next.getValue()==null?"":next.getValue().toString());
            sbf.append(iterator.hasNext()?"^":"");
        }
        return sbf.toString();
    }

    /**
     *
     * 把String类型转换为Map
     * @param inputString 需要转换的string
     * @return  转换的Map
     */
    public static ConcurrentHashMap transStringToMap(String inputString) {
        // Reverses transMapToString into a new map. An entry with an empty value ("a'") has no
        // second token, so it is dropped. Null or empty input gives an empty map, never null.
        ConcurrentHashMap resultMap = new ConcurrentHashMap();
        if (TextUtils.isEmpty(inputString)){
            return resultMap;
        }
        StringTokenizer sft = new StringTokenizer(inputString, "^");
        String container = null;
        while (sft.hasMoreTokens()) {
            container = sft.nextToken();
            StringTokenizer sft2 = new StringTokenizer(container, "'");
            String key = sft2.nextToken();
            if (key == null || key.length() == 0) {
                continue;
            }
            if (sft2.hasMoreTokens()) {
                String value = sft2.nextToken();
                resultMap.put(key, value);
            }
        }
        return resultMap;
    }

    /**
     * Compares dot-separated numeric versions and returns 1, 0 or -1. Extra trailing zero parts
     * are ignored, so "1.2" equals "1.2.0", and parts compare as numbers, so "1.10" beats "1.9".
     * Any part that is not a number throws NumberFormatException.
     */
    public static int compareVersion(String ver1, String ver2) {
        if (ver1.equals(ver2)) {
            return 0;
        } else {
            String[] ver1s = ver1.split("\\.");
            String[] ver2s = ver2.split("\\.");
            int i;
            int minLen = Math.min(ver1s.length, ver2s.length);
            int diff = 0;
            for (i = 0; i < minLen
                    && (diff = Integer.parseInt(ver1s[i]) - Integer.parseInt(ver2s[i])) == 0; ++i) {
            }
            if (diff != 0) {
                return (diff > 0 ? 1 : -1);
            } else {
                for (int j = i; j < ver1s.length; ++j) {
                    if (Integer.parseInt(ver1s[j]) > 0) {
                        return 1;
                    }
                }
                for (int j = i; j < ver2s.length; ++j) {
                    if (Integer.parseInt(ver2s[j]) > 0) {
                        return -1;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * 将集合转换成 字符串
     * @param list
     * @return
     */
    public static String listToString(List<String> list) {
        // Joins with commas and no spaces: ["a","b"] gives "a,b", and an empty list gives "".
        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String string : list) {
            if (first) {
                first = false;
            } else {
                result.append(",");
            }
            result.append(string);
        }
        return result.toString();
    }


    /**
     * Stores the flag in memory and persists only a marker saying the call happened. From then on
     * the marker makes isDisableDiffService use the in-memory flag, which starts out false in a
     * new process.
     */
    public static void disableDiffService(boolean isDisabledDiff){
        disableDiffService = isDisabledDiff;
        SharedPreferencesManager.setPreferenceValue("disableDiffServiceCalled","true");
    }

    /**
     * Once disableDiffService has been called, its flag is used. Otherwise the
     * "disableDiffService" value is read from the "service" GMU config, loaded once and cached.
     * Any value that is not a Boolean counts as false.
     */
    public static boolean isDisableDiffService(){
        if("true".equals(SharedPreferencesManager.getStringPreferenceSaveValue("disableDiffServiceCalled"))){
            return disableDiffService;
        }else{
            if(serviceGmuConfig == null){
                JSONObject json = null;
                try {
                    json = GmuManager.getInstance().loadGmuConfig("service");
                    if(json!=null && json.has("config")){
                        serviceGmuConfig = json.getJSONObject("config");
                        if(serviceGmuConfig.opt("disableDiffService") instanceof Boolean){
                            return serviceGmuConfig.optBoolean("disableDiffService",false);
                        }else{
                            return false;
                        }
                    }else{
                        // Caching an empty object when no config exists means later calls take the
                        // cached branch and return false without reloading.
                        serviceGmuConfig = new JSONObject();
                    }
                } catch (JSONException e) {
                    LogUtils.e("exception",e.getMessage());
                }

                return false;

             }else{
                if( serviceGmuConfig.opt("disableDiffService") instanceof Boolean){
                    return serviceGmuConfig.optBoolean("disableDiffService",false);
                }else{
                    return false;
                }
            }
        }
    }


    /**
     * Read-modify-write of the whole serialized map, done with GmuUtils' serializer rather than
     * this class's. Records whether a hash manifest is stored for a stream id.
     */
    public void updateOfflineGmuDigest( String key,String value){
        String offlineGmuDigestStr = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        Map<String, String> offlineGmuDigestMap;
        if (!TextUtils.isEmpty(offlineGmuDigestStr)) {
            offlineGmuDigestMap = GmuUtils.transStringToMap(offlineGmuDigestStr);
        } else {
            offlineGmuDigestMap = new HashMap<String, String>(1);
        }
        offlineGmuDigestMap.put(key, value);
        MultiProcessDataHelper.getInstance().set(OFFLINE_DIGEST_MAP, GmuUtils.transMapToString(offlineGmuDigestMap));
    }

    /**
     * True only when the stored value parses as "true" (case-insensitive). A missing map or key
     * gives false.
     */
    public boolean getOfflineGmuDigest(String key){
        String offlineGmuDigestStr = MultiProcessDataHelper.getInstance().get(OFFLINE_DIGEST_MAP);
        boolean value = false;
        if (!TextUtils.isEmpty(offlineGmuDigestStr)) {
            Object obj = GmuUtils.transStringToMap(offlineGmuDigestStr).get(key);
            if (obj!=null){
                value = Boolean.parseBoolean(obj.toString());
            }
        }
        return value;
    }

    /**
     * Stores the encrypted hash manifest under "streamId_version" by rewriting the whole
     * serialized map.
     */
    public void updateOfflineGmuHashJSON(String key,String value){
        String offlineGmuHashJSONStr = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        Map<String, String> offlineGmuHashJSONMap;
        if (!TextUtils.isEmpty(offlineGmuHashJSONStr)) {
            offlineGmuHashJSONMap = GmuUtils.transStringToMap(offlineGmuHashJSONStr);
        } else {
            offlineGmuHashJSONMap = new HashMap<String, String>(1);
        }
        offlineGmuHashJSONMap.put(key, value);
        MultiProcessDataHelper.getInstance().set(OFFLINE_HASH_JSON, GmuUtils.transMapToString(offlineGmuHashJSONMap));
    }

    /**
     * Returns "" when nothing is stored for the key.
     */
    public String getOfflineGmuHashJSON(String key){
        String offlineGmuHashJSONStr = MultiProcessDataHelper.getInstance().get(OFFLINE_HASH_JSON);
        String value = "";
        if (!TextUtils.isEmpty(offlineGmuHashJSONStr)) {
            Object obj = GmuUtils.transStringToMap(offlineGmuHashJSONStr).get(key);
            if (obj!=null){
                value = obj.toString();
            }
        }
        return value;
    }

    /**
     * Stores the encryption config JSON under "streamId_version"; getEncryptConfigByUrl also
     * stores "" here when its remote fetch yields no JSON object.
     */
    public void updateOfflineGmuConfigJSON(String key,String value){
        String offlineGmuConfigJSONStr = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        Map<String, String> offlineGmuConfigJSONMap;
        if (!TextUtils.isEmpty(offlineGmuConfigJSONStr)) {
            offlineGmuConfigJSONMap = GmuUtils.transStringToMap(offlineGmuConfigJSONStr);
        } else {
            offlineGmuConfigJSONMap = new HashMap<String, String>(1);
        }
        offlineGmuConfigJSONMap.put(key, value);
        MultiProcessDataHelper.getInstance().set(OFFLINE_CONFIG_JSON, GmuUtils.transMapToString(offlineGmuConfigJSONMap));
    }

    /**
     * Returns "" when nothing is stored; getEncryptConfigByUrl treats that as a cache miss.
     */
    public String getOfflineGmuConfigJSON(String key){
        String offlineGmuConfigJSONStr = MultiProcessDataHelper.getInstance().get(OFFLINE_CONFIG_JSON);
        String value = "";
        if (!TextUtils.isEmpty(offlineGmuConfigJSONStr)) {
            Object obj = GmuUtils.transStringToMap(offlineGmuConfigJSONStr).get(key);
            if (obj!=null){
                value = obj.toString();
            }
        }
        return value;
    }

    /**
     * Follows the path segments down the nested manifest JSON and keeps the last string value
     * found. Example: "/js/a.js" with {"js":{"a.js":"1a2b3c4"}} gives "1a2b3c4". A segment missing
     * from the current level is skipped, and the search stays at that level. Empty manifest text
     * gives "".
     */
    public String getOfflineFileHash(String url,String stringPreferenceSaveValue) throws JSONException {
        if (TextUtils.isEmpty(stringPreferenceSaveValue)) {
            return "";
        }
        JSONObject DigestsJson = new JSONObject(stringPreferenceSaveValue);

        String filePath = (url.startsWith("/") ? url.substring(1) : url);
        String hashValue = "";
        String fileName = "";
        String[] split = filePath.split("/");
        for (int i = 0; i < split.length; i++) {
            fileName  = split[i];
            if (DigestsJson.has(fileName)) {
                Object fileObj = DigestsJson.get(fileName);
                if (fileObj instanceof String) {
                    hashValue = DigestsJson.getString(fileName);
                } else if (fileObj instanceof JSONObject) {
                    DigestsJson = DigestsJson.optJSONObject(fileName);
                }
            }
        }
        return hashValue;
    }

    /**
     * Decrypts the stored manifest for this stream version with the MD5 of the upper-cased stream
     * id plus salt and the first 16 characters of sha(appId). It then requires the first 7
     * characters of the local file's MD5 to equal the manifest entry. Returns true when sha(appId)
     * is empty. Returns false for a missing file, a missing entry or any exception.
     */
    public boolean checkLocalOfflineFileSafe(String url) {
        try {
            String path = Uri.parse(url).getPath();
            GmuStreamPathData gmuStreamPathData = GmuStreamPathData.generateStreamPathData(path);
            String streamId = gmuStreamPathData.getStreamId();
            String streamVersion = gmuStreamPathData.getStreamVersion();
            String streamRelativeFilePath = gmuStreamPathData.getStreamRelativeFilePath();
            String offlineGmuHashJSON = GmuOfflinePackManager.getInstance().getOfflineGmuHashJSON(streamId + "_" + streamVersion);
            String STREAM_ENCRYPTION_KEY = MD5Utils.getInstance().getStringMD5(streamId.toUpperCase() + "STREAM_KEY_SALT");
            String appId = AppConfig.getAppId();
            // 兼容如果挂载的appid无法找到相应app的逻辑
            if (TextUtils.isEmpty(AppConfig.sha(appId))) {
                return true;
            }
            String decryptHashJSON = EncryptUtils.decryptAES(offlineGmuHashJSON, STREAM_ENCRYPTION_KEY, AppConfig.sha(appId).substring(0, 16));
            String offlineFileHash = GmuOfflinePackManager.getInstance().getOfflineFileHash(streamRelativeFilePath, decryptHashJSON);
            File localFile = new File(path);
            String localFileHash = "";
            if (localFile.exists()) {
                localFileHash = MD5Utils.getInstance().getProtectFileMD5String(localFile).substring(0, 7);
            }
            return !TextUtils.isEmpty(offlineFileHash) && offlineFileHash.equals(localFileHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断url对应的文件是否需要进行{@link #checkLocalOfflineFileSafe(String)}文件完整性校验
     * @param url
     * @return
     */
    public boolean needOfflineCheckSafe(String url) {
        // A check is needed only for offline-pack URLs whose stream id carries the digest flag and
        // whose exact version has a stored hash manifest; storePresetStreamHashJSON records both.
        if (!isOfflinePack(url)){
            return false;
        }
        GmuStreamPathData gmuStreamPathData = GmuStreamPathData.generateStreamPathData(Uri.parse(url).getPath());
        String streamId = gmuStreamPathData.getStreamId();
        String streamKey = streamId + "_" + gmuStreamPathData.getStreamVersion();
        return getOfflineGmuDigest(streamId) && !TextUtils.isEmpty(getOfflineGmuHashJSON(streamKey));
    }

    /**
     * 获取加密策略，且缓存该加密策略
     * @param url
     * @return
     */
    public String getEncryptConfigByUrl(String url) {
        // Only html and js (case-insensitive) and lowercase json, css and txt can be encrypted;
        // other types return "". The result is cached per "streamId_version". Only fallback URLs
        // fetch "gmu-config-manifest.json" from the fallback directory when nothing is cached.
        // Non-fallback cache misses return "" and are not cached.
        String result = "";
        // Starts as "" and is later set to the cached or fetched text, so the catch block can
        // return the last value read instead of nothing.
        String preModelConfig = result;
        String streamKey;
        try {
            if (TextUtils.isEmpty(url)) {
                return result;
            }
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!("html".equalsIgnoreCase(fileExtensionFromUrl)
                    || "js".equalsIgnoreCase(fileExtensionFromUrl)
                    || "json".equals(fileExtensionFromUrl)
                    || "css".equals(fileExtensionFromUrl)
                    || "txt".equals(fileExtensionFromUrl))) {
                return result;
            }
            if (!GmuOfflinePackManager.getInstance().isOfflinePack(url) && !checkVhostFallbackUrl(url)) {
                return result;
            }
            GmuStreamPathData streamPathData = getStreamPathData(url);
            String streamId = streamPathData.getStreamId();
            streamKey = streamId + "_" + streamPathData.getStreamVersion();
            preModelConfig = getEncryptConfigCache(streamKey);
            if (!TextUtils.isEmpty(preModelConfig)) {
                return preModelConfig;
            }
            if (!checkVhostFallbackUrl(url)) {
                return preModelConfig;
            }
            JSONObject widgetInfo = getInstance().getOfflineWidgetInfo(streamId);
            String failbackUrl = widgetInfo.optString("failbackUrl");
            String baseFailbackUrl = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1);
            preModelConfig = GmuUtils.getString(ResourceReCoverUtil.getRemoteUrlResource(baseFailbackUrl + "gmu-config-manifest.json"));
            JSONTokener jsonTokener = new JSONTokener(preModelConfig);
            Object json = jsonTokener.nextValue();
            // Only text that parses to a JSON object becomes the result; anything else is cached
            // as "" and returned as "".
            if (json instanceof JSONObject) {
                result = preModelConfig;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 返回最近一次读取到的配置内容
            return preModelConfig;
        }
        try {
            updateEncryptConfigCache(streamKey,result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 缓存加密策略配置
     * @param key
     * @param value
     */
    private void updateEncryptConfigCache(String key, String value) {
        // Routes through the shared config-JSON map, so cached configs are visible in every
        // process that uses MultiProcessDataHelper.
        updateOfflineGmuConfigJSON(key, value);
    }

    /**
     * 读取缓存的加密策略
     * @param key
     * @return
     */
    private String getEncryptConfigCache(String key) {
        return getOfflineGmuConfigJSON(key);
    }

    /**
     * 根据资源url获取文件的解密内容
     * @param url 资源url
     * @return 已解密文件内容
     */
    public String getDecryptContentByUrl(String url) {
        // Gets algorithm and timestamp from the encryption config. It then Base64-encodes the raw
        // bytes, fetched from the fallback directory for fallback URLs or read from the local path
        // otherwise, and hands them to getDecryptContentByData. An empty config makes the
        // JSONObject constructor throw, so the result is "".
        String result = "";
        try {
            if(TextUtils.isEmpty(url)){
                return result;
            }
            String filePath = Uri.parse(url).getPath();
            GmuStreamPathData streamPathData = getStreamPathData(url);
            String streamRelativeFilePath = streamPathData.getStreamRelativeFilePath();
            String encryptConfigByUrl = getEncryptConfigByUrl(url);
            String data = "";
            JSONObject jsonObject = new JSONObject(encryptConfigByUrl);
            String algorithm = jsonObject.optString("encryptionAlgorithm");
            String timestamp = jsonObject.optString("timestamp");
            if(checkVhostFallbackUrl(url)) {
                JSONObject widgetInfo = getInstance().getOfflineWidgetInfo(streamPathData.getStreamId());
                String failbackUrl = widgetInfo.optString("failbackUrl");
                String baseFailbackUrl = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1);
                byte[] byteFromResponse = GmuUtils.readStreamByte(ResourceReCoverUtil.getRemoteUrlResource(baseFailbackUrl + streamRelativeFilePath));
                data = Base64Utils.encode(byteFromResponse);
            }else{
                data = Base64Utils.encodeFile(filePath);
            }
            if (!TextUtils.isEmpty(data)) {
                result = getDecryptContentByData(algorithm , timestamp , data , filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only "gmu1.0" is handled; any other algorithm gives "". A cached entry for filePath is
     * returned without looking at the timestamp or data passed in, so a path's content is fixed
     * until the entry is evicted.
     */
    public String getDecryptContentByData(String algorithm, String timestamp, String originalFileData, String filePath) {
        String result = "";
        try {
            if ("gmu1.0".equals(algorithm)) {
                if(!TextUtils.isEmpty(decryptFileCache.get(filePath))){
                    return decryptFileCache.get(filePath);
                }

                // 由 "时间戳/yyyyMMdd+HHmmss" 组成的字符串，取其MD5值及SHA值前16位进行AES解密
                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance uses the device's default time zone, so the derived string
                // depends on it. Example: timestamp "0" in UTC gives "0/19700101+000000".
                calendar.setTimeInMillis(Long.parseLong(timestamp));
                String yyyyMMddHHmmss = timestamp + "/" + String.valueOf(calendar.get(Calendar.YEAR))
                        + String.format("%02d", (calendar.get(Calendar.MONTH) + 1))
                        + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
                        + "+" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
                        + String.format("%02d", calendar.get(Calendar.MINUTE))
                        + String.format("%02d", (calendar.get(Calendar.SECOND)));
                String s = MD5Utils.getInstance().getStringMD5(yyyyMMddHHmmss);
                String STREAM_ENCRYPTION_KEY = "";
                // The MD5 of the derived string is the second argument and the first 16 characters
                // of its sha the third. When sha returns empty, nothing is decrypted or cached and
                // "" is returned.
                if (!TextUtils.isEmpty(AppConfig.sha(yyyyMMddHHmmss))) {
                    STREAM_ENCRYPTION_KEY = AppConfig.sha(yyyyMMddHHmmss).substring(0, 16);
                    result = EncryptUtils.decryptAES(originalFileData, s, STREAM_ENCRYPTION_KEY);
                    decryptFileCache.put(filePath,result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 解析URL，得到streamDataPath数据
     * @param url
     * @return
     */
    public GmuStreamPathData getStreamPathData(String url) {
        // Fallback URLs and normal stream URLs use different path layouts, so the parser is chosen
        // by checkVhostFallbackUrl; an empty URL gives an empty path-data object.
        if (TextUtils.isEmpty(url)){
            return new GmuStreamPathData();
        }
        String path = Uri.parse(url).getPath();
        return checkVhostFallbackUrl(url)?
                GmuStreamPathData.generateStreamFallbackPathData(path):
                GmuStreamPathData.generateStreamPathData(path);
    }

    /**
     * 获取远程资源的同步请求结果:当资源获取成功，将文件流缓存到{@param filePath}下
     * @param fileDownloadUrl 资源远程路径
     * @param filePath        返回资源缓存的本地路径
     * @return 资源缓存的本地路径
     */
    private String getFallbackFileSync(String fileDownloadUrl, String filePath){
        // Returns whatever ResourceReCoverUtil reports as the cached local path for the download.
        return ResourceReCoverUtil.reCoverFileSync(fileDownloadUrl,filePath);
    }

    /**
     * 获取远程资源的异步请求结果
     * @param fileDownloadUrl 资源远程路径
     * @param filePath        本地待缓存的路径
     */
    private void getFallbackFileAsync(String fileDownloadUrl, String filePath, IInterceptListener interceptListener){
        ResourceReCoverUtil.reCoverFileAsync(fileDownloadUrl,filePath,interceptListener);
    }
    
    /**
    * 离线容灾处理：离线容灾的预加载和图片容错方案都是采用容灾地址进行远程获取的
    * 此API功能：获取网络数据，缓存到本地。并返回本地存储路径
    * @param fullURL 原url
    * @return 本地主机形式文件
    */
    public String reCoverOfflineSync(String fullURL){
        // The URL's own path is the local cache target, and the download source is the same
        // relative file under the fallback directory. When the widget or its failbackUrl is
        // missing, the source is "".
        String filePath = Uri.parse(fullURL).getPath();
        String fallbackUrl = getFallbackDownloadUrl(fullURL);
        return getFallbackFileSync(fallbackUrl,filePath);
    }

    /**
     * 离线容灾处理：离线容灾的预加载和图片容错方案都是采用容灾地址进行远程获取的
     * 此API功能：获取网络数据，缓存到本地。返回异步状态
     * @param fullURL 原url
     * @param asyncReturnHandler
     */
    public void reCoverOfflineAsync(String fullURL,IInterceptListener asyncReturnHandler){
        // Same source and target as reCoverOfflineSync; the result goes to the given listener
        // instead of being returned.
        String filePath = Uri.parse(fullURL).getPath();
        String fallbackUrl = getFallbackDownloadUrl(fullURL);
        getFallbackFileAsync(fallbackUrl,filePath,asyncReturnHandler);
    }

    //计算下载路径
    private String getFallbackDownloadUrl(String url) {
        GmuStreamPathData streamPathData = GmuStreamPathData.generateStreamPathData(Uri.parse(url).getPath());
        JSONObject widgetInfo = getInstance().getOfflineWidgetInfo(streamPathData.getStreamId());
        if (widgetInfo == null){
            return "";
        }
        String failbackUrl = widgetInfo.optString("failbackUrl");
        if (TextUtils.isEmpty(failbackUrl)){
            return "";
        }
        String baseFailbackUrl = failbackUrl.substring(0, failbackUrl.lastIndexOf("/") + 1);
        return baseFailbackUrl + streamPathData.getStreamRelativeFilePath();
    }


    /**
     * 是否为资源容灾URL。
     * 配置容灾环境离线包域名，当URL为域名对应的离线包中的地址，返回true。
     *
     * @param url 容灾URL
     * @return 当URL为配置好的容灾离线包域名，返回true；否则返回false
     */
    public boolean checkVhostFallbackUrl(String url) {
        // Accepts only URLs with no scheme or an http/https scheme. Either of the two fixed host
        // names qualifies outright. Otherwise the path must contain "fallback" followed by at
        // least four more segments. Example: "/x/fallback/abc/1.0/js/a.js" splits into five parts
        // from "fallback", so it is true.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        boolean isSchemeEmpty = TextUtils.isEmpty(scheme) || "http".equals(scheme) || "https".equals(scheme);
        if (!isSchemeEmpty) {
            return false;
        }

        boolean isVhostName2 = !TextUtils.isEmpty(host) && ("recover-one.example".equals(host) || "recover-two.example".equals(host));
        if (isVhostName2) {
            return true;
        }

        int index = path.indexOf("fallback");
        if (index != -1) {
            String[] streamUrlPath = path.substring(index).split("/");
            return "fallback".equals(streamUrlPath[0]) && streamUrlPath.length >= 5;
        }
        return false;
    }

    /**
     *  从预置目录读取离线包，并缓存其 hash 清单(加密后)与加密配置清单
     * @param context
     */
    public void storePresetStreamHashJSON(Context context) {
        // For each preset stream id, takes only its highest version directory and records it as
        // the local version. It then stores that version's encrypted hash manifest, setting the
        // digest flag, and its config manifest. The root is joined directly to the stream id, so
        // QII_LOCAL_STREAM_PATH must end with a separator.
        String localStreamDir = AppConfig.QII_LOCAL_STREAM_PATH;
        File streamFile = new File(localStreamDir);
        if (streamFile.exists() && streamFile.isDirectory() && streamFile.listFiles() != null && streamFile.listFiles().length > 0) {

            File[] files = streamFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            for (File streamIdFile : files){
                String streamId = streamIdFile.getName();
                // A stream id with no version directories yields null here, so the path ends in
                // "null", lists nothing and is skipped.
                String streamVersion = getStreamVersionById(localStreamDir, streamId);
                File presetStreamFile = new File(localStreamDir + streamId + "/" + streamVersion);
                File[] presetModelFiles = presetStreamFile.listFiles();
                if (presetModelFiles != null && presetModelFiles.length > 0){
                    updateOfflineLocalVersionMap(streamId, streamVersion);
                    for (File infoFile : presetModelFiles) {
                        if (infoFile.isFile() && infoFile.getName().equals("gmu-hash-manifest.json")){
                            storeFileManifestJSON(context,infoFile,streamId,streamVersion);
                            updateOfflineGmuDigest(streamId, "true");
                        }else if (infoFile.isFile() && "gmu-config-manifest.json".equals(infoFile.getName())){
                            storeFileManifestJSON(context,infoFile,streamId,streamVersion);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the highest version directory name under the stream id, or null when there is none
     * or the directory cannot be listed.
     */
    private String getStreamVersionById(String localStreamDir, String streamId) {
        File[] files = new File (localStreamDir + streamId).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        String localStreamVer = null;
        if (files!=null &&  files.length > 0) {
            localStreamVer = files[0].getName();
            for (File file : files) {
                long value = BaseTool.compareVersion(file.getName(), localStreamVer);
                if (value == 1) {//1=0.0.4-->0.0.5|1.0.0-->0.0.5|1.1.0-->1.0.0
                    localStreamVer = file.getName();
                }
            }
        }
        return localStreamVer;
    }


    /**
     * 从预置库中读取 hash 清单(加密后)或加密配置清单，并记录到 MultiProcessDataHelper 中
     *
     * @param context
     * @param hashFile
     * @param streamId
     * @param streamVersion
     */
    private void storeFileManifestJSON(Context context,File hashFile,String streamId,String streamVersion){
        // The hash manifest is stored AES-encrypted with the same key material that
        // checkLocalOfflineFileSafe uses to decrypt it; when sha(appId) is empty, "" is stored,
        // which makes needOfflineCheckSafe return false. The config manifest is stored as-is only
        // if it is non-empty and parses to a JSON object.
        try {
            String filePath = hashFile.getCanonicalPath();
            String streamByte = GmuUtils.readFileFromStorage(context, filePath);
            if ("gmu-hash-manifest.json".equals(hashFile.getName())){
                String streamCode = streamId.toUpperCase();
                String STREAM_ENCRYPTION_KEY = MD5Utils.getInstance().getStringMD5(streamCode + "STREAM_KEY_SALT");
                String str = "";
                String encryptJSON = "";
                String appId = AppConfig.getAppId();
                // 兼容如果挂载的appid无法找到相应app的逻辑
                if (!TextUtils.isEmpty(AppConfig.sha(appId))) {
                    str = AppConfig.sha(appId).substring(0, 16);
                    encryptJSON = EncryptUtils.encryptAES(streamByte, STREAM_ENCRYPTION_KEY, str);
                }
                updateOfflineGmuHashJSON(streamId + "_" + streamVersion, encryptJSON);
            }else if("gmu-config-manifest.json".equals(hashFile.getName())){
                JSONTokener jsonTokener = new JSONTokener(streamByte);
                Object json = jsonTokener.nextValue();
                if (TextUtils.isEmpty(streamByte) || !(json instanceof JSONObject)){
                    return;
                }
                updateOfflineGmuConfigJSON(streamId + "_" + streamVersion,streamByte);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike storePresetStreamHashJSON, this visits every version directory of every stream id and
     * creates a check file wherever GmuUtils reports the folder as incomplete.
     */
    public void fillFolderIntegrity(){
        String localStreamDir = AppConfig.QII_LOCAL_STREAM_PATH;
        File streamFile = new File(localStreamDir);
        if (streamFile.exists() && streamFile.isDirectory() && streamFile.listFiles() != null && streamFile.listFiles().length > 0) {
            // An empty stream id lists the root itself, giving the stream-id directories.
            File[] files = getStreamFileList(localStreamDir, "");

            for (File streamIdFile : files){
                String streamId = streamIdFile.getName();
                File[] streamVersionList = getStreamFileList(localStreamDir, streamId);
                for (File streamVersionFile : streamVersionList){
                    String streamVersion = streamVersionFile.getName();
                    boolean checkFolderIntegrity = GmuUtils.checkFolderIntegrity(streamId, streamVersion);
                    if(!checkFolderIntegrity){
                        GmuUtils.createFolderCheckFile(streamId, streamVersion);
                    }
                }
            }
        }
    }

    /**
     * Directories only. Returns null when the path is not a listable directory.
     */
    private File[] getStreamFileList(String localStreamDir, String streamId) {
        File[] files = new File (localStreamDir + streamId).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        return files;
    }


    /**
     * 校验本地离线资源目录和文件是否存在
     *
     * @param normalUrl
     * @return 本地文件是否存在
     */
    public boolean checkLocalFileDirExists(String normalUrl) {
        // Only URLs under the local stream root are checked; all others count as present. When the
        // stream's version directory is gone, the folder is deleted through GmuUtils and false is
        // returned so the caller can fall back.
        boolean checkResult = true;
        if (getInstance().isLocalOfflinePack(normalUrl)){
            GmuStreamPathData streamPathData = getInstance().getStreamPathData(normalUrl);
            String filePath = AppConfig.QII_LOCAL_STREAM_PATH +
                    streamPathData.getStreamId() + File.separator +
                    streamPathData.getStreamVersion();

            File localFile = new File(filePath);
            if (!localFile.exists()) {
                LogUtils.d("HSLight","本地文件:" + localFile.getAbsolutePath() + "被删除，需要进行兜底");
                GmuUtils.deleteFolder(filePath);
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * Narrower than isOfflinePack: it matches unpacked-file URLs only, not virtual-host URLs.
     */
    public boolean isLocalOfflinePack(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.contains(StreamDirectory);
        }
        return false;
    }


    /**
     * 获取当前离线包的本地版本
     * @param streamId
     * @return
     */
    public String getOfflineLocalVersion(String streamId){
        // Returns null when the map is missing or has no entry for the stream id.
        String offlineLocalVersionMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_LOCAL_VERSION_MAP);
        ConcurrentHashMap<String, String> offlineLocalVersionMap = transStringToMap(offlineLocalVersionMapStr);
        if (!TextUtils.isEmpty(offlineLocalVersionMapStr)) {
            Object obj = offlineLocalVersionMap.get(streamId);
            if (obj!=null){
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Always returns a map, empty when nothing is stored.
     */
    public Map<String,String> getOfflineLocalVersionMap(){
        String offlineLocalVersionMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_LOCAL_VERSION_MAP);
        ConcurrentHashMap<String, String> offlineLocalVersionMap = transStringToMap(offlineLocalVersionMapStr);
        return offlineLocalVersionMap;
    }

    /**
     * Rewrites the whole serialized map with one entry added or replaced;
     * storePresetStreamHashJSON calls it with the highest preset version.
     */
    public void updateOfflineLocalVersionMap(String streamId, String streamVersion){
        ConcurrentHashMap<String, String> offlineLocalVersionMap = null;
        String offlineLocalVersionMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_LOCAL_VERSION_MAP);
        if (!TextUtils.isEmpty(offlineLocalVersionMapStr)) {
            offlineLocalVersionMap = transStringToMap(offlineLocalVersionMapStr);
        }else {
            offlineLocalVersionMap = new ConcurrentHashMap<>(1);
        }
        offlineLocalVersionMap.put(streamId, streamVersion);
        MultiProcessDataHelper.getInstance().set(OFFLINE_LOCAL_VERSION_MAP, transMapToString(offlineLocalVersionMap));

    }

    /**
     * 更新离线页面数据
     * @param pageId PageManager中的pageId
     * @param url 页面url
     */
    public void updateOfflinePageDataMap(String pageId,String url) {
        // Only offline-pack and fallback URLs are tracked. The first page to load a widget's
        // package claims the entry, and a later page replaces it only when the stored record has
        // an empty pageId. A stored value that is not valid JSON throws, and the map is left
        // unchanged.
        if (!isOfflinePack(url) && !checkVhostFallbackUrl(url))
            return;
        // 当多个pageId使用同一个widgetId时，第一个启动的pageId为这个离线包的pageId
        String widgetId = getStreamPathData(url).getStreamId();
        if(!TextUtils.isEmpty(widgetId)){
            ConcurrentHashMap<String, String> offlinePageDataMap = null;
            String offlinePageDataMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_PAGE_DATA_MAP);
            if (!TextUtils.isEmpty(offlinePageDataMapStr)) {
                offlinePageDataMap = transStringToMap(offlinePageDataMapStr);
            }else {
                offlinePageDataMap = new ConcurrentHashMap<>(1);
            }
            String oldPageDataStr = offlinePageDataMap.get(widgetId);
            try {
                if (!offlinePageDataMap.containsKey(widgetId) || TextUtils.isEmpty(JSONUtil.optString(new JSONObject(oldPageDataStr),"pageId"))) {
                    offlinePageDataMap.put(widgetId, OfflinePageData.generateOfflinePageDataStr(pageId, url));
                    // 更新离线页面信息的初始化
                    MultiProcessDataHelper.getInstance().set(OFFLINE_PAGE_DATA_MAP, transMapToString(offlinePageDataMap));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces the entry with the record from the no-argument
     * OfflinePageData.generateOfflinePageDataStr() instead of removing the key, then rewrites the
     * whole map.
     */
    private void deleteOfflinePageData(String widgetId) {
        if(!TextUtils.isEmpty(widgetId)){
            ConcurrentHashMap<String, String> offlinePageDataMap = null;
            String offlinePageDataMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_PAGE_DATA_MAP);
            if (!TextUtils.isEmpty(offlinePageDataMapStr)) {
                offlinePageDataMap = transStringToMap(offlinePageDataMapStr);
            }else {
                offlinePageDataMap = new ConcurrentHashMap<>(1);
            }
            offlinePageDataMap.put(widgetId, OfflinePageData.generateOfflinePageDataStr());
            // 更新离线页面信息的初始化
            MultiProcessDataHelper.getInstance().set(OFFLINE_PAGE_DATA_MAP, transMapToString(offlinePageDataMap));
        }
    }

    /**
     * 获取离线包数据
     * @param streamId 应用id
     * @return 离线包数据
     */
    public String getOfflinePageData(String streamId){
        // Returns the stored page record JSON for the stream id, or null when it is empty, unknown
        // or nothing is stored.
        if(!TextUtils.isEmpty(streamId)){
            String offlinePageDataMapStr = MultiProcessDataHelper.getInstance().get(OFFLINE_PAGE_DATA_MAP);
            if (!TextUtils.isEmpty(offlinePageDataMapStr)) {
                Map<String, String> offlinePageDataMap = transStringToMap(offlinePageDataMapStr);
                Object obj = offlinePageDataMap.get(streamId);
                if (obj != null) {
                    return obj.toString();
                }
            }
        }
        return null;
    }

    /**
     * 如果加载结束的url为当前页面，置空OfflinePageData
     * @param url 加载结束的url
     */
    public void deleteOfflinePageDataIfNeed(String url){
        // Clears the widget's page record only when the page that claimed it is the current page
        // of the page manager. Records for other pages, non-offline URLs and missing records are
        // left alone.
        try {
            if(isOfflinePack(url) || checkVhostFallbackUrl(url)){
                String widgetId = GmuOfflinePackManager.getInstance().getStreamPathData(url).getStreamId();
                String currentPageId = HybridCore.getInstance().getPageManager().getCurrentPageId();
                String offlinePageDataStr = GmuOfflinePackManager.getInstance().getOfflinePageData(widgetId);
                if (!TextUtils.isEmpty(offlinePageDataStr)){
                    JSONObject offlinePageDataJson = new JSONObject(offlinePageDataStr);
                    String offlinePageId = offlinePageDataJson.optString("pageId");
                    if (offlinePageId.equals(currentPageId)) {
                        deleteOfflinePageData(widgetId);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.d("HSLight", e.getMessage());
        }
    }

}
