package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.fzfb.MwebGMUFragment;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** gmu://lightweb pages: back inside the page then out of it, and the page's JS-API calls. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String NEWS = "file:///android_asset/gmu/pages/news.html";

    private ActivityController<FragmentWrapperActivity> page;
    private WebView web;

    private void open(String startPage) {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://lightweb?startPage=" + android.net.Uri.encode(startPage)));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), next.getComponent().getClassName());
        page = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup();
        MwebGMUFragment fragment = (MwebGMUFragment) page.get().getSupportFragmentManager().getFragments().get(0);
        web = (WebView) fragment.getView();
        assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
    }

    /** Runs action as the page's JS does and returns the script that answered it. */
    private JSONObject call(String action, String args) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        Object bridge = shadow.getJavascriptInterface(WebGMUFragment.JS_BRIDGE_NAME);
        bridge.getClass().getMethod("exec", String.class, String.class, String.class).invoke(bridge, action, "cb7", args);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadow.getLastEvaluatedJavascript();
        String prefix = "LightJSBridge.callbackFromNative(\"cb7\",";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(",false)"));
        return new JSONObject(script.substring(prefix.length(), script.length() - ",false)".length()));
    }

    @Test
    public void backGoesBackInThePageThenClosesIt() {
        open(NEWS);
        assertEquals(page.get(), HybridCore.getInstance().getPageManager().getCurrentActivity());
        // the page follows its link to mine.html (the web engine keeps the history)
        shadowOf(web).pushEntryToHistory(NEWS);
        shadowOf(web).pushEntryToHistory("file:///android_asset/gmu/pages/mine.html");
        page.get().onBackPressed();
        assertFalse(page.get().isFinishing());
        assertFalse(web.canGoBack());
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void anUnknownApiAnswers10000() throws Exception {
        open(NEWS);
        JSONObject info = call("nosuchmodule.doIt", "{}").getJSONObject("info");
        assertEquals("10000", info.getString("error_code"));
        assertEquals("不支持或未集成的API:nosuchmodule.doIt", info.getString("error_extinfo"));
    }

    @Test
    public void aPageFromAHostNotInTheWhiteListAnswers10005() throws Exception {
        open("http://localhost:1/page.html");
        JSONObject info = call("common.isAppInstalled", "{\"packageName\":\"x\"}").getJSONObject("info");
        assertEquals("10005", info.getString("error_code"));
    }
}
