/*
 * Tests a preview launch: LMASplashPage receives a JSON extraParams string with isMiniPreview, id
 * and previewId, starts LMASplashActivity and finishes itself. The tests then build that activity
 * from the started intent and wait for its title. With previewId p7 the service's package is
 * installed under the app's key and the first page renders once its template bridge reports it has
 * loaded. With p8 the container shows the error view's no-app text and nothing is installed. The
 * shared app field lets the @After method tear down whichever activity a test opened.
 */
package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.miniapp.LMAErrorView;
import com.wellebex.miniapp.LMASplashActivity;
import com.wellebex.miniapp.LMASplashPage;
import com.wellebex.miniapp.R;
import com.wellebex.update.LMAPackManager;
import com.wellebex.webgmu.JsPage;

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

import backend.StubsServer;

/**
 * A mini app's preview (isMiniPreview, id, previewId) opened through LMASplashPage: the preview
 * manager gets its info and package from the mini app service, the container shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewMiniAppTest {

    /**
     * Set by open; stays null when a test fails before the container is built, and close checks
     * for that.
     */
    private ActivityController<LMASplashActivity> app;

    @Before
    public void setUp() throws Exception {
        StubsServer.start();
        MiniAppFixture.newProcess();
    }

    /** The preview closes as when the user leaves it (finish). */
    @After
    public void close() {
        // finish is called first so the activity tears down as on a user exit, then the controller
        // takes it through pause, stop and destroy.
        if (app != null) {
            app.get().finish();
            app.pause().stop().destroy();
        }
    }

    /** LMASplashPage with the preview's params; the container it opens, once the title is title. */
    private LMASplashActivity open(String previewId, String title) throws Exception {
        // The params travel as a JSON string under "extraParams", not as separate extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LMASplashPage.class).putExtra("extraParams",
                new JSONObject().put("isMiniPreview", true).put("id", "demo").put("previewId", previewId).toString());
        final LMASplashPage page = Robolectric.buildActivity(LMASplashPage.class, intent).setup().get();
        // LMASplashPage starts the container asynchronously, so the test waits until an intent has
        // been queued before taking it.
        JsPage.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(LMASplashActivity.class.getName(), started.getComponent().getClassName());
        // The splash page finishes itself after handing off, so only the container remains.
        assertTrue(page.isFinishing());
        app = Robolectric.buildActivity(LMASplashActivity.class, started).setup();
        // Returns only once the container's title equals the expected text, which is "Demo" for a
        // loaded preview and "加载失败" for a failed one.
        MiniAppFixture.untilTitle(app.get(), title);
        return app.get();
    }

    @Test
    public void aPreviewGetsItsInfoAndPackageFromTheServiceAndOpens() throws Exception {
        LMASplashActivity shown = open("p7", "Demo");
        // The container's GMU config is a JSON string extra; the app info the preview fetched is
        // nested under inputParams.lma_info.
        JSONObject params = new JSONObject(shown.getIntent().getStringExtra(GmuManager.KEY_GMU_CONFIG)).getJSONObject("inputParams");
        assertEquals("演示小程序", params.getJSONObject("lma_info").getString("showName"));
        // the version preview p7 names, installed as the package of the app's key
        assertTrue(new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.1.0/app.miniapp.js").isFile());
        assertEquals("1.1.0", LMAPackManager.getInstance().getLMAPackageInfo("demo").optString("version"));

        // its first page (registered by the package's bundle with its data) shows once the page's template has loaded
        final WebView page = find(shown.getWindow().getDecorView(), WebView.class);
        Object template = shadowOf(page).getJavascriptInterface("templateBridge");
        // getMethod finds only public methods, and setAccessible lets the call go through even
        // when the bridge's class itself is not public.
        java.lang.reflect.Method hal = template.getClass().getMethod("hal", String.class);
        hal.setAccessible(true);
        // Simulates the template reporting bridgeLoadFinish; the first page's rendering waits on
        // this event.
        hal.invoke(template, "{\"type\":\"bridgeLoadFinish\"}");
        // The rendered HTML names version 1.1.0, which confirms the page came from the p7 package
        // and not from an earlier install.
        JsPage.until(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("Hello from demo 1.1.0</div>"));
    }

    @Test
    public void aPreviewTheServiceDoesNotKnowShowsTheNoAppPage() throws Exception {
        // The service has no p8 preview, so the container ends up titled "加载失败".
        LMASplashActivity shown = open("p8", "加载失败");
        WebView error = find(shown.getWindow().getDecorView(), LMAErrorView.class).getWebView();
        // The error view loads its page with loadDataWithBaseURL, and the HTML carries the
        // hlma_error_noapp string.
        assertTrue(shadowOf(error).getLastLoadDataWithBaseURL().data.contains(shown.getString(R.string.hlma_error_noapp)));
        assertFalse(new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo").exists());
    }

    /**
     * A depth-first search in preorder: the view itself is tested first, then each child subtree
     * in order, and the first match wins. Returns null when nothing matches; a non-group view ends
     * the loop at once.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
