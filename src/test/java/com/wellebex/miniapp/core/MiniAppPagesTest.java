/*
 * Tests page navigation of a mini app opened in the host's task. Each test installs a package,
 * opens it and waits for the tab fragment. Page events go into the JS core through the template
 * bridge's execute method. When the JS core asks for a new page, the intent is taken from the
 * shadow application and built into an LMAActivity by hand, because Robolectric does not start
 * activities itself. Each new web view first gets bridgeLoadFinish, and only then is its rendered
 * text awaited.
 */
package com.wellebex.miniapp.core;

import static com.wellebex.miniapp.core.MiniAppRunTest.install;
import static com.wellebex.miniapp.core.MiniAppRunTest.open;
import static com.wellebex.miniapp.core.MiniAppRunTest.template;
import static com.wellebex.miniapp.core.MiniAppRunTest.waitFor;
import static com.wellebex.miniapp.core.MiniAppRunTest.webViewOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAInMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page the JS core opens as its own activity (gmu://miniapp_sub), and leaving the mini app with back. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppPagesTest {

    /**
     * Package key shared by the tests that open the plain BUNDLE app.
     */
    private static final String KEY = "pagesapp";

    private static final String MANIFEST = "{\"version\":\"1.0.0\",\"config\":{\"window\":{},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}";
    /**
     * index's more handler fires goPage to detail?id=7, and detail's onLoad keeps the query id. A
     * rendered "item 7" therefore proves the query reached the new page.
     */
    private static final String BUNDLE = "App({});"
            + "Page('index',{render:function(){return '<b data-tap=\"more\">home</b>'},"
            + "more:function(){__base__.triggerEvent('goPage',JSON.stringify({path:'detail?id=7'}))}});"
            + "Page('detail',{onLoad:function(q){this.data.id=q.id},render:function(d){return '<i>item '+d.id+'</i>'}});";

    /** Pages that open the next page with miniapp.navigateTo (the API miniapp.openGmu) and go back with miniapp.back. */
    private static final String NAVIGATE_MANIFEST = "{\"version\":\"1.0.0\",\"config\":{\"window\":{},\"pages\":{\"index\":{},\"detail\":{}},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}";
    /**
     * index's go writes the error_code of the openGmu answer into said, so "answer 0" appears only
     * after the callback has run with code 0. detail can open another detail, or go back by one.
     */
    private static final String NAVIGATE_BUNDLE = "App({});"
            + "Page('index',{data:{said:'none'},render:function(d){return '<b>'+d.said+'</b>'},"
            + "go:function(){var page=this;LightJSBridge.call('miniapp.openGmu',{params:{startPage:'detail'}},"
            + "function(r){page.setData({said:'answer '+r.info.error_code})},page.pageId)}});"
            + "Page('detail',{render:function(){return '<i>detail</i>'},"
            + "go:function(){LightJSBridge.call('miniapp.openGmu',{params:{startPage:'detail'}},function(r){},this.pageId)},"
            + "back:function(){LightJSBridge.call('miniapp.back',{delta:1},function(r){},this.pageId)}});";
    /**
     * Page id of the first tab of LMAInMainActivity: the container's class name, then lmaTab and
     * the tab index 0.
     */
    private static final String TAB0 = "com.wellebex.miniapp.LMAInMainActivity.lmaTab0";

    @Test
    public void theJsCoreOpensAPageAsItsOwnActivity() throws Exception {
        install(KEY, MANIFEST, BUNDLE);
        final LMAInMainActivity main = open(KEY).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        LMAFragment tab = (LMAFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Fires index's more handler in the JS core, as a tap in the template would.
        template(webViewOf(tab.getView()), "execute",
                "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'more'})");
        // The JS core answers on its own thread, so the started activity appears only while
        // waitFor pumps the loopers.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LMAActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(KEY, next.getStringExtra("lma_key"));

        // Built from the intent by hand; once set up, it must be the page manager's current page
        // for this key.
        LMAActivity sub = Robolectric.buildActivity(LMAActivity.class, next).setup().get();
        assertEquals(sub, HybridCore.getInstance().getMiniAppPageManager(KEY).getCurrentPage());
        final WebView page = webViewOf(sub.getWindow().getDecorView());
        // Until the template reports bridgeLoadFinish the detail page's render is not awaited, so
        // the item text is checked only after this call.
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("item 7</i>"));
    }

    /** A page asks for a file of the app's common file store by its page path, its scheme in lower case. */
    @Test
    public void aPageGetsAFileOfTheCommonStore() throws Exception {
        install("resapp", MANIFEST, BUNDLE);
        final LMAInMainActivity main = open("resapp").get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        WebView page = webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView());
        // The saved file is named from the base name and extension given, so photo and png give
        // photo.png.
        String path = GmuUtils.saveToCommonFileData("photo", "png", new byte[]{1, 2, 3});
        assertEquals("LightResource://photo.png", path);
        WebResourceResponse file = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "lightresource://photo.png");
        assertArrayEquals(new byte[]{1, 2, 3}, file.getData().readAllBytes());
    }

    @Test
    public void backLeavesTheMiniApp() throws Exception {
        install(KEY, MANIFEST, BUNDLE);
        final LMAInMainActivity main = open(KEY).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        // The key must belong to this app before back, so the mode change that follows comes from
        // onBackPressed.
        assertEquals(KEY, HybridCore.getInstance().getCurretnXUIKey());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(HybridCore.getInstance().isMiniAppMode());
    }

    /** miniapp.navigateTo from a page: the next page opens, and the call answers once that page shows. */
    @Test
    public void navigateToAnswersOnceTheNewPageShows() throws Exception {
        final WebView home = homePage("navapp");
        // TAB0 is the home tab's page id, since the home page is the first tab of
        // LMAInMainActivity.
        navigate(home, TAB0);
        // Waiting on the home web view shows that the answer went to the calling page, not to the
        // detail page just opened.
        waitFor(() -> String.valueOf(shadowOf(home).getLastEvaluatedJavascript()).contains("answer 0</b>"));
    }

    /** miniapp.back {delta:1} from the third page closes that page alone. */
    @Test
    public void backByOneFromTheThirdPageClosesItAlone() throws Exception {
        // The second page's id is read from its activity, because only tab pages have ids of the
        // fixed TAB0 form.
        LMAActivity second = navigate(homePage("backapp"), TAB0);
        final LMAActivity third = navigate(webViewOf(second.getWindow().getDecorView()), second.getPageId());
        template(webViewOf(third.getWindow().getDecorView()), "execute",
                "__thread__.triggerEvent('pageEvent',{pageId:'" + third.getPageId() + "',handler:'back'})");
        // Only the third page finishes; the second one staying open shows that delta 1 closed a
        // single page.
        waitFor(third::isFinishing);
        assertFalse(second.isFinishing());
    }

    /** Mini app key (NAVIGATE_MANIFEST, NAVIGATE_BUNDLE) opened in the host's task; its tab page once shown. */
    private static WebView homePage(String key) throws Exception {
        // Installs the NAVIGATE pair of pages, so the home tab's go handler reports the openGmu
        // answer.
        install(key, NAVIGATE_MANIFEST, NAVIGATE_BUNDLE);
        final LMAInMainActivity main = open(key).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        final WebView home = webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView());
        template(home, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        // "none" is index's initial data, so any later text in this web view proves a change.
        waitFor(() -> String.valueOf(shadowOf(home).getLastEvaluatedJavascript()).contains("none</b>"));
        return home;
    }

    /** A tap on page pageId (shown in from) that navigates: the page it opens, once its template has loaded. */
    private static LMAActivity navigate(WebView from, String pageId) throws Exception {
        // Fires the go handler of pageId, which calls miniapp.openGmu for detail.
        template(from, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + pageId + "',handler:'go'})");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each call pops the next started intent, so the intent for each page is taken exactly
        // once.
        LMAActivity page = Robolectric.buildActivity(LMAActivity.class, next).setup().get();
        final WebView view = webViewOf(page.getWindow().getDecorView());
        template(view, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("<i>detail</i>"));
        // pageLoad is sent only after the detail page has rendered, and the callers check the
        // openGmu answer after it.
        template(view, "hal", "{\"type\":\"pageLoad\"}");
        return page;
    }
}
