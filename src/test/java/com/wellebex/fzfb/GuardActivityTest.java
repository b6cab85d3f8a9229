/*
 * Drives the guide screen through Robolectric. It checks that the pager holds three pages and that
 * the enter button starts disabled. It then moves to the last page and clicks enter. The click
 * must write isFirst=false and version "1.0" to the "config" preferences, start MainActivity and
 * finish the guide.
 */
package com.wellebex.fzfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import cn.com.jrj.easyrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local guide: one page per drawable guide_N; the last page's enter button records the version. */
@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {

    @Test
    public void lastGuidePageEntersMainAndRemembersTheVersion() {
        GuardActivity guide = Robolectric.buildActivity(GuardActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        Button enter = guide.findViewById(R.id.btn_enter);
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(enter.isEnabled());

        // Index 2 is the last of the three pages, and only there does the enter button become
        // enabled.
        pager.setCurrentItem(2);
        assertTrue(enter.isEnabled());
        enter.performClick();

        SharedPreferences sp = guide.getSharedPreferences("config", Context.MODE_PRIVATE);
        // The default passed here is true, so reading false proves the click wrote the key rather
        // than leaving it absent.
        assertFalse(sp.getBoolean("isFirst", true));
        assertEquals("1.0", sp.getString("version", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
