package com.wellebex.miniapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMASplashActivity;
import com.wellebex.miniapp.LMASplashActivity2;
import com.wellebex.miniapp.LMASplashActivity3;
import com.wellebex.miniapp.LMASplashActivity4;
import com.wellebex.miniapp.LMASplashActivity5;
import com.wellebex.miniapp.LmaWebViewCacheHolder;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.support.MiniAppFixture;
import com.wellebex.miniapp.ui.LMAPopoverView;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A mini app in the host's task (gmu://miniapp, standaloneMode false): its package on disk is read, its
 * JS runs in the JS engine (J2V8 replacement on Rhino) and renders its tab page into the page's web view;
 * a tap in the page calls a mini-app API through the JS core (from a timer) and the answer comes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppRunTest {

    static final String KEY = "demoapp";
    static final String MANIFEST = "{\"version\":\"1.0.0\",\"mpInfo\":{\"mpKey\":\"demoapp\",\"version\":\"1.0.0\",\"showName\":\"Demo\"},"
            + "\"config\":{\"window\":{},\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}";
    static final String BUNDLE = "App({onLaunch:function(d){console.log('launched '+d.path)}});"
            + "Page('index',{data:{title:'none'},render:function(d){return '<b data-tap=\"rename\">'+d.title+'</b>'},"
            + "onReady:function(){this.setData({title:'ready'})},"
            + "rename:function(){var page=this;setTimeout(function(){LightJSBridge.call('miniapp.setNavigationBarTitle',{title:'Renamed'},"
            + "function(r){page.setData({title:'answer '+r.info.error_code})},page.pageId)},10)}});";

    /**
     * Puts the package of mini app key (offline package folder stream/key/1.0.0/). Each test uses its own
     * key: a mini app's JS core stays in the process (as it does in the app) while tests run one after another.
     */
    static void install(String key, String manifest, String bundle) throws Exception {
        File dir = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream/" + key + "/1.0.0");
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.miniapp.js").toPath(), bundle.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the mini app as an app page does and starts its activity. */
    static ActivityController<LMAInMainActivity> open(String key) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("id", key).put("type", "offline-miniapp").put("standaloneMode", false);
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp", params, null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LMAInMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LMAInMainActivity.class, next).setup();
    }

    /**
     * Runs the main looper and the clock until condition holds (the JS core answers on its own thread,
     * its timers run on the clock).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        JsPage.until(condition, Duration.ofMillis(20));
    }

    public static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls method of the page template's bridge (window.templateBridge) as the template's JS does. */
    public static void template(WebView page, String method, String arg) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("templateBridge");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    @Test
    public void runsTheAppAndAnswersAPageCall() throws Exception {
        install(KEY, MANIFEST, BUNDLE);
        final LMAInMainActivity main = open(KEY).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        final LMAFragment tab = (LMAFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals(tab, HybridCore.getInstance().getMiniAppPageManager(KEY).getPage("com.wellebex.miniapp.LMAInMainActivity.lmaTab0"));
        final WebView page = webViewOf(tab.getView());
        // the page's template has loaded: the page rendered by the JS core is shown
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("none</b>"));
        // the template tells the page has loaded: the JS core has the page ready, and a warm web view with
        // the page's css is made for the next page
        template(page, "hal", "{\"type\":\"pageLoad\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("ready</b>"));
        String[] css = LmaWebViewCacheHolder.getInstance().acquireWebViewInternal(main, KEY).getLoadedCssPaths();
        assertTrue(css[css.length - 1].endsWith("/stream/" + KEY + "/1.0.0/app.miniapp.css"));

        // a tap in the page: the JS core calls miniapp.setNavigationBarTitle and renders its answer
        template(page, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'rename'})");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("answer 0</b>"));
        assertEquals("Renamed", main.getNavigationBar().getTitleView().getText().toString());
    }

    /**
     * Mini apps opened standalone one after the other, each left with back from its first page: each
     * runs in its own stage, and the first opened again shows its stage as it was, still running.
     */
    @Test
    public void standaloneAppsOpenInTheirOwnStages() throws Exception {
        MiniAppFixture.newProcess();
        install("standalonea", MANIFEST, "App({});Page('index',{render:function(){return '<b>app a</b>'}});");
        install("standaloneb", MANIFEST, "App({});Page('index',{render:function(){return '<b>app b</b>'}});");
        ActivityController<LMASplashActivity> a = Robolectric.buildActivity(LMASplashActivity.class,
                standalone("standalonea", LMASplashActivity.class)).setup();
        WebView pageA = shows(a.get(), "app a");
        a.get().onBackPressed();
        a.pause().stop();
        ActivityController<LMASplashActivity2> b = Robolectric.buildActivity(LMASplashActivity2.class,
                standalone("standaloneb", LMASplashActivity2.class)).setup();
        shows(b.get(), "app b");
        b.get().onBackPressed();
        b.pause().stop();
        Intent again = standalone("standalonea", LMASplashActivity.class);
        assertEquals(0, again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.newIntent(again).restart().resume();
        assertEquals(pageA, shows(a.get(), "app a"));
        // the ring comes back to the first stage, which holds app a: it starts afresh with the new app
        for (Class<?> stage : new Class<?>[]{LMASplashActivity3.class, LMASplashActivity4.class, LMASplashActivity5.class}) {
            standalone(stage.getSimpleName(), stage);
        }
        assertTrue((standalone("standalonef", LMASplashActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * App A opens app B with navigateToMiniProgram (a path with a query, extraData): B's onLaunch, onShow and
     * page onLoad get scene 1037, the query and A's data; B's navigateBackMiniProgram brings A back, whose
     * onShow gets scene 1038 with B's id and data. A second jump into the open B opens its new page with the
     * new query and data, and the way back hands A the data of that page.
     */
    @Test
    public void navigateToMiniProgramHandsTheJumpToEachApp() throws Exception {
        ActivityController<LMASplashActivity> a = openJumpApps();
        WebView pageA = shows(a.get(), "app a 1000 undefined undefined");
        ActivityController<LMASplashActivity2> b = Robolectric.buildActivity(LMASplashActivity2.class, jump(a, pageA)).setup();
        back(b, jumpPage("jumpb", "1037 1 7 1037 1 undefined A1"), "A1");
        a.restart().resume();
        template(pageA, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + LMASplashActivity.class.getName() + ".lmaTab0',handler:'mark'})");
        waitFor(() -> String.valueOf(shadowOf(pageA).getLastEvaluatedJavascript()).contains("app a 1038 jumpb A1</b>"));

        b.restart().newIntent(jump(a, pageA)).resume();
        back(b, jumpPage("jumpb", "1037 1 7 1037 3 3 A3"), "A3");
        a.restart().resume();
        template(pageA, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + LMASplashActivity.class.getName() + ".lmaTab0',handler:'mark'})");
        waitFor(() -> String.valueOf(shadowOf(pageA).getLastEvaluatedJavascript()).contains("app a 1038 jumpb A3</b>"));
    }

    /** After a jump into B and B's close, the host opens B afresh: scene 1000 with no query or data. */
    @Test
    public void aHostOpenAfterAJumpIsScene1000() throws Exception {
        ActivityController<LMASplashActivity> a = openJumpApps();
        ActivityController<LMASplashActivity2> b = Robolectric.buildActivity(LMASplashActivity2.class,
                jump(a, shows(a.get(), "app a 1000 undefined undefined"))).setup();
        jumpPage("jumpb", "1037 1 7 1037 1 undefined A1");
        b.get().finish();
        b.pause().stop().destroy();
        assertEquals(0, GmuManager.getInstance().openGmu(RuntimeEnvironment.getApplication(), "gmu://miniapp?id=jumpb&type=offline-miniapp"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shows(Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(FragmentActivity.class), open).setup().get(),
                "home 1000 undefined undefined");
    }

    /**
     * App D's tab page in the host's task opens app E there (standaloneMode false): E opens in a container of
     * its own over D's (the intent starts a new one, as Android does for a standard page) and gets scene 1037,
     * the query and D's data once; D keeps its page and config, and E's navigateBackMiniProgram shows D again.
     */
    @Test
    public void aJumpFromAnInMainPageOpensTheOtherAppInItsOwnContainer() throws Exception {
        MiniAppFixture.newProcess();
        install("maind", MANIFEST, "App({});Page('index',{render:function(){return '<b>app d</b>'},go:function(){"
                + "LightJSBridge.call('miniapp.navigateToMiniProgram',{appId:'maine',path:'pages/third?from=D&n=4',extraData:{m:4},"
                + "standaloneMode:false,params:{type:'offline-miniapp'}},function(r){},this.pageId)}});");
        install("maine", "{\"version\":\"1.0.0\",\"config\":{\"window\":{},\"pages\":{\"index\":{},\"pages/third\":{}},"
                + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}",
                "App({onLaunch:function(o){this.got=o.scene+' '+o.query.from+o.query.n+' '+o.referrerInfo.extraData.m},"
                + "onShow:function(o){this.got+=' '+o.scene+' '+o.query.from+o.query.n+' '+o.referrerInfo.extraData.m}});"
                + "Page('index',{render:function(){return '<b>home e</b>'}});"
                + "Page('pages/third',{onLoad:function(q){getApp().got+=' '+q.from+q.n},render:function(){return '<b>'+getApp().got+'</b>'},"
                + "back:function(){LightJSBridge.call('miniapp.navigateBackMiniProgram',{},function(r){},this.pageId)}});");
        ActivityController<LMAInMainActivity> d = open("maind");
        WebView pageD = shows(d.get(), "app d");
        template(pageD, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + LMAInMainActivity.class.getName() + ".lmaTab0',handler:'go'})");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(open.getComponent(), 0).launchMode);
        d.pause().stop();
        ActivityController<LMAInMainActivity> e = Robolectric.buildActivity(LMAInMainActivity.class, open).setup();
        LMAFragment third = jumpPage("maine", "1037 D4 4 1037 D4 4 D4");
        assertEquals(pageD, webViewOf(d.get().getSupportFragmentManager().getFragments().get(0).getView()));
        assertEquals(0, MiniAppInfo.getConfig("maind").optInt("lmajumpscene"));
        template(webViewOf(third.getView()), "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + third.getPageId() + "',handler:'back'})");
        waitFor(() -> e.get().isFinishing());
        d.restart().resume();
        assertEquals(pageD, shows(d.get(), "app d"));
    }

    /** A manifest with a first page and no config: the container opens that page. */
    @Test
    public void aFirstPageWithoutConfigOpens() throws Exception {
        install("firstpageapp", "{\"version\":\"1.0.0\",\"firstPage\":\"index\"}",
                "App({});Page('index',{render:function(){return '<b>first page</b>'}});");
        shows(open("firstpageapp").get(), "first page");
    }

    /** The container turned to landscape before its tabs are read goes on to show the app. */
    @Test
    public void turningBeforeTheTabsLoad() throws Exception {
        install("turnapp", MANIFEST, "App({});Page('index',{render:function(){return '<b>turned</b>'}});");
        Application app = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("id", "turnapp").put("type", "offline-miniapp").put("standaloneMode", false);
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp", params, null));
        ActivityController<LMAInMainActivity> main = Robolectric.buildActivity(LMAInMainActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start();
        Configuration land = new Configuration(main.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(land);
        main.postCreate(null).resume().visible();
        shows(main.get(), "turned");
    }

    /** A page that asks before it is left: back shows its question once, and confirming it leaves the page. */
    @Test
    public void confirmingTheLeaveQuestionLeavesAtOnce() throws Exception {
        install("leaveapp", "{\"version\":\"1.0.0\",\"config\":{\"window\":{},\"pages\":{\"index\":{},\"pages/leave\":{}},"
                + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}",
                "App({});Page('index',{render:function(){return '<b>home</b>'}});Page('pages/leave',{render:function(d){return '<b>'+(d.t||'leave')+'</b>'},"
                + "ask:function(){var page=this;LightJSBridge.call('miniapp.enableAlertBeforeUnload',{message:'Leave?'},function(r){page.setData({t:'asked'})},this.pageId)}});");
        Application app = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("id", "leaveapp").put("type", "offline-miniapp").put("standaloneMode", false).put("lmajumpto", "pages/leave");
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp", params, null));
        final LMAInMainActivity main = Robolectric.buildActivity(LMAInMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        LMAFragment leave = jumpPage("leaveapp", "leave");
        final WebView page = webViewOf(leave.getView());
        template(page, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + leave.getPageId() + "',handler:'ask'})");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("asked</b>"));
        main.getHeader().getBackBtn().performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LMAPopoverView && ask.isShowing());
        ask.findViewById(R.id.confirm).performClick();
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertFalse(ask.isShowing());
        assertTrue(main.isFinishing());
    }

    /** Mini apps jumpa (which opens jumpb on go, a second time on another path) and jumpb; jumpa opens standalone. */
    private static ActivityController<LMASplashActivity> openJumpApps() throws Exception {
        MiniAppFixture.newProcess();
        install("jumpa", MANIFEST, "App({onShow:function(o){this.shown=o.scene+' '+o.referrerInfo.appId+' '+(o.referrerInfo.extraData||{}).paid}});"
                + "Page('index',{render:function(){return '<b>app a '+getApp().shown+'</b>'},mark:function(){this.setData({})},"
                + "go:function(){var n=this.n=(this.n||0)+1;LightJSBridge.call('miniapp.navigateToMiniProgram',{appId:'jumpb',"
                + "path:n>1?'pages/shop/list?from=A&n=3':'pages/second?from=A&n=1',extraData:n>1?{again:3}:{order:7},"
                + "params:{type:'offline-miniapp'}},function(r){},this.pageId)}});");
        String page = "{onLoad:function(q){this.q=q.from+q.n},render:function(){var a=getApp();return '<b>'+a.launch+' '+a.shown+' '+this.q+'</b>'},"
                + "back:function(){LightJSBridge.call('miniapp.navigateBackMiniProgram',{extraData:{paid:this.q}},function(r){},this.pageId)}}";
        install("jumpb", "{\"version\":\"1.0.0\",\"config\":{\"window\":{},\"pages\":{\"index\":{},\"pages/second\":{},\"pages/shop/list\":{}},"
                + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}",
                "App({onLaunch:function(o){this.launch=o.scene+' '+o.query.n+' '+(o.referrerInfo.extraData||{}).order},"
                + "onShow:function(o){this.shown=o.scene+' '+o.query.n+' '+o.referrerInfo.extraData.again}});"
                + "Page('index',{render:function(){return '<b>home '+getApp().launch+'</b>'}});"
                + "Page('pages/second'," + page + ");Page('pages/shop/list'," + page + ");");
        return Robolectric.buildActivity(LMASplashActivity.class, standalone("jumpa", LMASplashActivity.class)).setup();
    }

    /** A's page calls go and A stops: the intent that opens B's stage. */
    private static Intent jump(ActivityController<LMASplashActivity> a, WebView pageA) throws Exception {
        template(pageA, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + LMASplashActivity.class.getName() + ".lmaTab0',handler:'go'})");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        a.pause().stop();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The jump page of app key (a fragment on top of its container) once it shows text. */
    private static LMAFragment jumpPage(String key, String text) throws Exception {
        Callable<LMAFragment> top = () -> {
            Object page = HybridCore.getInstance().getMiniAppPageManager(key).getCurrentPage();
            return page instanceof LMAFragment && !((LMAFragment) page).getPageId().contains("lmaTab") ? (LMAFragment) page : null;
        };
        waitFor(() -> top.call() != null && top.call().getView() != null);
        final WebView page = webViewOf(top.call().getView());
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains(text + "</b>"));
        return top.call();
    }

    /** B's page calls navigateBackMiniProgram with its query (paid); B stops once A has its 1038 and that. */
    private static void back(ActivityController<LMASplashActivity2> b, LMAFragment page, String paid) throws Exception {
        template(webViewOf(page.getView()), "execute", "__thread__.triggerEvent('pageEvent',{pageId:'" + page.getPageId() + "',handler:'back'})");
        waitFor(() -> MiniAppInfo.getConfig("jumpa").optInt("lmajumpscene") == 1038
                && paid.equals(MiniAppInfo.getConfig("jumpa").optJSONObject("lmajumpdata").optString("paid")));
        b.pause().stop();
    }

    /** Opens mini app key standalone (gmu://miniapp by id) and returns the intent, which starts stage. */
    static Intent standalone(String key, Class<?> stage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp?id=" + key + "&type=offline-miniapp"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(stage.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The web view of the page container shows once it shows text. */
    private static WebView shows(final FragmentActivity container, String text) throws Exception {
        waitFor(() -> container.getSupportFragmentManager().getFragments().size() == 1);
        final WebView page = webViewOf(container.getSupportFragmentManager().getFragments().get(0).getView());
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains(text + "</b>"));
        return page;
    }

    /** A host opening a mini app with a debug server address: the app runs on one JS core, kept when it opens again. */
    @Test
    public void aDebugUrlKeepsOneJsCore() throws Exception {
        MiniAppFixture.newProcess();
        install("debugapp", MANIFEST, BUNDLE);
        Application app = RuntimeEnvironment.getApplication();
        JSONObject params = new JSONObject().put("id", "debugapp").put("type", "offline-miniapp").put("standaloneMode", false)
                .put("lmadebugurl", "ws://127.0.0.1:9/debug");
        ILMAJSBridge core = null;
        for (int i = 0; i < 2; i++) {
            assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://miniapp", params, null));
            final LMAInMainActivity main = Robolectric.buildActivity(LMAInMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
            assertFalse(main.isFinishing());
            if (core == null) {
                core = LMAJSCoreManager.getInstance().getBridge("debugapp");
            }
            assertSame(core, LMAJSCoreManager.getInstance().getBridge("debugapp"));
        }
        MiniAppFixture.newProcess();
    }

    /** A cleared interval runs no more: its queued run is dropped too. */
    @Test
    public void aClearedIntervalDoesNotRun() throws Exception {
        List<String> logs = logsUntil("intervalapp", "var id=setInterval(function(){console.log('tick')},100);clearInterval(id);"
                + "setTimeout(function(){console.log('tock')},300)", "tock");
        assertFalse(logs.contains("tick"));
    }

    /** A timer's fractional delay (1000/60 and the like) is its whole milliseconds, not none. */
    @Test
    public void aFractionalDelayIsKept() throws Exception {
        List<String> logs = logsUntil("delayapp", "setTimeout(function(){console.log('late')},250.5);"
                + "setTimeout(function(){console.log('early')},100);setTimeout(function(){console.log('last')},300)", "last");
        assertEquals(Arrays.asList("early", "late", "last"), logs.subList(logs.indexOf("early"), logs.size()));
    }

    /** Opens app key, whose onLaunch runs js, and returns what its JS has logged once it logs mark. */
    private static List<String> logsUntil(String key, String js, String mark) throws Exception {
        install(key, MANIFEST, "App({onLaunch:function(){" + js + "}});Page('index',{render:function(){return '<b>home</b>'}});");
        open(key);
        final List<String> logs = new ArrayList<>();
        waitFor(() -> {
            logs.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LMAV8Bridge")) {
                if (item.msg.startsWith("js_console_log:")) {
                    logs.add(item.msg.substring("js_console_log:".length()).trim());
                }
            }
            return logs.contains(mark);
        });
        return logs;
    }

    /** miniapp.reload from the page: a new JS core runs the app and renders the tab page into a new web view. */
    @Test
    public void reloadRunsTheAppInANewJsCore() throws Exception {
        reload("reloadapp", "miniapp.reload");
    }

    /** miniapp.reloadSource: back to the container, whose tabs open afresh on a new JS core. */
    @Test
    public void reloadSourceOpensTheTabsAfresh() throws Exception {
        reload("reloadsrcapp", "miniapp.reloadSource");
    }

    /** An app that removed all its tab items and reloads: its onLaunch runs in the new JS core. */
    @Test
    public void anAppWithoutTabItemsLaunchesOnReload() throws Exception {
        install("notabsapp", MANIFEST, "App({onLaunch:function(){this.t='launched'}});"
                + "Page('index',{render:function(){return '<b>'+getApp().t+'</b>'},go:function(){var id=this.pageId;"
                + "LightJSBridge.call('miniapp.removeTabBarItem',{},function(){LightJSBridge.call('miniapp.reload',{},function(r){},id)},id)}});");
        final LMAInMainActivity main = open("notabsapp").get();
        final WebView first = shows(main, "launched");
        template(first, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'go'})");
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1
                && webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView()) != first);
        shows(main, "launched");
    }

    private static void reload(String key, String api) throws Exception {
        // the app's onLaunch names the page: getApp() is null in a core where it has not run
        install(key, MANIFEST, "App({onLaunch:function(){this.t='home'}});Page('index',{render:function(d){return '<b>'+(d.t||getApp().t)+'</b>'},"
                + "tap:function(){this.setData({t:'tapped'})},"
                + "again:function(){LightJSBridge.call('" + api + "',{},function(r){},this.pageId)}});");
        final LMAInMainActivity main = open(key).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        final WebView first = webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView());
        template(first, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(first).getLastEvaluatedJavascript()).contains("home</b>"));
        ILMAJSBridge core = LMAJSCoreManager.getInstance().getBridge(key);

        template(first, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'again'})");
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1
                && webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView()) != first);
        final WebView second = webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView());
        template(second, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(second).getLastEvaluatedJavascript()).contains("home</b>"));
        // the new core keeps the new tab's page: a tap in it renders again
        template(second, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'tap'})");
        waitFor(() -> String.valueOf(shadowOf(second).getLastEvaluatedJavascript()).contains("tapped</b>"));
        assertFalse(main.isFinishing());
        assertNotSame(core, LMAJSCoreManager.getInstance().getBridge(key));
    }
}
