/*
 * Main tab screen that, while alive, listens for network changes and opens ProxyPopActivity when
 * the receiver reports a Wi-Fi proxy and the app is in the foreground. Before a tab switch it
 * passes the new and old tab indexes to the static tabChangeListenner. It then refuses a switch to
 * a tab whose menu entry has needLogin true while the saved login state is logged out, and
 * restores the tab bar's selection by reflection.
 */
package com.wellebex.fzfb;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.wellebex.extend.module.TabChangeListener;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.view.ProxyPopActivity;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends GMUActivity {

	private boolean isRegistered = false;
	private NetWorkChangReceiver netWorkChangReceiver;
	/**
	 * Message 1 comes from NetWorkChangReceiver; the popup starts only while HybridCore reports
	 * the app is not in the background.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				if (!HybridCore.getInstance().isIsAppBackground()) {
					Intent intent = new Intent(MainActivity.this, ProxyPopActivity.class);
					MainActivity.this.startActivity(intent);
				}
			}
		}
	};

	public static TabChangeListener tabChangeListenner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		netWorkChangReceiver = new NetWorkChangReceiver(handler);
		IntentFilter intentFilter = new IntentFilter();
		// The Wi-Fi actions are registered too, but the receiver acts only on CONNECTIVITY_ACTION.
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netWorkChangReceiver, intentFilter);
		isRegistered = true;
	}

	@Override
	protected void onDestroy() {
		// The flag keeps onDestroy from unregistering a receiver that was never registered.
		if (isRegistered) {
			unregisterReceiver(netWorkChangReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean beforeTabChange(int lastCheckId, int currentCheckId) {

		if (tabChangeListenner != null) {
			JSONArray mainMenus = mGmuConfig.getMainMenus();
			View lastCheckedView = null;
			int currentTabIndex = 0;
			int lastTabIndex = 0;
			// Maps checked view ids back to tab positions; a FrameLayout tab is matched by its
			// first child's id. An id that is not found leaves its index at 0.
			for (int i = 0; i < mainMenus.length(); i++) {
				View tab = getTabBarGroup().getChildAt(i);
				int id = tab instanceof FrameLayout ? ((FrameLayout) tab).getChildAt(0).getId() : tab.getId();
				if (id == currentCheckId) {
					currentTabIndex = i;
				} else if (id == lastCheckId) {
					lastTabIndex = i;
					lastCheckedView = tab;
				}
			}
			// The listener hears of the change before the login check, so it is also told of
			// switches that are then refused.
			tabChangeListenner.onTabChange(currentTabIndex, lastTabIndex);
			if (checkLogin(mainMenus, currentTabIndex)) {// 已登录
				return super.beforeTabChange(lastCheckId, currentCheckId);
			} else {// 未登录
				if (lastCheckedView!=null){
					//恢复到切换前的选项卡
					setCurrentView(lastCheckedView);
				}
				return false;
			}
		} else {
			return super.beforeTabChange(lastCheckId, currentCheckId);
		}
	}

	private boolean checkLogin(JSONArray mainMenus, int i) {
		String loginState = HybridCore.getInstance().readConfig("S_LOGIN_STATE");
		if (loginState == null) {
			// A missing login state counts as logged out.
			loginState = "{\"value\":{\"isLogin\":false}}";
		}
		JSONObject loginStateJsonObject = null;
		JSONObject currentMenu = null;
		// If the login string fails to parse, currentMenu is never read, so the tab counts as not
		// needing login.
		try {
			loginStateJsonObject = new JSONObject(loginState);
			currentMenu = (JSONObject) mainMenus.get(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		boolean isNeedLogin = false;
		if (currentMenu != null) {
			isNeedLogin = currentMenu.optBoolean("needLogin", false);
		}
		//需要登录
		if (isNeedLogin) {
			JSONObject value = (JSONObject) loginStateJsonObject.opt("value");
			if (value != null && value.optBoolean("isLogin", false)) {
				return true;
			}else {
				return false;
			}
		}
		return true;
	}

	// 通过反射重置 TabBarGroup 的选中视图
	private void setCurrentView(View lastView) {
		// Clears the superclass's lastCheckedView and sets currentCheckedView to the previous tab.
		// A missing field or denied access is printed and ignored.
		try {
			TabBarGroup tabBarGroup = getTabBarGroup();
			Class<?> superclass = tabBarGroup.getClass().getSuperclass();
			Field lastCheckedViewField = superclass.getDeclaredField("lastCheckedView");
			lastCheckedViewField.setAccessible(true);
			lastCheckedViewField.set(tabBarGroup, null);
			Field currentCheckedViewField = superclass.getDeclaredField("currentCheckedView");
			currentCheckedViewField.setAccessible(true);
			currentCheckedViewField.set(tabBarGroup, lastView);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

}
