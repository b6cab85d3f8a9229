/*
 * Drives offline packages end to end against the stub service: open an offline mini app, request
 * packages by virtual host, go offline, get a package whose zip is missing, and repair a tampered
 * file. Each test starts the service and resets the pack manager's static stream folder and widget
 * map, so no state leaks between tests. Downloads finish on other threads and answer through
 * callbacks, so every wait goes through JsPage.until. That helper spins the main looper and gives
 * up after 20 s. The tests read the result codes and root paths from OfflineResultData.
 */
package com.wellebex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.SafeResourceLoader;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubsServer;

/**
 * An offline mini app (type offline-miniapp) asks the offline update manager for its package, which
 * comes from the offline-package service into stream/&lt;id&gt;/&lt;version&gt;/ and is what the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUpdateTest {

    /**
     * Taken from the GmuManager singleton; JUnit builds a new test instance per test, so each test
     * reads it again after its own setup.
     */
    private final IOfflineUpdateManager manager = GmuManager.getInstance().getOfflineUpdateManager();

    @Before
    public void newProcess() throws Exception {
        // The stub service must be running before any request, since every test fetches packages
        // or lists from it.
        StubsServer.start();
        // the stream folder and the widget map are kept in static fields; each test app has its own files folder
        GmuOfflinePackManager.getInstance().reSetStreamDirectory(null);
        // A fresh map, so a widget recorded by an earlier test cannot make a package look
        // installed.
        GmuOfflinePackManager.setCurrentOfflineWidgetMap(new ConcurrentHashMap<String, String>());
    }

    /**
     * Turns the callback-based request into a blocking call: the result lands in the reference,
     * and the main looper runs until it is set or 20 s pass.
     */
    private OfflineResultData request(String pkgName) throws Exception {
        final AtomicReference<OfflineResultData> got = new AtomicReference<>();
        // An activity that is built but never set up is enough as the caller of the request.
        manager.requestOfflineData(Robolectric.buildActivity(Activity.class).get(), pkgName, got::set);
        JsPage.until(() -> got.get() != null);
        return got.get();
    }

    @Test
    public void anOfflineMiniAppIsDownloadedAndLoadedFromItsStreamFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("id", "offnews").put("type", "offline-miniapp").put("standaloneMode", false);
        // The router's return value is expected to be 0, and the activity it started is taken from
        // the shadow application and set up.
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp", params, null));
        final LMAInMainActivity main = Robolectric.buildActivity(LMAInMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The test waits until exactly one fragment is attached before it looks at the stream
        // folder and the source root.
        JsPage.until(() -> main.getSupportFragmentManager().getFragments().size() == 1);

        // The package lands in the stream folder under its id and version, here offnews and 1.0.0.
        String root = AppConfig.QII_LOCAL_STREAM_PATH + "offnews/1.0.0";
        assertTrue(new File(root, "app.miniapp.js").isFile());
        assertEquals(root, LmaManager.getInstance("offnews").getLmaSourceFileData().getMiniappSourceRootPath());
    }

    @Test
    public void withoutNetworkTheInstalledVersionServesAndAMissingPackageIsAnError() throws Exception {
        // This first request runs online and installs the package; its root path is kept to
        // compare with the answer given offline.
        String root = request("offnews.vhost.light.com").getOfflineFileRootPath();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadow ConnectivityManager reports the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        OfflineResultData offline = request("offnews.vhost.light.com");
        // Offline, the installed package still answers with the same root but with code 1000; an
        // app that was never installed answers 1001.
        assertEquals(1000, offline.getErrorCode());
        assertEquals(root, offline.getOfflineFileRootPath());
        assertEquals(1001, request("otherapp.vhost.light.com").getErrorCode());
    }

    @Test
    public void aPackageWhoseZipCannotBeHadFallsBackToItsRemoteAddress() throws Exception {
        TemporaryFolder data = new TemporaryFolder();
        data.create();
        // the service lists a version whose files it does not have
        File list = new File(data.getRoot(), "offline/packages.json");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), "{\"packages\":[{\"h5AppId\":\"ghost\",\"version\":\"2.0.0\"}]}".getBytes(StandardCharsets.UTF_8));
        // From here on, the service reads its data from the temporary folder, whose list names
        // only ghost at version 2.0.0.
        StubsServer.start().useData(data.getRoot());

        OfflineResultData ghost = request("ghost.vhost.light.com");
        assertEquals(1002, ghost.getErrorCode());
        // The fallback is built from id and version, so ghost and 2.0.0 give a path ending in
        // /fallback/offline/ghost/2.0.0/index.html; the first argument shows the path if the check
        // fails.
        assertTrue(ghost.getFallbackPath(), ghost.getFallbackPath().endsWith("/fallback/offline/ghost/2.0.0/index.html"));
        // A failed download must leave no folder for the package behind.
        assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + "ghost").exists());
        assertEquals(1001, request("nosuchapp.vhost.light.com").getErrorCode());
    }

    @Test
    public void aChangedFileOfAnInstalledPackageFailsItsCheckAndIsFetchedAgain() throws Exception {
        // The package is installed through a normal request first, and then its bundle file is
        // overwritten.
        final File bundle = new File(request("offnews.vhost.light.com").getOfflineFileRootPath(), "app.miniapp.js");
        String good = new String(Files.readAllBytes(bundle.toPath()), StandardCharsets.UTF_8);
        Files.write(bundle.toPath(), "alert('changed')".getBytes(StandardCharsets.UTF_8));

        String url = "file://" + bundle.getPath();
        GmuOfflinePackManager pm = GmuOfflinePackManager.getInstance();
        // A file URL inside the stream folder needs a check, and the changed bytes must fail it.
        assertTrue(pm.needOfflineCheckSafe(url));
        assertFalse(pm.checkLocalOfflineFileSafe(url));
        final AtomicReference<Integer> code = new AtomicReference<>();
        // The loader fetches the file again; status 0, the original text and a passing check
        // together show the file was restored.
        SafeResourceLoader.getInstance().loadSafeDataForURL(url, (status, path) -> code.set(status));
        JsPage.until(() -> code.get() != null);
        assertEquals(Integer.valueOf(0), code.get());
        assertEquals(good, new String(Files.readAllBytes(bundle.toPath()), StandardCharsets.UTF_8));
        assertTrue(pm.checkLocalOfflineFileSafe(url));
    }
}
