/*
 * Runs a non-cancellable dialog-style activity that drives the H5 resource package download
 * through the bound DownloadH5Service. Progress comes back as local REFRESH_PROGRESS broadcasts,
 * which DownloadH5ProgressReceiver forwards to the handler. At 100 percent the handler unzips the
 * package, records the new resource version in the "Version" preferences, broadcasts UPDATE_OVER
 * or UPDATE_FAIL_UNZIP, and finishes. A connectivity receiver pauses the download when the network
 * drops and restarts or resumes it when the network returns, with isContinue choosing between the
 * two.
 */
package com.wellebex.common.download.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.AppManager;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.update.update.UpdateH5Listener;
import com.wellebex.common.download.view.ConnectionDetector;
import com.wellebex.common.download.view.DownloadH5ProgressReceiver;
import com.wellebex.common.download.view.DownloadH5Service;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.NumberProgressView;

import java.io.File;

public class DownLoadH5Dialog extends Activity {
	private String downloadstate;
	private boolean isContinue;
	private DownloadH5Service mService;
	private DownloadH5ProgressReceiver downloadH5ProgressReceiver;
	public TextView progressText;
	private NumberProgressView npv_numberProgressBar;

	/**
	 * Static, so it outlives this activity. -1 means the last check saw no network and 1 means
	 * connected; only a change between the two pauses or restarts the download.
	 */
	private static int lastType = -1;// 上次的网络状态
	private NetworkChangeReceiver networkChangeReceiver;
	private final String REFRESH_PROGRESS = "REFRESH_PROGRESS";
	
	
	private final String url = DownloadKey.h5Url;
	/**
	 * Used both as the progress bar maximum and as the total passed to the service, so progress
	 * values are percentages up to 100.
	 */
	private final int maxProgress = 100;
	public ProgressBar mProgressBar;
	public TextView message;
	
	
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			// what -1 signals an interrupted download; any other value is the percentage done.
			if (msg.what == -1) {
				final NoXDialog mDialog = new NoXDialog(DownLoadH5Dialog.this);
				mDialog.setNoShow(false);
				mDialog.setContext("网络不佳，下载中断，请检查网络");
				mDialog.setSubmitTxt("确定");
				mDialog.setListener(new NoXDialog.DialogListener() {

					@Override
					public void onDlgEvent(NoXDialog dialog, int what, int responseCode, Object... params) {
						switch (responseCode) {
						case NoXDialog.DialogListener.CANCEL:
							mDialog.dismiss();
							break;
						case NoXDialog.DialogListener.SUBMIT:
							// Confirming closes every activity through AppManager and ends the
							// process.
							finish();
							AppManager.getInstance().finishAllActivity();
							System.exit(0);
							mDialog.dismiss();
							break;
						case NoXDialog.DialogListener.DISMISS:
							mDialog.dismiss();
							break;
						}

					}
				});
				mDialog.show();
			} else {
				
				mProgressBar.setProgress(msg.what);
				progressText.setText(msg.what + "%");
				npv_numberProgressBar.setProgress(msg.what);
				
				// h5complete is committed as "1" before unzipping and reset to "0" only if the
				// unzip fails.
				if (msg.what >= 100) {
					isContinue = false;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("h5complete", "1");
					editor.commit();
					boolean uppackage = new UpdateAndCheckService(DownLoadH5Dialog.this, "hybrid/www", false)
							.unZipUpdateFile2(DownloadKey.saveH5FileName);
					// Only a successful unzip stores the new version under "resourceVersion", the
					// key CheckUpdateold compares with the server's value.
					if (uppackage) {
						// 写出版本号
						SharedPreferences.Editor editor2 = preferences.edit();
						editor2.putString("resourceVersion", DownloadKey.serviceResourceVersion);
						editor2.commit();
						Intent intent = new Intent("UPDATE_OVER");
						LocalBroadcastManager.getInstance(DownLoadH5Dialog.this).sendBroadcast(intent);
						DownLoadH5Dialog.this.finish();
					} else {
						// On failure the package file is deleted, the stored checksum is cleared
						// and h5complete goes back to "0", so the next attempt starts from
						// nothing.
						File file = new File( DownloadKey.saveH5FileName);
						if (file.exists()) {
							file.delete();
						}
						SharedPreferences.Editor editor2 = preferences.edit();
						editor2.putString("androidUpdateH5PackageCrc32", "");
						editor2.putString("h5complete", "0");
						editor2.commit();
						
						Intent intent = new Intent("UPDATE_FAIL_UNZIP");
						LocalBroadcastManager.getInstance(DownLoadH5Dialog.this).sendBroadcast(intent);
						DownLoadH5Dialog.this.finish();
						
					}
					
				}
			}

		};
	};
	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			DownLoadH5Dialog.this.mService = ((DownloadH5Service.MyBinder) service).getService();
			// isContinue is true only after a network loss paused the download, and the network
			// receiver then resumes it, so binding starts nothing. "start" begins from zero.
			// "continue" resumes from the byte length of the partly saved file and starts nothing
			// if that file is missing.
			if (!isContinue) {
				if ("start".equals(downloadstate)) {
					DownLoadH5Dialog.this.mService.startMission(url, maxProgress);
				} else if ("continue".equals(downloadstate)) {
					File file = new File(DownloadKey.saveH5FileName);
					if (file.exists()) {
						int length = (int) file.length();
						DownLoadH5Dialog.this.mService.startContinueMission(url, maxProgress, length);
					}
				}
			}
		}
	};
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadstate = getIntent().getStringExtra("downloadstate");
		// The handler reads preferences, which is assigned at the end of onCreate; the handler
		// runs on the main thread, so it cannot see preferences before onCreate returns.
		initComponent();
		setContentView(R.layout.download_h5dialog);
		this.setFinishOnTouchOutside(false);
		message = (TextView) findViewById(R.id.message);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setMax(maxProgress);
		progressText = (TextView) findViewById(R.id.progressText);
		npv_numberProgressBar = (NumberProgressView) findViewById(R.id.npv_numberProgressBar);
		// The message may contain literal backslash-n pairs, which become real line breaks.
		message.setText(DownloadKey.h5UpdateMessage.replace("\\n", "\n"));
		
		preferences = getSharedPreferences("Version", Activity.MODE_PRIVATE); 
	}

	/**
	 * 页面下载解析
	 */
	private void updateH5File(String serviceResourceVersion, final SharedPreferences preferences2) {
		UpdateAndCheckService updateAndCheckService = new UpdateAndCheckService(this, "hybrid/www", false);
		try {
			UpdateH5Listener updateH5Listener = new UpdateH5Listener(serviceResourceVersion, preferences2);
			updateAndCheckService.loadUpdateFile(DownloadKey.h5Url, null, serviceResourceVersion, updateH5Listener);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void initComponent() {
		Intent intent = new Intent(this, DownloadH5Service.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		
		downloadH5ProgressReceiver = new DownloadH5ProgressReceiver(handler);
		IntentFilter progressReceiverIntentFilter = new IntentFilter();
		progressReceiverIntentFilter.addAction(REFRESH_PROGRESS);
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadH5ProgressReceiver,
				progressReceiverIntentFilter);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, intentFilter);
		
	}

	class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectionDetector connectionDetector = new ConnectionDetector(context);
			// Losing the network pauses the download only if the last state was connected. It also
			// sets isContinue, so the next reconnect resumes rather than restarts.
			if (!Boolean.valueOf(connectionDetector.isConnectingToInternet())) {// 没有网络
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
						// onServiceConnected starts the download instead.
						if (mService == null) {
							lastType = 1;
							return;
						}
						if (!isContinue) {
							mService.startMission(url, maxProgress);
						} else {
							mService.continueMission();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				lastType = 1;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the three registrations made in initComponent.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadH5ProgressReceiver);
		unbindService(conn);
		super.onDestroy();
		unregisterReceiver(networkChangeReceiver);
	}
	@Override
	public void onBackPressed() {
		// Back is ignored and outside touches do not finish the activity, so it closes only from
		// the handler or the exit dialog.
		return;
	}
}
