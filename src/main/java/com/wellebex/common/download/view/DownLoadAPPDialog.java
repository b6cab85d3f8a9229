/*
 * Activity that drives an APK self-update. It binds to DownloadAPPService and, once the service
 * connects, starts or resumes the download named by the "downloadstate" extra; progress arrives as
 * local "REFRESH_PROGRESS" broadcasts that reach a Handler. A connectivity receiver pauses the
 * task when the network drops and starts or continues it when the network returns, using the
 * static lastType and the isContinue flag so that it acts only on changes. At 100 percent the
 * downloaded package name is compared with the running app's: a match launches the installer,
 * otherwise the file and stored flags are cleared and the screen closes. A progress of -1 opens a
 * network error dialog.
 */
package com.wellebex.common.download.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.utils.GetAppInfo;
import com.wellebex.common.download.utils.InstallApk;
import com.wellebex.view.NoXDialog;

import java.io.File;

/**
 * APP下载完成后安装，全屏 视图 and 提示
 */
public class DownLoadAPPDialog extends Activity {

    /**
     * Last network state seen: -1 means offline or not yet known, 1 means online. It is static, so
     * it outlives a single instance of this activity; the receiver acts only when the state flips.
     */
    private static int lastType = -1;
    private DownloadAPPService mService;
    private final String REFRESH_PROGRESS = "REFRESH_PROGRESS";
    /**
     * True after a network loss has paused the task, so the next reconnect resumes instead of
     * restarting. It is cleared when progress reaches 100.
     */
    private boolean isContinue;
    //广播接收器
    private DownloadAPPProgressReceiver downloadAPPProgressReceiver;
    //进度条
    public ProgressBar mProgressBar;
    //进度条右侧的进度值
    public TextView progressText;

    private SharedPreferences preferences;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Read from the static DownloadKey.apkUrl when the instance is created.
     */
    private final String url = DownloadKey.apkUrl;
    /**
     * The service scales progress to this value, so handler messages arrive as 0 to 100 percent.
     */
    private final int maxProgress = 100;
    /**
     * Holds the intent extra: "start" downloads from zero, "continue" resumes from the current
     * file length, and any other value starts nothing when the service connects.
     */
    private String downloadstate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before binding, so it is set by the time onServiceConnected runs.
        downloadstate = getIntent().getStringExtra("downloadstate");
        // Binding and receiver registration come before the layout is inflated. Their callbacks
        // are delivered on the main thread after onCreate returns, by which time mProgressBar and
        // progressText are set.
        initComponent();
        setContentView(R.layout.download_appdialog);

        //点击屏幕Activty不消失
        setFinishOnTouchOutside(false);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Matches maxProgress, so a handler value can be applied directly.
        mProgressBar.setMax(100);

        //进度条右侧进度值文字
        progressText = (TextView) findViewById(R.id.progressText);

        // Holds the "appcomplete" and "androidPackageCrc32" entries written when the download
        // ends.
        preferences = getSharedPreferences("Version", MODE_PRIVATE);
    }

    /**
     * 初始化组件内容
     */
    private void initComponent() {
        Intent service = new Intent(this, DownloadAPPService.class);
        bindService(service, conn, Context.BIND_AUTO_CREATE);

        // The receiver is given the Handler below, whose handleMessage treats msg.what as the
        // progress value.
        downloadAPPProgressReceiver = new DownloadAPPProgressReceiver(handler);
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction(REFRESH_PROGRESS);
        // Registered locally, so only broadcasts sent inside this app, such as those from
        // DownloadAPPService, reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadAPPProgressReceiver, progressFilter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // CONNECTIVITY_ACTION is sticky, so registration is followed by a first onReceive for the
        // current state. That first call usually comes before the service has connected.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadAPPProgressReceiver);
        unbindService(conn);
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * apk检验
     *
     * @param context
     * @return
     */
    private static boolean checkApk(Context context) {
        // Package name read from the downloaded archive at DownloadKey.saveFileName. An empty
        // result is treated as a damaged download.
        String newPackageName = GetAppInfo.getAPKPackageName(context, DownloadKey.saveFileName);
        String oldPackageName = GetAppInfo.getAppPackageName(context);
        if (TextUtils.isEmpty(newPackageName)) {
            Toast.makeText(context, "下载的安装包损坏，请重新打开APP下载", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(oldPackageName)) {
            Toast.makeText(context, "获取老包名失败", Toast.LENGTH_LONG).show();
            return false;
        }
        // Only an APK with the same package name as the running app may be installed. Every
        // failure path shows a toast and returns false.
        if (oldPackageName.equals(newPackageName)) {
            Log.i("UpdateFun TAG", "apk检验:包名相同,安装apk");
            return true;
        } else {
            Log.i("UpdateFun TAG", String.format("apk检验:包名不同。该app包名:%s，下载的包名:%s", oldPackageName, newPackageName));
            Toast.makeText(context, "apk检验:新包名与老包名不同,不能进行安装", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * 设置TextView长度
     *
     * @param textView
     * @param width
     */
    private static void setTextViewWidth(TextView textView, float width) {
        // Assumes progressText sits in a LinearLayout; a parent of any other type would make this
        // cast fail.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // Width grows 6.5 px per percent, but only once it exceeds 75 px. For example, 11% gives
        // 71.5 and the layout width is kept, 12% gives 78, and 100% gives 650.
        double v = 6.5 * width;
        if (v > 75) {
            params.width = (int) v;
        }
        textView.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the screen once the installer activity returns. When DownloadKey.handUpdate is
        // false, the process is ended as well. Posting to the main looper runs this after
        // onActivityResult has returned.
        if (DownloadKey.handUpdate) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    System.exit(0);
                }
            });
        }
    }

    /**
     * msg.what carries the progress: -1 for a network failure, 0 to 100 otherwise. Built during
     * field initialisation, this Handler uses the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == -1) {
                // Error dialog with one button. Confirming it ends the app; cancel and dismiss
                // only close the dialog.
                final NoXDialog mDialog = new NoXDialog(DownLoadAPPDialog.this);
                mDialog.setNoShow(false);
                mDialog.setContext("网络不佳，下载中断，请检查网络");
                mDialog.setSubmitTxt("确定");
                mDialog.setListener(new NoXDialog.DialogListener() {

                    @Override
                    public void onDlgEvent(NoXDialog dlg, int eventID, int action, Object... objs) {
                        switch (action) {
                            case NoXDialog.DialogListener.CANCEL:
                                mDialog.dismiss();
                                break;
                            case NoXDialog.DialogListener.SUBMIT:
                                finish();
                                System.exit(0);
                                mDialog.dismiss();
                                break;
                            case NoXDialog.DialogListener.DISMISS:
                                mDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                mDialog.show();
            } else {
                mProgressBar.setProgress(msg.what);
                progressText.setText(msg.what + "%");
                setTextViewWidth(progressText, msg.what);
                // The "appcomplete" flag is written first and is set back to "0" below if the
                // package check fails.
                if (msg.what >= 100) {
                    // Cleared so that a later network change starts a fresh download instead of
                    // continuing.
                    isContinue = false;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("appcomplete", "1");
                    edit.commit();

                    if (checkApk(DownLoadAPPDialog.this)) {
                        InstallApk.startInstall(DownLoadAPPDialog.this, DownloadKey.saveFileName);
                    } else {
                        // A rejected file is deleted, and its stored checksum and completion flag
                        // are reset, so nothing from it is kept for the next run.
                        File file = new File(DownloadKey.saveFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        SharedPreferences.Editor edit2 = preferences.edit();
                        edit2.putString("androidPackageCrc32", "");
                        edit2.putString("appcomplete", "0");
                        edit2.commit();
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Maps connectivity broadcasts to service calls only when the state changes. Going offline
     * after being online pauses the task; coming online after being offline starts or continues
     * it.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionDetector connectionDetector = new ConnectionDetector(context);
            boolean internet = connectionDetector.isConnectingToInternet();
            Boolean valueOf = Boolean.valueOf(internet);
            if (!valueOf) {
                // Pauses only if the previous state was online, so repeated offline broadcasts do
                // nothing. Exceptions, such as a call on a missing service, are only logged.
                if (lastType != -1) {
                    try {
                        mService.pauseMission();
                        isContinue = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lastType = -1;
            } else {
                if (lastType != 1) {
                    try {
                        // If the service is not bound yet, only the state is recorded and
                        // onServiceConnected begins the download.
                        if (mService == null) {
                            lastType = 1;
                            return;
                        }
                        // isContinue is false on the first connection and after completion, so the
                        // task starts from zero. After a network pause it resumes from the
                        // position saved by pauseMission.
                        if (!isContinue) {
                            mService.startMission(url, maxProgress);
                        } else {
                            mService.continueMission();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    lastType = 1;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When "isScreenOff" is set in the "config" preferences and the file at "installFilePath"
        // exists, the installer is launched one second after resuming.
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        boolean isScreenOff = sharedPreferences.getBoolean("isScreenOff", false);
        if (isScreenOff) {
            final String installFilePath = sharedPreferences.getString("installFilePath", "");
            if (!TextUtils.isEmpty(installFilePath)) {
                if (new File(installFilePath).exists()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InstallApk.startInstall(DownLoadAPPDialog.this, installFilePath);
                        }
                    }, 1000);
                }
            }
            // Both keys are reset whether or not the file existed, so each setting of the flag
            // leads to at most one install attempt.
            sharedPreferences.edit().putBoolean("isScreenOff", false).commit();
            sharedPreferences.edit().putString("installFilePath", "").commit();
        }
    }

    @Override
    public void onBackPressed() {
        //禁止掉返回
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Calling getService also creates the service's broadcast Intent, which must exist
            // before the task reports any progress.
            mService = ((DownloadAPPService.MyBinder) service).getService();
            // Starts only when no network pause is pending; a pending pause is resumed by the
            // connectivity receiver instead.
            if (!isContinue) {
                if ("start".equals(downloadstate)) {
                    mService.startMission(url, maxProgress);
                } else if ("continue".equals(downloadstate)) {
                    File file = new File(DownloadKey.saveFileName);
                    if (file.exists()) {
                        // The bytes already on disk become the resume offset. If no file exists,
                        // nothing is started.
                        int fileLength = (int) file.length();
                        mService.startContinueMission(url, maxProgress, fileLength);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
