/*
 * The constructor reads the sub-package roots once, and every lookup by page path, package URL or
 * key resolves against that list. Folders and JS paths hang off the package source root that
 * LmaManager reports. loadSubPackResource checks the folder on disk and otherwise calls
 * downloadSubPack, which fetches the zip through LMAServiceHelper, checks it with LMAPackManager,
 * unpacks it into a temporary folder, moves that into place and stores the hash and config
 * manifests. The result of that chain is posted back to the main thread.
 */
package com.wellebex.miniapp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.network.LMAServiceHelper;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-packages of a mini app (manifest config.subpackages [{root, pages}]): a sub-package is a
 * folder "&lt;root&gt;" of the installed package that is downloaded (package info
 * subpackagesInfo.&lt;key&gt;{url, subDigest}, key = root with "/" as "_") the first time one of its
 * pages opens. Its JS is &lt;root&gt;/app.miniapp.js, its CSS &lt;root&gt;/app.miniapp.css.
 */
public class LMASubPackManager {

    private static final String TAG = "LMASubPackManager";

    /** Result of loadSubPackResource. */
    public interface CallBack {
        /** A download starts. */
        void onLoadStart();

        /**
         * code 0 when the page can be shown; isSubPackExit true when the page is in no sub-package;
         * sourcePath: the sub-package's folder.
         */
        void onLoadFinish(int code, boolean isSubPackExit, String sourcePath);
    }

    /** The reload link of the error page (createErrorWebView) was tapped. */
    public interface OnReloadListener {
        void onReloadClick();
    }

    private final LmaManager mLmaManager;
    /**
     * Roots without leading or trailing slashes, in manifest order; lookups return the first root
     * that matches.
     */
    private final ArrayList<String> mRoots = new ArrayList<String>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LMASubPackManager(LmaManager lmaManager, JSONObject pages, JSONArray subpackages) {
        mLmaManager = lmaManager;
        for (int i = 0; subpackages != null && i < subpackages.length(); i++) {
            JSONObject item = subpackages.optJSONObject(i);
            // Null items and empty roots are skipped; "/pkgA/" is stored as "pkgA".
            String root = item == null ? "" : trimSlashes(item.optString("root"));
            if (!TextUtils.isEmpty(root)) {
                mRoots.add(root);
            }
        }
    }

    public boolean isSubPackagePath(String path) {
        return rootOf(path) != null;
    }

    /** The root of the sub-package of page pagePath, "" when it is in none. */
    public String getSubPackRootPath(String pagePath) {
        String root = rootOf(pagePath);
        return root == null ? "" : root;
    }

    /** The key of the sub-package the package file url lies in, "" when it lies in none. */
    public String getSubPackKeyByUrl(String url) {
        String sourceRoot = sourceRoot();
        String path = url == null ? null : Uri.parse(url).getPath();
        // With no source root, no URL counts as lying in a sub-package.
        if (path == null || TextUtils.isEmpty(sourceRoot) || !path.startsWith(sourceRoot)) {
            return "";
        }
        String root = rootOf(path.substring(sourceRoot.length()));
        // The key is the root with "/" replaced by "_", so root "sub/a" gives key "sub_a".
        return root == null ? "" : root.replace("/", "_");
    }

    public boolean checkSubPackResource(String url) {
        return !TextUtils.isEmpty(getSubPackKeyByUrl(url));
    }

    public String getSubMiniAppJsPathBySubRootKey(String subRootKey) {
        String root = rootOfKey(subRootKey);
        // For key "sub_a" with root "sub/a" and source root "/data/src", the result is
        // "/data/src/sub/a/app.miniapp.js"; an unknown key gives "".
        return root == null ? "" : sourceRoot() + "/" + root + "/app.miniapp.js";
    }

    /** The text of the sub-package's JS (as it is stored; the caller decrypts it). */
    public String getSubMiniAppJsBySourcePath(String sourcePath) {
        return GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), sourcePath + "/app.miniapp.js");
    }

    public String getSubCssPathBySourcePath(String sourcePath) {
        return sourcePath + "/app.miniapp.css";
    }

    /**
     * Makes sure the sub-package of page pagePath is on the device (downloads it when it is not);
     * callback runs on the main thread.
     */
    public void loadSubPackResource(String mpKey, String pagePath, final CallBack callBack) {
        String root = rootOf(pagePath);
        // A page in no sub-package needs nothing: code 0 and isSubPackExit true, without a
        // download.
        if (root == null) {
            callBack.onLoadFinish(0, true, "");
            return;
        }
        final String folder = sourceRoot() + "/" + root;
        // An existing folder counts as loaded, and its contents are not checked here; that is why
        // downloadSubPack builds a folder only by moving a finished one into place.
        if (new File(folder).isDirectory()) {
            callBack.onLoadFinish(0, false, folder);
            return;
        }
        callBack.onLoadStart();
        // The download listener may run on another thread, so its result is posted to the main
        // handler before callBack sees it.
        downloadSubPack(mpKey, root.replace("/", "_"), new IInterceptListener() {
            @Override
            public void onComplete(final int code, String msg) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onLoadFinish(code, false, folder);
                    }
                });
            }
        });
    }

    /**
     * Downloads sub-package subKey of mpKey, checks its digest and puts it in its folder (with its
     * hash list and encryption config); listener gets 0 and the folder, or -1 and why.
     */
    public void downloadSubPack(final String mpKey, final String subKey, final IInterceptListener listener) {
        // The package info stored by LMAPackManager supplies the sub-package's URL and digest, and
        // its version names both the zip and the target folder.
        JSONObject info = LMAPackManager.getInstance().getLMAPackageInfo(mpKey);
        JSONObject subInfos = info == null ? null : info.optJSONObject("subpackagesInfo");
        final JSONObject subInfo = subInfos == null ? null : subInfos.optJSONObject(subKey);
        final String root = rootOfKey(subKey);
        // Missing info, an unknown key or an empty URL fails at once with -1, on the caller's
        // thread.
        if (subInfo == null || root == null || TextUtils.isEmpty(subInfo.optString("url"))) {
            listener.onComplete(-1, "no sub package " + subKey + " of " + mpKey);
            return;
        }
        final String version = info.optString("version");
        final String url = subInfo.optString("url");
        // For example, key "K", sub-package "sub_a" and version "1.0" give
        // "<sandbox>/streamzip/K-sub_a-1.0.zip".
        final String zipPath = GmuUtils.getSandBoxPathNoSlash() + "/streamzip/" + mpKey + "-" + subKey + "-" + version + ".zip";
        JSONObject params = new JSONObject();
        try {
            params.put("mpKey", mpKey);
        } catch (JSONException ignored) {
        }
        LMAServiceHelper.getInstance().downloadMiniApp(false, HybridCore.getInstance().getContext(), url, zipPath, params,
                new IGMUServiceCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        JSONObject data = result == null ? null : result.optJSONObject("data");
                        JSONObject fileInfo = data == null ? null : data.optJSONObject("info");
                        // A missing err_no counts as a failure (it defaults to -1), and the partly
                        // downloaded zip is removed.
                        if (result == null || result.optInt("err_no", -1) != 0 || fileInfo == null) {
                            GmuUtils.deleteFile(new File(zipPath));
                            listener.onComplete(-1, "download failed: " + result);
                            return;
                        }
                        String fileId = fileInfo.optString("fileId");
                        if (TextUtils.isEmpty(fileId)) {
                            // Without a fileId the URL path minus its leading slash is used; path
                            // "/x/y.zip" gives "x/y.zip".
                            fileId = Uri.parse(url).getPath().substring(1);
                        }
                        String folder = AppConfig.QII_LOCAL_STREAM_PATH + mpKey + "/" + version + "/" + root;
                        // A JSON null digest is passed as null, because optString would turn it
                        // into the text "null".
                        String digest = subInfo.isNull("subDigest") ? null : subInfo.optString("subDigest");
                        if (!LMAPackManager.getInstance().checkMiniZipSafe(digest, fileId, mpKey, zipPath)) {
                            GmuUtils.deleteFile(new File(zipPath));
                            listener.onComplete(-1, "sub package " + subKey + " failed its digest check");
                            return;
                        }
                        try {
                            // Unpacking into "<folder>_temp" and then moving it means a
                            // half-unpacked sub-package never sits at folder, where
                            // loadSubPackResource would take it as loaded.
                            String temp = folder + "_temp";
                            // Removes whatever an earlier failed attempt left in the temporary
                            // folder.
                            GmuUtils.deleteFolder(temp);
                            FileTool.unzipFiles(new File(zipPath), temp);
                            if (!FileTool.moveDirectory(temp, folder)) {
                                throw new IOException("cannot move " + temp);
                            }
                        } catch (IOException e) {
                            LogUtils.e(TAG, "downloadSubPack " + subKey + ": " + e.getMessage());
                            listener.onComplete(-1, e.getMessage());
                            return;
                        } finally {
                            // The zip is removed whether the unpack succeeded or failed.
                            GmuUtils.deleteFile(new File(zipPath));
                        }
                        // Manifests are stored only after a successful move; storeManifests logs
                        // its own failures, so the listener still gets 0.
                        storeManifests(mpKey, subKey, version, folder);
                        // On success the message carries the folder path instead of an error text.
                        listener.onComplete(0, folder);
                    }
                });
    }

    /** A page telling the sub-package could not be loaded, with a link to try again. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebView createErrorWebView(Context context, final OnReloadListener listener) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's link calls subpack.reload(). JavascriptInterface methods run on a WebView
        // thread, not the main one, so the listener is posted to the main handler.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void reload() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReloadClick();
                    }
                });
            }
        }, "subpack");
        webView.loadDataWithBaseURL(null, "<html><body style=\"text-align:center;padding-top:40%\"><p>"
                + context.getString(R.string.hlma_error_badnet) + "</p><p><a href=\"javascript:subpack.reload()\">"
                + context.getString(R.string.hlma_error_reload) + "</a></p></body></html>", "text/html", "UTF-8", null);
        return webView;
    }

    /** The sub-package's hash list (encrypted as the main package's) and encryption config. */
    private void storeManifests(String mpKey, String subKey, String version, String folder) {
        // The cache key joins key, sub-package and version, for example "K_sub_a_1.0", so each
        // version's manifests are kept apart.
        String cacheKey = mpKey + "_" + subKey + "_" + version;
        Context context = HybridCore.getInstance().getContext();
        String hash = GmuUtils.readFileFromStorage(context, folder + "/gmu-hash-manifest.json");
        String appIdSha = AppConfig.sha(AppConfig.getAppId());
        // The hash list is stored only when the file was read and the app id hash is known.
        if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(appIdSha)) {
            try {
                // The AES key is the MD5 of the upper-cased mpKey plus a fixed suffix, and the IV
                // is the first 16 characters of the app id hash; a hash shorter than 16 characters
                // throws and is logged by the catch.
                String key = MD5Utils.getInstance().getStringMD5(mpKey.toUpperCase() + "WELLEBEX");
                LMAPackManager.getInstance().updateMiniGmuHashJSON(cacheKey, EncryptUtils.encryptAES(hash, key, appIdSha.substring(0, 16)));
            } catch (Exception e) {
                LogUtils.e(TAG, "storeManifests " + cacheKey + ": " + e.getMessage());
            }
        }
        String config = GmuUtils.readFileFromStorage(context, folder + "/gmu-config-manifest.json");
        if (!TextUtils.isEmpty(config)) {
            LMAPackManager.getInstance().updateMiniGmuConfigJSON(cacheKey, config);
        }
    }

    private String sourceRoot() {
        // A null source description gives an empty root; the trailing slash is dropped so that
        // joins with "/" give a single slash.
        String root = mLmaManager.getLmaSourceFileData() == null ? "" : mLmaManager.getLmaSourceFileData().getMiniappSourceRootPath();
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }

    private String rootOf(String path) {
        if (path == null) {
            return null;
        }
        // The path part of a URI is used when there is one, else the raw string;
        // "pkgA/pages/index?x=1" becomes "pkgA/pages/index".
        String p = trimSlashes(Uri.parse(path).getPath() == null ? path : Uri.parse(path).getPath());
        for (String root : mRoots) {
            // Matches whole segments only: root "pkg" matches "pkg" and "pkg/x" but not "pkgB/x".
            if (p.equals(root) || p.startsWith(root + "/")) {
                return root;
            }
        }
        return null;
    }

    /**
     * Reverses the key mapping by converting each root, returning the first root whose key
     * matches.
     */
    private String rootOfKey(String subKey) {
        for (String root : mRoots) {
            if (root.replace("/", "_").equals(subKey)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Removes every leading and trailing slash, so "//a/b//" becomes "a/b" and null becomes "".
     */
    private static String trimSlashes(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
