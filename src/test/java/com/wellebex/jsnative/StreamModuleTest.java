/*
 * Calls the stream module's fetch from a Weex page with BaseApplication.DOMESTICCIPHER_ENABLE on.
 * The flag is static, so each test sets it before registerAtStart and opening the page. The first
 * test posts a form to the stub server and reads the parsed JSON back. The second uses a
 * MockWebServer that cuts off the body, to show the fetch still answers. Answers are asynchronous,
 * so both tests wait on answer.first before reading the list.
 */
package com.wellebex.jsnative;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.base.BaseApplication;
import com.wellebex.jsnative.WeexCalls.Answers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.StubsServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static com.wellebex.jsnative.WeexCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Weex module stream with the domestic cipher on: fetch goes out through CustomHttpAdapter. */
@RunWith(RobolectricTestRunner.class)
public class StreamModuleTest {

    @Test
    public void fetchPostsThroughTheAdapterAndAnswersTheServersJson() throws Exception {
        StubsServer.start();
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
        WeexCalls.registerAtStart();
        JSONObject options = new JSONObject();
        options.put("method", "post");
        // The stub server's port is read from the stubs.port system property, since the URL must
        // name it explicitly.
        options.put("url", "http://127.0.0.1:" + System.getProperty("stubs.port") + "/system/common/lastNWVersion.json");
        options.put("headers", new JSONObject().fluentPut("Content-Type", "application/x-www-form-urlencoded"));
        options.put("body", "appno=1001&merId=800001&mode=prod&channel=official");
        options.put("type", "json");
        Answers answer = new Answers();
        call(WeexCalls.openPage(), "stream", "fetch", options, answer);

        // fetch answers off the calling thread. first is released by the first answer, and the
        // test fails if that does not come within 10 seconds.
        assertTrue(answer.first.await(10, TimeUnit.SECONDS));
        Map<String, Object> result = answer.list.get(0);
        assertEquals(200, result.get("status"));
        assertEquals(true, result.get("ok"));
        // With type "json", data arrives already parsed into a JSONObject rather than as text.
        assertEquals(true, ((JSONObject) result.get("data")).getBoolean("successful"));
    }

    @Test
    public void aBodyCutOffByTheServerStillAnswersTheFetch() throws Exception {
        MockWebServer server = new MockWebServer();
        // The headers and part of the body are sent before the socket closes, so the failure
        // happens while the body is being read.
        server.enqueue(new MockResponse().setBody("{\"successful\":true}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // Port 0 lets the system pick a free port, which server.url() then reports.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
        WeexCalls.registerAtStart();
        JSONObject options = new JSONObject();
        options.put("url", server.url("/data.json").toString());
        options.put("type", "json");
        Answers answer = new Answers();
        call(WeexCalls.openPage(), "stream", "fetch", options, answer);

        assertTrue(answer.first.await(10, TimeUnit.SECONDS));
        // The cut-off body still produces exactly one answer, with ok false rather than no
        // callback at all.
        assertEquals(false, answer.list.get(0).get("ok"));
        server.shutdown();
    }
}
