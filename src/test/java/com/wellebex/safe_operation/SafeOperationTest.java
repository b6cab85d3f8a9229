/*
 * Drives the gesture-lock and fingerprint screen the way a loaded page does, through the
 * JavaScript bridge. open() loads the page if needed, runs safeoperation.verifyOpeation and builds
 * the started activity into the shared screen field. draw and text act on that screen, so a test
 * must call open before either of them. Answers arrive later under the id that open returns, and
 * page.answer(id) stays null until the screen sends one. close destroys whichever screen the test
 * opened last.
 */
package com.wellebex.safe_operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Gesture password and fingerprint screen (safeoperation.*) as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class SafeOperationTest {

    /**
     * Created on first use by open and then reused, so a test that opened the page itself keeps
     * that same page when it later calls open.
     */
    private JsPage page;
    /**
     * Each call to open replaces this field; close destroys only the screen held here after each
     * test.
     */
    private ActivityController<SafeOperationActivity> screen;

    /** The page calls verifyOpeation; the safe screen it starts. */
    private String open(String args) throws Exception {
        if (page == null) {
            page = JsPage.open("file:///android_asset/www/home.html");
        }
        String id = page.exec("safeoperation.verifyOpeation", args);
        // The intent is taken from the page's activity and checked before it is built, so its
        // extras reach SafeOperationActivity unchanged.
        Intent started = shadowOf(page.page.get()).getNextStartedActivity();
        assertEquals(SafeOperationActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the views that draw and text look up are already
        // laid out.
        screen = Robolectric.buildActivity(SafeOperationActivity.class, started).setup();
        return id;
    }

    /** Draws pattern (node numbers 1-9) with a finger over the grid in the container. */
    private void draw(int containerId, String pattern) {
        ViewGroup container = screen.get().findViewById(containerId);
        // Child 1 of the container is taken to be the grid of nine nodes in reading order, so
        // digit '1' maps to index 0; for example "12369" touches indices 0, 1, 2, 5 and 8.
        ViewGroup grid = (ViewGroup) container.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            View node = grid.getChildAt(pattern.charAt(i) - '1');
            // Only the first node gets a finger down and every later node a move, so the whole
            // pattern is one continuous stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Each touch lands on the centre of the node's laid-out bounds, and every event
            // carries the same time t.
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (node.getLeft() + node.getRight()) / 2f,
                    (node.getTop() + node.getBottom()) / 2f, 0));
        }
        // The up event ends the stroke after the last node.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs posted and delayed main-thread work for up to two seconds, so tip changes and
        // answers are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @After
    public void close() {
        // Tests that never opened a screen have nothing to destroy.
        if (screen != null) {
            screen.destroy();
        }
    }

    @Test
    public void settingAGestureDrawnTwiceGivesItToThePage() throws Exception {
        String id = open("{\"verifyType\":\"GL\",\"operationType\":\"set\"}");
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_gl_set).getVisibility());
        // A three-point pattern is too short, so the tip asks for more points and nothing is
        // stored.
        draw(R.id.gl_set_container, "123");
        assertEquals("请连接4个以上的点", text(R.id.gl_set_tip));
        draw(R.id.gl_set_container, "12369");
        assertEquals("请再次绘制解锁密码", text(R.id.gl_set_tip));
        // The second drawing differs from the first five-point one, so the tip reports a mismatch
        // and the page still gets no answer.
        draw(R.id.gl_set_container, "1236");
        assertEquals("与首次绘制图案不一致，请重新绘制", text(R.id.gl_set_tip));
        assertNull(page.answer(id));
        // A second drawing that matches answers the page with the pattern as node digits and
        // finishes the screen.
        draw(R.id.gl_set_container, "12369");
        JSONObject data = page.answer(id).getJSONObject("data");
        assertEquals("success", data.getString("result"));
        assertEquals("12369", data.getString("gestureLock"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void verifyingTheGestureShowsTheLoadingUntilThePageClosesTheScreen() throws Exception {
        // In verify mode the drawing is compared with the gestureLock passed in the arguments.
        String id = open("{\"verifyType\":\"GL\",\"operationType\":\"verify\",\"gestureLock\":\"14789\"}");
        draw(R.id.gl_verify_container, "14789");
        assertEquals("success", page.answer(id).getJSONObject("data").getString("result"));
        // A success answers the page at once, but the loading dialog stays up and the screen stays
        // open until the page calls verifyClose.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.get().isFinishing());
        page.exec("safeoperation.verifyClose", "{}");
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void fiveWrongGesturesEndInReLoginAndFail() throws Exception {
        String id = open("{\"verifyType\":\"GL\",\"operationType\":\"close\",\"gestureLock\":\"14789\"}");
        // The close operation also checks against gestureLock; a first wrong drawing leaves four
        // tries out of five.
        draw(R.id.gl_verify_container, "1235");
        assertEquals("密码错误，还可以输入4次", text(R.id.gl_verify_tip));
        assertNull(page.answer(id));
        // Four more wrong drawings make five failures in all, and that brings up the dialog
        // instead of another tip.
        for (int i = 0; i < 4; i++) {
            draw(R.id.gl_verify_container, "1235");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("验证失败超过最大次数，请重新登录", ((TextView) dialog.findViewById(R.id.safe_dlg_context)).getText().toString());
        // Only confirming the dialog answers fail and finishes the screen.
        dialog.findViewById(R.id.safe_dlg_submit).performClick();
        assertEquals("fail", page.answer(id).getJSONObject("data").getString("result"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutAFingerprintSensorFingerprintIsNotAvailableAndSettingItOffersTheSystemSettings() throws Exception {
        // Opened here because getSafeStatus is called before any screen exists; the later open
        // reuses this page.
        page = JsPage.open("file:///android_asset/www/home.html");
        JSONObject status = page.call("safeoperation.getSafeStatus", "{}").getJSONObject("data");
        // The emulated device has no fingerprint sensor, so the hardware type is empty and
        // registerEnable is "0".
        assertEquals("", status.getString("hardwareType"));
        assertEquals("0", status.getString("registerEnable"));

        open("{\"verifyType\":\"FP\",\"operationType\":\"verify\"}");
        assertEquals("当前指纹密码不可用", ShadowToast.getTextOfLatestToast());
        assertEquals("当前指纹密码不可用", text(R.id.fp_tip));

        // The first screen is destroyed here because open overwrites the field and close destroys
        // only the last screen.
        screen.destroy();
        open("{\"verifyType\":\"FP\",\"operationType\":\"set\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.get().getString(R.string.safe_add_fingerprint_info),
                ((TextView) dialog.findViewById(R.id.safe_dlg_context)).getText().toString());
        dialog.findViewById(R.id.safe_dlg_submit).performClick();
        // Confirming the set dialog opens the system settings screen.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void encryptTokenGivesThe3desOfStrInHex() throws Exception {
        page = JsPage.open("file:///android_asset/www/home.html");
        // 24 characters give the 24 key bytes DESede expects.
        String key = "0123456789abcdefghijklmn";
        String hex = page.call("safeoperation.encryptToken", "{\"key\":\"" + key + "\",\"str\":\"token-42\"}")
                .getJSONObject("data").getString("result");
        byte[] cipherText = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte; for example "a3" parses to 163 and casts to
        // byte -93.
        for (int i = 0; i < cipherText.length; i++) {
            cipherText[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // Decrypting with the same key bytes and transformation recovers the input, which shows
        // the bridge's result is that ciphertext in hex.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"));
        assertEquals("token-42", new String(cipher.doFinal(cipherText), "UTF-8"));

        // a key that is no 3DES key: no answer at all
        assertNull(page.answer(page.exec("safeoperation.encryptToken", "{\"key\":\"short\",\"str\":\"token-42\"}")));
    }
}
