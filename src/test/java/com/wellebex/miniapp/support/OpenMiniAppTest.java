package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.GMUMiniApi;
import com.wellebex.miniapp.LMASplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import backend.StubsServer;

/** The host opens a mini app by key: gmu://miniapp brings its container, which fetches the package and shows its page. */
@RunWith(RobolectricTestRunner.class)
public class OpenMiniAppTest {

    private Activity host;
    private ActivityController<LMASplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        StubsServer.start();
        MiniAppFixture.newProcess();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The mini app closes, as when the user leaves it (its JS core and pages go). */
    @After
    public void close() {
        if (splash != null) {
            splash.pause().stop().destroy();
        }
    }

    @Test
    public void openMiniAppStartsTheSplashActivityWhichInstallsAndShowsTheApp() throws Exception {
        GMUMiniApi.getInstance().openMiniApp(host, "demo", new JSONObject().put("id", "other"));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LMASplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", new JSONObject(started.getStringExtra(GmuManager.KEY_GMU_CONFIG)).getJSONObject("inputParams").getString("id"));

        splash = Robolectric.buildActivity(LMASplashActivity.class, started).setup();
        MiniAppFixture.untilTitle(splash.get(), "Demo");
        assertTrue(new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0/app.miniapp.js").isFile());
        assertEquals("demo", HybridCore.getInstance().getCurretnXUIKey());
    }

    @Test
    public void anAppTheServiceDoesNotKnowShowsTheErrorPage() throws Exception {
        GMUMiniApi.getInstance().openMiniApp(host, "nosuchapp");
        splash = Robolectric.buildActivity(LMASplashActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        MiniAppFixture.untilTitle(splash.get(), "加载失败");
    }

    @Test
    public void anEmptyKeyOpensNothing() {
        GMUMiniApi.getInstance().openMiniApp(host, "");
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
