/*
 * Drives tab-bar JS-API calls through the MiniApi bridge and checks what they cause: the error
 * code in each answer, the badge intents a local broadcast receiver catches, and the tab list a
 * fresh LMATabBarManager reads back. Before each test, setUp starts the demo app, gives it a
 * manifest with two tabs and opens one of its pages.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.manager.LmaManager;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A mini-app page puts a badge on a tab of its app's tab bar (the tab host takes it by broadcast) and adds a tab it keeps. */
@RunWith(RobolectricTestRunner.class)
public class TabBarJobTest {

    private MiniApi app;
    /**
     * Every badge intent broadcast locally, in the order it arrived; tests read it to see what the
     * tab host would get.
     */
    private final List<Intent> badges = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = MiniApi.start();
        LmaManager.getInstance(MiniApi.KEY).setLmaManifestData(
                "{\"config\":{\"tabBar\":{\"list\":[{\"pagePath\":\"pages/home\"},{\"pagePath\":\"pages/mine\"}]}}}");
        MiniApi.openPage();
        // The filter takes both badge actions, so a removal is caught as well as an addition.
        IntentFilter filter = new IntentFilter("lma.add_tabbarBadge");
        filter.addAction("lma.remove_tabbarBadge");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badges.add(intent);
            }
        }, filter);
    }

    @Test
    public void aTextBadgeGoesToTheTab() throws Exception {
        assertEquals("0", MiniApi.code(app.call("miniapp.setTabBarBadge", "{\"index\":1,\"type\":1,\"value\":\"3\"}")));
        assertEquals(1, badges.size());
        assertEquals("lma.add_tabbarBadge", badges.get(0).getAction());
        assertEquals(1, badges.get(0).getIntExtra("tabIndex", -1));
        assertEquals("3", badges.get(0).getStringExtra("bageValue"));

        // The same tab with an empty value yields a remove broadcast, the second intent caught.
        app.call("miniapp.setTabBarBadge", "{\"index\":1,\"type\":1,\"value\":\"\"}");
        assertEquals("lma.remove_tabbarBadge", badges.get(1).getAction());
    }

    /** A tab added and kept (updateTabBar) with ' and ^ in its title comes back with that title in a new process. */
    @Test
    public void aKeptTabKeepsItsTitleAcrossARestart() throws Exception {
        // Index -1 puts the new tab after the two manifest tabs, at index 2.
        assertEquals("0", MiniApi.code(app.call("miniapp.insertTabBarItem", "{\"index\":-1,\"pagePath\":\"pages/shop\",\"text\":\"Tom's ^shop\"}")));
        app.call("miniapp.updateTabBar", "{\"immediate\":true}");

        // Clearing the static instance makes getInstance build a new manager, as a new process
        // would, so the tabs come from what updateTabBar kept.
        Field instance = LMATabBarManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        JSONArray tabs = LMATabBarManager.getInstance(MiniApi.KEY).getCurrentTabArray();
        // Two manifest tabs plus the inserted one.
        assertEquals(3, tabs.length());
        assertEquals("Tom's ^shop", tabs.getJSONObject(2).getString("text"));
    }

    @Test
    public void anIndexOutsideTheTabsIsRefused() throws Exception {
        // The tabs are indexes 0 and 1, so index 2 gets 10002; with no index at all the answer is
        // 10001, and neither call broadcasts anything.
        assertEquals("10002", MiniApi.code(app.call("miniapp.setTabBarBadge", "{\"index\":2,\"type\":1,\"value\":\"3\"}")));
        assertEquals("10001", MiniApi.code(app.call("miniapp.setTabBarBadge", "{\"type\":1}")));
        assertTrue(badges.isEmpty());
    }
}
