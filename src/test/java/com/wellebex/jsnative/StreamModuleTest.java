package com.wellebex.jsnative;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.base.BaseApplication;
import com.wellebex.jsnative.WeexCalls.Answers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.StubsServer;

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
        options.put("url", "http://127.0.0.1:" + System.getProperty("stubs.port") + "/system/common/lastNWVersion.json");
        options.put("headers", new JSONObject().fluentPut("Content-Type", "application/x-www-form-urlencoded"));
        options.put("body", "appno=1001&merId=800001&mode=prod&channel=official");
        options.put("type", "json");
        Answers answer = new Answers();
        call(WeexCalls.openPage(), "stream", "fetch", options, answer);

        assertTrue(answer.first.await(10, TimeUnit.SECONDS));
        Map<String, Object> result = answer.list.get(0);
        assertEquals(200, result.get("status"));
        assertEquals(true, result.get("ok"));
        assertEquals(true, ((JSONObject) result.get("data")).getBoolean("successful"));
    }
}
