/*
 * Runs one GET on the calling thread through a single shared OkHttp client and parses the answer
 * as JSON, returning null on any failure.
 */
package com.wellebex.gmubase.network;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Blocking HTTP calls of the framework; run them off the main thread.
 */
public class HttpManager {

    /**
     * Shared, so repeated calls reuse its connections and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** GETs url; the JSON of a 2xx answer (a JSONObject or JSONArray), else null. */
    public static Object syncGet(String url) {
        Response response = null;
        try {
            response = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute();
            if (!response.isSuccessful()) {
                return null;
            }
            // nextValue returns whatever value opens the text, so a bare string or number body
            // comes back as that type too; a malformed url surfaces as IllegalArgumentException
            // and also gives null.
            return new JSONTokener(response.body().string()).nextValue();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return null;
        } finally {
            if (response != null) {
                // Closing in finally frees the connection on the non-2xx and failing paths, which
                // return without reading the body.
                response.close();
            }
        }
    }
}
