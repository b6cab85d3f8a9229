/*
 * Exercises websocket.open, send and close against a local MockWebServer. The server upgrades the
 * request, echoes each text with an "echo:" prefix and answers a close by closing. Every event of
 * the connection comes back as the answer to the open call's id. onOpen brings the connectionId
 * that send and close then take, so event() polls that one answer until it names the awaited
 * event.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;

import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** A mini-app page talks to a WebSocket server (an echo server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class WebSocketJobTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one response is queued, so one upgrade can be served per test.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                webSocket.send("echo:" + text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Closing back completes the close handshake that the client started, which lets
                // onClose reach the page.
                webSocket.close(code, reason);
            }
        }));
        // Port 0 lets the system pick a free port, and getPort() later puts it into the ws
        // address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The next event of the connection opened by call id. */
    private static JSONObject event(final MiniApi app, final String id, final String event) throws Exception {
        // The event name has to match because an earlier event may still be the current answer for
        // this id.
        JsPage.until(() -> app.answer(id) != null && event.equals(app.answer(id).getJSONObject("data").getString("event")));
        return app.answer(id).getJSONObject("data");
    }

    @Test
    public void openSendReceiveClose() throws Exception {
        MiniApi app = MiniApi.start();
        String open = app.exec("websocket.open", new JSONObject().put("server", "ws://127.0.0.1:" + server.getPort() + "/chat").toString(), "page1");
        String connection = event(app, open, "onOpen").getString("connectionId");

        app.exec("websocket.send", new JSONObject().put("connectionId", connection).put("message", "hello").toString(), "page1");
        assertEquals("echo:hello", event(app, open, "onMessage").getString("data"));

        app.exec("websocket.close", new JSONObject().put("connectionId", connection).toString(), "page1");
        assertEquals("CLOSE_GOING_AWAY", event(app, open, "onClose").getString("data"));
        // takeRequest returns the upgrade request, which shows that the path /chat of the ws
        // address reached the server.
        assertEquals("/chat", server.takeRequest().getPath());
    }

    @Test
    public void onlyWsAddressesAndOpenConnectionsAreTaken() throws Exception {
        MiniApi app = MiniApi.start();
        // An http address is refused with 10002, a missing server field gives 10001, and an
        // unknown connectionId is refused with 10002.
        assertEquals("10002", MiniApi.code(app.call("websocket.open", "{\"server\":\"http://127.0.0.1/\"}")));
        assertEquals("10001", MiniApi.code(app.call("websocket.open", "{}")));
        assertEquals("10002", MiniApi.code(app.call("websocket.send", "{\"connectionId\":\"wscb_999\",\"message\":\"x\"}")));
    }
}
