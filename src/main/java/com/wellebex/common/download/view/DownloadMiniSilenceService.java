/*
 * Downloads the mini-program zip in the background as a started, unbound service, then unpacks it
 * into files/stream/<serviceMiniappNo>/<serviceMiniVersion>. A start action creates a fresh
 * DownloadMiniTask, and a continue action resumes from the size of the zip already saved. A
 * connectivity receiver pauses the task when the network drops and resumes it after it returns,
 * sharing the isContinue flag with onStartCommand and the progress callback. At full progress the
 * zip is extracted. On success the version is stored in preferences. On failure the extracted
 * version directory and the zip are deleted. Either way the service stops itself, which
 * unregisters the receiver.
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
import com.wellebex.common.util.GeneralUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadMiniSilenceService extends Service implements DownloadMiniTask.RefreshProgressListener{

    private final int maxProgress = 100;

    private static String ACTION_START = "start";

    private static String ACTION_CONTINUE = "continue";

    private final String url = DownloadKey.miniDownloadUrl;

    private DownloadMiniTask task;

    /**
     * True between a loss of connectivity and completion. While it is set, onStartCommand ignores
     * new commands, so a resumed download keeps using the same task object.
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

    public static void startDownloadMiniSilenceService() {
        Intent intent = new Intent(BaseApplication.getAppContext(), DownloadMiniSilenceService.class);
        intent.setAction(ACTION_START);
        BaseApplication.getAppContext().startService(intent);
    }

    public static void startContinueDownloadMiniSilenceService() {
        Intent intent = new Intent(BaseApplication.getAppContext(), DownloadMiniSilenceService.class);
        intent.setAction(ACTION_CONTINUE);
        BaseApplication.getAppContext().startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process is killed arrives with a null intent. It lands here
        // along with action-less intents and commands sent while paused, and none of them touch
        // the task.
        if (intent == null || intent.getAction() == null||isContinue) {
            return START_STICKY;
        }
        if (ACTION_START.equals(intent.getAction())) {
            startMission(url, maxProgress);
        } else if (ACTION_CONTINUE.equals(intent.getAction())){
            File file = new File(DownloadKey.saveMiniFileName);
            if(file.exists()){
                // The saved zip's length is the resume offset, so a 3000-byte partial zip resumes
                // at byte 3000. If no file exists, a continue command does nothing.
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
                        // Before any task exists this call throws on the null task. The catch
                        // skips setting isContinue, so a later reconnect resumes nothing.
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
        // The 100 threshold matches maxProgress given to the task. Extraction runs synchronously
        // inside this callback, so the service stops only after unzipping and cleanup finish.
        if(progress >= 100){
            isContinue = false;
            // 解压成功后保存版本信息
            if(unZipMini(DownloadKey.saveMiniFileName)){
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // The version string is stored under the mini-program number as key, in the same
                // "Version" preferences file that onCreate opened.
                preferencesEditor.putString(DownloadKey.serviceMiniappNo, DownloadKey.serviceMiniVersion);
                preferencesEditor.commit();
            } else {
                // 删除解压的文件
                File fileinfile =
                        new File(this.getApplicationContext().getFilesDir()
                                .getAbsoluteFile()
                                + "/stream/" + DownloadKey.serviceMiniappNo
                                + "/" + DownloadKey.serviceMiniVersion);
                if (fileinfile.exists()) {
                    fileinfile.delete();
                }
                //删除下载的zip包
                File fileinfile2 = new File(DownloadKey.saveMiniFileName);

                // With the zip removed, a later continue command finds no file and does nothing.
                // Only a start command downloads again.
                if(fileinfile2.exists()) {
                    fileinfile2.delete();
                }
            }
            stopSelf();
        }
    }
    /**
     * Returns true only when the zip opened and at least one file entry, or a missing parent
     * directory for one, was created inside the version directory. Any exception, such as a
     * missing or corrupt zip, returns false, and so does a zip with only directories or only
     * skipped entries.
     */
    public boolean unZipMini(String zipFileName) {
        // CACHED DIRECTORY
        File dirinfile = new File(this.getApplicationContext()
                .getFilesDir()
                .getAbsoluteFile()
                + "/stream/" + DownloadKey.serviceMiniappNo);
        if (!dirinfile.exists()) {
            dirinfile.mkdirs();
        }

        File fileinfile = new File(this.getApplicationContext().getFilesDir()
                .getAbsoluteFile()
                + "/stream/"
                + DownloadKey.serviceMiniappNo
                + "/" + DownloadKey.serviceMiniVersion);
        if (!fileinfile.exists()) {
            fileinfile.mkdirs();
        }
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(
                    zipFileName));
            ZipEntry ze;
            boolean havefile = false;
            while ((ze = zis.getNextEntry()) != null) {
                // LOG IT
                if (GeneralUtil.isPrintLog(this)) {
                    Log.i("UNZIP",
                            "unzipfile:" + ze.getName() + " to:/"
                                    + fileinfile.getPath() + "/" + ze.getName());
                }
                File targetfile = new File(fileinfile.getPath() + "/"
                        + ze.getName());
                // 跳过解压目标目录之外的条目
                if (!targetfile.getCanonicalPath().startsWith(fileinfile.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (!ze.isDirectory()) {

                    // check dir valid or not
                    if (!targetfile.getParentFile().getParentFile().exists()) {
                        boolean result = targetfile.getParentFile()
                                .mkdirs();
                        if (result)
                            havefile = true;
                    }
                    if (!targetfile.getParentFile().exists()) {
                        boolean result = targetfile.getParentFile()
                                .mkdirs();
                        if (result)
                            havefile = true;
                    }
                    // uncompress
                    targetfile.createNewFile();
                    FileOutputStream output = new FileOutputStream(targetfile);
                    byte[] bufffer = new byte[1024];
                    int count = -1;
                    // Copies the current entry only; read returns -1 at the end of that entry
                    // rather than the end of the zip.
                    while ((count = zis.read(bufffer, 0, bufffer.length)) != -1) {
                        output.write(bufffer, 0, count);
                        output.flush();
                    }
                    output.close();
                    zis.closeEntry();
                    // An entry that is actually written always sets the flag, so the result
                    // reports whether anything usable was unpacked.
                    havefile = true;
                }
            }
            return havefile;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public void startMission(String url, int maxProgress) {
        task = new DownloadMiniTask(url, maxProgress);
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
        task = new DownloadMiniTask(url, maxProgress, finishedLength);
        task.setRefreshProgressListener(this);
        task.startMission();
    }

    /**
     * Both task callbacks are left empty. Recovery from network problems comes only from the
     * connectivity receiver's pause and resume.
     */
    @Override
    public void reconnection() {
    }

    @Override
    public void showNetException() {
    }

}
