/*
 * Robolectric tests of keyboard.show and keyboard.hide called through a JsPage, reading the
 * bridge's answers from the last JavaScript the WebView evaluated. Keys are tapped by searching
 * every window the window manager holds, so the keyboard's own window is reached without a
 * reference to it. Each read idles the main looper first, so posted answers have been evaluated
 * before they are parsed.
 */
package com.wellebex.keyboardgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The secure keyboard of keyboardgmu (keyboard.show / keyboard.hide) as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private JsPage page;

    @Before
    public void setUp() {
        page = JsPage.open("file:///android_asset/www/home.html");
    }

    /** The last answer the page got, kept (true) or not. */
    private JSONObject last(String id) throws Exception {
        // Answers are posted to the main looper; idling it runs them so the WebView's last script
        // is the latest answer.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(page.web).getLastEvaluatedJavascript();
        // Only the last evaluated script is visible, so a later answer to another id hides the one
        // wanted and null is returned.
        String prefix = "LightJSBridge.callbackFromNative(\"" + id + "\",";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        // The result JSON lies between the prefix and the last comma, which separates it from the
        // keepAlive flag; for example, prefix + "{...},true)" yields "{...}".
        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(',')));
    }

    /** Taps the view of the keyboard window with this tag (a key) or id. */
    private void tap(Object tagOrId) {
        View key = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // An Integer is taken as a view id, and anything else, such as the key label "7", as a
            // tag.
            View view = tagOrId instanceof Integer ? root.findViewById((Integer) tagOrId) : root.findViewWithTag(tagOrId);
            // The first window with a match wins; matches in later windows do not replace it.
            key = key != null ? key : view;
        }
        assertNotNull("no key " + tagOrId, key);
        key.performClick();
    }

    @Test
    public void typedKeysReachThePageAndHideReportsTheRulesFailed() throws Exception {
        String show = page.exec("keyboard.show",
                "{\"textShow\":\"plain\",\"keyboardType\":\"number\",\"regulars\":[\"^\\\\d+$\",\"^[a-z]+$\"]}");
        // show answers at once with startText, and its later answers come under the same id.
        assertEquals("inputStarted", last(show).getJSONObject("data").getString("startText"));

        tap("7");
        JSONObject typed = last(show).getJSONObject("data");
        assertEquals("7", typed.getString("text"));
        assertEquals("7", typed.getString("singleText"));
        assertEquals("", typed.getString("cipherText"));

        // the user closes the keyboard: the last answer to show, with the rules the text fails
        tap(com.wellebex.safekeyboardgmu.R.id.brand_close_iv);
        JSONObject finished = last(show).getJSONObject("data");
        assertEquals("inputFinished", finished.getString("finishedText"));
        // "7" passes the first rule (digits) but fails the second (lowercase letters), so only
        // index 1 is reported.
        assertEquals("[1]", finished.getJSONArray("failValidIndexs").toString());
    }

    @Test
    public void maskedInputSendsTheCipherText() throws Exception {
        String show = page.exec("keyboard.show", "{\"keyboardType\":\"number\",\"encryptMode\":\"MD5\"}");
        tap("7");
        JSONObject typed = last(show).getJSONObject("data");
        // MD5 of "7"
        assertEquals("8f14e45fceea167a5a36dedd4bea2543", typed.getString("cipherText").toLowerCase());
        // hide answers under its own id, not under show's.
        assertEquals("inputFinished", last(page.exec("keyboard.hide", "{}")).getJSONObject("data").getString("finishedText"));
    }

    @Test
    public void sm2WithoutBothKeyPartsIsRefused() throws Exception {
        String show = page.exec("keyboard.show", "{\"encryptMode\":\"SM2\",\"secretKey\":\"onlyone\"}");
        // secretKey carries only one value, so the call is answered with an error code in info
        // instead of data.
        assertEquals("10002", last(show).getJSONObject("info").getString("error_code"));
    }
}
