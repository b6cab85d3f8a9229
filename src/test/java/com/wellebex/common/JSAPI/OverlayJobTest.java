/*
 * Checks the overlay actions. showAlert must start a screen whose GMU URL and config describe a
 * transparent, unanimated page at the given address. closeAlert must finish that screen but not
 * the page beneath it. The overlay is built from the very intent the page started, so it exists
 * before closeAlert runs.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** showAlert opens a transparent page over the current one; closeAlert closes it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobTest {

    @Test
    public void showAlertOpensATransparentPageAndCloseAlertClosesIt() throws Exception {
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        String url = BankWebViewJobTest.BASE + "jsapi/alert.js?a=1";
        page.exec("common.showAlert", new JSONObject().put("url", url).put("history", false).toString());
        Intent next = shadowOf(page.page.get()).getNextStartedActivity();
        // The address is URL-encoded into startPage with navBarType 0 appended, so ...alert.js?a=1
        // becomes ...alert.js%3Fa%3D1.
        assertEquals("gmu://jsnative?startPage=" + java.net.URLEncoder.encode(url, "UTF-8") + "&navBarType=0",
                next.getStringExtra(GmuManager.KEY_GMU_URL));
        // The call's history false arrives on the intent as pop history true.
        assertTrue(next.getBooleanExtra("bundle_key_pop_history", false));
        JSONObject input = new JSONObject(next.getStringExtra(GmuManager.KEY_GMU_CONFIG)).getJSONObject("inputParams");
        assertEquals(url, input.getString("startPage"));
        // #00FFFFFF has alpha 00, so the page's background is fully transparent.
        assertEquals("#00FFFFFF", input.getString("backgroundColor"));
        assertEquals("none", input.getString("animationType"));

        FragmentWrapperActivity alert = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
        page.exec("common.closeAlert", "{}");
        assertTrue(alert.isFinishing());
        assertFalse(page.page.get().isFinishing());
    }
}
