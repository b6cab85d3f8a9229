/*
 * Downloads the H5 package in the background as a started, unbound service, driven by the two
 * static starters. A start action creates a fresh DownloadH5Task. A continue action resumes from
 * the size of the file already saved. A connectivity receiver pauses the task when the network
 * goes and resumes it when it returns. The isContinue flag is shared by the receiver,
 * onStartCommand and the progress callback. At full progress the service records completion in
 * preferences and stops itself, and onDestroy then unregisters the receiver.
 */
package com.wellebex.common.download.view;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.wellebex.base.BaseApplication;
import com.wellebex.common.download.config.DownloadKey;

import java.io.File;

public class DownloadH5SilenceService extends Service implements DownloadH5Task.RefreshProgressListener {

    private final int maxProgress = 100;

    private static String ACTION_START = "start";

    private static String ACTION_CONTINUE = "continue";

    private final String url = DownloadKey.h5Url;

    private DownloadH5Task task;

    /**
     * Set when connectivity is lost and cleared only on completion. While it is true, every new
     * start command is ignored, so the receiver resumes the existing task and no second task is
     * created.
     */
    private boolean isContinue;

    private NetworkChangeReceiver networkChangeReceiver;

    private SharedPreferences preferences;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("Version", MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }

    public static void startDownloadH5SilenceService() {
        Intent intent = new Intent(BaseApplication.getAppContext(), DownloadH5SilenceService.class);
        intent.setAction(ACTION_START);
        BaseApplication.getAppContext().startService(intent);
    }

    public static void startContinueDownloadH5SilenceService() {
        Intent intent = new Intent(BaseApplication.getAppContext(), DownloadH5SilenceService.class);
        intent.setAction(ACTION_CONTINUE);
        BaseApplication.getAppContext().startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent after killing it.
        // That case, an intent with no action, and a paused download all return here without
        // touching the task.
        if (intent == null || intent.getAction() == null||isContinue) {
            return START_STICKY;
        }
        if (ACTION_START.equals(intent.getAction())) {
            startMission(url, maxProgress);
        } else if (ACTION_CONTINUE.equals(intent.getAction())){
            // The bytes already on disk become the resume offset, so a 5000-byte partial file
            // resumes at 5000. With no file, nothing starts and the service stays idle. A length
            // beyond Integer.MAX_VALUE does not fit the int cast.
            File file = new File(DownloadKey.saveH5FileName);
            if(file.exists()){
                int finishedlength= (int) file.length();
                startContinueMission(url,maxProgress,finishedlength);
            }
        }
        return START_STICKY;
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectionManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d("NetDebug", "网络状态已经改变");
                NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    Log.d("NetDebug", "当前网络名称：" + networkInfo.getTypeName());
                    // The download goes on 1.8 s later, without holding the main thread that long.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isContinue) {
                                    continueMission();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1800);
                } else {
                    Log.d("NetDebug", "没有可用网络");
                    try {
                        // If no start command has been handled yet, task is null and this call
                        // throws. The catch then skips the flag, so isContinue stays false.
                        pauseMission();
                        isContinue = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public void refressProgress(int progress) {
        // Completion is any reported value of 100 or more, the same maximum handed to the task.
        // Setting "h5complete" to "1" in the "Version" preferences marks the package as done.
        if(progress >= 100){
            isContinue = false;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("h5complete", "1");
            preferencesEditor.commit();
            stopSelf();
        }
    }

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

    public void startContinueMission(String url, int maxProgress, int finishedLength) {
        task = new DownloadH5Task(url, maxProgress, finishedLength);
        task.setRefreshProgressListener(this);
        task.startMission();
    }

    /**
     * Both task callbacks are ignored here, because pausing and resuming come only from the
     * connectivity receiver.
     */
    @Override
    public void reconnection() {
    }

    @Override
    public void showNetException() {
    }

}
