/*
 * Tests the H5 resource update. In each case a served h5.zip is downloaded by the download dialog
 * and its service, then unpacked into files/data. The version and package checksum are written to
 * the "Version" preferences, and UPDATE_OVER or UPDATE_FAIL_UNZIP is broadcast locally. The update
 * starts from the splash's version check, from the splash's first-start step, or directly through
 * UpdateH5.init. A fresh DownloadFixture before each test resets the singletons and the served
 * folder.
 */
package com.wellebex.common.download;

import static com.wellebex.common.download.DownloadFixture.app;
import static com.wellebex.common.download.DownloadFixture.await;
import static com.wellebex.common.download.DownloadFixture.bindable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.WebView;

import com.wellebex.common.download.update.DownLoadH5Dialog;
import com.wellebex.common.download.view.DownloadH5Service;
import com.wellebex.fzfb.MainActivity;
import com.wellebex.fzfb.splash.SplashActivity;
import com.wellebex.gmubase.manager.GmuManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Prompted/forced H5 resource update: download h5.zip, unpack it, record the version, tell the app. */
@RunWith(RobolectricTestRunner.class)
public class H5UpdateTest {

    /**
     * Created again before each test; see DownloadFixture's constructor for what it resets.
     */
    private DownloadFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new DownloadFixture();
    }

    /**
     * The dialog start can arrive through posted work, so the test pumps the looper until it has
     * been recorded, then removes it from the queue. The service binding is registered before the
     * activity is built.
     */
    private DownLoadH5Dialog downloadDialog(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(DownLoadH5Dialog.class.getName(), started.getComponent().getClassName());
        bindable(DownloadH5Service.class);
        return Robolectric.buildActivity(DownLoadH5Dialog.class, started).setup().get();
    }

    @Test
    public void promptedUpdateFromTheSplashUnpacksAndRecordsTheVersion() throws Exception {
        // The archive holds index.html plus DownloadFixture's large filler entry.
        fx.file("h5.zip", DownloadFixture.zip("index.html", "<html>v2</html>"));
        // androidisPrompt "1" asks for the visible dialog; SilentUpdateTest covers "0".
        fx.release("androidresourceVersion", "2.0", "androidupdateH5Url", "h5.zip", "androidh5UpdateMessage", "页面有更新",
                "androidisPrompt", "1", "androidUpdateH5PackageCrc32", "7007");
        // Registered after the fixture's reset and before the check, so the final broadcast can't
        // be missed.
        List<String> got = DownloadFixture.localBroadcasts("UPDATE_OVER", "UPDATE_FAIL_UNZIP");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        new UpdateThread(splash, (Handler) DownloadFixture.get(splash, "netHandler")).run();

        DownLoadH5Dialog dialog = downloadDialog(splash);
        // The release's update message reaches the dialog through its start intent.
        assertEquals("页面有更新", dialog.message.getText().toString());
        await(dialog::isFinishing);
        assertEquals(Arrays.asList("UPDATE_OVER"), got);
        assertEquals("<html>v2</html>", DownloadFixture.read(new File(app().getFilesDir(), "data/index.html")));
        SharedPreferences version = app().getSharedPreferences("Version", 0);
        assertEquals("2.0", version.getString("resourceVersion", ""));
        // The release's CRC string is stored as given, next to the resource version.
        assertEquals("7007", version.getString("androidUpdateH5PackageCrc32", ""));
    }

    @Test
    public void firstStartCopiesTheBundledPagesAndAnUpdateReplacesWhatTheTabsLoad() throws Exception {
        fx.file("h5.zip", DownloadFixture.zip("home.html", "<html>v2</html>"));
        fx.release("androidresourceVersion", "2.0", "androidupdateH5Url", "h5.zip", "androidisPrompt", "1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The private first-start step copies the bundled pages and then runs the update, so both
        // happen in one call.
        Method step = SplashActivity.class.getDeclaredMethod("copyFileandUpdate");
        step.setAccessible(true);
        step.invoke(splash);
        await(downloadDialog(splash)::isFinishing);

        File root = new File(app().getFilesDir(), "data");
        // news.html comes only from the bundled pages, so it shows the unpack adds to the existing
        // folder rather than replacing it.
        assertTrue(new File(root, "news.html").isFile());
        assertEquals("<html>v2</html>", DownloadFixture.read(new File(root, "home.html")));
        // openGmu returns 0 and records a MainActivity start, which is then built from that
        // intent.
        assertEquals(0, GmuManager.getInstance().openGmu(app(), "gmu://main"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        WebView tab = (WebView) main.getSupportFragmentManager().getFragments().get(0).getView();
        // The first tab's view is a WebView loading the updated home.html straight from the
        // files-dir copy.
        assertEquals("file://" + new File(root, "home.html").getPath(), shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void badZipFailsTheUnzipAndForgetsThePackage() throws Exception {
        // Bytes that aren't a zip archive make the unpack fail after a complete download.
        fx.file("h5.zip", "not a zip archive".getBytes("UTF-8"));
        List<String> got = DownloadFixture.localBroadcasts("UPDATE_OVER", "UPDATE_FAIL_UNZIP");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the update directly with version "2.0" and an empty last argument, with no
        // release record at all.
        UpdateH5.init(page, fx.base + "h5.zip", "2.0", "");

        DownLoadH5Dialog dialog = downloadDialog(page);
        await(dialog::isFinishing);
        assertEquals(Arrays.asList("UPDATE_FAIL_UNZIP"), got);
        // The failure deletes the downloaded archive, blanks the stored CRC, resets h5complete to
        // "0" and never writes resourceVersion.
        assertFalse(new File(app().getFilesDir(), "Android/h5.zip").exists());
        SharedPreferences version = app().getSharedPreferences("Version", 0);
        assertEquals("", version.getString("androidUpdateH5PackageCrc32", "x"));
        assertEquals("0", version.getString("h5complete", ""));
        assertFalse(version.contains("resourceVersion"));
    }
}
