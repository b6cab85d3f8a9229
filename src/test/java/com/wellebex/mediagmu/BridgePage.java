package com.wellebex.mediagmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.fzfb.MwebGMUFragment;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A web page (gmu://lightweb) that calls JS-APIs as its JS does, and the answers it gets. */
public class BridgePage {

    /** One LightJSBridge.callbackFromNative(id, result, keepAlive) the page got. */
    public static class Answer {
        public String id;
        public JSONObject result;
        public boolean keepAlive;

        /** The answer's data; fails when it is an error. */
        public JSONObject data() throws Exception {
            // Fails, with the whole result as the message, unless error_code is "0".
            assertEquals(result.toString(), "0", result.getJSONObject("info").getString("error_code"));
            // An answer without data gives null.
            return result.optJSONObject("data");
        }

        public String errorCode() throws Exception {
            return result.getJSONObject("info").getString("error_code");
        }
    }

    public final ActivityController<FragmentWrapperActivity> page;
    public final WebView web;
    /**
     * The script already read, compared by reference in answers.
     */
    private String last;

    public BridgePage() {
        Application app = RuntimeEnvironment.getApplication();
        String start = "file:///android_asset/www/news.html";
        // The two-argument openGmu must return 0, and the intent it starts is replayed into a
        // fully set-up wrapper.
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://lightweb?startPage=" + Uri.encode(start)));
        Intent next = shadowOf(app).getNextStartedActivity();
        page = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup();
        // The first fragment must be an MwebGMUFragment, and its view is the WebView.
        MwebGMUFragment fragment = (MwebGMUFragment) page.get().getSupportFragmentManager().getFragments().get(0);
        web = (WebView) fragment.getView();
    }

    /** lightjsbridge.exec(action, callbackId, args) of the page's JS. */
    public void call(String action, String callbackId, String args) throws Exception {
        // The bridge is looked up under the fragment's interface name, and its class is unknown
        // here, so exec is found by reflection.
        Object bridge = shadowOf(web).getJavascriptInterface(WebGMUFragment.JS_BRIDGE_NAME);
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class);
        // Made accessible so invoke works even when the bridge's class itself is not public.
        exec.setAccessible(true);
        exec.invoke(bridge, action, callbackId, args);
    }

    /** The answers since the last look, waiting up to 5 s (real time) until there are at least count. */
    public List<Answer> answers(int count) throws Exception {
        List<Answer> out = new ArrayList<Answer>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        do {
            // Tasks run one at a time so each evaluated script is read before the next replaces
            // it.
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadowOf(web).getLastEvaluatedJavascript();
                // Compared by reference, so equal text from a new evaluation still counts as a new
                // answer.
                if (script != null && script != last) {
                    last = script;
                    out.add(parse(script));
                }
            }
            // Sleeps only while answers are short, so a count of 0 returns after one pass over the
            // queue.
            if (out.size() < count) {
                Thread.sleep(20);
            }
        } while (out.size() < count && System.currentTimeMillis() < end);
        return out;
    }

    /** The one answer to callbackId among the next answers. */
    public Answer answer(String callbackId) throws Exception {
        // Only the next batch is searched, so an answer to callbackId that was taken earlier is
        // not found.
        for (Answer answer : answers(1)) {
            if (answer.id.equals(callbackId)) {
                return answer;
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    private static Answer parse(String script) throws Exception {
        String prefix = "LightJSBridge.callbackFromNative(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
        String body = script.substring(prefix.length(), script.length() - 1);
        Answer answer = new Answer();
        int comma = body.indexOf(',');
        // The id is a JSON string literal, so JSONTokener strips its quotes; for example,
        // "\"ctx\"" gives ctx.
        answer.id = new org.json.JSONTokener(body.substring(0, comma)).nextValue().toString();
        int lastComma = body.lastIndexOf(',');
        // The result lies between the first and the last comma, so commas inside the JSON do not
        // split it.
        answer.result = new JSONObject(body.substring(comma + 1, lastComma));
        // The trailing text is parsed by Boolean.parseBoolean, so anything but "true" (in any
        // case) gives false.
        answer.keepAlive = Boolean.parseBoolean(body.substring(lastComma + 1));
        return answer;
    }
}
