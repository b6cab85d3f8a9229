/*
 * Runs miniapp.search against the stub backend. The keyword 演示 finds exactly one app, demo, and a
 * page index of zero is refused.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubsServer;

/** A mini-app page searches the mini apps of the service. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void theServiceFindsAppsByName() throws Exception {
        // The stub server is started before the call because it is what answers the search.
        StubsServer.start();
        MiniApi app = MiniApi.start();
        String id = app.exec("miniapp.search", "{\"keyword\":\"演示\",\"pageIndex\":1,\"pageSize\":10}", "page1");
        JSONObject data = app.await(id).getJSONObject("data");
        assertEquals(1, data.getInt("count"));
        JSONArray list = data.getJSONArray("list");
        assertEquals("demo", list.getJSONObject(0).getString("id"));
        assertEquals("演示小程序", list.getJSONObject(0).getString("name"));
    }

    @Test
    public void pagesStartAtOne() throws Exception {
        MiniApi app = MiniApi.start();
        // Page indexes count from 1, so pageIndex 0 gets 10002.
        assertEquals("10002", MiniApi.code(app.call("miniapp.search", "{\"keyword\":\"演示\",\"pageIndex\":0,\"pageSize\":10}")));
    }
}
