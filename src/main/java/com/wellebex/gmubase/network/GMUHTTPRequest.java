/*
 * Mutable holder the adapter reads field by field; paramMap entries become headers, and a
 * timeoutMs of 0 or less keeps the client's default.
 */
package com.wellebex.gmubase.network;

import java.util.Map;

/**
 * One HTTP request for an IGMUHttpAdapter: url, method (the adapter's call picks it when null),
 * body text of mediaType, headers (paramMap) and the timeout.
 */
public class GMUHTTPRequest {
    public String url;
    public String method;
    public String body;
    public Map<String, String> paramMap;
    public String mediaType;
    public int timeoutMs;
}
