/*
 * Shows a progress screen the user cannot dismiss while an H5 resource package downloads. On
 * creation it loads the layout and blocks outside touches and Back. It then hands the server
 * version, the "Version" preferences and this activity to an UpdateH5Listener, and starts
 * downloading DownloadKey.h5Url through UpdateAndCheckService.
 */
package com.wellebex.common.download.update.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.util.GeneralUtil;

/**
 *   用于显示H5下载弹窗，不可取消显示
 */
public class DownLoadH5Dialog extends Activity {

	/**
	 * Read when the activity object is built, so it holds whatever FROMACTIVITY was at that
	 * moment.
	 */
	private Context mContext = DownloadKey.FROMACTIVITY;	
	public ProgressBar mProgressBar;
	public TextView progressText;
	private SharedPreferences preferences;
	
	private String TAG = " DownLoadH5Dialog";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_h5dialog);
		this.setFinishOnTouchOutside(false);

		preferences = getSharedPreferences("Version", Activity.MODE_PRIVATE);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progressText);

		updateH5File(DownloadKey.serviceResourceVersion, preferences);
	}

	/**
	 * Left empty, so Back does nothing while the download runs.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private void updateH5File(String newHsml, SharedPreferences preferences) {
		UpdateAndCheckService masService = new UpdateAndCheckService(this, "hybrid/www", false);
		try {

			UpdateH5Listener update = new UpdateH5Listener(newHsml, preferences, DownLoadH5Dialog.this);
			masService.loadUpdateFile(DownloadKey.h5Url, null, newHsml, update);
		} catch (Exception e) {
			if(GeneralUtil.isPrintLog(this)){
				Log.e(TAG, "", e);
			}
			// No download started, so the dialog that can't be cancelled closes.
			finish();
		}
	}
}
