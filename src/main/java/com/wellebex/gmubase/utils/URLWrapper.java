/*
 * Parses the address once in the constructor, so a malformed one fails early, and then builds
 * configured HttpURLConnection objects from it. openConnection applies only the settings that are
 * not null and returns the connection unconnected. The caller still writes any body, reads the
 * response and disconnects.
 */
package com.wellebex.gmubase.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * A URL and the settings of a connection to it; a null setting keeps HttpURLConnection's default.
 */
public class URLWrapper {

    private final URL mUrl;

    public URLWrapper(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    public URL getURL() {
        return mUrl;
    }

    /**
     * Opens (does not connect) a connection: method (GET when null), timeouts in ms, request
     * headers, a proxy, and the flags doInput, useCaches, doOutput, instanceFollowRedirects.
     */
    public HttpURLConnection openConnection(String method, Integer connectTimeout, Integer readTimeout,
                                            Map<String, String> headers, Proxy proxy, Boolean doInput,
                                            Boolean useCaches, Boolean doOutput, Boolean followRedirects)
            throws IOException {
        // A null proxy leaves the choice to the system's default proxy selection; passing
        // Proxy.NO_PROXY forces a direct connection.
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? mUrl.openConnection() : mUrl.openConnection(proxy));
        // setRequestMethod throws ProtocolException for a method HttpURLConnection does not
        // support, such as PATCH.
        conn.setRequestMethod(method == null ? "GET" : method);
        if (connectTimeout != null) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != null) {
            conn.setReadTimeout(readTimeout);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setRequestProperty replaces an earlier value of the same header name, so one
                // value is sent per name.
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (doInput != null) {
            conn.setDoInput(doInput);
        }
        if (useCaches != null) {
            conn.setUseCaches(useCaches);
        }
        if (doOutput != null) {
            conn.setDoOutput(doOutput);
        }
        if (followRedirects != null) {
            conn.setInstanceFollowRedirects(followRedirects);
        }
        return conn;
    }
}
