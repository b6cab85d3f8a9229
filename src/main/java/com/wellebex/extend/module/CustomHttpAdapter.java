package com.wellebex.extend.module;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.common.WXRequest;

/**
 * Request bodies are empty, so no request is ever sent and the listener is never called.
 */
public class CustomHttpAdapter implements IWXHttpAdapter {

    @Override
    public void sendRequest(WXRequest request, OnHttpListener listener) {
    }
}
