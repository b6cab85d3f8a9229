package com.wellebex.miniapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.jsapi.MiniApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mini app's settings page (menu "设置"): the user's grant of the user info, shown and changed. */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        // MiniApi.start runs before the user is written; MiniApi.KEY is the key every grant here
        // is saved under.
        MiniApi.start();
        // the host's signed-in user
        HybridCore.getInstance().writeConfig("user_info", new JSONObject().put("uid", "u9").put("nickname", "小明").toString());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * openGmu must return 0; the started intent is built into the real settings page.
     */
    private LMASettingActivity open() {
        Bundle extra = new Bundle();
        extra.putString("lma_key", MiniApi.KEY);
        assertEquals(0, GmuManager.getInstance().openGmu(host, "gmu://miniapp_setting", new JSONObject(), extra));
        Intent next = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(LMASettingActivity.class, next).setup().get();
    }

    @Test
    public void aGrantIsShownAndCanBeWithdrawn() {
        // The grant is saved for the same key and uid the page reads, so the page finds it.
        LMAAuthManager.getInstance().saveScopeAuth(MiniApi.KEY, "u9", "scope.userInfo", "granted");
        LMASettingActivity page = open();
        Switch userInfo = page.findViewById(R.id.switch_user_info);
        assertTrue(userInfo.isChecked());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lly_user_info).getVisibility());
        assertEquals("允许\"小程序\"使用", ((TextView) page.findViewById(R.id.tv_label)).getText().toString());
        // A click toggles the switch off, and that is saved as "rejected", not as a removed
        // decision.
        userInfo.performClick();
        assertEquals("rejected", LMAAuthManager.getInstance().getScopeAuth(MiniApi.KEY, "u9", "scope.userInfo"));
    }

    @Test
    public void withoutADecisionNothingIsListed() {
        // Nothing was saved for u9, so both rows stay hidden.
        LMASettingActivity page = open();
        assertEquals(View.GONE, page.findViewById(R.id.lly_label).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lly_user_info).getVisibility());
    }
}
