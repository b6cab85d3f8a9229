/*
 * Opens an H5 page through the router in a Robolectric activity and talks to it as its own JS
 * would. open and openGmu start the page and hand back its controller and WebView. exec calls the
 * JS interface's exec by reflection with a fresh callback id. answer then reads the native reply
 * from the last script evaluated in the WebView. call and await combine the two, for answers that
 * come at once or later. until is the shared wait loop: it sleeps, runs the main looper and checks
 * its condition. It gives up after 20 s.
 */
package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: an H5 page (gmu://lightweb) opened through the router, whose JS-API calls go through the real bridge
 * as the page's JS makes them (lightjsbridge.exec), and whose answers are read back as the page gets them.
 */
public final class JsPage {

    /**
     * Public so tests can drive the activity's lifecycle, for example back presses, and the
     * WebView's history.
     */
    public final ActivityController<FragmentWrapperActivity> page;
    public final WebView web;
    /**
     * Counts exec calls on this page, so the ids run cb1, cb2 and so on, and answers for different
     * calls can be told apart.
     */
    private int calls = 0;

    private JsPage(ActivityController<FragmentWrapperActivity> page, WebView web) {
        this.page = page;
        this.web = web;
    }

    public static JsPage open(String startPage) {
        // The start page is encoded as a query value, so its own ? and & stay inside the startPage
        // parameter.
        JsPage page = openGmu("gmu://lightweb?startPage=" + android.net.Uri.encode(startPage), null);
        // The WebView must have loaded exactly the start page, which shows the router decoded the
        // parameter back.
        assertEquals(startPage, shadowOf(page.web).getLastLoadedUrl());
        return page;
    }

    /** The H5 page the router opens for gmuUrl (e.g. gmu://login?loginUrl=..), extra given as the opener gives it. */
    public static JsPage openGmu(String gmuUrl, Bundle extra) {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, GmuManager.getInstance().openGmu(app, gmuUrl, null, extra));
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<FragmentWrapperActivity> page = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup();
        // The first fragment's root view is taken as the page's WebView; if it is anything else,
        // the cast fails.
        return new JsPage(page, (WebView) page.get().getSupportFragmentManager().getFragments().get(0).getView());
    }

    /** Runs action with JSON args as the page's JS does; the callback id its answer will name. */
    public String exec(String action, String args) throws Exception {
        String id = "cb" + (++calls);
        Object bridge = shadowOf(web).getJavascriptInterface(WebGMUFragment.JS_BRIDGE_NAME);
        // Reflection is used because the bridge's class is not known here; the arguments go in the
        // order action, callback id, JSON args.
        bridge.getClass().getMethod("exec", String.class, String.class, String.class).invoke(bridge, action, id, args);
        // Running the main looper here carries out what exec posted, so an answer given at once
        // has already been evaluated when exec returns.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer to callback id, if it is the last script the native side ran in the page; else null. */
    public JSONObject answer(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String prefix = "LightJSBridge.callbackFromNative(\"" + id + "\",";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        // For a script such as LightJSBridge.callbackFromNative("cb1",{"info":{}},false), the
        // prefix and the trailing ",false)" are cut off, leaving {"info":{}}.
        return new JSONObject(script.substring(prefix.length(), script.length() - ",false)".length()));
    }

    /** exec and the answer that came at once. */
    public JSONObject call(String action, String args) throws Exception {
        JSONObject answer = answer(exec(action, args));
        assertNotNull(action + " gave no answer", answer);
        return answer;
    }

    /** The answer to id once it comes from another thread (e.g. the network), waiting at most 20 s. */
    public JSONObject await(final String id) throws Exception {
        // Each poll of answer also runs the main looper, so work posted by other threads is
        // carried out while waiting; answer is read once more to return it.
        until(() -> answer(id) != null);
        return answer(id);
    }

    /** Runs the main looper until condition holds (other threads post to it), at most 20 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, Duration.ZERO);
    }

    /** As until(condition), the main looper's clock moving on by step each round (for timers). */
    public static void until(Callable<Boolean> condition, Duration step) throws Exception {
        // The 20 s limit is measured on the wall clock, not on the looper's clock, so it holds
        // even when step moves the looper's clock on.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked first, so if it already holds, the method returns without
        // running the looper at all.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets other threads post their work. idleFor with Duration.ZERO runs only
            // the tasks that are already due, while a step of 1 s fires a 5 s timer after about
            // five rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }
}
