/*
 * Checks two failure paths of a mini app. In the first, a JS error thrown in onLaunch must reach
 * the app's onError, seen through the console.error line logged under the LMAV8Bridge tag. In the
 * second, opening an app whose package is absent, in a fresh process, must show the error page
 * with no fragment and no loading overlay. Calling that page's reloadCurrentPage after install
 * then loads the app's tab. Both use MiniAppRunTest's install, open and waitFor helpers.
 */
package com.wellebex.miniapp.core;

import static com.wellebex.miniapp.core.MiniAppRunTest.install;
import static com.wellebex.miniapp.core.MiniAppRunTest.open;
import static com.wellebex.miniapp.core.MiniAppRunTest.waitFor;
import static com.wellebex.miniapp.core.MiniAppRunTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.support.MiniAppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/** What a mini app does when its JS fails and when its package is missing. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppErrorTest {

    /**
     * The smallest manifest these tests open: one tab whose page is index.
     */
    private static final String MANIFEST = "{\"version\":\"1.0.0\",\"config\":{\"window\":{},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}";

    /**
     * Scans Robolectric's captured log for the LMAV8Bridge tag. waitFor polls it, so it returns
     * false until a matching line appears.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LMAV8Bridge")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aJsErrorReachesTheAppsOnError() throws Exception {
        install("brokenapp", MANIFEST, "App({onLaunch:function(){missingFunction()},"
                + "onError:function(message){console.error('app caught '+message)}});Page('index',{});");
        open("brokenapp");
        // The match includes the js_console_error: prefix of the bridge's log line and the
        // engine's own ReferenceError wording, so both must stay as written.
        waitFor(() -> logged("js_console_error:app caught ReferenceError: \"missingFunction\" is not defined."));
    }

    /** In a process with no JS core yet; the error page's 重新加载 link loads the app once its package is there. */
    @Test
    public void aMissingPackageShowsTheErrorPageWhoseReloadLinkLoadsTheApp() throws Exception {
        MiniAppFixture.newProcess();
        final LMAInMainActivity main = open("noapp").get();
        // The error page is recognised by its navigation bar title; while it shows, no fragment is
        // attached.
        waitFor(() -> "加载失败".equals(main.getNavigationBar().getTitleView().getText().toString()));
        assertEquals(0, main.getSupportFragmentManager().getFragments().size());
        // the loading overlay has gone from over the error page
        assertNull(main.findViewById(R.id.loading_content));

        install("noapp", MANIFEST, "App({});Page('index',{});");
        // reloadCurrentPage is called by reflection on the object the web view exposes as
        // callnativemethod, as the page's link would call it. setAccessible lets the call through
        // even if that object's class is not public.
        Object link = shadowOf(webViewOf(main.getWindow().getDecorView())).getJavascriptInterface("callnativemethod");
        Method reload = link.getClass().getMethod("reloadCurrentPage");
        reload.setAccessible(true);
        reload.invoke(link);
        // A single fragment means the tab page was built from the package installed just before
        // the reload.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
    }
}
