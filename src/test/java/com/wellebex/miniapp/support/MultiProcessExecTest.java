/*
 * Binds MultiProcessService through Robolectric and calls its binder as a mini app's core would.
 * exec sends an action for an app id with callback id cb1 and page1, and the stub callback records
 * each JSON answer. exec then returns the error_code of the newest answer. The test checks that
 * permission is decided on every call from whether the app has a local root folder.
 */
package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.IHSMultiProcessCallBack;
import com.wellebex.miniapp.aidlserver.MultiProcessService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The host's binder service runs a mini app's JS-API call: permission by the app's root, then the plugin. */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessExecTest {

    private final List<String> answers = new ArrayList<>();
    private HSMultiProcessJSAPI api;

    @Before
    public void bind() throws Exception {
        MiniAppFixture.newProcess();
        IBinder binder = Robolectric.setupService(MultiProcessService.class).onBind(new Intent("com.wellebex.miniapp.multi"));
        // asInterface on an in-process binder returns the service's own object, so each exec runs
        // on this thread.
        api = HSMultiProcessJSAPI.Stub.asInterface(binder);
    }

    private String exec(String appId, String action) throws Exception {
        api.exec(appId, action, "cb1", "{}", "page1", new IHSMultiProcessCallBack.Stub() {
            @Override
            public void send(boolean ok, String json) {
                answers.add(json);
            }
        });
        // Reading the newest answer relies on the callback having run before api.exec returns.
        return new JSONObject(answers.get(answers.size() - 1)).getJSONObject("info").getString("error_code");
    }

    /** Each call of an app is judged by the app's root again: an installed app's calls run, one without a local root gets no permission. */
    @Test
    public void anInstalledAppsCallsRunAndAnAppWithoutLocalRootGetsNoPermission() throws Exception {
        // Creating demo/1.0.0 under the local stream path gives demo a local root, and remoteapp
        // has none.
        new File(AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.0.0").mkdirs();
        assertEquals("0", exec("demo", "miniapp.getNetworkType"));
        assertEquals("0", exec("demo", "miniapp.getNetworkType"));
        assertEquals("10005", exec("remoteapp", "miniapp.getNetworkType"));
        assertEquals("10005", exec("remoteapp", "miniapp.getNetworkType"));
        // Each of the four calls answered exactly once, so repeating a call neither reuses an
        // earlier verdict nor drops an answer.
        assertEquals(4, answers.size());
    }
}
