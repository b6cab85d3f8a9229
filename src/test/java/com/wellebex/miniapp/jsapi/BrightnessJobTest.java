/*
 * Drives miniapp.setScreenBrightness and miniapp.getScreenBrightness through the MiniApi helper.
 * The test checks that the value is clamped, written to the window's screenBrightness and read
 * back. It also checks the error codes given for a wrong type and for a missing value.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A mini-app page sets the screen brightness of its window and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessJobTest {

    @Test
    public void brightnessIsClampedSetOnTheWindowAndReadBack() throws Exception {
        MiniApi app = MiniApi.start();
        // A plain activity is built, and the test expects the brightness to be set on this
        // activity's window.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A value of 1.7 still succeeds with code "0", but it is stored as 1.
        assertEquals("0", MiniApi.code(app.call("miniapp.setScreenBrightness", "{\"value\":1.7}")));
        assertEquals(1f, page.getWindow().getAttributes().screenBrightness, 0f);
        app.call("miniapp.setScreenBrightness", "{\"value\":0.25}");
        assertEquals(0.25f, page.getWindow().getAttributes().screenBrightness, 0f);
        // The value read back is compared within a tolerance, because it is stored as a float and
        // returned as a double.
        assertEquals(0.25, app.call("miniapp.getScreenBrightness", "{}").getJSONObject("data").getDouble("value"), 0.0001);
    }

    @Test
    public void aValueThatIsNoNumberIsRefused() throws Exception {
        MiniApi app = MiniApi.start();
        assertEquals("10002", MiniApi.code(app.call("miniapp.setScreenBrightness", "{\"value\":\"bright\"}")));
        // A string value gives "10002", while leaving out the value gives "10001".
        assertEquals("10001", MiniApi.code(app.call("miniapp.setScreenBrightness", "{}")));
    }
}
