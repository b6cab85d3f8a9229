/*
 * Runs the silent H5 update and the silent mini-app package update the way the app does, under
 * Robolectric. check runs UpdateThread on the test thread and returns the first nonzero message
 * code it posts. The test then starts by hand the service that was asked for. DownloadFixture
 * serves the package files and the release info, and the tests read results from the "Version"
 * preferences and the files directory. A downloaded H5 package is unpacked only by a later check
 * after relaunch.
 */
package com.wellebex.common.download;

import static com.wellebex.common.download.DownloadFixture.app;
import static com.wellebex.common.download.DownloadFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.wellebex.common.download.view.DownloadH5SilenceService;
import com.wellebex.common.download.view.DownloadMiniSilenceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Silent H5 update and silent mini-app package update, in background services. */
@RunWith(RobolectricTestRunner.class)
public class SilentUpdateTest {

    /**
     * A new fixture for each test, so served files and release fields do not carry over between
     * tests.
     */
    private DownloadFixture fx;
    /**
     * A real set-up activity, used as the context for UpdateThread and UpdateMiniSilence.
     */
    private Activity page;

    @Before
    public void setUp() throws Exception {
        fx = new DownloadFixture();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the service the app asked the system for, as the system would. */
    private static <T extends Service> void runStartedService(Class<T> cls) {
        // Takes the intent off the queue of started services, so each call handles the next
        // service in order. The next assert makes the test fail if the app did not ask for that
        // service.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself; startCommand uses flags 0 and start
        // id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private int check() throws Exception {
        // A one-element array lets the handler lambda write the code; 0 means "no message yet",
        // and await polls until that changes.
        final int[] what = {0};
        new UpdateThread(page, new Handler(msg -> { what[0] = msg.what; return true; })).run();
        await(() -> what[0] != 0);
        return what[0];
    }

    @Test
    public void silentH5DownloadsInTheBackgroundAndTheNextCheckUnpacksIt() throws Exception {
        fx.file("h5.zip", DownloadFixture.zip("index.html", "<html>silent</html>"));
        fx.release("androidresourceVersion", "2.0", "androidupdateH5Url", "h5.zip", "androidisPrompt", "0",
                "androidUpdateH5PackageCrc32", "9009");
        SharedPreferences version = app().getSharedPreferences("Version", 0);

        // The first check only starts the background download: h5complete becomes "1", but
        // index.html is not unpacked yet.
        assertEquals(6, check());
        runStartedService(DownloadH5SilenceService.class);
        await(() -> "1".equals(version.getString("h5complete", "")));
        assertFalse(new File(app().getFilesDir(), "data/index.html").exists());

        // The broadcast listener is registered before the second check, so the UPDATE_OVER sent
        // during the unpack is caught.
        DownloadFixture.relaunch();
        List<String> got = DownloadFixture.localBroadcasts("UPDATE_OVER", "UPDATE_FAIL_UNZIP");
        assertEquals(6, check());
        assertEquals(Arrays.asList("UPDATE_OVER"), got);
        assertEquals("<html>silent</html>", DownloadFixture.read(new File(app().getFilesDir(), "data/index.html")));
        assertEquals("2.0", version.getString("resourceVersion", ""));
    }

    /** The network comes back while the silent download waits: the main thread goes on at once, the download 1.8 s later. */
    @Test
    public void aReconnectResumesTheSilentDownloadWithoutHoldingTheMainThread() throws Exception {
        byte[] zip = DownloadFixture.zip("index.html", "<html>back</html>");
        fx.file("h5.zip", zip);
        fx.release("androidresourceVersion", "2.0", "androidupdateH5Url", "h5.zip", "androidisPrompt", "0",
                "androidUpdateH5PackageCrc32", "9009");
        assertEquals(6, check());
        runStartedService(DownloadH5SilenceService.class);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network and broadcasting the change makes the running download wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Real time passes while the network is gone, so the wait is in progress when the network
        // comes back.
        Thread.sleep(2500);
        shadowOf(cm).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper after the reconnect must take less than one second, showing the
        // main thread is not blocked.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        // The looper clock is moved on 1800 ms, the delay before the download resumes; only after
        // that is h5complete expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        await(() -> "1".equals(app().getSharedPreferences("Version", 0).getString("h5complete", "")));
        // The resumed download must hold exactly the served bytes, not a partial or doubled file.
        assertArrayEquals(zip, Files.readAllBytes(new File(app().getFilesDir(), "Android/h5.zip").toPath()));
    }

    @Test
    public void miniAppPackageIsUnpackedIntoItsVersionFolder() throws Exception {
        fx.file("m001.zip", DownloadFixture.zip("app.json", "{\"pages\":[\"index\"]}"));
        // The package URL is the fixture's base address plus the file name; the key and version
        // decide the target folder stream/m001/1.2.
        UpdateMiniSilence.init(page, fx.base + "m001.zip", "m001", "1.2");
        runStartedService(DownloadMiniSilenceService.class);

        SharedPreferences version = app().getSharedPreferences("Version", 0);
        await(() -> version.contains("m001"));
        assertEquals("1.2", version.getString("m001", ""));
        assertEquals("{\"pages\":[\"index\"]}", DownloadFixture.read(new File(app().getFilesDir(), "stream/m001/1.2/app.json")));
    }

    @Test
    public void badMiniAppPackageLeavesNoVersionBehind() throws Exception {
        // The temporary download file for mini-app packages.
        File zip = new File(app().getFilesDir(), "Android/mini.zip");
        fx.file("m002.zip", "broken".getBytes("UTF-8"));
        UpdateMiniSilence.init(page, fx.base + "m002.zip", "m002", "1.0");
        runStartedService(DownloadMiniSilenceService.class);

        // Waiting first for the file to appear and then for it to go makes sure the failed unpack
        // has finished before the checks below.
        await(() -> zip.exists());
        await(() -> !zip.exists());
        // A package that cannot be unpacked stores no version and leaves no version folder behind.
        assertFalse(app().getSharedPreferences("Version", 0).contains("m002"));
        assertFalse(new File(app().getFilesDir(), "stream/m002/1.0").exists());
    }
}
