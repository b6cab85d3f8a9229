package com.wellebex.miniapp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance; each getInstance call re-points it at the given miniapp, so fields
 * reflect the last key asked for.
 */
public class LMATabBarManager {

    private static LMATabBarManager mInstance;
    private String miniappKey;
    private String originalMpkey;
	/**
	 * Upper bound on tab count for insert, remove index range and update.
	 */
	private final int MAX_TAB_COUNT = 5;

	private JSONArray currentTabArray = new JSONArray();
	private HashMap<String, JSONArray> tabArrayMap = new HashMap<>();
	public HashMap<String, String> JsApiMpLocalCachedConfigMap = new HashMap<>();
	private String offlineConfigKey = "";
	private String offlineConfigVersion = "";
	public static JSONArray jsApiTempMpTab;

	private String miniappVersion = "0.0.0"; //lma版本号

	public void clearCurrentTabArray(){
	    // Removes by miniappKey while every put uses originalMpkey, so this only clears when the
	    // two keys are equal.
	    tabArrayMap.remove(miniappKey);
    }
	private void init(String miniappkey){
		String previousMpkey = originalMpkey;
		miniappKey = miniappkey;
		originalMpkey = LMAJSCoreManager.getInstance().getOriginalMpKey(miniappKey);
		// Cache entries are stored per original key, and within the entry per version, so tab
		// edits survive only for the same package version.
		offlineConfigKey = "jsapi_mp_cachedconfig_" + originalMpkey;
		offlineConfigVersion = "0.0.0";
		String base_url = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(miniappKey);//从本地包路径中解析版本号
		if (!TextUtils.isEmpty(base_url))
		{
			// Takes the text after the original key and one separator as the version; a trailing
			// separator is then dropped, e.g. ".../key/1.2.0/" gives "1.2.0".
			miniappVersion = base_url.substring(base_url.indexOf(originalMpkey) + originalMpkey.length() + 1);
			if(miniappVersion.lastIndexOf(File.separator) != -1)
			{
				miniappVersion = miniappVersion.substring(0,miniappVersion.length() - 1);
			}
			offlineConfigVersion = miniappVersion;
		}
		String jsApiOfflineConfigCache = MultiProcessDataHelper.getInstance().get(offlineConfigKey);
		String tabsListStr = "";
		if (!TextUtils.isEmpty(jsApiOfflineConfigCache)) {
			JsApiMpLocalCachedConfigMap = (HashMap<String, String>) LMATabBarManager.transStringToMap(jsApiOfflineConfigCache);
			if (JsApiMpLocalCachedConfigMap != null) {
				tabsListStr = JsApiMpLocalCachedConfigMap.get(offlineConfigVersion);
			}
		}
		try {
			// Order of precedence: in-memory edits, then the cached string for this version, then
			// the manifest tabBar list.
			if(tabArrayMap.containsKey(originalMpkey)){
				currentTabArray = tabArrayMap.get(originalMpkey);
			}else{
				if(!TextUtils.isEmpty(tabsListStr)){
					currentTabArray = new JSONArray(tabsListStr);
				}else{
					// Another miniapp's tabs are not carried over; the same miniapp keeps the
					// array it was given, such as the activities' "/index" default.
					if (!TextUtils.equals(previousMpkey, originalMpkey)) {
						currentTabArray = new JSONArray();
					}
					JSONObject lmaConfig = LmaManager.getInstance(miniappkey).getLmaManifestData().getConfig();
					if(lmaConfig != null && lmaConfig.optJSONObject("tabBar")!= null){
						JSONArray list = lmaConfig.optJSONObject("tabBar").optJSONArray("list");
						if(list != null) currentTabArray = list; //给tab赋值
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Synchronized creation only; init runs on every call and replaces the current key and tab
	 * array.
	 */
	public synchronized static LMATabBarManager getInstance(String miniappkey) {
		if (mInstance == null) mInstance = new LMATabBarManager();
		mInstance.init(miniappkey);
		return mInstance;
	}

	public interface IMpTabBarCall{
		void success();
		void fail(String msg);
	}

	/**
	 * 动态添加tabbar
	 * @param tab    {@pagePath,text,iconPath,selectedIconPath,index,[isTab]}
	 * @param call
	 */
	public void insertItem(JSONObject tab,IMpTabBarCall call){
		// Missing "index" reads as 0, i.e. insert at the front; -1 appends.
		int index = tab.optInt("index");
		try{
			for(int i = 0;i < currentTabArray.length();i++){
				JSONObject item = currentTabArray.optJSONObject(i);
				// Duplicate pagePath is rejected before any change.
				if(item.optString("pagePath").equals(tab.optString("pagePath"))){
					if(call!= null){
						call.fail("无法插入已存在的Tab页面");
					}
					return;
				}
			}
			JSONArray tempArray;
			if(index == -1 ){
				if(currentTabArray.length() < MAX_TAB_COUNT){
					currentTabArray.put(tab);
				}else{
					if(call!= null){
						call.fail("Tab数量已达上限");
					}
					return;
				}
			}else{
				// index equal to length is allowed and appends.
				if(index > currentTabArray.length()){
					if(call!= null){
						call.fail("[index]超出有效范围");
					}
					return;
				}
				if(currentTabArray.length() < MAX_TAB_COUNT){
					tempArray = new JSONArray();
					int i = 0;
					for(;i< index;i++){
						tempArray.put(currentTabArray.getJSONObject(i));
					}
					tempArray.put(tab);
					// Copies into a new array so the tab lands at index and later tabs shift
					// right.
					for(i = index;i < currentTabArray.length();i++){
						tempArray.put(currentTabArray.getJSONObject(i));
					}
					currentTabArray = tempArray;
				}else{
					if(call!= null){
						call.fail("Tab数量已达上限");
					}
					return;
				}
			}
			tabArrayMap.put(originalMpkey,currentTabArray);
			if(call!= null){
				call.success();
			}
		}catch (Exception e){
			if(call!= null){
				call.fail(e.getMessage());
			}
		}
	}

	public void removeItem(int tab_index,IMpTabBarCall call){
		try{
			// -1 removes the last tab; at least one tab must always remain.
			if(tab_index == -1){
				if(currentTabArray.length() > 1){
					currentTabArray.remove(currentTabArray.length() - 1);
				}else{
					if(call != null){
						call.fail("Tab数量已达下限");
					}
					return;
				}
			}else if(tab_index >= 0 && tab_index < MAX_TAB_COUNT){
				if(tab_index <= currentTabArray.length() - 1){
					if(currentTabArray.length() > 1){
						currentTabArray.remove(tab_index);
					}else{
						if(call != null){
							call.fail("Tab数量已达下限");
						}
						return;
					}
				}else{
					if(call != null){
						call.fail("[index]超出有效范围");
					}
					return;
				}
			}else{
				if(call != null){
					call.fail("[index]超出有效范围");
				}
				return;
			}
			tabArrayMap.put(originalMpkey,currentTabArray);
			if(call!= null){
				call.success();
			}
		}catch (Exception e){
			if(call!= null){
				call.fail(e.getMessage());
			}
		}
	}

	public void clearTabArray(){
		int length = currentTabArray.length();
		int num = 1;
		// Removes the first element length times, leaving an empty array.
		for(int i = num ;i <= length;i++){
			currentTabArray.remove(0);
		}
		tabArrayMap.put(originalMpkey,currentTabArray);
	}

	public void revert(IMpTabBarCall call){
		// Assumes the manifest has a tabBar list; otherwise a null is stored or an exception is
		// thrown.
		currentTabArray = LmaManager.getInstance(miniappKey).getLmaManifestData().getConfig().optJSONObject("tabBar").optJSONArray("list");//tab始化;
		tabArrayMap.put(originalMpkey,currentTabArray);

		if(call!= null){
			call.success();
		}
	}

	public void update(boolean isRestart,boolean isTemporary, IMpTabBarCall call){
		try{
			if(currentTabArray.length() == 0){
				if(call != null){
					call.fail("Tab数量已达下限");
				}
			}else if(currentTabArray.length() <= MAX_TAB_COUNT){
				// The in-memory version map is updated even when nothing is persisted.
				JsApiMpLocalCachedConfigMap.put(offlineConfigVersion, currentTabArray.toString());

				if(isRestart) {
					if(isTemporary){
						// Temporary restart keeps tabs only in the static field, not in the stored
						// cache.
						jsApiTempMpTab = currentTabArray;
					}else {
						MultiProcessDataHelper.getInstance().set(offlineConfigKey, transMapToString(JsApiMpLocalCachedConfigMap));
					}

					if (LMAJSCoreManager.getInstance().getBridge(miniappKey).getAppInfo().getDynamicConfig().optBoolean("lmainmain", false))
					{
						if(HybridCore.getInstance().isMiniProgramAppMode(miniappKey))
						{
							ILMAJSBridge jsBridge = LMAJSCoreManager.getInstance().getBridge(miniappKey);
							if (jsBridge != null) {
								jsBridge.disposeInstance();
								jsBridge.clearData();
							}

							/* 重启单页面轻App */
							if (GmuManager.getInstance() != null) {
								GmuManager.getInstance().restartOfflineGMU();
							}
						}
						else
						{
							Activity home = HybridCore.getInstance().getMiniAppPageManager(miniappKey).getCurrentActivity();
							if(home.getClass().getSimpleName().equals("LMAActivity")){
								home.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(miniappKey);
										if(pageManager != null)
										{
											// Pops back through the page stack before asking the
											// tab host to reload.
											pageManager.backForward(999);
											FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(miniappKey).getCurrentActivity();
											Intent intent = new Intent();
											intent.setAction("RELOAD_MINIAPP_TAB");
											intent.putExtra("lmabridgeid", miniappKey);
											// false when the current activity is LMAActivity, true
											// otherwise.
											intent.putExtra("RELOAD_MINIAPP_TAB_HOME",false);
											LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
										}
									}
								});
							}else{
								Intent intent = new Intent();
								intent.setAction("RELOAD_MINIAPP_TAB");
								intent.putExtra("lmabridgeid", miniappKey);
								intent.putExtra("RELOAD_MINIAPP_TAB_HOME",true);
								LocalBroadcastManager.getInstance(home).sendBroadcast(intent);
							}
						}
					}
					else
					{
						Activity home = HybridCore.getInstance().getMiniAppPageManager(miniappKey).getCurrentActivity();
						if(home.getClass().getSimpleName().equals("LMAActivity"))
						{
							home.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(miniappKey);
									if(pageManager != null)
									{
										pageManager.backForward(999);
										FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(miniappKey).getCurrentActivity();
										Intent intent = new Intent();
										intent.setAction("RELOAD_MINIAPP_TAB");
										intent.putExtra("lmabridgeid", miniappKey);
										intent.putExtra("RELOAD_MINIAPP_TAB_HOME",false);
										LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
									}
								}
							});
						}
						else
						{
							Intent intent = new Intent();
							intent.setAction("RELOAD_MINIAPP_TAB");
							intent.putExtra("lmabridgeid", miniappKey);
							intent.putExtra("RELOAD_MINIAPP_TAB_HOME",true);
							LocalBroadcastManager.getInstance(home).sendBroadcast(intent);
						}
					}
				} else {
					MultiProcessDataHelper.getInstance().set(offlineConfigKey, transMapToString(JsApiMpLocalCachedConfigMap));
				}
				if(call != null){
					call.success();
				}
			}else{
				if(call != null){
					call.fail("Tab数量已达上限");
				}
			}
		}catch (Exception e) {
			if (call != null)
			{
				call.fail(e.getMessage());
			}
		}
	}

	public JSONArray getCurrentTabArray() {
		return currentTabArray;
	}

    public void setCurrentTabArray(JSONArray currentTabArray) {
        this.currentTabArray = currentTabArray;
    }

    /**
     * Version'tabs^version'tabs. The tabs are JSON text, whose ' and ^ can only stand inside its
     * strings: they are written as the JSON escapes \u0027 and \u005e, which read back as the same
     * tabs and keep the separators apart.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String transMapToString(Map map) {
		java.util.Map.Entry<String, String> entry;
		StringBuffer sb = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			entry = (Map.Entry<String, String>) iterator.next();
			sb.append(entry.getKey().toString()).append("'")
					.append(null == entry.getValue() ? "" : entry.getValue().toString().replace("'", "\\u0027").replace("^", "\\u005e"))
					.append(iterator.hasNext() ? "^" : "");
		}
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	public static Map transStringToMap(String mapString) {
		Map<String, String> map = new HashMap<>();
		StringTokenizer items;
		// Inverse of transMapToString; a key with no value part maps to null.
		for (StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens(); map.put(items.nextToken(), items.hasMoreTokens() ? items
				.nextToken() : null))
			items = new StringTokenizer(entrys.nextToken(), "'");
		return map;
	}
}
