/*
 * Follows a mini app from the host's open call to a shown page against the stub backend.
 * openMiniApp only starts an intent, which the test builds into the real container and waits on
 * until its title shows. The tests cover installing and showing demo, dropping its JS core and
 * pages on finish, and a page opening an installed app in LMAInMainActivity. They also cover the
 * error page for an unknown key and an empty key starting nothing. close() finishes and destroys
 * any container a test built.
 */
package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.GMUMiniApi;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMASplashActivity;
import com.wellebex.miniapp.R;
import com.wellebex.webgmu.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.StubsServer;

/** The host opens a mini app by key: gmu://miniapp brings its container, which fetches the package and shows its page. */
@RunWith(RobolectricTestRunner.class)
public class OpenMiniAppTest {

    private Activity host;
    /**
     * Stays null in tests that build no container, which close() checks.
     */
    private ActivityController<LMASplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        StubsServer.start();
        // Singletons and folders are reset after the stub server starts and before the host opens
        // anything.
        MiniAppFixture.newProcess();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The mini app closes, as when the user leaves it (finish: its JS core and pages go). */
    @After
    public void close() {
        if (splash != null) {
            // Finished only if it is not finishing already, since one test finishes it itself.
            if (!splash.get().isFinishing()) {
                splash.get().finish();
            }
            splash.pause().stop().destroy();
        }
    }

    @Test
    public void openMiniAppStartsTheSplashActivityWhichInstallsAndShowsTheApp() throws Exception {
        // The extra params carry id "other", yet the config's inputParams.id is "demo": the key
        // passed to openMiniApp wins.
        GMUMiniApi.getInstance().openMiniApp(host, "demo", new JSONObject().put("id", "other"));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LMASplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", new JSONObject(started.getStringExtra(GmuManager.KEY_GMU_CONFIG)).getJSONObject("inputParams").getString("id"));

        splash = Robolectric.buildActivity(LMASplashActivity.class, started).setup();
        MiniAppFixture.untilTitle(splash.get(), "Demo");
        // The package is unpacked as version 1.0.0 under the local stream path, and demo becomes
        // the current key.
        assertTrue(new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0/app.miniapp.js").isFile());
        assertEquals("demo", HybridCore.getInstance().getCurretnXUIKey());
        // one more/quit capsule, in the title bar
        Rect bar = new Rect();
        Rect capsule = new Rect();
        splash.get().getNavigationBar().getGlobalVisibleRect(bar);
        // The capsule has to be visible and its rectangle has to lie inside the navigation bar's,
        // while the bar's own more button stays hidden.
        assertTrue(splash.get().getNavBarControlView().getGlobalVisibleRect(capsule));
        assertTrue(bar.contains(capsule));
        assertFalse(splash.get().getNavigationBar().getMoreButton().isShown());
    }

    /** Leaving the mini app (its container finishes): its JS core and its page stack go. */
    @Test
    public void leavingTheAppDisposesItsJsCoreAndPages() throws Exception {
        GMUMiniApi.getInstance().openMiniApp(host, "demo");
        splash = Robolectric.buildActivity(LMASplashActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        MiniAppFixture.untilTitle(splash.get(), "Demo");
        // finish alone removes the core and the page stack, before any destroy of the activity.
        splash.get().finish();
        assertNull(LMAJSCoreManager.getInstance().getBridge("demo"));
        assertFalse(HybridCore.getInstance().getMiniAppPageManagers().containsKey("demo"));
    }

    /** A page's common.openMiniApp for a mini app whose package is on the device at the service's version. */
    @Test
    public void aPageOpensAnInstalledMiniAppInTheHostsTask() throws Exception {
        File data = Files.createTempDirectory("releases").toFile();
        // The release names M001 at version 1.2, the same version stored in the Version
        // preferences below, so the package on disk matches the service.
        JSONObject release = new JSONObject().put("appno", "M001").put("merId", "800001").put("mode", "prod")
                .put("channel", "official").put("miniappNo", "M001").put("version", "1.2")
                .put("downloadurl", "mini/M001.zip").put("onlineUrl", "mini/M001/app.miniapp.js");
        Files.write(new File(data, "version.json").toPath(),
                new JSONObject().put("releases", new JSONArray().put(release)).toString().getBytes(StandardCharsets.UTF_8));
        StubsServer.start().useData(data);
        // the package as its download left it
        File dir = new File(AppConfig.QII_LOCAL_STREAM_PATH + "M001/1.2");
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), ("{\"version\":\"1.2\",\"mpInfo\":{\"mpKey\":\"M001\",\"showName\":\"Fund\"},"
                + "\"config\":{\"window\":{},\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.miniapp.js").toPath(), "App({});Page('index',{});".getBytes(StandardCharsets.UTF_8));
        // commit writes at once, so the stored version is there before the page asks for the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("Version", 0).edit().putString("M001", "1.2").commit();

        final JsPage page = JsPage.open("file:///android_asset/www/news.html");
        // An installed app at the service's version opens in the host's task as LMAInMainActivity,
        // not through the splash container.
        page.exec("common.openMiniApp", "{\"miniappNo\":\"M001\"}");
        final Intent[] opened = new Intent[1];
        // The assignment inside the condition keeps the started intent as soon as one appears.
        JsPage.until(() -> (opened[0] = shadowOf(page.page.get()).getNextStartedActivity()) != null);
        assertEquals(LMAInMainActivity.class.getName(), opened[0].getComponent().getClassName());
        LMAInMainActivity main = Robolectric.buildActivity(LMAInMainActivity.class, opened[0]).setup().get();
        // A single attached fragment means the app's page is shown.
        JsPage.until(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        assertEquals("M001", HybridCore.getInstance().getCurretnXUIKey());
    }

    @Test
    public void anAppTheServiceDoesNotKnowShowsTheErrorPage() throws Exception {
        GMUMiniApi.getInstance().openMiniApp(host, "nosuchapp");
        splash = Robolectric.buildActivity(LMASplashActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // An unknown key ends on the title 加载失败 ("load failed") instead of the app's name.
        MiniAppFixture.untilTitle(splash.get(), "加载失败");
        // the loading overlay has gone from over the error page
        assertNull(splash.get().findViewById(R.id.loading_content));
    }

    @Test
    public void anEmptyKeyOpensNothing() {
        GMUMiniApi.getInstance().openMiniApp(host, "");
        // The empty key is rejected before any intent is started.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
