/*
 * Ends the whole app by closing every task it owns, through a single lazily created instance.
 */
package com.wellebex.common;

import android.app.ActivityManager;
import android.content.Context;

import com.wellebex.base.BaseApplication;

/**
 * 应用界面管理：关闭本应用的全部界面
 */
public class AppManager {

    private static AppManager instance;

    private AppManager() {
    }

    /**
     * synchronized so two threads cannot create two instances.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 结束本应用所有任务栈中的Activity
     */
    public void finishAllActivity() {
        ActivityManager am = (ActivityManager) BaseApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's tasks; finishAndRemoveTask finishes each task's
        // activities and removes the task from recents.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
