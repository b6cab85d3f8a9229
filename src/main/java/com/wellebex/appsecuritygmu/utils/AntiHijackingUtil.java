/*
 * Schedules a delayed hijack notice for an activity and lets a caller withdraw it before it fires.
 * alertNoticeDelayed adds a one-shot TimerTask to a shared list and to a Timer. Two seconds later
 * the task moves to the activity's UI thread and calls the static listener, unless the task was
 * cancelled or the activity is gone or finishing. cancelNotice withdraws only the newest queued
 * task. The constructor creates the timer and list only while enabled, so setEnable(true) must run
 * first or rebuild an existing instance; while disabled, alertNoticeDelayed and cancelNotice
 * return at once.
 */
package com.wellebex.appsecuritygmu.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 防劫持弹窗
 */

public class AntiHijackingUtil {

    private static boolean ENABLE = false;

    private static AntiHijackingUtil mInstance;
    private Timer timer = null;
    /**
     * Static, but filled by the constructor, so each rebuild in setEnable starts with an empty
     * list.
     */
    private static List<AntiTimeTask> tasks;
    private static AntiHijackListener antiHijackListenerStatic;

    public static final String TAG = "AntiHijackingUtil";

    public interface AntiHijackListener {
        void checkedAntiHijack();
    }

    private AntiHijackingUtil() {
        if (!ENABLE) return;
        this.timer = new Timer();
        this.tasks = new ArrayList<>();
    }

    public static void setEnable(boolean enable, AntiHijackListener antiHijackListener) {
        antiHijackListenerStatic = antiHijackListener;
        ENABLE = enable;
        if (mInstance != null) {
            mInstance = null;
            mInstance = new AntiHijackingUtil();
        }
    }

    public static AntiHijackingUtil getInstance() {
        if (mInstance == null) {
            mInstance = new AntiHijackingUtil();
        }
        return mInstance;
    }

    public void alertNoticeDelayed(Activity activity) {
        if (!ENABLE) return;
        AntiTimeTask task = new AntiTimeTask(activity);
        tasks.add(task);
        //只能执行一次，间隔两秒钟之后执行
        this.timer.schedule(task, 2000);
    }

    public void cancelNotice() {
        if (!ENABLE) return;
        if (tasks.size() > 0) {
            // Flags the newest task instead of cancelling it on the Timer; its run still fires but
            // skips the listener.
            tasks.get(tasks.size() - 1).setCanRun(false);
            tasks.remove(tasks.size() - 1);
        }
    }

    private class AntiTimeTask extends TimerTask {

        private WeakReference<Activity> activity;
        private boolean canRun = true;

        public AntiTimeTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        public void setCanRun(boolean canRun) {
            this.canRun = canRun;
        }

        @Override
        public void run() {
            if (activity == null || activity.get() == null) return;
            activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the activity may have been collected
                    // or started finishing since the timer thread posted this.
                    if (activity == null || activity.get() == null || activity.get().isFinishing()) return;
                    if (canRun) {
                        if (antiHijackListenerStatic != null) {
                            antiHijackListenerStatic.checkedAntiHijack();
                        }
                        // Drops the task once it has notified, so a later cancelNotice targets an
                        // earlier, still-pending task instead.
                        tasks.remove(AntiTimeTask.this);
                    }
                }
            });
        }
    }
}
