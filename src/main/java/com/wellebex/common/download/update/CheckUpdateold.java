/*
 * Asks the server for the latest version information and decides between an app upgrade, an H5
 * resource upgrade or nothing. updateSysVersion posts the request on a background task, and
 * onPostExecute parses the reply into fields before it either shows a dialog through ShwoDialog or
 * starts a silent package download through updateH5File. Both of those read appurl, h5url and
 * serviceResourceVersion, so onPostExecute must set those fields before it calls either one. The
 * static isCheckUpdate records whether a dialog was shown.
 */
package com.wellebex.common.download.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.UpdateH5;
import com.wellebex.common.download.service.UpdateNewDialog;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.download.update.update.UpdateH5Listener;
import com.wellebex.common.download.utils.JsonUtils;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.common.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckUpdateold {
	private static final String TAG = "CheckUpdate";
	/**
	 * Shared by all instances. It is set true only when an upgrade dialog is shown. It is set
	 * false after a silent H5 download, when nothing is newer, on an unsuccessful reply or on any
	 * parse error. An empty reply leaves it unchanged.
	 */
	public static boolean isCheckUpdate = true;
	
	private Context context;
	private SharedPreferences preferences;
	private String clientVersion;
	private CheckUpdateold service;
	/**
	 * When true, an empty server reply is ignored silently; when false, the user gets a toast.
	 */
	private boolean isAutoCheck = false;
	private String serviceResourceVersion;
	private int androidSDKVersion = GeneralUtil.getAndroidSDKVersion();

	private String appurl = "";
	private String h5url = "";

	public CheckUpdateold(Context context) {
		this.context = context;
		initDate();
	}

	public CheckUpdateold(Context context, boolean isAutoCheck) {
		this.context = context;
		this.isAutoCheck = isAutoCheck;

		initDate();
	}

	private void initDate() {
		this.clientVersion = GeneralUtil.getSysVersion(context);
		// These preferences hold the "resourceVersion" key that onPostExecute compares with the
		// server's value; DownLoadH5Dialog writes the same key after a successful unzip.
		preferences = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
	}

	public void updateSysVersion() {
		String clientVersion = GeneralUtil.getSysVersion(context);
		String url = GeneralUtil.getUrl("system/common/lastVersion.json", context);
		// The request sends the platform name from the channel string resource and the client
		// version; the reply is handled on the main thread in onPostExecute.
		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
		postData.add(new BasicNameValuePair("platform", context.getResources().getString(R.string.common_channel)));
		postData.add(new BasicNameValuePair("clientVersion", clientVersion));
		new CheckUpdateAsyncTask(context).execute(url, postData);
	}

	class CheckUpdateAsyncTask extends AsyncTask<Object, Integer, String> {

		private static final String TAG = "CheckUpdateAsyncTask";
		private Context context;

		public CheckUpdateAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... args) {
			// Any exception from the post leaves the result empty, which onPostExecute handles
			// like an empty reply.
			String result = "";
			try {
				result = new HttpUtil(context).doHttpPost(args[0].toString(), (List<NameValuePair>) args[1]);
			} catch (Exception e) {
				if (GeneralUtil.isPrintLog(context)) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (GeneralUtil.isEmpty(result)) {
					if (isAutoCheck) {

					} else {
						Toast.makeText(context, "服务器数据异常...", Toast.LENGTH_LONG).show();
					}
				} else {
					JSONObject json = new JSONObject(result);
					String successful = JsonUtils.getStr(json, "successful");
					String messageStr = JsonUtils.getStr(json, "message");

					// successful is compared as a string: "true" goes on, while "false" or any
					// other value only clears isCheckUpdate.
					if ("true".equals(successful)) {
						JSONObject versionResult = JsonUtils.getJSON(json, "versionResult");

						String updateMessage = JsonUtils.getStr(versionResult, "updateMessage");
						String version = JsonUtils.getStr(versionResult, "version", "1.0");
						appurl = JsonUtils.getStr(versionResult, "updateApkUrl", "");
						h5url = JsonUtils.getStr(versionResult, "updateH5Url", "");
						String isForceUpdateApp = JsonUtils.getStr(versionResult, "isForceUpdateAPP", "0");
						String isForceUpdateH5 = JsonUtils.getStr(versionResult, "isForceUpdateH5", "0");

						String lastForceResourceVersion = JsonUtils.getStr(versionResult, "lastForceResourceVersion", "1.0");
						String lastForceVersion = JsonUtils.getStr(versionResult, "lastForceVersion", "1.0");
						String isPrompt = JsonUtils.getStr(versionResult, "isPrompt", "0");

						// Missing version fields default to "1.0", the same default used for the
						// stored resource version, so a reply without resourceVersion is never
						// newer on a fresh install.
						serviceResourceVersion = JsonUtils.getStr(versionResult, "resourceVersion", "1.0");
						String localResourceVersion = preferences.getString("resourceVersion", "1.0");
						// Versions are compared as decimals. Client "2.1" against server "2.0"
						// gives 2.1 > 2.0, so the app counts as current and only the resource
						// version is checked. Client "2.0" against "2.1" takes the app-upgrade
						// branch. A value that does not parse throws and lands in the catch block.
						if (clientVersion.equals(version) || Double.parseDouble(clientVersion) > Double.parseDouble(version)) {
							if (Double.parseDouble(serviceResourceVersion) > Double.parseDouble(localResourceVersion)) {
								// isPrompt "1" asks the user first, and isForceUpdateH5 "1"
								// removes the cancel button; any other isPrompt downloads the
								// package at once.
								if ("1".equals(isPrompt)) {
									if ("1".equals(isForceUpdateH5)) {
										ShwoDialog("页面升级内容", updateMessage, true, false);
									} else {
										ShwoDialog("页面升级内容", updateMessage, false, false);
									}
									isCheckUpdate = true;
								} else {
									updateH5File(context, serviceResourceVersion, preferences);
									isCheckUpdate = false;
								}
							} else {
								isCheckUpdate = false;
							}
						} else if (Double.parseDouble(clientVersion) < Double.parseDouble(version)) {
							if ("1".equals(isForceUpdateApp)) {
								ShwoDialog("应用升级内容", updateMessage, true, true);
							} else {
								ShwoDialog("应用升级内容", updateMessage, false, true);
							}
							isCheckUpdate = true;
						}
					} else if ("false".equals(successful)) {
						if (GeneralUtil.isPrintLog(context)) {
						}
						isCheckUpdate = false;
					} else {
						if (GeneralUtil.isPrintLog(context)) {
						}
						isCheckUpdate = false;
					}
				}

			} catch (Exception e) {
				if (GeneralUtil.isPrintLog(context)) {
				}
				isCheckUpdate = false;
			}
		}
	}

	/**
	 * The confirm button passes appurl to UpdateAPP when isAPPUpdate is true, and otherwise passes
	 * h5url, serviceResourceVersion and the message to UpdateH5. When isforce is true no cancel
	 * button is added.
	 */
	private void ShwoDialog(String title, String updateMessage, boolean isforce, final boolean isAPPUpdate) {
		UpdateNewDialog.Builder builder = new UpdateNewDialog.Builder(context);

		builder.setMessage(updateMessage);

		builder.setTitle(title);

		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isAPPUpdate) {
					UpdateAPP.init(context, appurl);
				} else {
					UpdateH5.init(context, h5url, serviceResourceVersion, updateMessage);
				}
			}
		});

		if (!isforce) {
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		builder.create().show();
	}

	/**
	 * 页面下载解析
	 */
	private void updateH5File(Context context, String serviceResourceVersion, final SharedPreferences preferences2) {
		// Downloads the package from h5url into "hybrid/www" with no dialog, giving the listener
		// the new resource version and the preferences. Failures are only logged, and only when
		// logging is on.
		UpdateAndCheckService updateAndCheckService = new UpdateAndCheckService(context, "hybrid/www", false);
		try {
			UpdateH5Listener updateH5Listener = new UpdateH5Listener(serviceResourceVersion, preferences2);
			updateAndCheckService.loadUpdateFile(h5url, null, serviceResourceVersion, updateH5Listener);
		} catch (Exception e) {
			if (GeneralUtil.isPrintLog(context)) {
				Log.e(TAG, "",e);
			}
		}
	}
}
