/*
 * Asynchronous HTTP calls that report through one OnHttpListener. In GMUDefaultHttpAdapter a call
 * gives onHttpStart, then headers and progress, and ends in one onHttpFinish.
 */
package com.wellebex.gmubase.network;

import java.util.List;
import java.util.Map;

/**
 * HTTP client of the framework; GmuManager.getGMUHttpAdapter gives the one in use.
 */
public interface IGMUHttpAdapter {

    void get(GMUHTTPRequest request, OnHttpListener listener);

    void post(GMUHTTPRequest request, OnHttpListener listener);

    void upload(GMUHTTPUploadRequest request, OnHttpListener listener);

    /** Saves the body to localPath (appended for a 206 answer to a Range request). */
    void download(GMUHTTPRequest request, String localPath, OnHttpListener listener);

    /**
     * In GMUDefaultHttpAdapter, every callback except onHttpStart runs on an OkHttp background
     * thread.
     */
    interface OnHttpListener {
        void onHttpStart();

        void onHttpFinish(GMUHTTPResponse response);

        void onHttpUploadProgress(long uploadSize, long totalSize);

        /**
         * Percent of the body, 0 to 100, sent only when the body's length is known.
         */
        void onHttpResponseProgress(int progress);

        void onHeadersReceived(int code, Map<String, List<String>> headers);
    }
}
