/*
 * Carries out the stream module's HTTP requests with OkHttp. Each call builds a client whose
 * connect and read timeouts come from the request, copies the request's paramMap entries in as
 * headers, and enqueues the call asynchronously. The listener hears onHttpStart first. On success
 * it then gets onHeadersReceived and onHttpFinish with the status code and raw body bytes. On a
 * network or body-read failure it gets onHttpFinish with status "-1" and the exception message.
 */
package com.wellebex.extend.module;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.common.WXRequest;
import org.apache.weex.common.WXResponse;

/**
 * Sends the stream module's requests through OkHttp and hands the answer (or the failure, status
 * -1) to the listener on OkHttp's thread.
 */
public class CustomHttpAdapter implements IWXHttpAdapter {

    @Override
    public void sendRequest(WXRequest request, final OnHttpListener listener) {
        listener.onHttpStart();
        // A client is built per request so both timeouts follow this request's timeoutMs, e.g.
        // 5000 gives 5 s to connect and 5 s per read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request.Builder builder = new Request.Builder().url(request.url);
        if (request.paramMap != null) {
            for (Map.Entry<String, String> header : request.paramMap.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // GET and HEAD go out without a body. Every other method gets one, an empty string when
        // request.body is null, because OkHttp's method() rejects a null body for methods such as
        // POST.
        boolean noBody = "GET".equals(request.method) || "HEAD".equals(request.method);
        builder.method(request.method, noBody ? null
                : RequestBody.create(null, request.body == null ? "" : request.body));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WXResponse response = new WXResponse();
                response.statusCode = "-1";
                response.errorMsg = e.getMessage();
                listener.onHttpFinish(response);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                listener.onHeadersReceived(response.code(), response.headers().toMultimap());
                WXResponse wxResponse = new WXResponse();
                wxResponse.statusCode = String.valueOf(response.code());
                try {
                    // Reading the body can fail after the headers arrived. The status is then
                    // replaced with -1, even though onHeadersReceived already reported the real
                    // code.
                    wxResponse.originalData = response.body().bytes();
                } catch (IOException e) {
                    wxResponse.statusCode = "-1";
                    wxResponse.errorMsg = e.getMessage();
                }
                listener.onHttpFinish(wxResponse);
            }
        });
    }
}
