/*
 * Declares the operations for offline package handling: unpacking temporary archives, finding the
 * newest local version path, requesting a package's data for an Activity or Fragment, running
 * full, config and per-package updates, and downloading from a given URL. Results of requests and
 * downloads are delivered through Callback.
 */
package com.wellebex.gmubase.Interface;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.bean.OfflineResultData;

import java.util.List;

public interface IOfflineUpdateManager {
    void checkAndUnzipAllTempFile();

    String getLocalMaxVersionFilePath(String pkgName);

    void requestOfflineData(Activity activity, String pkgName, Callback callback);

    void requestOfflineData(Fragment fragment, String pkgName, Callback callback);

    void fullPackUpdate(Context context);

    void checkPkgUpdate(Context context, List<String> list, final IPkgUpdateCallback callback);

    void configPackUpdate(Activity activity);

    /**
     * Receives the OfflineResultData produced by requestOfflineData and
     * downloadPackWithSpecifiedUrl.
     */
    interface Callback {
        public void result(OfflineResultData resultInfo);
    }

    void doPkgUpdate(Context context, List<String> pkgList, IPkgUpdateCallback callback);

    boolean checkLocalConfigUpdate();

    boolean isSyncPack(String pkgName);

    void downloadPackWithSpecifiedUrl(String url, String pkgName, String versionPath, Callback callback);
}
