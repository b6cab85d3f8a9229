/*
 * Reacts to an h5 resource update. On success it stores the server's resource version in
 * SharedPreferences under resourceVersion. When built with a DownLoadH5Dialog, it passes progress
 * and completion to a Handler. Progress is kept in a static percent field that the handler reads
 * when it processes DOWN_UPDATE. DOWN_OVER sends a local UPDATE_OVER broadcast, closes the dialog
 * in dialog mode and sets DownloadKey.TOShowDownloadView to 1. Errors are ignored.
 */
package com.wellebex.common.download.update.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.download.update.config.UpdateKey;

import java.lang.ref.WeakReference;

/**
 * 针对 h5 更新时使用
 * 
 */
public class UpdateH5Listener implements UCServiceListener {

	private String serviceResourceVersion;

	private SharedPreferences preferences;
	private long readed, total;
	private Down_handler handler;
	private DownLoadH5Dialog mDialog;

	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	/**
	 * Being static, the value is shared by every instance. The handler reads it when the message
	 * is processed, which may be after later progress calls have changed it.
	 */
	private static int progress;

	public UpdateH5Listener(String serviceResourceVersion,
			SharedPreferences preferences) {
		this.serviceResourceVersion = serviceResourceVersion;
		this.preferences = preferences;
	}

	public UpdateH5Listener(String serviceResourceVersion,
			SharedPreferences preferences, DownLoadH5Dialog mDialog) {
		this.serviceResourceVersion = serviceResourceVersion;
		this.preferences = preferences;
		this.mDialog = mDialog;
		// Handler() binds to the looper of the thread that builds this listener. Building it on
		// the main thread therefore lets callbacks from the download thread update the dialog.
		handler = new Down_handler(mDialog);
	}

	public void onProgress(long transferred, long count) {
		if (mDialog != null) {
			// Computes the percentage from count, for example 512 of 2048 gives 25. When count is
			// -1 because the length is unknown, the result is negative.
			progress = (int) (((float) transferred / count) * 100);
			this.readed = transferred;
			this.total = count;
			handler.sendEmptyMessage(DOWN_UPDATE);
		}
	}

	/**
	 * The version is saved on every success, even without a dialog, and commit writes
	 * synchronously. Without a dialog no handler exists, so no broadcast is sent.
	 */
	public void onSuccess(Object result) {

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("resourceVersion", serviceResourceVersion);
		edit.commit();

		if (handler != null) {
			handler.sendEmptyMessage(DOWN_OVER);
		}

	}

	public void onError(HybridException hybridException) {

	}

	/**
	 * Holds the context weakly, so a pending message does not keep the dialog from being
	 * collected. Once the dialog is collected, get returns null.
	 */
	static class Down_handler extends Handler {

		WeakReference<Context> mContextReference;

		WeakReference<Notification.Builder> mBuilderReference;

		WeakReference<NotificationManager> mNManagerReference;

		Down_handler(Context context) {
			mContextReference = new WeakReference<Context>(context);
		}

		Down_handler(Context context, Notification.Builder builder,
				NotificationManager nManager) {
			mContextReference = new WeakReference<Context>(context);
			mBuilderReference = new WeakReference<Notification.Builder>(builder);
			mNManagerReference = new WeakReference<NotificationManager>(nManager);
		}

		@Override
		public void handleMessage(Message msg) {
			Context context = mContextReference.get();
			Notification.Builder mBuilder = null;
			NotificationManager nManager = null;
			// The notification references are read only in notification mode. The one-argument
			// constructor leaves them null, so that mode needs the three-argument constructor.
			if (UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION) {
				mBuilder = mBuilderReference.get();
				nManager = mNManagerReference.get();
			}
			switch (msg.what) {
			case UpdateH5Listener.DOWN_UPDATE:
				if (UpdateKey.DialogOrNotification == UpdateKey.WITH_DIALOG) {
					// Dialog mode relies on the context being the DownLoadH5Dialog passed in; its
					// bar and its text both show the same percent.
					DownLoadH5Dialog downLoadH5Dialog = (DownLoadH5Dialog) context;
					downLoadH5Dialog.mProgressBar.setProgress(progress);

					downLoadH5Dialog.progressText.setText(progress + "%");
				} else if(UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION){

				}
				break;
			case UpdateH5Listener.DOWN_OVER:
				/** 发送广播 */
				Intent intent = new Intent("UPDATE_OVER");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
						.getInstance(context);
				localBroadcastManager.sendBroadcast(intent);

				if (UpdateKey.DialogOrNotification == UpdateKey.WITH_DIALOG) {
					DownLoadH5Dialog downLoadH5Dialog = (DownLoadH5Dialog) context;
					downLoadH5Dialog.finish();

				} else if(UpdateKey.DialogOrNotification == UpdateKey.WITH_NOTIFITION){
					
				}
				DownloadKey.TOShowDownloadView = 1;
				break;
			default:
				break;
			}
		}
	}
}
