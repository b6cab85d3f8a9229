/*
 * Stores and reads strings in the app-private SharedPreferences file named LOCAL, reopening it by
 * name on every call so all methods share one key space; writes use commit, which finishes writing
 * before the method returns.
 */
package com.wellebex.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地缓存工具类
 */
public class LocalCache {

	public static void SaveKey(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("LOCAL",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String GetValue(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("LOCAL",
				Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	/**
	 * Parses the stored string as a JSON object; whenever parsing throws JSONException the trace
	 * is printed and null is returned, so callers must check for null.
	 */
	public static JSONObject getJSONObjectValue(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("LOCAL",
				Context.MODE_PRIVATE);
		JSONObject jsb = null;
		try {
			jsb = new JSONObject(preferences.getString(key, ""));
			return jsb;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsb;
	}

	/**
	 * Removes one key only; the overload below wipes every key in LOCAL.
	 */
	public static void clear(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("LOCAL",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("LOCAL",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
