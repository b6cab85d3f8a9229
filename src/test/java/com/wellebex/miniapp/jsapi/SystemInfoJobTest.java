/*
 * Reads three device queries through MiniApi. getSystemSetting is answered synchronously with the
 * switch states and the orientation. getNetworkType comes back through the callback.
 * getAppAuthorizeSetting reports each permission from what the application has been granted.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mini-app page asks for the device's settings and network. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoJobTest {

    @Test
    public void systemSettingTellsSwitchesAndOrientation() throws Exception {
        // sync hands the answer back directly, and code 0 marks success.
        JSONObject answer = MiniApi.start().sync("miniapp.getSystemSetting", "{}");
        assertEquals("0", MiniApi.code(answer));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("portrait", data.getString("deviceOrientation"));
        // Only the presence of the three switch keys is checked, not their values.
        assertTrue(data.has("bluetoothEnabled"));
        assertTrue(data.has("locationEnabled"));
        assertTrue(data.has("wifiEnabled"));
    }

    @Test
    public void networkTypeComesBackThroughTheCallback() throws Exception {
        // call takes the callback path. The network type only has to be non-empty, and
        // hasSystemProxy is expected false.
        JSONObject data = MiniApi.start().call("miniapp.getNetworkType", "{}").getJSONObject("data");
        assertFalse(data.getString("networkType").isEmpty());
        assertFalse(data.getBoolean("hasSystemProxy"));
    }

    @Test
    public void authorizeSettingTellsThePermissionsTheAppHolds() throws Exception {
        // Only the camera is granted before the query, so camera reads authorized and microphone
        // reads denied. locationReducedAccuracy is expected as undefined.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject data = MiniApi.start().sync("miniapp.getAppAuthorizeSetting", "{}").getJSONObject("data");
        assertEquals("authorized", data.getString("cameraAuthorized"));
        assertEquals("denied", data.getString("microphoneAuthorized"));
        assertEquals("undefined", data.getString("locationReducedAccuracy"));
    }
}
