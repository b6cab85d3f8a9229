/*
 * Opens WeexCalls.PAGE inside FragmentWrapperActivity and checks how the container behaves. It
 * covers the header title, how the Weex root view is nested, back handling with and without
 * disableBack, and the grey mode and proxy check when the lament flag is on. tearDown resets the
 * lament flag and the proxy properties, because both are process-wide.
 */
package com.wellebex.jsnative;

import android.content.Intent;
import android.view.View;

import com.wellebex.common.Values;
import com.wellebex.jsnative.WeexCalls.Answers;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.view.ProxyPopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** gmu://jsnative?startPage=... opens the Weex page container (McommonJsNativeFragment). */
@RunWith(RobolectricTestRunner.class)
public class JsNativePageTest {

    @After
    public void tearDown() {
        Values.LAMENT_ENABLE = false;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void pageWithBackDisabledTurnsBackIntoOnBackClick() {
        // disableBack=true is appended to the page URL as an extra query parameter.
        FragmentWrapperActivity activity = WeexCalls.open(WeexCalls.anyScreen(),
                WeexCalls.PAGE + "&disableBack=true", FragmentWrapperActivity.class);
        CommonJsNativeFragment page = WeexCalls.page(activity);
        assertEquals("行情", activity.getHeader().getTitle());
        // The fragment's own view directly holds the Weex root view.
        assertSame(page.getView(), page.mInstance.getRootView().getParent());

        Answers onBackClick = new Answers();
        page.mInstance.addEventListener("onBackClick", onBackClick);
        activity.getHeader().getBackBtn().performClick();
        // Two clicks must give two onBackClick events and leave the activity open, so with back
        // disabled it never closes.
        activity.getHeader().getBackBtn().performClick();
        assertEquals(2, onBackClick.list.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void plainPageClosesOnBackAndIsGreyAndChecksProxyInMourningMode() {
        // The flag and the proxy are set before the page opens because both are checked while the
        // page opens.
        Values.LAMENT_ENABLE = true;
        System.setProperty("http.proxyHost", "10.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        FragmentWrapperActivity activity = WeexCalls.open(WeexCalls.anyScreen(), WeexCalls.PAGE,
                FragmentWrapperActivity.class);
        // A hardware layer on the decor view is how grey mode shows up.
        assertEquals(View.LAYER_TYPE_HARDWARE, activity.getWindow().getDecorView().getLayerType());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyPopActivity.class.getName(), next.getComponent().getClassName());

        // Without disableBack, the header's back button finishes the activity.
        activity.getHeader().getBackBtn().performClick();
        assertTrue(activity.isFinishing());
    }
}
