/*
 * Checks what miniappprivate.getServerList answers. Normally it is the server list stored under
 * the app's key through ServerListManager. When the app's root path is an http address, it is a
 * single wildcard, whatever list is stored.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;

import com.wellebex.miniapp.ServerListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The mini-app framework's script asks which servers its app may reach. */
@RunWith(RobolectricTestRunner.class)
public class PrivateApiJobTest {

    @Test
    public void theAppsServerListIsAnswered() throws Exception {
        MiniApi app = MiniApi.start();
        // as the package update keeps the service's list
        ServerListManager.putServerList(MiniApi.KEY, new ArrayList<String>(Arrays.asList("https://api.demo.test", "http://127.0.0.1")));
        // org.json writes each slash in a string as \/, so the expected JSON holds the URLs with
        // escaped slashes.
        assertEquals("[\"https:\\/\\/api.demo.test\",\"http:\\/\\/127.0.0.1\"]",
                app.call("miniappprivate.getServerList", "{}").getJSONArray("data").toString());
    }

    @Test
    public void anAppServedOverHttpMayReachAnyServer() throws Exception {
        MiniApi app = MiniApi.start();
        // An http root path switches the answer away from the stored list.
        app.info.setRootPath("http://127.0.0.1/demo/");
        ServerListManager.putServerList(MiniApi.KEY, new ArrayList<String>(Arrays.asList("https://api.demo.test")));
        // The stored https server is left out, and the answer is only the "*" entry.
        assertEquals("[\"*\"]", app.call("miniappprivate.getServerList", "{}").getJSONArray("data").toString());
    }
}
