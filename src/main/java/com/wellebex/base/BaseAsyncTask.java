/*
 * Runs one HTTP GET or POST off the main thread and hands the response text back through a
 * listener that takes no arguments. doInBackground reads its params as method name, URL, an
 * optional form list and an optional Context. onPostExecute stores the result before notifying, so
 * the listener reads it through getAsyncTaskResult.
 */
package com.wellebex.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.wellebex.common.util.GeneralUtil;
import com.wellebex.common.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：增加异步操作回调接口
 */
public class BaseAsyncTask extends AsyncTask<Object, Integer, String> {
	private Context context;
	private static final String TAG = "BaseAsyncTask";
	private String AsyncTaskResult;
	private IAsyncTaskListener onAsyncTaskListener;

	public BaseAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute(){

	}

	@Override
	protected String doInBackground(Object... params) {
		String string = "";
		try {
			// A "get" sends a GET to params[1]; any value other than "get" or "post" leaves the
			// result empty.
			if ("get".equals(params[0].toString())) {// 表示GET
				string = new HttpUtil(context).doHttpGet(params[1].toString());
			}else if (("post").equals(params[0].toString())) {// 表示POST
				// With four or more params the fourth is passed as a Context; with two, an empty
				// list is posted; with one, nothing is sent.
				if (params.length > 3) {
					string = new HttpUtil(context).doHttpPost(params[1].toString(), (List) params[2], (Context) params[3]);
				}else if (params.length == 3) {
					string = new HttpUtil(context).doHttpPost(params[1].toString(), (List) params[2]);
				}else if (params.length == 2) {
					List list = new ArrayList();
					string = new HttpUtil(context).doHttpPost(params[1].toString(), list);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing or wrongly typed param, is caught here, and the
			// result stays the empty string.
			if(GeneralUtil.isPrintLog(context)){
				Log.e(TAG, "返回结果：" + string, e);
			}
		}
		return string;
	}

	@Override
	protected void onPostExecute(String result) {
		this.AsyncTaskResult = result;
		if (onAsyncTaskListener != null) {
			onAsyncTaskListener.onReturnAsyncTaskResult();		
		}
		if(GeneralUtil.isPrintLog(context)){
			Log.i(TAG, "异步操作执行结束，返回结果：" + result);
		}

	}

	public void setOnDownDatasListener(IAsyncTaskListener onDownDatasListener) {
		this.onAsyncTaskListener = onDownDatasListener;
	}

	public String getAsyncTaskResult() {
		return AsyncTaskResult;
	}
}
