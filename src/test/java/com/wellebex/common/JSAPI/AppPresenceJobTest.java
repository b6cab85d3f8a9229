/*
 * Checks, with Robolectric's shadow package manager, that the page calls reporting installed apps
 * answer true for the app's own package and for a registered WeChat package, and false for QQ.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whether an app (this one, WeChat, QQ) is installed. */
@RunWith(RobolectricTestRunner.class)
public class AppPresenceJobTest {

    @Test
    public void installedAppsAreFound() throws Exception {
        // Only WeChat's package is registered, so the QQ check below must report it absent.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // Each call returns the JSON answer, whose data object holds the flag under the call's own
        // name.
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        // the call of home.html's button
        assertTrue(page.call("common.isAppInstalled", "{\"packageName\":\"cn.com.jrj.easyrich\"}").getJSONObject("data").getBoolean("isAppInstalled"));
        assertTrue(page.call("common.isWeixinAvilible", "{}").getJSONObject("data").getBoolean("isWeixinAvilible"));
        assertFalse(page.call("common.isQQAvailable", "{}").getJSONObject("data").getBoolean("isQQAvailable"));
    }
}
