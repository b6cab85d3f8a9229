/*
 * Downloads, verifies and installs mini program packages under the sandbox, one directory per
 * mpKey and version. A metadata request from getMiniAppInfo or preMPUpdateByKey fills an
 * LMAPackBean. Then either the diff path runs (httpDiffZipDownloadSync, then installZipFile) or
 * the full path runs (applyStreamPackSync, then unzipStream), and any diff failure falls back to
 * the full path with the same bean. Each update adds its mpKey to a lock-guarded in-progress set
 * when it starts and removes it on every end path, and mpUpdateByKey skips keys still in that set.
 * Results reach callers through sentDownloadFinishBroadcast, which either calls a registered
 * IInterceptListener once or sends a local broadcast.
 */
package com.wellebex.miniapp.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.Interface.IDownloadInterface;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.bean.PatchBean;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PatchManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.miniapp.ILmaUpdateManager;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.ServerListManager;
import com.wellebex.miniapp.bean.LMAPackBean;
import com.wellebex.miniapp.util.ImageDownloader;
import com.wellebex.miniapp.util.LMALocalCacheUtils;
import com.wellebex.miniapp.util.MiniHttpUtil;
import com.wellebex.update.LMAPackManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Single shared instance: the in-progress set, listener map and extra parameter map are instance
 * fields, so every caller of getInstance reads and changes the same state.
 */
public class MiniUpdateManager implements ILmaUpdateManager {
    private static final String TAG = MiniUpdateManager.class.getSimpleName();
    private static MiniUpdateManager mInstance = null;
    /**
     * Sandbox root without a trailing slash; every path below joins its parts with an explicit "/"
     * or File.separator.
     */
    private static final String OFFLINE_PATH = GmuUtils.getSandBoxPathNoSlash();
    /**
     * Installed packages live at PACKAGE_DIRECTORY/<mpKey>/<version>. mpUpdateByKey and
     * fetchMiniZip treat the existence of that directory as "this version is already installed".
     */
    private static final String PACKAGE_DIRECTORY = GmuUtils.getSandBoxPathNoSlash() + "/stream";
    /**
     * Prefix of per-update extraction directories: unzipStream appends "_<mpKey>_<version>", so
     * key "abc" version "1.0" extracts into streamtemp_abc_1.0 and different packages never share
     * a temp directory.
     */
    private static final String PACKAGE_TEMP_DIRECTORY = GmuUtils.getSandBoxPathNoSlash() + "/streamtemp";
    /**
     * Downloaded full zips are named "<mpKey>-<version>.zip" here; unzipStream parses that name
     * back into key and version, so the naming must stay in step with it.
     */
    private static final String PACKAGE_ZIP_DIRECTORY = OFFLINE_PATH + "/streamzip";
    /**
     * Guards processedUpdatePacks, which is read and written from the main thread and from
     * AsyncTask background threads.
     */
    private static final Object LOCK = new Object();
    public static final String LIGHT_STREAM_DIRECTORY = GmuUtils.getSandBoxPathNoSlash() + "/lightstream";
    /**
     * Diff extraction directories are this path plus "_<mpKey>_<version>", so they sit beside this
     * path in LIGHT_STREAM_DIRECTORY rather than inside it.
     */
    public static final String STREAM_DIFF_TEMP_DIRECTORY = MiniUpdateManager.LIGHT_STREAM_DIRECTORY + "/streamdifftemp";
    /**
     * Diff zips are downloaded here as "<mpKey>-<version>.zip" and deleted after installation,
     * whether it succeeds or fails.
     */
    public static final String STREAM_DIFF_ZIP_DIRECTORY = MiniUpdateManager.LIGHT_STREAM_DIRECTORY + "/streamdiffzip";
    // 正在更新的小程序
    private Set<String> processedUpdatePacks = new HashSet<>();
    /**
     * Listeners registered through the listener overload of mpUpdateByKey, keyed by mpKey.
     * sentDownloadFinishBroadcast removes an entry as it calls it, so each listener gets at most
     * one result.
     */
    public HashMap<String, IInterceptListener> callbackMap = new HashMap<>();

    /**
     * Holds the "downloadFlag" of the most recent download started by applyStreamPackSync or
     * httpDiffZipDownloadSync. Each new download overwrites it, and it is shared by all packages.
     */
    private HashMap<String, String> extraParamMap = new HashMap<>();

    private MiniUpdateManager() {
    }

    /**
     * Message.what values that sendResultWithHandler sends to the Handler a fetchMiniZip caller
     * passes in.
     */
    private static final int DOWNLOAD_MINIPACK_SUCCESS = 111;
    private static final int DOWNLOAD_MINIPACK_ERROR = 222;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MiniUpdateManager getInstance() {

        if (mInstance == null) {
            mInstance = new MiniUpdateManager();
        }
        return mInstance;
    }

    /**
     * 通知 JsCore 的MP更新结果
     */
    public static final int MSG_RESULT_ERROR_NO_PRE_INFO = -3;
    /**
     * Result codes for sentDownloadFinishBroadcast. A listener sees FINISH as 0 and the other
     * codes unchanged; the broadcast carries every code exactly as given.
     */
    public static final int MSG_RESULT_FINISH = 1;
    public static final int MSG_RESULT_FAILED = -1;


    /**
     * Reports one update result for mpKey through exactly one channel. If a listener is registered
     * it is removed and called with 0 for MSG_RESULT_FINISH, otherwise with the code itself (-1 or
     * -3), plus the path part of LMAJSCoreManager's bundle JS URL. Without a listener, a local
     * "LMA_PACK_UPDATE" broadcast carries the code as an int extra whose name is the mpKey itself,
     * so a receiver must look up the key it is waiting for.
     */
    private void sentDownloadFinishBroadcast(String mpKey, int result) {
        if (callbackMap != null && callbackMap.size() > 0 && callbackMap.containsKey(mpKey)) {
            IInterceptListener item = callbackMap.remove(mpKey);
            item.onComplete(result == MSG_RESULT_FINISH ? 0 : result, Uri.parse(LMAJSCoreManager.getInstance().getBundleJSUrl(mpKey)).getPath());
        } else {
            Intent intent = new Intent("LMA_PACK_UPDATE");
            intent.putExtra(mpKey, result);
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
        }
    }

    /**
     * True from addProcessedPackUpdate until deleteProcessedPackUpdate for the same key;
     * mpUpdateByKey uses it to drop duplicate requests.
     */
    @Override
    public boolean isProcessedPackUpdate(String mpKey) {
        // 存在加锁的情况，所以要线程同步，保证数据正确性
        synchronized (LOCK) {
            return processedUpdatePacks.contains(mpKey);
        }
    }

    /**
     * Sets are free of duplicates, so when the diff path falls back to applyStreamPackSync and
     * adds the key again, one entry remains and a single delete clears it.
     */
    private void addProcessedPackUpdate(String mpKey) {
        // 存在加锁的情况，所以要线程同步，保证数据正确性
        synchronized (LOCK) {
            processedUpdatePacks.add(mpKey);
            LogUtils.d(TAG, "小程序" + mpKey + " 被加入更新列表");
        }
    }

    /**
     * Every end path of the download flows calls this. Until it runs, mpUpdateByKey ignores new
     * requests for the key, so any new end path must also call it.
     */
    public void deleteProcessedPackUpdate(String mpKey) {
        // 存在加锁的情况，所以要线程同步，保证数据正确性
        synchronized (LOCK) {
            processedUpdatePacks.remove(mpKey);
        }
    }

    /**
     * The listener is stored before the duplicate check. If an update for the key is already
     * running, the listener stays registered and receives the next result reported for that key.
     */
    @Override
    public void mpUpdateByKey(Context context, boolean forceUpdate, String mpKey, JSONObject extraParams, IInterceptListener listener) {
        callbackMap.put(mpKey, listener);
        mpUpdateByKey(context, forceUpdate, mpKey, extraParams);
    }

    /**
     * 根据mpKey判断是否需要更新MP,目前不支持多个key同时更新
     *
     * @param mpKey
     */
    @Override
    public void mpUpdateByKey(Context context, String mpKey, JSONObject extraParams) {
        // Not forced: a target version whose install directory already exists is not downloaded
        // again.
        mpUpdateByKey(context, false, mpKey, extraParams);
    }

    /**
     * Fetches version info and then chooses one of four outcomes: nothing to do, full package,
     * diff package, or the main package named in subpackage info. A key that is already being
     * updated returns at once, and nothing is reported for it.
     */
    @Override
    public void mpUpdateByKey(Context context, boolean forceUpdate, String mpKey, JSONObject extraParams) {
        if (isProcessedPackUpdate(mpKey)) {
            //更新列表中已存在,直接返回
            return;
        }
        LogUtils.d("HSLight", "mpUpdateByKey:request params=" + String.valueOf(extraParams));
        getMiniAppInfo(context, mpKey, extraParams, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject result) {
                // This block only logs. err_no decides nothing here: a non-null result with a data
                // object continues even when err_no is not 0.
                if (result != null) {
                    int errCode = result.optInt("err_no", -1);
                    if (errCode != 0) {
                        LogUtils.e("HSLight", "mpUpdateByKey:response param=" + result.toString());
                    } else {
                        LogUtils.d("HSLight", "mpUpdateByKey:response param=" + result.toString());
                    }
                } else {
                    LogUtils.e("HSLight", "mpUpdateByKey:response param=null");
                }
                if (result != null) {
                    // A missing data object means the server has no info for this key and is
                    // reported as MSG_RESULT_ERROR_NO_PRE_INFO (-3). A null result is reported as
                    // MSG_RESULT_FAILED.
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        try {
                            LMAPackBean bean = new LMAPackBean();
                            bean.setMpKey(data.optString("mpKey"));
                            bean.setShowName(data.optString("showName"));
                            bean.setIcon(data.optString("icon"));
                            bean.setIntroduction(data.optString("introduction"));
                            bean.setVersion(data.optString("version"));
                            bean.setUrl(data.optString("url"));
                            bean.setFileSize(data.optInt("fileSize"));
                            bean.setAuthStatus(data.optInt("authStatus"));
                            bean.setSubpackagesInfo(data.optJSONObject("subpackagesInfo"));
                            bean.setDownLoadFlag(data.optString("downloadFlag", ""));
                            // diffUrl不是字符串时视为没有差量包
                            if (data.opt("diffUrl") instanceof String) {
                                bean.setDiffUrl(data.optString("diffUrl"));
                            } else {
                                bean.setDiffUrl(null);
                            }
                            bean.setDiffContentCrc32(data.optString("diffContentCrc32"));
                            // Digests follow the same rule as diffUrl. Only a real string value is
                            // kept; any other value leaves the digest null.
                            if (data.opt("diffDigest") instanceof String) {
                                bean.setDiffDigest(data.optString("diffDigest"));
                            } else {
                                bean.setDiffDigest(null);
                            }
                            if (data.opt("sourceDigest") instanceof String) {
                                bean.setSourceDigest(data.optString("sourceDigest"));
                            } else {
                                bean.setSourceDigest(null);
                            }
                            // Stores "true" or "false" for the key, depending on whether
                            // sourceDigest is non-empty. It runs before the download decision, so
                            // it is stored even when no download follows.
                            storeGmuMiniDigest(bean);
                            bean.setServerList(data.optJSONArray("serverList"));
                            // The serverList array is also kept on the bean above. Here it is
                            // copied into ServerListManager under the response key. A
                            // JSONException while copying skips storing the list, and the update
                            // still continues.
                            if(data.has("serverList")){
                                JSONArray jsonArray =  data.optJSONArray("serverList");
                                if(jsonArray != null){
                                    ArrayList<String> arrayList = new ArrayList<String>(jsonArray.length());
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            arrayList.add(jsonArray.getString(i));
                                        }
                                        ServerListManager.putServerList(bean.getMpKey(), arrayList);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // 已发起下载时，由下载流程负责通知结果
                            boolean hasReturn = false;
                            if (mpKey.equals(bean.getMpKey())) {
                                LogUtils.d("HSLight", "小程序 LMAUpdateManager.mpPackUpdate: response version=" + bean.getVersion() + ","
                                        + "mpKey = " + bean.getMpKey());
                                // For example, key "abc" at version "2.0" checks
                                // <sandbox>/stream/abc/2.0.
                                File downLoadFile = new File(PACKAGE_DIRECTORY + "/" + bean.getMpKey() + "/" + bean.getVersion());
                                //判断目标版本是否已经下载安装，强制升级则不判断
                                if (forceUpdate || !downLoadFile.exists()) {
                                    // "subpackagesInfo.__APP__" is a dotted path into data. When
                                    // it is present, its url replaces bean.getUrl for the download
                                    // and any diffUrl is ignored. An empty main url reports FAILED
                                    // without downloading.
                                    if(JSONUtil.checkJsonHasKey(data,"subpackagesInfo.__APP__")){
                                        // 当包含分包信息时，以主包的url为准
                                        Object mainPack = JSONUtil.getJsonData(data, "subpackagesInfo.__APP__.url");
                                        if (mainPack == null||TextUtils.isEmpty(mainPack.toString())) {
                                            LogUtils.e(TAG, "分包内主包的url为空");
                                            sentDownloadFinishBroadcast(mpKey, MSG_RESULT_FAILED);
                                        } else {
                                            applyStreamPackSync(bean, mainPack.toString());
                                        }
                                    } else {
                                        // A non-empty diffUrl chooses the diff path, which falls
                                        // back to the full package on its own if anything fails.
                                        if (!TextUtils.isEmpty(bean.getDiffUrl())) {
                                            diffPackDownload(bean);
                                        } else {
                                            applyStreamPackSync(bean);
                                        }
                                    }
                                    // Every branch above reports its own result, either directly
                                    // or from the download callbacks, so the FINISH below must be
                                    // skipped to avoid reporting twice.
                                    hasReturn = true;
                                } else {
                                    // The target version is already installed, so only the stored
                                    // package info and the version cache are refreshed, and FINISH
                                    // is then reported below.
                                    LMAPackManager.getInstance().saveLMAPackageInfo(bean.getMpKey(), bean.toJSON());
                                    LMALocalCacheUtils.updateLMAVersionCache(bean.getMpKey(), bean.getVersion());
                                }
                            }
                            if (!hasReturn) {
                                sentDownloadFinishBroadcast(mpKey, MSG_RESULT_FINISH);
                            }
                        } catch (Exception e) {
                            // Any exception while building the bean or starting a download is
                            // reported as FAILED.
                            LogUtils.e(TAG, e.getMessage());
                            sentDownloadFinishBroadcast(mpKey, MSG_RESULT_FAILED);
                        }
                    } else {
                        sentDownloadFinishBroadcast(mpKey, MSG_RESULT_ERROR_NO_PRE_INFO);
                    }
                } else {
                    sentDownloadFinishBroadcast(mpKey, MSG_RESULT_FAILED);
                }
            }
        });

    }

    /**
     * 直接从本地文件解压小程序源文件
     */
    public void unzipStream() {
        //遍历压缩文件目录
        File diffTempDir = new File(PACKAGE_ZIP_DIRECTORY);
        // A missing or non-directory streamzip means there are no pending zips to install.
        if (!(diffTempDir.exists() && diffTempDir.isDirectory())) {
            return;
        }
        try {
            // Each entry goes to unzipStream, which takes key and version from the file name and
            // deletes the zip after a successful install or a failed move.
            File[] files = diffTempDir.listFiles();
            for (File file : files) {
                unzipStream(file.getCanonicalPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 解压缩包文件到缓存目录，再移动到目标目录
     *
     * @param zipPath
     */
    public boolean unzipStream(String zipPath) {
        // Installs one full package zip. Key and version come from the name before its last dot,
        // split on "-": "abc-1.2.zip" gives mpKey "abc" and version "1.2", and only the first two
        // parts are used. The archive is extracted into a fresh temp directory and then moved into
        // stream/<mpKey>/<version>. Returns true only when the move succeeds; a missing zip or any
        // exception gives false.
        try {
            File unzipFile = new File(zipPath);
            boolean sucess = false;
            if (unzipFile.exists()) {
                LogUtils.d("HSLight", "小程序 开始解压缩 " + zipPath);
                //获取小程序信息
                String fileName = unzipFile.getName().substring(0, unzipFile.getName().lastIndexOf("."));
                String mpKey = fileName.split("-")[0];
                String version = fileName.split("-")[1];
                String destPath = PACKAGE_DIRECTORY + "/" + mpKey + "/" + version;

                String diffTempPath = PACKAGE_TEMP_DIRECTORY + "_" + mpKey + "_" + version;
                File diffTempFile = new File(diffTempPath);

                LogUtils.d("HSLight", "小程序 清空缓存文件夹 " + diffTempPath);
                // Clearing first removes leftovers from an earlier, interrupted extraction of the
                // same key and version before new files are written.
                GmuUtils.deleteFile(diffTempFile);

                if (!diffTempFile.exists()) {
                    diffTempFile.mkdirs();
                }
                try {
                    LogUtils.d("HSLight", "小程序 " + unzipFile.getCanonicalPath() + "开始解压缩到缓存目录 " + diffTempPath);
                    FileTool.unzipFiles(unzipFile, diffTempPath);
                    LogUtils.d("HSLight", "小程序 " + unzipFile.getCanonicalPath() + "解压缩到缓存目录 " + diffTempPath + " 成功");

                    LogUtils.d("HSLight", "小程序 从缓存目录 " + diffTempPath + "移动到正式目录 " + destPath);
                    boolean isSuccess = FileTool.moveDirectory(diffTempPath, destPath);
                    LogUtils.d("HSLight", "小程序 从缓存目录 " + diffTempPath + "移动到正式目录 " + destPath + ((!isSuccess) ? " 失败" : " 成功"));
                    // After a failed move, both the partial install directory and the zip are
                    // removed, so the next update starts from a fresh download.
                    if (!isSuccess) {
                        LogUtils.d("HSLight", "小程序 清空正式目录 " + destPath);
                        GmuUtils.deleteFile(new File(destPath));
                        unzipFile.delete();
                    } else {
                        //解压成功后删除本地已有的旧版本目录
                        deleteOtherVersionDir(mpKey, version);
                    }
                    // Older version directories are removed only after the new one is in place, so
                    // the package never has zero versions on disk because of this step.
                    sucess = isSuccess;
                } catch (IOException e) {
                    LogUtils.e("HSLight", "解压缩zip文件：" + diffTempPath + "失败！" + " err:" + e.getMessage());
                    LogUtils.d("HSLight", "小程序 清空正式目录 " + destPath);
                    GmuUtils.deleteFile(new File(destPath));
                    // An extraction IOException cleans up the same way as a failed move, and
                    // sucess stays false.
                    unzipFile.delete();
                }

                if (sucess) {
                    //删除zip文件
                    unzipFile.delete();
                    LogUtils.d("HSLight", "小程序 " + mpKey + "更新完成...");
                }
            }
            return sucess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /*
     *小程序嵌入过程中，MP源文件位于/stream 目录下，该目录以包名命令所有mp文件夹,删除指定包名下的所有非此版本文件
     */
    public void deleteOtherVersionDir(final String packageName, final String excludeVersion) {
        // Deletes every entry under stream/<packageName> except excludeVersion. For example, with
        // 1.0, 1.1 and 1.2 present and excludeVersion "1.2", the directories 1.0 and 1.1 are
        // deleted.
        LogUtils.d("HSLight", "小程序开始删除非当前更新版本文件夹");
        File packageDir = new File(PACKAGE_DIRECTORY + File.separator + packageName);
        if (packageDir.exists() && packageDir.isDirectory()) {
            File[] fileArray = packageDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matching is by exact name, so a version string with different formatting
                    // counts as another version and is deleted.
                    if (excludeVersion.equals(name)) {
                        return false;
                    }
                    return true;
                }
            });
            if (fileArray != null && fileArray.length > 0) {
                for (File removeFile : fileArray) {
                    deleteFile(removeFile);
                    LogUtils.d("HSLight", "删除:" + removeFile.getName());
                }
            }
        }
    }

    /**
     * Deletes recursively, children first and then the directory, because File.delete removes only
     * empty directories. A plain file that does not exist is ignored.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Downloads and installs a full zip for h5AppId without reporting any result to listeners or
     * broadcasts; only the in-progress mark is set and cleared. The mark is cleared in
     * onPostExecute on the main thread once doInBackground returns, whether the download and unzip
     * worked or not.
     */
    public void applyStreamPack(final String url, final String version, final String h5AppId) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The mark is set before the task is queued, so a mpUpdateByKey call for this key that
        // arrives while the task waits is already skipped.
        addProcessedPackUpdate(h5AppId);
        //添加异步任务
        AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... params) {
                //下载zip包到管理器
                FileOutputStream output = null;
                BufferedInputStream input = null;
                InputStream inputStream = null;

                //先删除本地已有的这个版本的zip，保证下载的是完整的包
                File removeFile = new File(PACKAGE_ZIP_DIRECTORY + "/" + h5AppId + "-" + version + ".zip");
                if (removeFile.exists()) {
                    deleteFile(removeFile);
                }

                String packageUrl = params[0];
                JSONObject error = new JSONObject();
                try {
                    URLWrapper url = new URLWrapper(packageUrl);
                    HttpURLConnection connection = url.openConnection(null, 5000, null,
                            null, null, true, null, null, null);
                    inputStream = connection.getInputStream();
                    File modelDirectory = new File(PACKAGE_ZIP_DIRECTORY);
                    if (!modelDirectory.exists()) {
                        modelDirectory.mkdirs();
                    }

                    File assetsFile = new File(modelDirectory, h5AppId + "-" + version + ".zip");
                    if (assetsFile.exists()) {
                        deleteFile(assetsFile);
                    }
                    LogUtils.d("HSLight", "applyStreamPack: 开始下载zip到 " + assetsFile.getCanonicalPath());
                    output = new FileOutputStream(assetsFile);
                    input = new BufferedInputStream(inputStream);
                    int bytes;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte buffers[] = new byte[1024];
                    while ((bytes = input.read(buffers)) != -1) {
                        output.write(buffers, 0, bytes);
                    }
                    // The file is closed before unzipping so every byte is on disk. The second
                    // close in finally has no effect on a stream that is already closed.
                    output.close();
                    LogUtils.d("HSLight", "applyStreamPack: zip下载成功! " + assetsFile.getCanonicalPath());
                    String zipPath = PACKAGE_ZIP_DIRECTORY + "/" + h5AppId + "-" + version + ".zip";
                    // The unzip result is not used here; success and failure both end in
                    // onPostExecute the same way.
                    unzipStream(zipPath);
                } catch (IOException e) {
                    LogUtils.e("HSLight", "下载zip异常:" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    LogUtils.e("HSLight", "下载zip异常:" + e.toString());
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                return error;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                deleteProcessedPackUpdate(h5AppId);
                LogUtils.d("HSLight", "小程序 " + h5AppId + "移出正在更新的列表...");
            }
        };
        // AsyncTask.execute uses the serial executor, so this task waits behind any other serially
        // executed AsyncTask in the process.
        task.execute(new String[]{url});
    }


    /**
     * Installs a package from metadata the caller supplies instead of fetching it. The package
     * info is saved even when url is empty, and then nothing else happens and nothing is reported.
     * If the version directory already exists, FINISH is reported and the Handler gets no message.
     */
    public void fetchMiniZip(JSONObject data, final String h5AppId, final Handler mHandler) {
        if (data == null) {
            return;
        }

        LMAPackBean bean = new LMAPackBean();
        bean.setMpKey(h5AppId);
        bean.setShowName(data.optString("showName"));
        bean.setIcon(data.optString("icon"));
        bean.setIntroduction(data.optString("introduction"));
        bean.setVersion(data.optString("version"));
        bean.setUrl(data.optString("url"));
        bean.setFileSize(data.optInt("fileSize"));
        // The info is saved before the url check and before the download, so it is stored even if
        // the download later fails.
        LMAPackManager.getInstance().saveLMAPackageInfo(bean.getMpKey(), bean.toJSON());
        if (TextUtils.isEmpty(bean.getUrl())) {
            return;
        }

        final String version = bean.getVersion();
        final String fileUrl = bean.getUrl();
        File modelFile = new File(PACKAGE_DIRECTORY + "/" + h5AppId + "/" + version);
        if (modelFile.exists()) {
            //已有缓存,直接返回
            sentDownloadFinishBroadcast(h5AppId, MSG_RESULT_FINISH);
            return;
        }
        // The mark is set only once a download will actually start; the early returns above leave
        // the set unchanged.
        addProcessedPackUpdate(h5AppId);
        //添加异步任务
        AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... params) {
                //下载zip包到管理器
                FileOutputStream output = null;
                BufferedInputStream input = null;
                InputStream inputStream = null;

                //先删除本地已有的这个版本的zip，保证下载的是完整的包
                File removeFile = new File(PACKAGE_ZIP_DIRECTORY + "/" + h5AppId + "-" + version + ".zip");
                if (removeFile.exists()) {
                    deleteFile(removeFile);
                }

                String packageUrl = params[0];
                JSONObject error = new JSONObject();
                try {
                    URLWrapper url = new URLWrapper(packageUrl);
                    HttpURLConnection connection = url.openConnection(null, 5000, null,
                            null, null, true, null, null, null);
                    inputStream = connection.getInputStream();
                    File modelDirectory = new File(PACKAGE_ZIP_DIRECTORY);
                    if (!modelDirectory.exists()) {
                        modelDirectory.mkdirs();
                    }

                    File assetsFile = new File(modelDirectory, h5AppId + "-" + version + ".zip");
                    if (assetsFile.exists()) {
                        deleteFile(assetsFile);
                    }
                    LogUtils.d(TAG, "fetchMiniZip: 开始zip下载到 " + assetsFile.getCanonicalPath());
                    output = new FileOutputStream(assetsFile);
                    input = new BufferedInputStream(inputStream);
                    int bytes;
                    byte buffers[] = new byte[1024];
                    while ((bytes = input.read(buffers)) != -1) {
                        output.write(buffers, 0, bytes);
                    }
                    output.close();
                    LogUtils.d(TAG, "fetchMiniZip: zip下载成功! " + assetsFile.getCanonicalPath());
                    String zipPath = PACKAGE_ZIP_DIRECTORY + "/" + h5AppId + "-" + version + ".zip";
                    // The result goes to both channels: sentDownloadFinishBroadcast for a listener
                    // or broadcast, and the optional Handler with 111 on success or 222 on
                    // failure. Both are sent from the background thread.
                    boolean unzipResult = unzipStream(zipPath);
                    if (unzipResult) {

                        sentDownloadFinishBroadcast(h5AppId, MSG_RESULT_FINISH);
                    } else {
                        sentDownloadFinishBroadcast(h5AppId, MSG_RESULT_FAILED);
                    }
                    sendResultWithHandler(mHandler, unzipResult);
                } catch (IOException e) {
                    // A failure at any point in the download or unzip reports FAILED on both
                    // channels. onPostExecute still clears the mark afterwards.
                    sentDownloadFinishBroadcast(h5AppId, MSG_RESULT_FAILED);
                    sendResultWithHandler(mHandler, false);
                    e.printStackTrace();
                } catch (Exception e) {
                    sentDownloadFinishBroadcast(h5AppId, MSG_RESULT_FAILED);
                    sendResultWithHandler(mHandler, false);
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                return error;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                deleteProcessedPackUpdate(h5AppId);
                LogUtils.d(TAG, "小程序包" + h5AppId + "移出正在更新的列表...");
            }
        };

        task.execute(new String[]{fileUrl});
    }

    /**
     * Does nothing when mHandler is null. obtainMessage gives a Message already targeted at
     * mHandler, so sendMessage delivers it to that Handler's thread.
     */
    private void sendResultWithHandler(Handler mHandler, boolean isSuccess) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            if (isSuccess) {
                message.what = DOWNLOAD_MINIPACK_SUCCESS;
                mHandler.sendMessage(message);
            } else {
                message.what = DOWNLOAD_MINIPACK_ERROR;
                mHandler.sendMessage(message);
            }
        }
    }


    /**
     * Sends a GET request with the params appended as a query string and passes the parsed JSON
     * response to callback on the main thread through onPostExecute. A null mpUrl answers at once
     * on the calling thread with err_no "-1" (a string) and err_info "url is null!".
     */
    public void getMiniAppPackUrl(String mpUrl, JSONObject jsonObject, final IGMUServiceCallback callback) {
        if (mpUrl == null) {
            JSONObject error = new JSONObject();
            try {
                error.put("err_no", "-1");
                error.put("err_info", "url is null!");
                callback.onResult(error);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult(null);
            }
        } else {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // The "?" is always added so that the last character can be trimmed later whether or
            // not any parameters follow.
            final String url = mpUrl + "?";
            final JSONObject params = jsonObject;
            new AsyncTask<String, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(String... params1) {
                    String url = params1[0];
                    // Parameters travel to the background as JSON text and are parsed again there.
                    // If parsing fails, params is null and the request has no query.
                    final String tmpParams = params1[1];
                    JSONObject result = null;
                    JSONObject params = null;
                    try {
                        params = new JSONObject(tmpParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 是否有网络连接
                    if (!NetworkManager.getInstance().isNetworkConnected()) {
                        return null;
                    }

                    //拼接url参数
                    if (params != null) {
                        Iterator<String> iterator = params.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Every pair ends with "&". A base "B" with {a:1,b:2} gives
                            // "B?a=1&b=2&", trimmed to "B?a=1&b=2"; with no parameters "B?" trims
                            // to "B". Values are appended exactly as optString returns them.
                            url += key + "=" + params.optString(key) + "&";
                        }
                    }
                    HttpURLConnection conn = null;
                    try {
                        // 去掉末尾的 "&" 或 "?"
                        String requestUrl = url.substring(0, url.length() - 1);
                        conn = new URLWrapper(requestUrl).openConnection("GET",
                                5000, null, null, null, true, null, null, null);
                        // 连接
                        conn.connect();
                        // 获取返回结果
                        if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {
                            InputStream inputStream = conn.getInputStream();
                            //解析json串，获取到需要的信息
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    inputStream, "UTF-8"));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            //先把需要的信息存储起来
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }

                            String responseStr = buffer.toString();
                            try {
                                result = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            inputStream.close();
                        } else {
                            result = new JSONObject();
                            try {
                                result.put("err_no", conn.getResponseCode());
                                result.put("err_info", conn.getResponseMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);
                    callback.onResult(jsonObject);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, params.toString());
        }
    }

    /**
     * 获取指定小程序的版本信息
     *
     * @param context
     * @param callback
     */
    @Override
    public void getMiniAppInfo(Context context, String h5AppId, JSONObject userMap, final IGMUServiceCallback callback) {
        // The context is held through a WeakReference and read with get() for each parameter below
        // that needs it.
        WeakReference<Context> weakReference = new WeakReference(context);
        JSONObject params = new JSONObject();
        // The key is mapped through getRealMpKey before it is sent and before the cached old
        // version is looked up.
        h5AppId = LMAJSCoreManager.getInstance().getRealMpKey(h5AppId);
        try {
            params.put("packageName", AppConfig.getAppId());
            params.put("androidSignHash", AppConfig.getSingInfo(weakReference.get(), AppConfig.getAppId(), "SHA1"));
            params.put("platform", "android");
            params.put("appVersion", AppConfig.getAppVersionNumber());
            params.put("breakout", BaseTool.isDeviceRoot());
            params.put("network", NetworkManager.getInstance().isWifi(weakReference.get()) ? "wifi" : "wwan");

            //如果指定了uid，它的优先级将会最高
            String uid = UserManager.getUid();
            String unickName = UserManager.getNickname();
            if (userMap != null) {
                // The caller's identity replaces the logged-in user only when both userId and
                // userName are present. Either one alone is ignored.
                if (userMap.has("userId") && userMap.has("userName")) {
                    uid = userMap.optString("userId");
                    unickName = userMap.optString("userName");
                }
            }
            params.put("userId", uid);
            params.put("userName", unickName);
            params.put("model", BaseTool.getDeviceBrand());
            params.put("sysInfo", AppConfig.getSysVersionInfo());
            params.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            params.put("udid", LMAServiceHelper.getInstance().getDeviceUUID());
            params.put("mpKey", h5AppId);
            // oldVList tells the server which version is cached, so it can answer with a diffUrl.
            // It is left out when the diff service is disabled.
            if (!GmuManager.isDisableDiffService()) {
                params.put("oldVList", getOldVersionArray(h5AppId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response, including null or a non-zero err_no, is passed to callback unchanged.
        LMAServiceHelper.getInstance().requestApi(true, weakReference.get(), "/ampinfo/getAppAmpVersionByEnkey", params, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject result) {
                //直接传回给调用方
                callback.onResult(result);
            }
        });
    }

    /**
     * 下载小程序图标
     *
     * @param imgMPKEY 下载图片的id
     * @param imgUrl   图片url
     */
    @Override
    public void downloadMiniIcon(String imgMPKEY, final String imgUrl, final IDownloadInterface downloadInterface) {
        JSONObject params = new JSONObject();
        try {
            params.put("mpKey", imgMPKEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ImageDownloader.deleteFile runs with the key before the download starts. The save name
        // comes from the image URL, not from the key.
        ImageDownloader.deleteFile(imgMPKEY);
        String storageDirPath = ImageDownloader.getStorageDirectory() + File.separator;
        String realURL = ImageDownloader.getRealURL(imgUrl, storageDirPath);
        final String saveFileName = ImageDownloader.getRealFileName(imgUrl);
        String savePath = storageDirPath + saveFileName;
        LMAServiceHelper.getInstance().downloadMiniApp(false, HybridCore.getInstance().getContext(), realURL, savePath,
                params, new IGMUServiceCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        Drawable drawable = null;
                        // The drawable stays null when err_no is missing or not 0, or when the
                        // bitmap cannot be read. downloadInterface is still called, with null.
                        if (result != null && result.has("err_no")) {
                            int errorCode = result.optInt("err_no", -1);
                            if (errorCode == 0) {
                                LogUtils.i("ImageDownloader", "downloadImage download " + imgUrl + " success");
                                Bitmap bitmap = null;
                                try {
                                    bitmap = ImageDownloader.getBitmap(saveFileName);
                                    if (bitmap != null) {
                                        drawable = new BitmapDrawable(bitmap);
                                    }
                                } catch (Exception e) {
                                    LogUtils.e("ImageDownloader", "downloadImage get drawable failed");
                                }
                            } else {
                                LogUtils.e("ImageDownloader", "downloadImage download " + imgUrl + " failed");
                            }
                        }
                        if (downloadInterface != null) {
                            final Drawable finalDrawable = drawable;
                            // Posting to the main Looper means onImageLoader always runs on the
                            // main thread, whichever thread delivered the download result.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadInterface.onImageLoader(finalDrawable, imgUrl);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 搜索小程序
     *
     * @param searchKey
     * @param params
     * @param callback
     */
    @Override
    public void searchMiniListForKeyWord(String searchKey, JSONObject params, final IGMUServiceCallback callback) {
        // Delegates the search request and its callback to MiniHttpUtil unchanged.
        MiniHttpUtil.sendSearchPost(searchKey, params, callback);
    }

    /**
     * lma意见反馈
     *
     * @param h5AppId 小程序id
     * @param message 小程序反馈的消息
     * @param contact 小程序联系人
     */
    @Override
    public void uploadFeedbackForMPKey(String h5AppId, String message, String contact, Handler handler) {
        // Delegates to MiniHttpUtil, which reports through the given Handler.
        MiniHttpUtil.uploadFeedback(h5AppId, message, contact, handler);
    }


    @Override
    public void uploadMiniImgForMPKey(Context context, String imgName, int imgNumber, Handler handler, String filePath, String imgKey) {
        // Delegates the image upload to MiniHttpUtil with the arguments in the same order.
        MiniHttpUtil.upLoaPic(context, imgName, imgNumber, handler, filePath, imgKey);
    }

    /**
     * Entry point of the diff path. On every failure except a missing download result, it falls
     * back to the full package path.
     */
    private void diffPackDownload(final LMAPackBean packBean) {
        httpDiffZipDownloadSync(packBean);
    }

    /**
     * An empty default main URL makes applyStreamPackSync download packBean.getUrl().
     */
    private void applyStreamPackSync(final LMAPackBean packBean) {
        applyStreamPackSync(packBean, "");
    }

    /**
     * Full package path. url, version and mpKey must all be non-empty; otherwise FINISH, not
     * FAILED, is reported, with "" as the key when the bean is null. It downloads to
     * streamzip/<mpKey>-<version>.zip, from defaultMainUrl when that is non-empty, checks the zip
     * with checkMiniZipSafe, unzips it in a background task, and then records manifests, the
     * version cache and the package info. Every end path reports one result and clears the
     * in-progress mark.
     */
    public void applyStreamPackSync(final LMAPackBean packBean, final String defaultMainUrl) {
        if (packBean != null && !TextUtils.isEmpty(packBean.getUrl()) && !TextUtils.isEmpty(packBean.getVersion()) && !TextUtils.isEmpty(packBean.getMpKey())) {
            // Removes an entry named "streamTemp" plus the mpKey directly under the sandbox root.
            // This path is separate from PACKAGE_TEMP_DIRECTORY, which unzipStream uses.
            String removeFileDirPath = GmuUtils.getSandBoxPathNoSlash() + "/streamTemp" + packBean.getMpKey();
            File removeFileDir = new File(removeFileDirPath);
            if (removeFileDir.exists()) {
                removeFileDir.delete();
            }

            addProcessedPackUpdate(packBean.getMpKey());
            LogUtils.d("HSLight", "同步小程序 " + packBean.getMpKey() + " 开始后台下载...");

            final String temZipPath = PACKAGE_ZIP_DIRECTORY + "/" + packBean.getMpKey() + "-" + packBean.getVersion() + ".zip";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mpKey", packBean.getMpKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The downloadFlag is recorded before downloadMiniApp starts; getExtraParamMap exposes
            // it.
            extraParamMap.put("downloadFlag", packBean.getDownLoadFlag());
            LMAServiceHelper.getInstance().downloadMiniApp(false, HybridCore.getInstance().getContext(), TextUtils.isEmpty(defaultMainUrl) ? packBean.getUrl() : defaultMainUrl, temZipPath,
                    jsonObject, new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            LogUtils.d("HSLight", "下载同步小程序zip包:" + packBean.getMpKey() + "结果:" + String.valueOf(result));
                            // A missing result or missing err_no reports FAILED and clears the
                            // mark; the zip path is not deleted on this branch.
                            if (result == null || !result.has("err_no")) {
                                sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                deleteProcessedPackUpdate(packBean.getMpKey());
                                return;
                            }
                            int errorCode = result.optInt("err_no", -1);
                            JSONObject responseData = result.optJSONObject("data");
                            if (responseData != null && errorCode == 0) {
                                // Verification needs the "info" object from the download result;
                                // its fileId names the file for checkMiniZipSafe.
                                JSONObject fileObject = responseData.optJSONObject("info");
                                if (fileObject != null) {
                                    String digestFileId = fileObject.optString("fileId");
                                    // If fileId is empty, the download URL's path without its
                                    // leading slash is used. A URL whose path is "/pkg/abc.zip"
                                    // gives "pkg/abc.zip".
                                    if (TextUtils.isEmpty(digestFileId)) {
                                        String digestUrl = TextUtils.isEmpty(defaultMainUrl) ? packBean.getUrl() : defaultMainUrl;
                                        //fileId为空时，取下载地址的路径作为fileId
                                        Uri uri = Uri.parse(digestUrl);
                                        String path = uri.getPath().substring(1);
                                        digestFileId = path;
                                    }
                                    String fileContentDigest = packBean.getSourceDigest();
                                    // With subpackages, __APP__.subDigest replaces sourceDigest. A
                                    // JSON null there makes the digest null; a missing subDigest
                                    // keeps sourceDigest.
                                    if (JSONUtil.checkJsonHasKey(packBean.toJSON(),"subpackagesInfo.__APP__") && packBean.getSubpackagesInfo()!=null) {
                                        // 存在分包时，使用主包的摘要
                                        Object sub = JSONUtil.getJsonData(packBean.getSubpackagesInfo(),"__APP__.subDigest");
                                        if (sub != null) {
                                            fileContentDigest = sub ==  JSONObject.NULL ? null : sub.toString();
                                        }
                                    }
                                    if (LMAPackManager.getInstance().checkMiniZipSafe(fileContentDigest, digestFileId, packBean.getMpKey(), temZipPath)) {
                                        LogUtils.d("HSLight", "同步小程序zip包 " + packBean.getMpKey() + " 验签成功");
                                        // Extraction runs in doInBackground, off the main thread.
                                        // onPostExecute runs on the main thread and records the
                                        // result.
                                        AsyncTask<String, Void, Boolean> async = new AsyncTask<String, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(String... params1) {
                                                LogUtils.d("HSLight", "同步小程序 " + packBean.getMpKey() + "下载完成...");
                                                return unzipStream(temZipPath);
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean isSuccess) {
                                                super.onPostExecute(isSuccess);
                                                if (isSuccess) {
                                                    // The manifests are read from the installed
                                                    // directory, so these calls must come after
                                                    // unzipStream has succeeded.
                                                    storeGmuHashJSON(packBean.getMpKey(), packBean.getVersion());
                                                    storeGmuConfigJSON(packBean.getMpKey(), packBean.getVersion());
                                                    LMALocalCacheUtils.updateLMAVersionCache(packBean.getMpKey(), packBean.getVersion());
                                                    LMAPackManager.getInstance().saveLMAPackageInfo(packBean.getMpKey(), packBean.toJSON());
                                                    // FINISH is reported before the mark is cleared. A
                                                    // listener that starts another update for this key
                                                    // from inside onComplete is therefore skipped as a
                                                    // duplicate.
                                                    sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FINISH);
                                                } else {
                                                    sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                                }
                                                deleteProcessedPackUpdate(packBean.getMpKey());
                                                LogUtils.d(TAG, "小程序 " + packBean.getMpKey() + "移出正在更新的列表...");
                                            }
                                        };
                                        async.execute(new String[0]);

                                    } else {
                                        LogUtils.d("HSLight", "同步小程序zip包 " + packBean.getMpKey() + " 验签失败");
                                        // A zip that fails verification is deleted so that it
                                        // cannot be unzipped later by unzipStream().
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                        deleteProcessedPackUpdate(packBean.getMpKey());
                                        LogUtils.d(TAG, "小程序 " + packBean.getMpKey() + "移出正在更新的列表...");
                                    }
                                } else {
                                    // Without an info object the zip cannot be verified, so it is
                                    // discarded and FAILED is reported.
                                    GmuUtils.deleteFile(new File(temZipPath));
                                    sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                    deleteProcessedPackUpdate(packBean.getMpKey());
                                    LogUtils.d(TAG, "小程序 " + packBean.getMpKey() + "移出正在更新的列表...");
                                }
                            } else {
                                // A non-zero err_no or a missing data object reports FAILED.
                                sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                deleteProcessedPackUpdate(packBean.getMpKey());
                                LogUtils.d(TAG, "小程序 " + packBean.getMpKey() + "移出正在更新的列表...");
                            }

                        }
                    });
        } else {
            // 包信息不完整时同样通知JS core 更新结束
            sentDownloadFinishBroadcast(packBean != null ? packBean.getMpKey() : "", MSG_RESULT_FINISH);
        }
    }


    /**
     * Fetches and installs a specific preview version. envVersion "trial", "review" or "release"
     * prefixes the key: "trial" with "abc" gives "trial_abc", and any other value keeps mpKey. The
     * prefixed key names the install directory, the reported results and the stored info, while
     * the request and the server list use the plain key. The existing version directory is always
     * deleted first, so the package is downloaded again every time.
     */
    @Override
    public void preMPUpdateByKey(Context context, String mpKey, JSONObject extra) {
        WeakReference<Context> weakReference = new WeakReference(context);
        JSONObject params = new JSONObject();
        //以envVersion区分fmpKey
        final String fmpKey;
        String envVersion = "";
        String versionNum = "";
        if (extra != null) {
            envVersion = extra.optString("envVersion");
        }
        if ("trial".equals(envVersion)) {
            fmpKey = "trial" + "_" + mpKey;
        } else if ("review".equals(envVersion)) {
            fmpKey = "review" + "_" + mpKey;
        } else if ("release".equals(envVersion)) {
            fmpKey = "release" + "_" + mpKey;
        } else {
            fmpKey = mpKey;
        }
        // versionNum and envVersion are sent as versionNum and versionType; both are "" when extra
        // is null.
        if (extra != null) {
            versionNum = extra.optString("versionNum");
        }
        try {
            params.put("packageName", AppConfig.getAppId());
            params.put("androidSignHash", AppConfig.getSingInfo(weakReference.get(), AppConfig.getAppId(), "SHA1"));
            params.put("platform", "android");
            params.put("appVersion", AppConfig.getAppVersionNumber());
            params.put("breakout", BaseTool.isDeviceRoot());
            params.put("network", NetworkManager.getInstance().isWifi(weakReference.get()) ? "wifi" : "wwan");

            //如果指定了uid，它的优先级将会最高
            String uid = UserManager.getUid();
            String unickName = UserManager.getNickname();
            // As in getMiniAppInfo, both userId and userName must be present for the caller's
            // identity to be used.
            if (extra != null) {
                if (extra.has("userId") && extra.has("userName")) {
                    uid = extra.optString("userId");
                    unickName = extra.optString("userName");
                }
            }
            params.put("userId", uid);
            params.put("userName", unickName);
            params.put("model", BaseTool.getDeviceBrand());
            params.put("sysInfo", AppConfig.getSysVersionInfo());
            params.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            params.put("udid", LMAServiceHelper.getInstance().getDeviceUUID());
            params.put("mpKey", mpKey);
            params.put("versionType", envVersion);
            params.put("versionNum", versionNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("HSLight", "preMPUpdateByKey,request param=" + params.toString());
        // Unlike getMiniAppInfo, the first argument to requestApi is false, and the request
        // carries no oldVList, so the server gets no cached version to diff against.
        LMAServiceHelper.getInstance().requestApi(false, weakReference.get(), "/miniprogram/getVersionDetailByEnKey", params, new IGMUServiceCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    if (result != null) {
                        int errCode = result.optInt("err_no", -1);
                        if (errCode != 0) {
                            LogUtils.e("HSLight", "LMAUpdateManager.preMPUpdateByKey: response param=" + result.toString());
                        } else {
                            LogUtils.d("HSLight", "LMAUpdateManager.preMPUpdateByKey: response param=" + result.toString());
                        }
                    } else {
                        LogUtils.e("HSLight", "LMAUpdateManager.preMPUpdateByKey: response param=null");
                    }
                    //request success
                    if (result != null && result.has("data")) {
                        JSONObject data = result.optJSONObject("data");
                        if (data == null) {
                            //this fMpKey has no preInfo to be visited
                            sentDownloadFinishBroadcast(fmpKey, MSG_RESULT_ERROR_NO_PRE_INFO);
                            return;
                        }
                        String serverMpKey = data.optString("mpKey");
                        String serverVersion = data.optString("version");
                        int authStatus = data.optInt("authStatus");
                        //服务端版本信息不正确
                        if (TextUtils.isEmpty(serverMpKey)
                                || TextUtils.isEmpty(serverVersion)
                                || !serverMpKey.equals(mpKey)
                                || authStatus == 2) {
                            sentDownloadFinishBroadcast(fmpKey, MSG_RESULT_ERROR_NO_PRE_INFO);
                            return;
                        }

                        LMAPackBean bean = new LMAPackBean();
                        // The bean uses the prefixed key, so its files go to
                        // stream/<fmpKey>/<version> and all later results are reported for fmpKey.
                        bean.setMpKey(fmpKey);
                        bean.setShowName(data.optString("showName"));
                        bean.setIcon(data.optString("icon"));
                        bean.setIntroduction(data.optString("introduction"));
                        bean.setVersion(data.optString("version"));
                        bean.setUrl(data.optString("url"));
                        bean.setFileSize(data.optInt("fileSize"));
                        if (data.has("serverList")) {
                            JSONArray jsonArray =  data.optJSONArray("serverList");
                            if(jsonArray != null){
                                ArrayList<String> arrayList = new ArrayList<String>(jsonArray.length());
                                try {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        arrayList.add(jsonArray.getString(i));
                                    }
                                    // The server list is stored under the plain server key, not
                                    // under the prefixed fmpKey.
                                    ServerListManager.putServerList(serverMpKey, arrayList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        LogUtils.d("HSLight", "小程序 LMAUpdateManager.preMPUpdateByKey: response version=" + bean.getVersion() + ","
                                + "fmpKey = " + bean.getMpKey());
                        //为了保证每次都能更新MP源文件，删除本地本版本文件夹内容
                        File removeFile = new File(PACKAGE_DIRECTORY + "/" + bean.getMpKey() + "/" + bean.getVersion());
                        if (removeFile.exists()) {
                            deleteFile(removeFile);
                        }
                        // This path always downloads the full package. Diff and subpackage data in
                        // the response are not used.
                        applyStreamPackSync(bean);
                    } else {
                        //请求失败或没有data字段
                        sentDownloadFinishBroadcast(fmpKey, MSG_RESULT_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in this callback reports FAILED under the prefixed key.
                    sentDownloadFinishBroadcast(fmpKey, MSG_RESULT_FAILED);
                }
            }
        });
    }


    /**
     * Diff path. It also requires the full url, because every fallback passes the same bean to
     * applyStreamPackSync. It downloads diffUrl into streamdiffzip, checks it against diffDigest
     * with checkMiniZipSafe, and then runs installZipFile in the background. The diff zip and its
     * temp directory are removed on every verified or failed outcome. Only a missing download
     * result reports FAILED without trying the full package.
     */
    private void httpDiffZipDownloadSync(final LMAPackBean packBean) {
        if (packBean != null && !TextUtils.isEmpty(packBean.getUrl()) && !TextUtils.isEmpty(packBean.getVersion()) && !TextUtils.isEmpty(packBean.getMpKey())) {
            addProcessedPackUpdate(packBean.getMpKey());
            LogUtils.d("HSLight", "小程序 " + packBean.getMpKey() + " 增量包开始后台下载...");

            final String temZipPath = STREAM_DIFF_ZIP_DIRECTORY + File.separator + packBean.getMpKey() + "-" + packBean.getVersion() + ".zip";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mpKey", packBean.getMpKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            extraParamMap.put("downloadFlag", packBean.getDownLoadFlag());
            LMAServiceHelper.getInstance().downloadMiniApp(false, HybridCore.getInstance().getContext(), packBean.getDiffUrl(), temZipPath,
                    jsonObject, new IGMUServiceCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            LogUtils.d("HSLight", "下载小程序差量zip包:" + packBean.getMpKey() + "结果:" + String.valueOf(result));
                            if (result == null || !result.has("err_no")) {
                                sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FAILED);
                                deleteProcessedPackUpdate(packBean.getMpKey());
                                return;
                            }
                            int errorCode = result.optInt("err_no", -1);
                            JSONObject responseData = result.optJSONObject("data");
                            if (responseData != null && errorCode == 0) {
                                final JSONObject fileObject = responseData.optJSONObject("info");
                                if (fileObject != null) {
                                    // The expected CRC comes from the bean's diffContentCrc32 and,
                                    // if that is empty, from the download info's contentCRC32. It
                                    // is checked later inside installZipFile.
                                    String fileContentDigest = packBean.getDiffContentCrc32();
                                    if (TextUtils.isEmpty(fileContentDigest)) {
                                        fileContentDigest = fileObject.optString("contentCRC32");
                                    }
                                    String digestFileId = fileObject.optString("fileId");
                                    if (TextUtils.isEmpty(digestFileId)) {
                                        String digestUrl = packBean.getDiffUrl();
                                        //fileId为空时，取下载地址的路径作为fileId
                                        Uri uri = Uri.parse(digestUrl);
                                        String path = uri.getPath().substring(1);
                                        digestFileId = path;
                                    }
                                    // The signature check uses diffDigest, not sourceDigest. A
                                    // failure deletes the diff files and downloads the full
                                    // package instead.
                                    if (LMAPackManager.getInstance().checkMiniZipSafe(packBean.getDiffDigest(), digestFileId, packBean.getMpKey(), temZipPath)) {
                                        LogUtils.d("HSLight", "小程序差量zip包 " + packBean.getMpKey() + " 验签成功");
                                        final String finalContentCRC = fileContentDigest;
                                        final String finalFileID = digestFileId;
                                        AsyncTask<Void, Void, Boolean> async = new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                LogUtils.d("HSLight", "小程序差量包 " + packBean.getMpKey() + "下载完成...");
                                                // The CRC check, extraction and merge all run here,
                                                // off the main thread, because they read and write
                                                // whole files.
                                                boolean isSuccess = installZipFile(packBean.getMpKey(), packBean.getVersion(), finalContentCRC, finalFileID, temZipPath);
                                                //删除临时生成的diff zip文件
                                                GmuUtils.deleteFile(new File(temZipPath));
                                                // The temp directory is removed even on success,
                                                // because the merge has already written its output
                                                // into the new version directory.
                                                GmuUtils.deleteFile(new File(STREAM_DIFF_TEMP_DIRECTORY + "_" + packBean.getMpKey() + "_" + packBean.getVersion()));

                                                if (isSuccess) {
                                                    // Other versions are deleted only after a successful
                                                    // merge, because the merge reads the old version
                                                    // directory.
                                                    deleteOtherVersionDir(packBean.getMpKey(), packBean.getVersion());
                                                }
                                                return isSuccess;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean isSuccess) {
                                                super.onPostExecute(isSuccess);
                                                if (isSuccess) {
                                                    storeGmuHashJSON(packBean.getMpKey(), packBean.getVersion());
                                                    storeGmuConfigJSON(packBean.getMpKey(), packBean.getVersion());
                                                    sentDownloadFinishBroadcast(packBean.getMpKey(), MSG_RESULT_FINISH);
                                                    // Unlike the full path, the mark is cleared right
                                                    // after FINISH here, before the version cache and
                                                    // package info are updated.
                                                    deleteProcessedPackUpdate(packBean.getMpKey());
                                                    LMALocalCacheUtils.updateLMAVersionCache(packBean.getMpKey(), packBean.getVersion());
                                                    LMAPackManager.getInstance().saveLMAPackageInfo(packBean.getMpKey(), packBean.toJSON());
                                                    LogUtils.d(TAG, "小程序 " + packBean.getMpKey() + "移出正在更新的列表...");
                                                } else {
                                                    //增量包安装失败，直接走全量包下载逻辑
                                                    applyStreamPackSync(packBean);
                                                }
                                            }
                                        };
                                        // Runs on the serial executor, behind any other serial
                                        // AsyncTask.
                                        async.execute(new Void[0]);

                                    } else {
                                        LogUtils.d("HSLight", "小程序差量zip包 " + packBean.getMpKey() + " 验签失败");
                                        GmuUtils.deleteFile(new File(temZipPath));
                                        GmuUtils.deleteFile(new File(STREAM_DIFF_TEMP_DIRECTORY + "_" + packBean.getMpKey() + "_" + packBean.getVersion()));
                                        //差量包验证失败，直接走全量包下载逻辑
                                        applyStreamPackSync(packBean);
                                    }
                                } else {
                                    GmuUtils.deleteFile(new File(temZipPath));
                                    GmuUtils.deleteFile(new File(STREAM_DIFF_TEMP_DIRECTORY + "_" + packBean.getMpKey() + "_" + packBean.getVersion()));
                                    //差量包info字段为空，直接走全量包下载逻辑
                                    applyStreamPackSync(packBean);
                                }
                            } else {
                                // A non-zero err_no or a missing data object on the diff download
                                // falls back to the full package, not to FAILED.
                                GmuUtils.deleteFile(new File(temZipPath));
                                GmuUtils.deleteFile(new File(STREAM_DIFF_TEMP_DIRECTORY + "_" + packBean.getMpKey() + "_" + packBean.getVersion()));
                                //差量包data字段为空，直接走全量包下载逻辑
                                applyStreamPackSync(packBean);
                            }
                        }
                    });
        } else {
            // 包信息不完整时同样通知JS core 更新结束
            sentDownloadFinishBroadcast(packBean != null ? packBean.getMpKey() : "", MSG_RESULT_FINISH);
        }
    }

    /**
     * Checks the diff zip against its encrypted CRC. contentCRC is decrypted with
     * EncryptUtils.decryptAES, which is passed the MD5 of the upper-cased fileID followed by a
     * fixed suffix, and the first 16 characters of the SHA of the configured appKey. The result is
     * compared with FileTool's CRC32 of the file. An empty SHA result, or any exception, gives
     * false.
     */
    private boolean checkFileCRC32(String contentCRC, String fileID, String filePath) {
        //分两步，计算MD5，AES解密
        try {
            String originString = fileID.toUpperCase() + "WELLEBEX";
            String md5Key = MD5Utils.getInstance().getStringMD5(originString);
            String appKey = (String) LMAServiceHelper.getInstance().getMiniGMUConfig().get("appKey");
            if (TextUtils.isEmpty(AppConfig.sha(appKey))) {
                return false;
            }
            // substring(0, 16) throws if the SHA text is shorter than 16 characters; the catch
            // below turns that into false.
            String shaSecKey = AppConfig.sha(appKey).substring(0, 16);
            String crcResult = EncryptUtils.decryptAES(contentCRC, md5Key, shaSecKey);
            //计算本地文件CRC32
            List<String> pathList = new ArrayList<String>();
            pathList.add(filePath);
            String fileCRC = FileTool.encodeCRC32Stream(pathList);
            // The comparison is exact and case sensitive, so the decrypted value must use the same
            // text form as FileTool.encodeCRC32Stream.
            return crcResult.equals(fileCRC);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Works like unzipStream but only extracts, into STREAM_DIFF_TEMP_DIRECTORY_<mpKey>_<version>,
     * and moves nothing. The zip is deleted on success and on failure; on failure the temp
     * directory is deleted too, so generatePatchData is never left with partial files.
     */
    private boolean unzipDiffStream(String zipPath) {
        boolean isSuccess = false;
        try {
            File unzipFile = new File(zipPath);
            if (unzipFile.exists()) {
                LogUtils.d("HSLight", "unzipDiffStream: 开始解压缩 " + zipPath);
                //获取小程序信息
                String fileName = unzipFile.getName().substring(0, unzipFile.getName().lastIndexOf("."));
                String mpKey = fileName.split("-")[0];
                String version = fileName.split("-")[1];

                String diffTempPath = STREAM_DIFF_TEMP_DIRECTORY + "_" + mpKey + "_" + version;
                File diffTempFile = new File(diffTempPath);

                LogUtils.d("HSLight", "差量包 unzipDiffStream: 清空缓存文件夹 " + diffTempPath);
                // Clearing first makes sure patchMetadata.json and diff.zip come from this archive
                // and not from an earlier one.
                GmuUtils.deleteFile(diffTempFile);

                if (!diffTempFile.exists()) {
                    diffTempFile.mkdirs();
                }
                try {
                    LogUtils.d("HSLight", "差量包 " + unzipFile.getCanonicalPath() + "开始解压缩到缓存目录 " + diffTempPath);
                    GmuUtils.unzipFiles(unzipFile, diffTempPath);
                    LogUtils.d("HSLight", "差量包 " + unzipFile.getCanonicalPath() + "解压缩到缓存目录 " + diffTempPath + " 成功");
                    isSuccess = true;
                } catch (Exception e) {
                    LogUtils.e("HSLight", "解压缩zip文件：" + diffTempPath + "失败！" + " err:" + e.getMessage());
                    GmuUtils.deleteFile(diffTempFile);
                    unzipFile.delete();
                    isSuccess = false;
                }

                if (isSuccess) {
                    //删除zip文件
                    unzipFile.delete();
                    LogUtils.d("HSLight", "差量包 " + mpKey + "解压完成...");
                }
            }
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads patchMetadata.json from the extraction directory that matches the zip's key and
     * version, so unzipDiffStream must run first. delFiles is copied when present. newFileCount,
     * newFileSize and the diff.zip path are set only when both count and size are present. A
     * JSONException returns the bean with the fields filled so far.
     */
    private PatchBean generatePatchData(File unzipFile) {
        PatchBean result = new PatchBean();

        try {
            //获取小程序信息
            String fileName = unzipFile.getName().substring(0, unzipFile.getName().lastIndexOf("."));
            String mpKey = fileName.split("-")[0];
            String version = fileName.split("-")[1];

            String diffTempPath = STREAM_DIFF_TEMP_DIRECTORY + "_" + mpKey + "_" + version;

            String metaDataStr = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), diffTempPath + "/" + "patchMetadata.json");
            JSONObject mataData = new JSONObject(metaDataStr);
            if (mataData.has("delFiles")) {
                JSONArray delFiles = mataData.optJSONArray("delFiles");
                result.setDelFilesLsit(delFiles);
            }

            if (mataData.has("newFileCount") && mataData.has("newFileSize")) {
                long newFileSize = mataData.optLong("newFileSize");
                result.setNewFileCount(mataData.optInt("newFileCount"));
                result.setNewFileSize(newFileSize);
                result.setLocalDiffZipPath(diffTempPath + File.separator + "diff.zip");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the oldVList for getMiniAppInfo. A cached "1.0" for "abc" gives
     * [{"businessType":"amp","businessIdentity":"abc","oldV":"1.0"}]; with no cached version the
     * array is empty.
     */
    private JSONArray getOldVersionArray(String h5AppId) {
        JSONArray oldArr = new JSONArray();
        String oldVer = LMALocalCacheUtils.getLMAVersionCache(h5AppId);
        if (!TextUtils.isEmpty(oldVer)) {
            JSONObject paramObject = new JSONObject();
            try {
                paramObject.put("businessType", "amp");
                paramObject.put("businessIdentity", h5AppId);
                paramObject.put("oldV", oldVer);
            } catch (JSONException e) {
                // A put failure leaves paramObject partly filled, and it is still added to the
                // array.
                e.printStackTrace();
            }
            oldArr.put(paramObject);
        }
        return oldArr;
    }

    /**
     * Runs the CRC check, diff extraction, metadata read and merge, in that order. Any failed step
     * logs and returns false, which makes the caller download the full package. The merge reads
     * stream/<key>/<cachedVersion> and writes stream/<key>/<version>; for example, cached 1.0 and
     * target 1.1 merge 1.0 with the patch into 1.1.
     */
    private boolean installZipFile(String h5AppId, String version, String contentCRC32, String fileId, String zipPath) {
        LogUtils.d("HSLight", "安装增量包" + h5AppId);
        if (checkFileCRC32(contentCRC32, fileId, zipPath)) {
            boolean isDecompressSuc = unzipDiffStream(zipPath);
            if (isDecompressSuc) {
                PatchBean patchData = generatePatchData(new File(zipPath));
                // The old version comes from LMALocalCacheUtils. That is why both install paths
                // update the cache after a success: the next diff is applied to the version
                // recorded there.
                String oldVer = LMALocalCacheUtils.getLMAVersionCache(h5AppId);
                String oldPkgPath = PACKAGE_DIRECTORY + "/" + h5AppId + "/" + oldVer;
                String newPkgPath = PACKAGE_DIRECTORY + "/" + h5AppId + "/" + version;
                boolean isCombineSuccess = PatchManager.getInstance().combinePatchFile(oldPkgPath, newPkgPath, patchData);
                if (isCombineSuccess) {
                    LogUtils.d("HSLight", h5AppId + "差量包合并成功");
                    return true;
                } else {
                    LogUtils.e("HSLight", "合并文件失败，执行全量包下载逻辑");
                }
            } else {
                LogUtils.e("HSLight", "解压缩失败，执行全量包下载逻辑");
            }
        } else {
            LogUtils.e("HSLight", "文件校验失败，执行全量包下载逻辑");
        }
        return false;
    }

    /**
     * Stores the encrypted hash manifest of the installed version; see storeMiniGmuManifestJSON.
     */
    private void storeGmuHashJSON(String mpKey, String version) {
        storeMiniGmuManifestJSON(mpKey, version, "gmu-hash-manifest.json");
    }

    /**
     * "true" means the server sent a non-empty sourceDigest for this key; "false" otherwise. The
     * value is stored as text, not as a boolean.
     */
    private void storeGmuMiniDigest(LMAPackBean bean) {
        if (!TextUtils.isEmpty(bean.getSourceDigest())) {
            LMAPackManager.getInstance().updateMiniGmuDigest(bean.getMpKey(), "true");
        } else {
            LMAPackManager.getInstance().updateMiniGmuDigest(bean.getMpKey(), "false");
        }
    }

    /**
     * Stores the config manifest of the installed version as plain JSON text.
     */
    private void storeGmuConfigJSON(String mpKey, String version) {
        storeMiniGmuManifestJSON(mpKey, version, "gmu-config-manifest.json");
    }

    /**
     * Reads a manifest file from the installed source directory that LMALocalCacheUtils returns.
     * The hash manifest is encrypted and stored under "<mpKey>_<version>", and is stored as ""
     * when the SHA is empty or the content is not a JSON object, replacing any earlier value. The
     * config manifest is stored as plain text only when it is a JSON object; otherwise nothing is
     * stored. Exceptions are only printed.
     */
    private void storeMiniGmuManifestJSON(String mpKey, String version, String fileName) {
        try {
            String unzipPath = LMALocalCacheUtils.getMiniSourceFile(mpKey, version).getCanonicalPath();
            String sourceStr = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), unzipPath + File.separator + fileName);
            if ("gmu-hash-manifest.json".equals(fileName)) {
                String tmpBase64Str = "";
                // Same key shape as checkFileCRC32, but built from the upper-cased mpKey and the
                // SHA of the app id instead of the fileId and the appKey.
                String md5Key = MD5Utils.getInstance().getStringMD5(mpKey.toUpperCase() + "WELLEBEX");
                // 缓存文件内容使用AES加密
                String appId = AppConfig.getAppId();
                if (!TextUtils.isEmpty(AppConfig.sha(appId))) {
                    String shaSecKey = AppConfig.sha(appId).substring(0, 16);
                    // 文件内容不为空且为JSON格式
                    Object manifestObj = new JSONTokener(sourceStr).nextValue();
                    if (!TextUtils.isEmpty(sourceStr) && manifestObj instanceof JSONObject) {
                        tmpBase64Str = EncryptUtils.encryptAES(sourceStr, md5Key, shaSecKey);
                    }
                }
                // For example, mpKey "abc" at version "1.1" is stored under "abc_1.1", so every
                // installed version keeps its own manifest entry.
                LMAPackManager.getInstance().updateMiniGmuHashJSON(mpKey + "_" + version, tmpBase64Str);
            } else if ("gmu-config-manifest.json".equals(fileName)) {
                // 文件内容不为空且为JSON格式
                Object tmpObj = new JSONTokener(sourceStr).nextValue();
                if (!TextUtils.isEmpty(sourceStr) && tmpObj instanceof JSONObject) {
                    LMAPackManager.getInstance().updateMiniGmuConfigJSON(mpKey + "_" + version, sourceStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, so changes made by the caller are seen by this class and by later
     * readers.
     */
    public HashMap<String, String> getExtraParamMap() {
        return extraParamMap;
    }

}
