/*
 * Turns the framework's request objects into OkHttp calls and reports each call back through one
 * OnHttpListener. Each public method builds an OkHttp Request from the header loop in builder,
 * then hands it to send. send picks a client by timeout, calls onHttpStart on the caller's thread
 * and enqueues the call. The callback fills a GMUHTTPResponse: for a download the body goes to a
 * file through save and data becomes an info JSON; otherwise data is the body text. Every path
 * that reaches send ends in exactly one onHttpFinish, and failure builds the answer when no
 * response arrived.
 */
package com.wellebex.gmubase.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's HTTP client, on OkHttp. Each call runs on OkHttp's threads and ends in
 * listener.onHttpFinish there (an upload whose file can't be read ends at once).
 */
public class GMUDefaultHttpAdapter implements IGMUHttpAdapter {

    /**
     * Created on first use; getInstance is synchronized, so two first callers can't each make one.
     */
    private static GMUDefaultHttpAdapter sInstance;
    /**
     * One client for all calls; a per-request timeout derives a client from it in send, sharing
     * its connection pool and threads.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    public static synchronized GMUDefaultHttpAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new GMUDefaultHttpAdapter();
        }
        return sInstance;
    }

    @Override
    public void get(GMUHTTPRequest request, OnHttpListener listener) {
        // A GET carries only the url and headers; request.method and request.body are not read
        // here.
        send(request, builder(request).get().build(), null, listener);
    }

    @Override
    public void post(GMUHTTPRequest request, OnHttpListener listener) {
        // A null mediaType sends the body with no Content-Type, and a null body becomes an empty
        // one, because OkHttp's method refuses POST without a body.
        MediaType type = request.mediaType == null ? null : MediaType.parse(request.mediaType);
        RequestBody body = RequestBody.create(type, request.body == null ? "" : request.body);
        // request.method can replace POST, e.g. "PUT", keeping the same body.
        send(request, builder(request).method(request.method == null ? "POST" : request.method, body).build(), null, listener);
    }

    @Override
    public void upload(GMUHTTPUploadRequest request, OnHttpListener listener) {
        File file = new File(request.filePath);
        // read before the request starts: a file that can't be read fails the call here, not halfway
        // through a request whose head is already on a connection the next call takes
        byte[] content;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            content = source.readByteArray();
        } catch (IOException e) {
            if (listener != null) {
                // This path returns before send, so the listener gets onHttpFinish without a
                // preceding onHttpStart.
                listener.onHttpFinish(failure(e));
            }
            return;
        }
        // The whole file sits in memory as one octet-stream part named formName, carrying the
        // file's own name; request.body and mediaType are not sent.
        MultipartBody body = new MultipartBody.Builder(request.boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart(request.formName, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), content))
                .build();
        Request.Builder builder = builder(request);
        // An upload always POSTs; request.method is not consulted.
        send(request, builder.post(body).build(), null, listener);
    }

    @Override
    public void download(GMUHTTPRequest request, String localPath, OnHttpListener listener) {
        // A null body is what GET and HEAD need; a non-null localPath makes send write a 2xx body
        // to that file instead of reading it as text.
        send(request, builder(request).method(request.method == null ? "GET" : request.method, null).build(), localPath, listener);
    }

    /**
     * paramMap entries become request headers, not query parameters; an entry with a null key or
     * value is skipped, since OkHttp's header rejects nulls.
     */
    private Request.Builder builder(GMUHTTPRequest request) {
        Request.Builder builder = new Request.Builder().url(request.url);
        if (request.paramMap != null) {
            for (Map.Entry<String, String> header : request.paramMap.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return builder;
    }

    private void send(GMUHTTPRequest request, Request okRequest, final String localPath, final OnHttpListener listener) {
        // A timeoutMs of 0 or less keeps the shared client's defaults; 5000, for example, gives 5
        // s connect and read timeouts on a derived client.
        OkHttpClient client = request.timeoutMs <= 0 ? mClient : mClient.newBuilder()
                .connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        if (listener != null) {
            // onHttpStart runs on the calling thread before enqueue, so it always comes before the
            // callbacks that OkHttp runs on its dispatcher threads.
            listener.onHttpStart();
        }
        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    // No HTTP answer came at all (DNS, connect, timeout or cancel), so statusCode
                    // and errorCode are both -1.
                    listener.onHttpFinish(failure(e));
                }
            }

            @Override
            public void onResponse(Call call, Response okResponse) throws IOException {
                GMUHTTPResponse response = new GMUHTTPResponse();
                try {
                    if (listener != null) {
                        // Headers reach the listener before the body is read, with the raw code
                        // even for a non-2xx answer.
                        listener.onHeadersReceived(okResponse.code(), okResponse.headers().toMultimap());
                    }
                    response.statusCode = okResponse.code();
                    // Only a 2xx download is written to disk; a failed download falls to the else
                    // branch, so its error body is read as text and localPath is left untouched.
                    if (okResponse.isSuccessful() && localPath != null) {
                        long size = save(okResponse, localPath, listener);
                        JSONObject info = new JSONObject();
                        // fileId and contentCRC32 are copied from response headers, as "" when the
                        // server omits them.
                        info.put("fileId", okResponse.header("fileId", ""));
                        info.put("contentCRC32", okResponse.header("contentCRC32", ""));
                        info.put("path", localPath);
                        // size is the file's length after writing, so after an appended 206 answer
                        // it covers the whole file, not just the bytes received now.
                        info.put("size", size);
                        response.data = new JSONObject().put("info", info).toString();
                    } else {
                        // bytes() reads the whole body into memory; the text is decoded as UTF-8
                        // whatever charset the Content-Type names.
                        response.originalData = okResponse.body().bytes();
                        response.data = new String(response.originalData, "UTF-8");
                    }
                    // errorCode stays 0 for 2xx; otherwise it takes the status and errorMsg the
                    // body text, e.g. a 404 gives errorCode 404.
                    if (!okResponse.isSuccessful()) {
                        response.errorCode = okResponse.code();
                        response.errorMsg = response.data;
                    }
                } catch (IOException | JSONException e) {
                    // A read, write or JSON failure after the headers keeps the statusCode already
                    // set but marks errorCode -1 with the exception's message.
                    response.errorCode = -1;
                    response.errorMsg = e.getMessage();
                } finally {
                    // Closing in finally returns the connection to the pool on every path,
                    // including the caught exceptions.
                    okResponse.close();
                }
                // onHttpFinish comes after close, so the listener never holds an open response.
                if (listener != null) {
                    listener.onHttpFinish(response);
                }
            }
        });
    }

    /** The answer of a call that got no answer. */
    private static GMUHTTPResponse failure(IOException e) {
        GMUHTTPResponse response = new GMUHTTPResponse();
        // Both codes -1 mark a call with no HTTP answer, unlike a non-2xx answer, whose statusCode
        // holds the real status.
        response.errorCode = -1;
        response.statusCode = -1;
        response.errorMsg = e.getMessage();
        return response;
    }

    /** Writes the body to localPath (after its current end for a 206 answer); the file's size. */
    private static long save(Response response, String localPath, OnHttpListener listener) throws IOException {
        File file = new File(localPath);
        if (file.getParentFile() != null) {
            // Missing parent folders are created first, so a fresh path such as a new cache
            // subfolder can be opened.
            file.getParentFile().mkdirs();
        }
        // contentLength is -1 when the server sends no length; then the total > 0 check suppresses
        // all progress.
        long total = response.body().contentLength();
        long read = 0;
        InputStream in = response.body().byteStream();
        // Append mode is used only for 206 Partial Content; any other 2xx truncates the file
        // first.
        FileOutputStream out = new FileOutputStream(file, response.code() == 206);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                if (listener != null && total > 0) {
                    // Percent of this body only: 4096 of 16384 bytes gives 25, and the long
                    // multiplication avoids int overflow before the division. For a 206 it counts
                    // the range, not the whole file.
                    listener.onHttpResponseProgress((int) (read * 100 / total));
                }
            }
        } finally {
            // Both streams are closed even when a write fails; the response itself is closed later
            // by send.
            out.close();
            in.close();
        }
        return file.length();
    }
}
