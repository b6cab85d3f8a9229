/*
 * Checks the page's permission actions against Robolectric's permission state. Granted permissions
 * show as "1" in the switch list and skip the request. A pending request is answered from the
 * result the test feeds back in place of the system dialog. toSetting goes through a transparent
 * screen that opens the app's details settings and finishes when they return.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.wellebex.fzfb.ToSettingTransparentActivity;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Permission status, request (through the system's permission dialog) and the app's settings page. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobTest {

    /**
     * This is the bundled home page that every JSAPI test in this package opens.
     */
    static final String HOME = "file:///android_asset/www/home.html";

    @Test
    public void theSwitchListTellsWhichPermissionsAreOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject answer = JsPage.open(HOME).call("common.getPermissionListSwitch", "{}");
        // The order is fixed (storage, phoneState, camera, recordAudio, location) and each value
        // is a string; with only CAMERA granted, only camera is "1".
        assertEquals("[{\"storage\":\"0\"},{\"phoneState\":\"0\"},{\"camera\":\"1\"},{\"recordAudio\":\"0\"},{\"location\":\"0\"}]",
                answer.getJSONArray("data").toString());
    }

    @Test
    public void aPermissionHeldIsNotAskedFor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission already held, the call answers at once and no system dialog is
        // started.
        JSONObject data = JsPage.open(HOME).call("common.applyPermission", "{\"permissionType\":\"recordAudio\"}").getJSONObject("data");
        assertTrue(data.getBoolean("havePermission"));
    }

    @Test
    public void aRefusalForGoodAnswersNoAsking() throws Exception {
        JsPage page = JsPage.open(HOME);
        String id = page.exec("common.applyPermission", "{\"permissionType\":\"location\"}");
        // exec does not wait: there is no answer until the system dialog's result comes back.
        assertNull(page.answer(id));
        // the system's permission dialog, and the user refusing with "don't ask again"
        Intent request = shadowOf(page.page.get()).getNextStartedActivityForResult().intent;
        // location asks for both coarse and fine location, so the result lists both names with one
        // result each, both denied here.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(page.page.get()).receiveResult(request, Activity.RESULT_OK, result);
        JSONObject data = page.answer(id).getJSONObject("data");
        assertFalse(data.getBoolean("applyResult"));
        // Both denials give applyResult false, and noAsking true marks the refusal as final, as
        // with "don't ask again".
        assertTrue(data.getBoolean("noAsking"));
    }

    @Test
    public void toSettingOpensTheAppsSettingsAndClosesOnReturn() throws Exception {
        JsPage page = JsPage.open(HOME);
        page.exec("common.toSetting", "{}");
        Intent next = shadowOf(page.page.get()).getNextStartedActivity();
        assertEquals(ToSettingTransparentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ToSettingTransparentActivity> screen = Robolectric.buildActivity(ToSettingTransparentActivity.class, next).setup();
        // The transparent screen starts the settings for a result, so it can wait for them to
        // return before it closes.
        Intent settings = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.com.jrj.easyrich", settings.getDataString());
        // The screen stays open while the settings are shown; here their RESULT_CANCELED return,
        // with no data, is what finishes it.
        assertFalse(screen.get().isFinishing());
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(screen.get().isFinishing());
    }
}
