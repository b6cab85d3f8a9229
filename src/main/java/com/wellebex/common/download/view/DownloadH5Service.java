/*
 * Bound service that holds one DownloadH5Task at a time and forwards its progress, reconnect and
 * failure callbacks as one reused local "REFRESH_PROGRESS" broadcast with an int "progress" extra.
 * A value of -1 means the network failed. Clients must call getService first, because it creates
 * the Intent the callbacks fill.
 */
package com.wellebex.common.download.view;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 下载h5服务
 */

public class DownloadH5Service extends Service implements DownloadH5Task.RefreshProgressListener {

    private final String REFRESH_PROGRESS = "REFRESH_PROGRESS";

    private DownloadH5Task task;
    private Intent intent;

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public class MyBinder extends Binder {

        public DownloadH5Service getService() {
            // Each call replaces the broadcast Intent, which the callbacks below require.
            intent = new Intent();
            intent.setAction(REFRESH_PROGRESS);
            return DownloadH5Service.this;
        }
    }

    @Override
    public void refressProgress(int progress) {
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void reconnection() {
        pauseMission();
        continueMission();
    }

    @Override
    public void showNetException() {
        intent.putExtra("progress", -1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Each call builds a new task that begins at byte zero.
     */
    public void startMission(String url, int maxProgress) {
        task = new DownloadH5Task(url, maxProgress);
        task.setRefreshProgressListener(this);
        task.startMission();
    }

    public void pauseMission() {
        task.pauseMission();
    }

    public void continueMission() {
        task.continueMission();
    }

    /**
     * Builds a new task that resumes from byte fileLength.
     */
    public void startContinueMission(String url, int maxProgress, int fileLength) {
        task = new DownloadH5Task(url, maxProgress, fileLength);
        task.setRefreshProgressListener(this);
        task.startMission();
    }
}
