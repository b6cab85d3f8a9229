/*
 * Opens one WebSocket per connect call through a single lazily built OkHttp client shared by all
 * instances, and forwards OkHttp's text, close and failure callbacks to an EventListener. send and
 * close act on the socket that connect stored, so before connect send returns false and close does
 * nothing. The mClosedByUs flag, set by close, lets onClosed report whether the server started the
 * close.
 */
package com.wellebex.miniapp.websocket;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A WebSocket client connection of a mini app (ws:// or wss://), through okhttp's WebSocket.
 */
public class LMAWebSocket {

    private static OkHttpClient sClient;

    private WebSocket mWebSocket;
    /** Set when this side asked to close, so the closing that follows is not the server's. */
    private volatile boolean mClosedByUs;

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            // A read timeout of zero turns the timeout off, so a connection that stays quiet for a
            // long time is not failed by the client.
            sClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        }
        return sClient;
    }

    /** Starts connecting to url with the request headers (may be null); listener gets the events. */
    public void connect(String url, Map<String, String> headers, final EventListener listener) {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        mWebSocket = client().newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close frame with the same code completes the closing
                // handshake, after which OkHttp calls onClosed.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // remote is true unless close() on this object ran first; e.g. a close the server
                // starts with code 1001 arrives as onClose(1001, reason, true).
                listener.onClose(code, reason, !mClosedByUs);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // OkHttp ends a failed connection here without calling onClosed, so the listener
                // gets onError and no onClose; a null exception message becomes the text "null".
                listener.onError(String.valueOf(t.getMessage()));
            }
        });
    }

    /** Queues a text message; false when the connection is closed or not started. */
    public boolean send(String message) {
        return mWebSocket != null && mWebSocket.send(message);
    }

    public void close(int code, String reason) {
        if (mWebSocket != null) {
            // The flag is set before closing, so onClosed on the reader thread already sees it;
            // volatile makes that write visible across threads.
            mClosedByUs = true;
            mWebSocket.close(code, reason);
        }
    }
}
