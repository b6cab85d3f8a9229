/*
 * Filled by the adapter's callback; originalData holds the raw bytes only when the body was read
 * as text, and stays null for a saved download.
 */
package com.wellebex.gmubase.network;

/**
 * Answer of an IGMUHttpAdapter call. errorCode 0 = a 2xx answer; otherwise the HTTP status, or -1
 * when no answer came, with errorMsg (the answer's text or the failure).
 */
public class GMUHTTPResponse {
    public int errorCode;
    public int statusCode;
    /** The body as UTF-8 text (for a download: {"info": {...}} about the saved file). */
    public String data;
    public byte[] originalData;
    public String errorMsg;
}
