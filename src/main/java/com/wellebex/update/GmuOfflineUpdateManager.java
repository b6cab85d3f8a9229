/*
 * Keeps offline H5 packages on the device up to date and answers which local folder a page should
 * load from. Every public request is queued as a job on one background thread. A job asks the
 * offline-package service for package info, records that info in GmuOfflinePackManager's widget
 * map and in a setting, and downloads and unzips any version whose stream folder is missing.
 * Results are posted to the caller's Callback on the main thread as OfflineResultData codes 1000,
 * 1001 or 1002. Zip names carry the id and version, so a leftover zip can be unzipped later
 * without its info.
 */
package com.wellebex.update;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ResourceReCoverUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.jrj.easyrich.R;

/**
 * The offline-package update manager that GmuManager.getOfflineUpdateManager finds (java.util.ServiceLoader).
 * The offline-package service (string offline_server_url) gives each package's info {h5AppId, version, url,
 * failbackUrl, isSync}, kept in GmuOfflinePackManager's widget map under "&lt;h5AppId&gt;.vhost.light.com";
 * a package's zip is downloaded into offlinezip/&lt;h5AppId&gt;-&lt;version&gt;.zip and unzipped into the stream
 * folder stream/&lt;h5AppId&gt;/&lt;version&gt;/, whose hash and config manifests GmuOfflinePackManager then records.
 * The work runs on one background thread, a job after another; callbacks come on the main thread.
 */
public class GmuOfflineUpdateManager implements IOfflineUpdateManager {

    private static final String TAG = "GmuOfflineUpdateManager";
    /**
     * Suffix that turns a package id into its widget-map key; widgetId strips it again.
     */
    private static final String PACK_FLAG = ".vhost.light.com";
    /** GmuOfflinePackManager reads its widget map from this setting when it starts. */
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";

    /**
     * One core and one maximum thread with an unbounded queue, so jobs never overlap and run in
     * the order they were submitted; fetchInfo, install and the shared files therefore need no
     * locking among themselves.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GmuOfflineUpdateManager() {
        // Lets the single thread exit after 10 seconds idle; the next execute starts a new one.
        worker.allowCoreThreadTimeOut(true);
    }

    /** Unzips the package zips a download left in offlinezip/ (e.g. the app stopped before unzipping them). */
    @Override
    public void checkAndUnzipAllTempFile() {
        // listFiles gives null when offlinezip/ does not exist yet, so an empty array stands in
        // and the loop does nothing.
        File[] zips = new File(zipDir()).listFiles();
        for (File zip : zips == null ? new File[0] : zips) {
            // Only .zip files are unzipped; unzip deletes each one whether or not it succeeds.
            if (zip.getName().endsWith(".zip")) {
                unzip(zip);
            }
        }
    }

    /** The folder of the highest version of package pkgName (an id or its "&lt;id&gt;.vhost.light.com") on the device; "" when there is none. */
    @Override
    public String getLocalMaxVersionFilePath(String pkgName) {
        // Both "abc" and "abc.vhost.light.com" resolve to id "abc" before the stream folder is
        // searched.
        return LMAPackManager.getInstance().getMaxVersionPath(widgetId(pkgName));
    }

    @Override
    public void requestOfflineData(Activity activity, String pkgName, Callback callback) {
        // The activity is not used; the job depends only on the package name.
        request(pkgName, callback);
    }

    @Override
    public void requestOfflineData(Fragment fragment, String pkgName, Callback callback) {
        // The fragment is not used either; this overload behaves exactly like the activity one.
        request(pkgName, callback);
    }

    /**
     * Gets package pkgName ("&lt;id&gt;.vhost.light.com") onto the device when the service has a version of it
     * that is not there, then tells callback: 1000 with the folder of the recorded version (else of the
     * highest one on the device); without one, 1002 with the package's fallback address when there is a
     * network, else 1001.
     */
    private void request(final String pkgName, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The id is derived on the worker thread, because pkgName is only read inside the
                // job.
                String id = widgetId(pkgName);
                boolean online = NetworkManager.getInstance().isNetworkConnected();
                // Offline, no fetch is made, and the answer comes only from info already recorded
                // and folders already unzipped.
                if (online) {
                    // fetchInfo records the fresh info in the widget map first, so the lookup
                    // below sees the newest version even if its install failed.
                    for (JSONObject info : fetchInfo(Collections.singletonList(id))) {
                        install(info);
                    }
                }
                JSONObject info = GmuOfflinePackManager.getInstance().getOfflineWidgetInfo(id);
                String version = info == null ? "" : info.optString("version");
                // Example: recorded version "2.0" with no stream/abc/2.0/ folder after a failed
                // install falls back to the highest folder present, such as stream/abc/1.5; with
                // no folders at all root is "".
                String root = !version.isEmpty() && new File(streamDir(id, version)).isDirectory()
                        ? streamDir(id, version) : getLocalMaxVersionFilePath(id);
                if (!root.isEmpty()) {
                    post(callback, new OfflineResultData(1000, root, null));
                } else if (online && info != null && !info.optString("failbackUrl").isEmpty()) {
                    post(callback, new OfflineResultData(1002, null, info.optString("failbackUrl")));
                } else {
                    post(callback, new OfflineResultData(1001, null, null));
                }
            }
        });
    }

    /** Fetches the info of every package of the service and gets each version that is not on the device. */
    @Override
    public void fullPackUpdate(Context context) {
        // An empty id list makes fetchInfo ask for every package, because h5AppIds= is sent empty.
        doPkgUpdate(context, Collections.<String>emptyList(), null);
    }

    /**
     * Fetches the info of the packages of list and gets the versions that are not on the device.
     * (IPkgUpdateCallback declares nothing to be told, so callback is not called.)
     */
    @Override
    public void checkPkgUpdate(Context context, List<String> list, IPkgUpdateCallback callback) {
        doPkgUpdate(context, list, callback);
    }

    /** Fetches the info of all packages of the service and records it, without downloading. */
    @Override
    public void configPackUpdate(Activity activity) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The returned list is discarded; the effect is that the widget map and its
                // setting are refreshed without any download.
                fetchInfo(Collections.<String>emptyList());
            }
        });
    }

    /**
     * Gets the packages of pkgList (all the service has, for an empty list) whose version is not on the
     * device. (IPkgUpdateCallback declares nothing to be told, so callback is not called.)
     */
    @Override
    public void doPkgUpdate(Context context, final List<String> pkgList, IPkgUpdateCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<String>();
                // Names may carry the .vhost.light.com suffix or not; both become plain ids for
                // the query.
                for (String pkgName : pkgList) {
                    ids.add(widgetId(pkgName));
                }
                // Packages are installed one after another; a failed install leaves the next ones
                // unaffected.
                for (JSONObject info : fetchInfo(ids)) {
                    install(info);
                }
            }
        });
    }

    /** True when a package of the recorded info has a version that is not on the device yet. */
    @Override
    public boolean checkLocalConfigUpdate() {
        // Walks every recorded entry, so one package whose folder is missing is enough to answer
        // true.
        for (Map.Entry<String, String> entry : GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap().entrySet()) {
            try {
                JSONObject info = new JSONObject(entry.getValue());
                // A version absent from the JSON reads as "", which points at the package folder
                // itself rather than a version folder.
                if (!new File(streamDir(info.optString("h5AppId"), info.optString("version"))).isDirectory()) {
                    return true;
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped rather than counted as an update.
                LogUtils.e(TAG, entry.getKey() + ": " + e.getMessage());
            }
        }
        return false;
    }

    /** Whether the recorded info marks package pkgName ("&lt;id&gt;.vhost.light.com") as one whose recovery is synchronous. */
    @Override
    public boolean isSyncPack(String pkgName) {
        // The full "<id>.vhost.light.com" name is passed unchanged, unlike the other methods,
        // which strip the suffix.
        return GmuOfflinePackManager.isSync(pkgName);
    }

    /** Downloads the zip at url as version versionPath of package pkgName and unzips it; 1000 with its folder, else 1001. */
    @Override
    public void downloadPackWithSpecifiedUrl(final String url, final String pkgName, final String versionPath, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String id = widgetId(pkgName);
                // The zip is named <id>-<versionPath>.zip so that unzip can recover the id and
                // version from the file name alone.
                File zip = new File(zipDir(), id + "-" + versionPath + ".zip");
                // The && short-circuits: no unzip is tried after a failed download, and either
                // failure yields 1001.
                if (download(url, zip) && unzip(zip)) {
                    post(callback, new OfflineResultData(1000, streamDir(id, versionPath), null));
                } else {
                    post(callback, new OfflineResultData(1001, null, null));
                }
            }
        });
    }

    /** The info the service gives of packages ids (all, for none), recorded in the widget map; none when it can't be had. */
    private List<JSONObject> fetchInfo(List<String> ids) {
        List<JSONObject> infos = new ArrayList<JSONObject>();
        Context context = HybridCore.getInstance().getContext();
        // Example: ids ["a","b"] give h5AppIds=a%2Cb, because Uri.encode escapes the comma; an
        // empty list gives "h5AppIds=", which the service answers with all packages.
        String url = context.getString(R.string.offline_server_url) + "offline/config?h5AppIds=" + Uri.encode(TextUtils.join(",", ids));
        try {
            // A response that is not JSON, or that lacks a "data" array, throws JSONException and
            // ends in an empty list.
            JSONArray data = new JSONObject(GmuUtils.getString(ResourceReCoverUtil.getRemoteUrlResource(url))).getJSONArray("data");
            Map<String, String> widgets = GmuOfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
            for (int i = 0; i < data.length(); i++) {
                JSONObject info = data.getJSONObject(i);
                // getString throws when an element has no h5AppId; the loop stops there, infos
                // collected so far are still returned, but the setting below is not written.
                widgets.put(info.getString("h5AppId") + PACK_FLAG, info.toString());
                infos.add(info);
            }
            // The whole map is persisted, not just the new entries, because GmuOfflinePackManager
            // reloads it from this setting when it starts.
            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, GmuOfflinePackManager.transMapToString(widgets));
        } catch (JSONException e) {
            LogUtils.e(TAG, "no package info from " + url + ": " + e.getMessage());
        }
        return infos;
    }

    /** Gets the package version of info onto the device unless it is there; whether it is there now. */
    private boolean install(JSONObject info) {
        String id = info.optString("h5AppId");
        String version = info.optString("version");
        // An existing version folder counts as installed, so nothing is downloaded again for it.
        if (new File(streamDir(id, version)).isDirectory()) {
            return true;
        }
        File zip = new File(zipDir(), id + "-" + version + ".zip");
        // Download and unzip both have to succeed for the result to be true; a failed download
        // skips the unzip.
        return download(info.optString("url"), zip) && unzip(zip);
    }

    private boolean download(String url, File zip) {
        // reCoverFileSync reports the saved path; an empty string is treated as a failed download.
        return !ResourceReCoverUtil.reCoverFileSync(url, zip.getPath()).isEmpty();
    }

    /**
     * Unzips &lt;id&gt;-&lt;version&gt;.zip into a temporary folder, moves that whole to stream/&lt;id&gt;/&lt;version&gt;/ and
     * records the package's manifests; the zip is deleted. A zip that can't be unzipped is refused.
     */
    private boolean unzip(File zip) {
        // Example: "abc-1.2.0.zip" gives name "abc-1.2.0" and dash 3, so the id is "abc" and the
        // version "1.2.0"; lastIndexOf lets ids contain dashes, but the version must not.
        String name = zip.getName().substring(0, zip.getName().length() - ".zip".length());
        int dash = name.lastIndexOf('-');
        String temp = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "streamtemp_" + name;
        boolean done = false;
        try {
            // Clears what an interrupted earlier unzip of the same name left behind, so stale
            // files do not mix into this version.
            GmuUtils.deleteFolder(temp);
            FileTool.unzipFiles(zip, temp);
            // Unzipping into a temporary folder first means the version folder appears only whole;
            // a name with no dash, or a failed move, leaves done false.
            done = dash > 0 && FileTool.moveDirectory(temp, streamDir(name.substring(0, dash), name.substring(dash + 1)));
        } catch (IOException e) {
            LogUtils.e(TAG, "can't unzip " + zip + ": " + e.getMessage());
        }
        // Cleanup runs on success and failure alike; the zip is deleted as well, so
        // checkAndUnzipAllTempFile never retries a zip that was refused.
        GmuUtils.deleteFolder(temp);
        zip.delete();
        if (done) {
            // Manifests are recorded again only after a new version folder has been put in place.
            GmuOfflinePackManager.getInstance().storePresetStreamHashJSON(HybridCore.getInstance().getContext());
        }
        return done;
    }

    private static String widgetId(String pkgName) {
        // Example: "abc.vhost.light.com" becomes "abc"; a name without the suffix is returned
        // unchanged.
        return pkgName.endsWith(PACK_FLAG) ? pkgName.substring(0, pkgName.length() - PACK_FLAG.length()) : pkgName;
    }

    private static String streamDir(String id, String version) {
        return AppConfig.QII_LOCAL_STREAM_PATH + id + File.separator + version;
    }

    private static String zipDir() {
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "offlinezip";
    }

    private void post(final Callback callback, final OfflineResultData result) {
        // Every Callback result goes through the main-thread handler, so callers may touch views
        // in it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(result);
            }
        });
    }
}
