/*
 * Tests that an H5 download resumes from a stored offset. partlyDownloaded() leaves the first 5000
 * bytes on disk and matching CRC and h5complete values in the preferences, so UpdateH5.init starts
 * the dialog in "continue" mode. In the first test a connectivity loss must leave a ThreadInfo row
 * at offset 5000, and the later reconnect must finish the file. In the second test a MockWebServer
 * answers the range request with the whole body. In both tests the local file must end up equal to
 * the served zip, and UPDATE_OVER must be the only broadcast.
 */
package com.wellebex.common.download;

import static com.wellebex.common.download.DownloadFixture.app;
import static com.wellebex.common.download.DownloadFixture.await;
import static com.wellebex.common.download.DownloadFixture.bindable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.base.BaseApplication;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.update.DownLoadH5Dialog;
import com.wellebex.common.download.view.DownloadH5Service;
import com.wellebex.common.download.view.ThreadInfo;
import com.wellebex.common.download.view.ThreadInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** A download broken off by the network and started again goes on from its greenDAO ThreadInfo record. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    @Test
    public void networkLossPausesIntoThreadInfoAndReconnectResumesFromIt() throws Exception {
        DownloadFixture fx = new DownloadFixture();
        byte[] zip = DownloadFixture.zip("index.html", "<html>resumed</html>");
        fx.file("h5.zip", zip);
        // Must run before init, which reads the partial file and the stored CRC to choose between
        // a continued and a fresh download.
        File local = partlyDownloaded(zip);
        List<String> got = DownloadFixture.localBroadcasts("UPDATE_OVER", "UPDATE_FAIL_UNZIP");

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateH5.init(page, fx.base + "h5.zip", "3.0", "");
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        // The "continue" state is chosen from the partial file and the stored CRC.
        assertEquals("continue", started.getStringExtra("downloadstate"));
        bindable(DownloadH5Service.class);
        DownLoadH5Dialog dialog = Robolectric.buildActivity(DownLoadH5Dialog.class, started).setup().get();

        // the network goes while the download runs: the task records where it is
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clears the active network and announces the change, which is how the download learns the
        // connection is gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> true);
        ThreadInfoDao dao = BaseApplication.getInstance().getDaoSession().getThreadInfoDao();
        // The task's progress is kept in the greenDAO ThreadInfo table under id 1.
        ThreadInfo record = dao.queryBuilder().where(ThreadInfoDao.Properties.Id.eq(1)).build().unique();
        // 5000 is the partial file's length, so the row is expected to hold exactly the bytes
        // already on disk when the network goes.
        assertEquals(5000, record.getFinishedLength());
        Thread.sleep(2500);

        // Puts the saved NetworkInfo back and announces it again, which must restart the task from
        // its stored offset.
        shadowOf(cm).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(dialog::isFinishing);
        assertEquals(Arrays.asList("UPDATE_OVER"), got);
        // An exact match shows the bytes after offset 5000 were appended to the prefix, with no
        // gap and no overlap.
        assertArrayEquals(zip, Files.readAllBytes(local.toPath()));
        assertEquals("<html>resumed</html>", DownloadFixture.read(new File(app().getFilesDir(), "data/index.html")));
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholePackageWhichIsSavedFromItsStart() throws Exception {
        // Built only for its side effects, the singleton and broadcast-manager reset; the files
        // here come from MockWebServer.
        new DownloadFixture();
        byte[] zip = DownloadFixture.zip("index.html", "<html>whole</html>");
        MockWebServer server = new MockWebServer();
        // Both queued answers carry the whole archive with no partial-content status, as a server
        // ignoring the Range header would send it.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        File local = partlyDownloaded(zip);
        List<String> got = DownloadFixture.localBroadcasts("UPDATE_OVER", "UPDATE_FAIL_UNZIP");

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateH5.init(page, server.url("/h5.zip").toString(), "3.0", "");
        bindable(DownloadH5Service.class);
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        DownLoadH5Dialog dialog = Robolectric.buildActivity(DownLoadH5Dialog.class, started).setup().get();
        await(dialog::isFinishing);
        // The first recorded request is dropped; the second must ask for bytes 5000 up to the
        // archive's length, as in "bytes=5000-N" for an N-byte zip.
        server.takeRequest();
        assertEquals("bytes=5000-" + zip.length, server.takeRequest().getHeader("Range"));
        server.shutdown();
        assertEquals(Arrays.asList("UPDATE_OVER"), got);
        // Though the answer started at byte 0, the file must equal the zip, so the body was saved
        // from the file's start rather than appended after the 5000-byte prefix.
        assertArrayEquals(zip, Files.readAllBytes(local.toPath()));
    }

    /** An earlier launch got the first 5000 bytes of this package. */
    private static File partlyDownloaded(byte[] zip) throws Exception {
        // This path matches where the H5 download saves h5.zip, so the next download finds this
        // prefix.
        File local = new File(app().getFilesDir(), "Android/h5.zip");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), Arrays.copyOf(zip, 5000));
        // commit() writes synchronously, so the values are in place before init reads them.
        app().getSharedPreferences("Version", 0).edit().putString("androidUpdateH5PackageCrc32", "4242")
                .putString("h5complete", "0").commit();
        // Sets the same CRC on DownloadKey's static field, so the in-memory value matches the
        // stored one.
        DownloadKey.androidUpdateH5PackageCrc32 = "4242";
        return local;
    }
}
