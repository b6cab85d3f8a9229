// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.common.WXRequest;
import org.apache.weex.common.WXResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages' stream.fetch({method, url, headers, body, type, timeout}, callback): the request goes
 * out through the http adapter; the callback gets {status, ok, statusText, headers, data}, data
 * parsed when type is "json".
 */
public class WXStreamModule extends WXModule {
    private final IWXHttpAdapter mAdapter;

    public WXStreamModule(IWXHttpAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Weex's fetch also takes a third progressCallback for readyState and length updates; here
     * there is none.
     */
    @JSMethod(uiThread = false)
    public void fetch(JSONObject options, final JSCallback callback) {
        WXRequest request = new WXRequest();
        request.url = options.getString("url");
        request.method = options.containsKey("method") ? options.getString("method").toUpperCase() : "GET";
        request.body = options.getString("body");
        if (options.containsKey("timeout")) {
            request.timeoutMs = options.getIntValue("timeout");
        }
        request.paramMap = new HashMap<>();
        JSONObject headers = options.getJSONObject("headers");
        if (headers != null) {
            for (String name : headers.keySet()) {
                request.paramMap.put(name, headers.getString(name));
            }
        }
        final String type = options.containsKey("type") ? options.getString("type") : "text";
        final Map<String, Object> result = new HashMap<>();
        mAdapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
                result.put("headers", headers);
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                int status = response.statusCode == null ? -1 : Integer.parseInt(response.statusCode);
                result.put("status", status);
                result.put("ok", status >= 200 && status <= 299);
                if (response.originalData == null) {
                    result.put("statusText", response.errorMsg);
                } else {
                    String data = new String(response.originalData, StandardCharsets.UTF_8);
                    // Only "json" is parsed; Weex's module also unwraps "jsonp" bodies, which stay
                    // text here.
                    result.put("data", "json".equals(type) ? JSON.parse(data) : data);
                }
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        });
    }
}
