package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whether an app is installed, and the deep link into the bank's app. */
@RunWith(RobolectricTestRunner.class)
public class AppPresenceJobTest {

    @Test
    public void theHomePagesCheckFindsThisAppInstalled() throws Exception {
        // the call of home.html's button
        JSONObject answer = JsPage.open(PermissionJobTest.HOME).call("common.isAppInstalled", "{\"packageName\":\"cn.com.jrj.easyrich\"}");
        assertEquals("0", answer.getJSONObject("info").getString("error_code"));
        assertTrue(answer.getJSONObject("data").getBoolean("isAppInstalled"));
    }

    @Test
    public void weChatIsFoundOnceInstalledAndQqIsNot() throws Exception {
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        assertFalse(page.call("common.isWeixinAvilible", "{}").getJSONObject("data").getBoolean("isWeixinAvilible"));
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        assertTrue(page.call("common.isWeixinAvilible", "{}").getJSONObject("data").getBoolean("isWeixinAvilible"));
        assertFalse(page.call("common.isQQAvailable", "{}").getJSONObject("data").getBoolean("isQQAvailable"));
    }

    @Test
    public void callCMBAppHandsTheLinkToTheBanksApp() throws Exception {
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        page.exec("common.callCMBApp", "{\"url\":\"cmbmobilebank://cmbls/functionjump?action=gofuncid&funcid=200013\"}");
        Intent next = shadowOf(page.page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("cmbmobilebank://cmbls/functionjump?action=gofuncid&funcid=200013", next.getDataString());
    }
}
