/*
 * Tests that the mini-app updater fetches the service's demo package, installs it under the local
 * stream path and records its version, digest flag and hash list. Each test starts the stub
 * service and calls MiniAppFixture.newProcess. It then drives one update call through
 * MiniAppFixture.packUpdate and checks the files on disk and what LMAPackManager reports. The
 * upgrade test restarts the service on a temp copy of its data in which demo's release is newer.
 * The other tests cover a trial install under a prefixed key and a corrupt partial download.
 */
package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.update.LMAPackManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import backend.StubsServer;

/** Mini-app packages: the service's package is fetched (token, authorization, info, signed download), checked and installed. */
@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    /**
     * The Robolectric application, passed as the context to every LMAUpdateManager call.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts from the stub service on its default data; the upgrade test restarts it
        // on other data.
        StubsServer.start();
        MiniAppFixture.newProcess();
    }

    /**
     * Hands packUpdate the key it should watch and a Runnable that starts the update, and returns
     * its int result; the tests read 1 as installed and -1 as refused.
     */
    private int update(final String mpKey) throws Exception {
        return MiniAppFixture.packUpdate(mpKey, new Runnable() {
            @Override
            public void run() {
                LMAUpdateManager.getInstance().mpUpdateByKey(app, mpKey, new JSONObject());
            }
        });
    }

    @Test
    public void installsThePackageThenItsNewRelease() throws Exception {
        assertEquals(1, update("demo"));
        // The stream path is a prefix that ends in a separator, so key and version are appended as
        // "demo/1.0.0/...".
        String stream = AppConfig.QII_LOCAL_STREAM_PATH;
        assertTrue(new File(stream + "demo/1.0.0/manifest.json").isFile());
        assertEquals("1.0.0", LMAPackManager.getInstance().getLMAPackageInfo("demo").optString("version"));
        // The matched URL is the version folder's absolute path with a trailing slash, which is
        // the base the container loads pages from.
        assertEquals(new File(stream + "demo/1.0.0").getAbsolutePath() + "/", LMAPackManager.getInstance().getMatchedUrlFromLocalFiles("demo"));
        // a signed package: its files are checked against its hash list from now on
        assertTrue(LMAPackManager.getInstance().getMiniGmuDigest("demo"));
        // Hash lists are kept per key and version, as "demo_1.0.0", not per key alone.
        assertFalse(LMAPackManager.getInstance().getMiniGmuHashJSON("demo_1.0.0").isEmpty());

        // Restarting the service on the copy makes the same key report 1.1.0 on the next update.
        StubsServer.start().useData(dataReleasing("1.1.0"));
        assertEquals(1, update("demo"));
        assertTrue(new File(stream + "demo/1.1.0/app.miniapp.js").isFile());
        // The upgrade removes the previous version's folder, so only one version of a key stays on
        // disk.
        assertFalse(new File(stream + "demo/1.0.0").exists());
        assertEquals("1.1.0", LMAPackManager.getInstance().getLMAPackageInfo("demo").optString("version"));
    }

    @Test
    public void aTrialVersionInstallsUnderItsOwnKey() throws Exception {
        // envVersion is passed through the extra JSON; asking for "demo" with "trial" installs
        // under the key "trial_demo", which is why packUpdate watches that key.
        final JSONObject extra = new JSONObject().put("envVersion", "trial");
        assertEquals(1, MiniAppFixture.packUpdate("trial_demo", new Runnable() {
            @Override
            public void run() {
                LMAUpdateManager.getInstance().preMPUpdateByKey(app, "demo", extra);
            }
        }));
        assertTrue(new File(AppConfig.QII_LOCAL_STREAM_PATH + "trial_demo/1.1.0/manifest.json").isFile());
        // The trial build is 1.1.0 while the first release in the default data is 1.0.0, so the
        // two keys carry different versions.
        assertEquals("1.1.0", LMAPackManager.getInstance().getLMAPackageInfo("trial_demo").optString("version"));
    }

    @Test
    public void aDamagedDownloadIsRefusedAndNotInstalled() throws Exception {
        // a partial zip left by a broken download: the rest is fetched with Range, the whole fails the digest
        File partial = new File(GmuUtils.getSandBoxPathNoSlash() + "/streamzip/demo-1.0.0.zip");
        // The zip is named key-version under the sandbox's streamzip folder; that is the name a
        // resumed download looks for, so this stale content becomes the start of the file.
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), "not the start of the zip".getBytes(StandardCharsets.UTF_8));
        // The resumed file fails the digest, so the update returns -1.
        assertEquals(-1, update("demo"));
        // The broken zip is deleted, so a later attempt downloads from scratch instead of resuming
        // from bad bytes.
        assertFalse(partial.exists());
        assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0").exists());
        // No package info is recorded at all: getLMAPackageInfo returns null, not an empty object.
        assertEquals(null, LMAPackManager.getInstance().getLMAPackageInfo("demo"));
    }

    /** A copy of the service's data whose current release of demo is version. */
    private static File dataReleasing(String version) throws Exception {
        // The stub data folder comes from the system property stubs.dir, with "stubs" as the
        // default; only its miniapp subtree is copied.
        Path from = Paths.get(System.getProperty("stubs.dir", "stubs"), "data");
        Path to = Files.createTempDirectory("miniapp-data");
        try (Stream<Path> files = Files.walk(from.resolve("miniapp"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string puts each file at "miniapp/..." under
                // the temp folder, the same layout as the source.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
        File apps = to.resolve("miniapp/apps.json").toFile();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(apps.toPath()), StandardCharsets.UTF_8));
        // Only the first entry of apps is changed, so the data must list demo first for the copy
        // to release the new version.
        json.getJSONArray("apps").getJSONObject(0).put("version", version);
        Files.write(apps.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }
}
