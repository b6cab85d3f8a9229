/*
 * Tests the routing APIs (switchTab, reLaunch and navigateTo as miniapp.openGmu) of a mini app
 * with two tabs and two further pages. Every page uses the same PAGE code: a tap calls the API
 * named in the event's dataset, and the answer's error_code is rendered. home opens the app and
 * waits for tab 0, and shown waits for a tab's template and text. call fires such a tap through
 * the template bridge. The fields main, container and tabs are shared by these helpers and are set
 * by home or by the test itself before use.
 */
package com.wellebex.miniapp.core;

import static com.wellebex.miniapp.core.MiniAppRunTest.install;
import static com.wellebex.miniapp.core.MiniAppRunTest.open;
import static com.wellebex.miniapp.core.MiniAppRunTest.standalone;
import static com.wellebex.miniapp.core.MiniAppRunTest.template;
import static com.wellebex.miniapp.core.MiniAppRunTest.waitFor;
import static com.wellebex.miniapp.core.MiniAppRunTest.webViewOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMASplashActivity;
import com.wellebex.miniapp.support.MiniAppFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/**
 * A mini app of two tabs and two pages whose pages route with the mini-app APIs (switchTab, reLaunch,
 * navigateTo as miniapp.openGmu, called from the page's JS); each call answers once its page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppRoutesTest {

    /**
     * Two tabs, index and mine, plus pages/second and pages/third, which can be opened but are not
     * tabs.
     */
    private static final String MANIFEST = "{\"version\":\"1.0.0\",\"config\":{\"window\":{},"
            + "\"pages\":{\"index\":{},\"mine\":{},\"pages/second\":{},\"pages/third\":{}},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"},{\"pagePath\":\"mine\",\"text\":\"Mine\"}]}}}";
    /** Each page shows what the last call answered; a tap calls the API its dataset names with its args. */
    private static final String PAGE = "{data:{said:'none'},render:function(d){return '<b>'+this.route+' '+d.said+'</b>'},"
            + "call:function(e){var page=this,d=e.currentTarget.dataset;LightJSBridge.call(d.api,d.args,"
            + "function(r){page.setData({said:'answer '+r.info.error_code})},page.pageId)},"
            + "mark:function(){this.setData({said:'marked'})}}";
    /**
     * The same PAGE code registered under each of the four routes.
     */
    private static final String BUNDLE = "App({});Page('index'," + PAGE + ");Page('mine'," + PAGE + ");"
            + "Page('pages/second'," + PAGE + ");Page('pages/third'," + PAGE + ");";
    /**
     * Prefix of the in-host tab ids and fragment tags; the tab index is appended, so tab 1 is TAB
     * plus 1.
     */
    private static final String TAB = "com.wellebex.miniapp.LMAInMainActivity.lmaTab";

    /**
     * Kept so a test can pause, stop and resume the container that home opened.
     */
    private ActivityController<LMAInMainActivity> container;
    /**
     * A FragmentActivity, so the standalone test can put an LMASplashActivity here too.
     */
    private FragmentActivity main;
    /**
     * Tag prefix tab() uses; the standalone test changes it to the splash activity's prefix.
     */
    private String tabs = TAB;

    /** The app's home tab, once shown. */
    private WebView home(String key) throws Exception {
        // Sets container and main, which tab, shown and the background tests read afterwards.
        install(key, MANIFEST, BUNDLE);
        container = open(key);
        main = container.get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        return shown(0, "index none");
    }

    /** The web view of tab index once its template has loaded and the page shows text. */
    private WebView shown(int index, String text) throws Exception {
        // tab(index) stays null until the fragment has been added under its tag.
        waitFor(() -> tab(index) != null);
        final WebView view = webViewOf(tab(index).getView());
        template(view, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        until(view, text);
        return view;
    }

    private LMAFragment tab(int index) {
        // Null when no fragment of that tag is attached.
        return (LMAFragment) main.getSupportFragmentManager().findFragmentByTag(tabs + index);
    }

    private static void until(final WebView view, final String text) throws Exception {
        // Appending </b> makes the text end exactly at the element's end, so "mine none" does not
        // match "mine none2</b>".
        waitFor(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(text + "</b>"));
    }

    /** A tap in page pageId (shown in view) that calls api with args. */
    private static void call(WebView view, String pageId, String api, JSONObject args) throws Exception {
        // The handler call reads dataset.api and dataset.args, so any API and argument object can
        // be passed without a page of its own.
        JSONObject event = new JSONObject().put("pageId", pageId).put("handler", "call")
                .put("dataset", new JSONObject().put("api", api).put("args", args));
        template(view, "execute", "__thread__.triggerEvent('pageEvent'," + event + ")");
    }

    /**
     * switchTab answers the calling page once the tab it opens shows, also when the tab's appear event
     * comes before its JS page has loaded (the JS core's load mark waits here for the lock that event takes).
     */
    @Test
    public void switchTabAnswersOnceTheTabShows() throws Exception {
        WebView index = home("switchapp");
        // Holding this lock stops the JS core from marking the new tab's page as loaded, so the
        // tab turns visible before its JS page has loaded. The answer may only arrive once the
        // lock is released below.
        synchronized (LMAJSCoreManager.getInstance().getBridgeEventManager("switchapp")) {
            call(index, TAB + 0, "miniapp.switchTab", new JSONObject().put("url", "mine"));
            // waitFor pumps the main looper while the lock is held, so the tab can be added and
            // made visible.
            waitFor(() -> tab(1) != null && tab(1).isPageVisible());
        }
        shown(1, "mine none");
        // Checked after the tab shows, on the calling page, where the callback renders the answer.
        until(index, "index answer 0");
    }

    /** switchTab to the tab already shown answers at once. */
    @Test
    public void switchTabToTheShownTabAnswers() throws Exception {
        WebView index = home("sametabapp");
        // Switching to the tab already shown opens nothing, so the answer must come without any
        // new template load.
        call(index, TAB + 0, "miniapp.switchTab", new JSONObject().put("url", "index"));
        until(index, "index answer 0");
    }

    /** reLaunch to the selected tab drops its page and shows it afresh, which answers the call. */
    @Test
    public void reLaunchToTheSelectedTabShowsItAfresh() throws Exception {
        final WebView index = home("relaunchapp");
        call(index, TAB + 0, "miniapp.reLaunch", new JSONObject().put("url", "index"));
        // A different web view in tab 0 shows that the page was rebuilt, not reused.
        waitFor(() -> tab(0) != null && webViewOf(tab(0).getView()) != index);
        shown(0, "index answer 0");
    }

    /** A switchTab asked for while the app is in the background runs once the app is back in front. */
    @Test
    public void aSwitchTabAskedInTheBackgroundRunsBackInFront() throws Exception {
        WebView index = home("backgroundapp");
        // Paused and stopped, the container counts as in the background when the call arrives.
        container.pause().stop();
        call(index, TAB + 0, "miniapp.switchTab", new JSONObject().put("url", "mine"));
        // the JS core runs its events in turn: once the next one renders, the call has been made
        template(index, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + TAB + 0 + "',handler:'mark'})");
        until(index, "index marked");
        // No tab 1 while stopped shows the switchTab was held back, not run.
        assertNull(tab(1));
        // Coming back to front runs the held switchTab, so tab 1 appears only after this.
        container.start().resume();
        shown(1, "mine none");
        until(index, "index answer 0");
    }

    /** Each reLaunch closes the pages it replaces: their onUnload runs once and they leave the container. */
    @Test
    public void reLaunchClosesThePagesItReplaces() throws Exception {
        // Every onUnload adds one to the app's unloads, and the render shows that count after the
        // route.
        String page = "{render:function(){return '<b>'+this.route+' '+getApp().unloads+'</b>'},onUnload:function(){getApp().unloads++},"
                + "call:function(e){LightJSBridge.call(e.currentTarget.dataset.api,e.currentTarget.dataset.args,function(r){},this.pageId)}}";
        install("relaunchrounds", MANIFEST, "App({unloads:0});Page('index'," + page + ");Page('pages/second'," + page + ");");
        main = open("relaunchrounds").get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        // Four rounds alternate between index and pages/second. Round r expects r-1 unloads: round
        // 3 waits for "index 2" after two reLaunches that each closed one page.
        for (int round = 1; round <= 4; round++) {
            final LMAFragment from = (LMAFragment) main.getSupportFragmentManager().getFragments().get(0);
            WebView view = webViewOf(from.getView());
            template(view, "hal", "{\"type\":\"bridgeLoadFinish\"}");
            until(view, (round % 2 == 1 ? "index " : "pages/second ") + (round - 1));
            // A leading slash marks the url as a path from the root, not from the calling page.
            call(view, from.getPageId(), "miniapp.reLaunch", new JSONObject().put("url", round % 2 == 1 ? "/pages/second" : "/index"));
            // A single fragment that differs from the last one means the old page left the
            // container.
            waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1
                    && main.getSupportFragmentManager().getFragments().get(0) != from);
        }
    }

    /** A reLaunch to a page then a switchTab in one handler: the tab shows and the two pages it replaces are closed. */
    @Test
    public void aReLaunchThenASwitchTabInOneHandlerLeaveTheTab() throws Exception {
        // pair calls reLaunch to pages/second and then switchTab to mine from one handler, so both
        // requests are made before either has run.
        String page = "{render:function(){return '<b>'+this.route+' '+getApp().unloads+'</b>'},onUnload:function(){getApp().unloads++},"
                + "mark:function(){this.setData({})},pair:function(){LightJSBridge.call('miniapp.reLaunch',{url:'/pages/second'},function(r){},this.pageId);"
                + "LightJSBridge.call('miniapp.switchTab',{url:'/mine'},function(r){},this.pageId)}}";
        install("relaunchpairapp", MANIFEST, "App({unloads:0});Page('index'," + page + ");Page('mine'," + page + ");Page('pages/second'," + page + ");");
        main = open("relaunchpairapp").get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        // pair is fired once index has rendered its unload count of 0.
        template(shown(0, "index 0"), "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + TAB + 0 + "',handler:'pair'})");
        // the JS core makes both calls before the main thread runs the first
        CountDownLatch made = new CountDownLatch(1);
        // A task posted to the JS core's thread runs after the pair event queued before it. await
        // therefore returns only once both calls have been made.
        LMAJSCoreManager.getInstance().getBridge("relaunchpairapp").getThread().getHandler().post(made::countDown);
        made.await();
        // Tab 1 visible as the only fragment means the page opened by reLaunch did not stay in the
        // container.
        waitFor(() -> tab(1) != null && tab(1).isPageVisible() && main.getSupportFragmentManager().getFragments().size() == 1);
        WebView mine = webViewOf(tab(1).getView());
        template(mine, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        // mark re-renders mine, so the count of unloads is read again.
        template(mine, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + TAB + 1 + "',handler:'mark'})");
        // 2 counts index's page and the pages/second page that reLaunch opened, both closed by the
        // pair.
        until(mine, "mine 2");
    }

    /** A reLaunch then a switchTab asked for in the background: back in front, only the tab last asked for shows. */
    @Test
    public void aReLaunchThenASwitchTabAskedInTheBackgroundShowOneTab() throws Exception {
        WebView index = home("backgroundpairapp");
        container.pause().stop();
        // Both calls are made while stopped, so they are held together until the container
        // resumes.
        call(index, TAB + 0, "miniapp.reLaunch", new JSONObject().put("url", "index"));
        call(index, TAB + 0, "miniapp.switchTab", new JSONObject().put("url", "mine"));
        // The JS core runs events in turn, so once mark renders, both calls before it have been
        // made.
        template(index, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + TAB + 0 + "',handler:'mark'})");
        until(index, "index marked");
        container.start().resume();
        shown(1, "mine none");
        // Every fragment other than tab 1 must be hidden, so only the tab asked for last shows.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment == tab(1) || fragment.isHidden());
        }
    }

    /** switchTab from a sub page of a standalone app: the sub page closes and its stage shows the tab asked for. */
    @Test
    public void switchTabFromASubPageOfAStandaloneApp() throws Exception {
        // A fresh process, so the standalone app gets its own JS core and stage.
        MiniAppFixture.newProcess();
        install("standaloneswitch", MANIFEST, BUNDLE);
        main = Robolectric.buildActivity(LMASplashActivity.class, standalone("standaloneswitch", LMASplashActivity.class)).setup().get();
        // Splash-activity tabs are tagged with that class's name, so tab() must look them up under
        // this prefix.
        tabs = LMASplashActivity.class.getName() + ".lmaTab";
        LMAActivity second = navigate(shown(0, "index none"), tabs + 0, "pages/second", "pages/second");
        call(webViewOf(second.getWindow().getDecorView()), second.getPageId(), "miniapp.switchTab", new JSONObject().put("url", "/mine"));
        waitFor(() -> tab(1) != null && tab(1).isPageVisible());
        shown(1, "mine none");
        // The sub page that called switchTab must finish, leaving the stage showing tab 1.
        assertTrue(second.isFinishing());
    }

    /** navigateTo checks and opens a path resolved against the calling page's path. */
    @Test
    public void navigateToResolvesThePathAgainstTheCallingPage() throws Exception {
        LMAActivity second = navigate(home("relativeapp"), TAB + 0, "pages/second", "pages/second");
        WebView view = webViewOf(second.getWindow().getDecorView());
        // Taken against pages/second, "pages/third" gives pages/pages/third, which the manifest
        // lacks. The call is answered with 10004 and no page opens.
        call(view, second.getPageId(), "miniapp.openGmu", startPage("pages/third"));
        until(view, "pages/second answer 10004");
        // "third?rel=1" taken against pages/second gives pages/third with a query, so this page
        // opens.
        navigate(view, second.getPageId(), "third?rel=1", "pages/third");
        // The second page's own callback renders the answer, which shows the call was answered
        // once the third page showed.
        until(view, "pages/second answer 0");
    }

    /**
     * Wraps startPage in params, the argument form miniapp.openGmu reads.
     */
    private static JSONObject startPage(String startPage) throws Exception {
        return new JSONObject().put("params", new JSONObject().put("startPage", startPage));
    }

    /** miniapp.openGmu (navigateTo) path from page pageId: the page it opens, once it shows page route. */
    private static LMAActivity navigate(WebView from, String pageId, String path, String route) throws Exception {
        // The call is made in pageId's JS page, so the path is resolved against that page's route.
        call(from, pageId, "miniapp.openGmu", startPage(path));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LMAActivity page = Robolectric.buildActivity(LMAActivity.class, next).setup().get();
        WebView view = webViewOf(page.getWindow().getDecorView());
        template(view, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        // "none" is the new page's initial data, shown with its route, so this proves route is the
        // page that opened.
        until(view, route + " none");
        return page;
    }
}
