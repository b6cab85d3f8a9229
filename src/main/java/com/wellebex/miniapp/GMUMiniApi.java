package com.wellebex.miniapp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.bean.LMAPackBean;
import com.wellebex.miniapp.network.LMAServiceHelper;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GMUMiniApi {
    /**
     * Created on the first getInstance call and then reused for the process.
     */
    private static GMUMiniApi mInstance;
    private static final String TAG = "GMUMiniApi";

    /**
     * GMUMiniApi start status callback.
     */
    public interface StartStatus {
        /**
         * Receives the GmuManager init result unchanged, after the local folders have been
         * created.
         */
        void onStart(boolean isSucess);
    }

    /**
     * Each field is passed as is to LMAServiceHelper.initConfig once GmuManager init finishes.
     */
    public static class GMUMiniConfig {
        public String appKey;
        public String appSecret;
        public String server;
    }

    public static GMUMiniApi getInstance() {
        if (mInstance == null)
            mInstance = new GMUMiniApi();
        return mInstance;
    }

    private GMUMiniApi() {
    }

    /**
     *  初始化混合框架，失败时记录错误日志
     */
    public void init(Context context) {
        // The exception is only logged, so init returns normally even when framework setup fails.
        try {
            HybridCore.initHybridFramework(context);
        } catch (HybridCore.InstantiationException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
    * 设置start状态，供外部更新UI等行为使用
    */
    public void startWithConfig(GMUMiniConfig config, final StartStatus callback) {
        // Everything below runs inside the init callback, so it happens after GmuManager init and
        // whatever isSuccess is.
        GmuManager.getInstance().init(new GmuManager.InitFinishback() {

            @Override
            public void initResult(boolean isSuccess) {
                // 创建QII 路径
                File f = new File(AppConfig.QII_LOCAL_PATH);
                if (!f.exists()) {
                    // mkdir creates only the last path element, so the parent folder must already
                    // exist.
                    f.mkdir();
                }

                // 创建 database 路径
                File databasePath = new File("/data/data/" + AppConfig.getAppId() + "/databases/");
                if (!databasePath.exists()) {
                    databasePath.mkdir();
                }

                // A null config skips service setup, but the callback still fires.
                if (null != config) {
                    LMAServiceHelper.initConfig(config.appKey, config.appSecret, config.server);
                }
                if (null != callback) {
                    callback.onStart(isSuccess);
                }
            }
        });
    };

    /**
     * start。
     */
    @Deprecated
    public void start(final StartStatus callback) {
        // Same steps as startWithConfig without the LMAServiceHelper configuration.
        GmuManager.getInstance().init(new GmuManager.InitFinishback() {

            @Override
            public void initResult(boolean isSuccess) {
                // 创建QII 路径
                File f = new File(AppConfig.QII_LOCAL_PATH);
                if (!f.exists()) {
                    f.mkdir();
                }

                // 创建 database 路径
                File databasePath = new File("/data/data/" + AppConfig.getAppId() + "/databases/");
                if (!databasePath.exists()) {
                    databasePath.mkdir();
                }
                if (null != callback) {
                    callback.onStart(isSuccess);
                }
            }
        });
    };

    /**
     *  打开指定小程序<br/>
     *  @param appId 微服务号key
     */
    public void openMiniApp(Context context, String appId) {
        // A null or empty appId returns without opening anything.
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // The bundle stays empty; the appId reaches GmuManager only as the "id" key of the JSON
        // object.
        Bundle bundle = new Bundle();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GmuManager.getInstance().openGmu(context, "gmu://miniapp", jsonObject, bundle);
    }


    /**
     *  打开指定小程序<br/>
     *  @param appId 微服务号key
     *  @param extraData 初始化参数
     */
    public void openMiniApp(Context context, String appId, JSONObject extraData) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        Bundle bundle = new Bundle();

        JSONObject jsonObject = new JSONObject();
        try {
            if (extraData != null) {
                // The put of "id" runs after the copy, so appId replaces any "id" key the copy
                // placed.
                GmuManager.getInstance().CopyProperties(extraData, jsonObject);
            }
            jsonObject.put("id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GmuManager.getInstance().openGmu(context, "gmu://miniapp", jsonObject, bundle);
    }

    /**
     *  清空内存缓存<br/>
     */
    public void clearMemoryCache() {
        GmuManager.getInstance().finishAllLMATask();;
    }

    /**
     *  清空磁盘缓存<br/>
     */
    public void clearDiskCache() {
        // Running tasks are finished first, before their folders are deleted.
        clearMemoryCache();
        ArrayList<String> list = new ArrayList<String>();
        File filePath = new File(AppConfig.QII_LOCAL_STREAM_PATH);
        // A missing, non-directory or empty stream path ends the call with nothing deleted.
        if (!filePath.exists() || !filePath.isDirectory() ||
                filePath.listFiles() == null || filePath.listFiles().length <= 0) {
            return;
        }
        // Only subdirectories are visited, each named by an app id; plain files are left in place.
        File[] files = filePath.listFiles(new FileFilter() {
            @Override  //只列出目录
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        int len = files.length;
        for (int i = 0; i < len; i++) {
            String appId = files[i].getName();
            // Only folders with package info are collected; for folders a and b where only a is
            // known, only a is deleted.
            if (LMAPackManager.getInstance().getLMAPackageInfo(appId) != null) {
                list.add(appId);
            }
        }
        for (String appId: list) {
            // The path is built by concatenation, so QII_LOCAL_STREAM_PATH must end with a
            // separator.
            GmuUtils.deleteFolder(AppConfig.QII_LOCAL_STREAM_PATH + appId);
        }
    }

    /**
     *  获取当前打开的小程序信息<br/>
     *  @return 当前打开的小程序信息，未打开小程序时返回null
     */
    public LMAPackBean getCurrentMiniAppInfo() {
        // Stays null outside mini-app mode or when the current key has no package info.
        LMAPackBean bean = null;
        if (HybridCore.getInstance().isMiniAppMode()) {
            String currentId = HybridCore.getInstance().getCurretnXUIKey();
            JSONObject currAppInfo = LMAPackManager.getInstance().getLMAPackageInfo(currentId);
            if (currAppInfo != null) {
                // optString gives "" for missing keys, optInt gives 0 and optJSONArray gives null,
                // so absent fields do not throw.
                try {
                    bean = new LMAPackBean();
                    bean.setMpKey(currAppInfo.optString("mpKey"));
                    bean.setShowName(currAppInfo.optString("showName"));
                    bean.setIcon(currAppInfo.optString("icon"));
                    bean.setIntroduction(currAppInfo.optString("introduction"));
                    bean.setVersion(currAppInfo.optString("version"));
                    bean.setUrl(currAppInfo.optString("url"));
                    bean.setFileSize(currAppInfo.optInt("fileSize"));
                    bean.setServerList(currAppInfo.optJSONArray("serverList"));
                    bean.setAuthStatus(currAppInfo.optInt("authStatus"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bean;
    }

    /**
     *  关闭当前打开的小程序，如果没有当前打开的小程序则不执行操作<br/>
     */
    public void closeCurrentMiniApp() {
        // Only ILMASplashPage or LMAActivity instances are closed; other activity types, a null
        // page manager or non-mini-app mode do nothing.
        if (HybridCore.getInstance().isMiniAppMode()) {
            String currentId = HybridCore.getInstance().getCurretnXUIKey();
            PageManager currentPageManager = HybridCore.getInstance().getMiniAppPageManager(currentId);
            if (currentPageManager != null) {
                FragmentActivity activity = currentPageManager.getCurrentActivity();
                if (activity instanceof ILMASplashPage) {
                    ((ILMASplashPage) activity).closeCurrentMiniapp();
                } else if (activity instanceof LMAActivity) {
                    ((LMAActivity) activity).closeCurrentMiniapp();
                }
            }
        }
    }

    /**
     *  将主应用任务切回前台，退出全部小程序界面<br/>
     */
    public void closeAllMiniApps() {
        if (HybridCore.getInstance().isMiniAppMode()) {
            String currentId = HybridCore.getInstance().getCurretnXUIKey();
            PageManager currentPageManager = HybridCore.getInstance().getMiniAppPageManager(currentId);
            ActivityManager activityManger = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Reads up to 30 running tasks, most recent first, to find the host app's task.
            List<ActivityManager.RunningTaskInfo> list = activityManger.getRunningTasks(30);
            // Stays 0 when every listed task has a base activity whose short class name contains
            // "LMA".
            int taskId = 0;
            for (int i = 0; i < list.size(); i++) {
                // Tasks whose base activity short class name contains "LMA" are mini-app tasks and
                // are skipped; the first other task is taken.
                if (list.get(i).baseActivity.getShortClassName().contains("LMA")) {
                    continue;
                }
                taskId = list.get(i).id;
                break;
            }
            // Bringing the host task forward hides every mini-app task at once rather than closing
            // each.
            activityManger.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);

            if (currentPageManager != null) {
                // Sets the exit animation on the current mini-app activity so the switch uses the
                // mini-app hold and exit transitions.
                currentPageManager.getCurrentActivity().overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
            }
        }
    }

}
