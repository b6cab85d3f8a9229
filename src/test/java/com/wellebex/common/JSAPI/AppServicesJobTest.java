/*
 * Runs the home page's service actions through JsPage.exec and judges each by a side effect
 * Robolectric records. These are the SDK's log line for the subscribe request, the push start
 * line, the file-viewer config flag, the latest dialog's text views and the vibrator's pattern. No
 * test here reads a page answer. The initTbs test resets the SDK's per-process state before and
 * after its run, so other tests in the same JVM see a fresh process too.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** WeChat subscribe message, push and file-viewer start-up, the outage notice, sound and vibration. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesJobTest {

    @Test
    public void subscribeGoesToWeChatWhichTheSdkFindsMissing() throws Exception {
        // the app's WeChat app id comes from GMU config "socialwechat"
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        page.exec("common.subscribe", "{\"template_id\":\"TPL-1\"}");
        // The flag is OR-ed over every line of the tag, so the test passes if any logged line
        // carries the signature-check failure, wherever it appears.
        boolean sdkAnswered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            sdkAnswered |= item.msg.contains("sendReq failed for wechat app signature check failed");
        }
        assertTrue(sdkAnswered);
    }

    @Test
    public void initPushStartsThePushService() throws Exception {
        JsPage.open(PermissionJobTest.HOME).exec("common.initPush", "{}");
        assertTrue(com.wellebex.base.BootTest.pushStarted());
    }

    /** A new app process for the X5 SDK, whose pre-init and core download run once per process. */
    private static void newX5Process() {
        ReflectionHelpers.setStaticField(QbSdk.class, "t", false);
        ReflectionHelpers.setStaticField(TbsDownloader.class, "i", 0);
    }

    @Test
    public void initTbsRecordsThatTheX5FileViewerIsNotThere() throws Exception {
        // Reset before the run so the SDK acts as in a fresh process, and again in finally so
        // later tests start from the same state even when an assertion fails.
        newX5Process();
        // Null means not yet reported; the poll below ends as soon as any value, even an empty
        // string, is written.
        AppConfig.setConfig("fileviewer_init", null);
        try {
            JsPage.open(PermissionJobTest.HOME).exec("common.initTbs", "{}");
            JsPage.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppConfig.getConfig("fileviewer_init") != null;
                }
            });
            // this machine has no X5 core
            assertEquals("", AppConfig.getConfig("fileviewer_init"));
        } finally {
            newX5Process();
        }
    }

    @Test
    public void showOutageNoticeShowsTheNotice() throws Exception {
        // The title and content reach the dialog's tv_title and tv_context views unchanged, and
        // the assertions compare them character for character.
        JsPage.open(PermissionJobTest.HOME).exec("common.showOutageNotice", "{\"title\":\"系统维护\",\"content\":\"22:00-24:00 停机维护\"}");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("系统维护", ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("22:00-24:00 停机维护", ((TextView) notice.findViewById(R.id.tv_context)).getText().toString());
    }

    @Test
    public void makeSoundAndVibrateVibrates() throws Exception {
        JsPage.open(PermissionJobTest.HOME).exec("common.makeSoundAndVibrate",
                "{\"sound\":{\"enable\":true,\"filename\":\"ding\"},\"vibrate\":{\"enable\":true,\"intensity\":\"strong\"}}");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // This is the pattern the vibrate section with intensity "strong" yields; the sound
        // section is sent too but nothing here checks it.
        assertArrayEquals(new long[]{0, 180, 80, 120}, shadowOf(vibrator).getPattern());
    }
}
