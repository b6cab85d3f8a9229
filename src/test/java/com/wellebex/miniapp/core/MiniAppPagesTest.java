package com.wellebex.miniapp.core;

import static com.wellebex.miniapp.core.MiniAppRunTest.install;
import static com.wellebex.miniapp.core.MiniAppRunTest.open;
import static com.wellebex.miniapp.core.MiniAppRunTest.template;
import static com.wellebex.miniapp.core.MiniAppRunTest.waitFor;
import static com.wellebex.miniapp.core.MiniAppRunTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;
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

    private static final String KEY = "pagesapp";

    private static final String MANIFEST = "{\"version\":\"1.0.0\",\"config\":{\"window\":{},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"index\",\"text\":\"Home\"}]}}}";
    private static final String BUNDLE = "App({});"
            + "Page('index',{render:function(){return '<b data-tap=\"more\">home</b>'},"
            + "more:function(){__base__.triggerEvent('goPage',JSON.stringify({path:'detail?id=7'}))}});"
            + "Page('detail',{onLoad:function(q){this.data.id=q.id},render:function(d){return '<i>item '+d.id+'</i>'}});";

    @Test
    public void theJsCoreOpensAPageAsItsOwnActivity() throws Exception {
        install(KEY, MANIFEST, BUNDLE);
        final LMAInMainActivity main = open(KEY).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        LMAFragment tab = (LMAFragment) main.getSupportFragmentManager().getFragments().get(0);
        template(webViewOf(tab.getView()), "execute",
                "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'more'})");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LMAActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(KEY, next.getStringExtra("lma_key"));

        LMAActivity sub = Robolectric.buildActivity(LMAActivity.class, next).setup().get();
        assertEquals(sub, HybridCore.getInstance().getMiniAppPageManager(KEY).getCurrentPage());
        final WebView page = webViewOf(sub.getWindow().getDecorView());
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("item 7</i>"));
    }

    @Test
    public void backLeavesTheMiniApp() throws Exception {
        install(KEY, MANIFEST, BUNDLE);
        final LMAInMainActivity main = open(KEY).get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        assertEquals(KEY, HybridCore.getInstance().getCurretnXUIKey());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(HybridCore.getInstance().isMiniAppMode());
    }
}
