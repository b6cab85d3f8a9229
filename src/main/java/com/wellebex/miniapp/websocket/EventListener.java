/*
 * Callbacks for one LMAWebSocket connection: opening, each text message, a close with its remote
 * flag, or a failure.
 */
package com.wellebex.miniapp.websocket;

/**
 * Events of an LMAWebSocket connection (called on okhttp's reader thread).
 */
public interface EventListener {

    void onOpen();

    void onMessage(String message);

    /** remote: the server closed the connection. */
    void onClose(int code, String reason, boolean remote);

    void onError(String error);
}
