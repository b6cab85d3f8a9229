/*
 * Drives the app upgrade under Robolectric, from the splash's version check to the system
 * installer. A release record written into the stubs server's data makes the check show the update
 * prompt. A click on the prompt records a start of the download dialog activity; the test builds
 * that activity itself, after making the download service bindable. Each test gets a fresh
 * DownloadFixture, so the update singletons, the local broadcast manager and the served folder all
 * start empty. The assertions read the installer intent, the saved bytes, the "Version" shared
 * preferences, toasts and the dialogs shown.
 */
package com.wellebex.common.download;

import static com.wellebex.common.download.DownloadFixture.app;
import static com.wellebex.common.download.DownloadFixture.await;
import static com.wellebex.common.download.DownloadFixture.bindable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.wellebex.common.download.service.UpdateNewDialog;
import com.wellebex.common.download.view.DownLoadAPPDialog;
import com.wellebex.common.download.view.DownloadAPPService;
import com.wellebex.fzfb.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import cn.com.jrj.easyrich.R;

/** App upgrade from the splash's version check: prompt, download with progress, package check, installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    /**
     * Built again before each test; its constructor points the stubs server at a new temp folder
     * and resets the process-wide singletons.
     */
    private DownloadFixture fx;
    /**
     * Set by check(); the later-prompt test reuses this same activity to run the version check a
     * second time.
     */
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        fx = new DownloadFixture();
    }

    /** The splash's version check, as it runs it after copying its assets (its checks stay in force before). */
    private UpdateNewDialog check() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        new UpdateThread(splash, (Handler) DownloadFixture.get(splash, "netHandler")).run();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateNewDialog);
        return (UpdateNewDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the activity start the prompt recorded, removing it from the shadow's queue so a later
     * call sees the next start. The service binding is registered before setup(), so a bind made
     * during the dialog's creation reaches a real binder.
     */
    private DownLoadAPPDialog downloadDialog(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(DownLoadAPPDialog.class.getName(), started.getComponent().getClassName());
        bindable(DownloadAPPService.class);
        return Robolectric.buildActivity(DownLoadAPPDialog.class, started).setup().get();
    }

    @Test
    public void forcedUpgradeDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        // The APK carries the app's own package name, so the package check accepts it;
        // apkOfAnotherPackageIsRefusedAndDeleted covers the other case.
        File apk = fx.apk("new.apk", app().getPackageName());
        // The forced version equals the offered one, and the test expects the prompt to have no
        // negative button in that case.
        fx.release("androidversion", "2.0", "androidlastForceVersion", "2.0", "androidupdateApkUrl", "new.apk",
                "androidupdateMessage", "修复问题", "androidPackageCrc32", "5150");
        // Install permission is already granted, so the click goes straight to the download
        // instead of the permission path that
        // refusedInstallPermissionLeadsToTheSettingsThenTheDownload covers.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);

        UpdateNewDialog prompt = check();
        assertEquals("发现新版本v2.0", ((TextView) prompt.findViewById(R.id.download_title)).getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.download_negative).getVisibility());
        prompt.findViewById(R.id.download_positive).performClick();

        DownLoadAPPDialog dialog = downloadDialog(splash);
        ShadowActivity shadow = shadowOf(dialog);
        // The download runs off the main thread and posts back to it, so the test pumps the looper
        // until the dialog has started the installer.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals(10000, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals(app().getPackageName() + ".provider", install.intent.getData().getAuthority());
        // The file is saved under the app's files dir as Android/ plus the URL's file name; the
        // byte compare shows nothing was cut or added.
        File saved = new File(app().getFilesDir(), "Android/new.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("100%", dialog.progressText.getText().toString());
        assertEquals("1", app().getSharedPreferences("Version", 0).getString("appcomplete", ""));
    }

    @Test
    public void laterOnAPromptedUpgradeIsNotAskedAgainForTheSameChecksum() throws Exception {
        // No forced version is given, so the prompt keeps its negative button, and the release
        // carries checksum "c2".
        fx.release("androidversion", "2.0", "androidupdateApkUrl", "new.apk", "androidchecksum", "c2");
        UpdateNewDialog prompt = check();
        // Declining closes the prompt and stores the release's checksum, as asserted next.
        prompt.findViewById(R.id.download_negative).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("c2", app().getSharedPreferences("Version", 0).getString("androidchecksum", ""));

        // A one-element array lets the handler lambda write the result; 0 means no message has
        // arrived yet, which is why await waits for non-zero.
        final int[] what = {0};
        // The check runs again with a plain handler. With "c2" already stored, the test expects
        // message 6 and no new prompt.
        new UpdateThread(splash, new Handler(msg -> { what[0] = msg.what; return true; })).run();
        await(() -> what[0] != 0);
        assertEquals(6, what[0]);
    }

    @Test
    public void refusedInstallPermissionLeadsToTheSettingsThenTheDownload() throws Exception {
        fx.release("androidversion", "2.0", "androidlastForceVersion", "2.0", "androidupdateApkUrl", "new.apk");
        // Install permission is refused, so the positive click leads into the permission request
        // instead of the download.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        check().findViewById(R.id.download_positive).performClick();

        // Simulates the user denying the install-packages request that the splash made with
        // request code 1.
        splash.onRequestPermissionsResult(1, new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial the splash opens the unknown-sources settings screen for a result, with
        // request code 10086.
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(10086, settings.requestCode);

        // Coming back from settings with RESULT_OK makes the splash start the download dialog with
        // downloadstate "start".
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(DownLoadAPPDialog.class.getName(), next.getComponent().getClassName());
        assertEquals("start", next.getStringExtra("downloadstate"));
    }

    @Test
    public void apkOfAnotherPackageIsRefusedAndDeleted() throws Exception {
        // The APK's package name differs from the app's, so the check after the download must
        // reject it.
        fx.apk("other.apk", "com.example.other");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Calls UpdateAPP.init from a plain activity, skipping the version check; only the URL
        // decides what is fetched.
        UpdateAPP.init(page, fx.base + "other.apk");

        DownLoadAPPDialog dialog = downloadDialog(page);
        // The dialog finishes itself once it has refused the package; after that no installer
        // start must have been recorded.
        await(dialog::isFinishing);
        assertEquals("apk检验:新包名与老包名不同,不能进行安装", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app().getFilesDir(), "Android/new.apk").exists());
        assertEquals(null, shadowOf(dialog).peekNextStartedActivityForResult());
    }

    @Test
    public void brokenConnectionRetriesThenTellsTheUserOnce() throws Exception {
        // Binding port 0 picks a free port. Closing the socket right away leaves it with no
        // listener, so every connection attempt fails.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateAPP.init(page, "http://127.0.0.1:" + closed + "/new.apk");

        downloadDialog(page);
        // Waits for the first dialog, then sleeps so the retries can run, then pumps the looper
        // once more. This lets any repeated error dialog appear before the count.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Thread.sleep(500);
        await(() -> true);
        // Counts the shown dialogs whose view tree holds the network-error message; the test
        // requires exactly one, however many retries failed.
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown += hasText(d.getWindow().getDecorView(), "网络不佳，下载中断，请检查网络") ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; it returns true at the first match.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
