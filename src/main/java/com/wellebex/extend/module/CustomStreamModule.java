/*
 * Stream module that sends all its requests through CustomHttpAdapter.
 */
package com.wellebex.extend.module;

import org.apache.weex.http.WXStreamModule;

public class CustomStreamModule extends WXStreamModule {
    public CustomStreamModule() {
        super(new CustomHttpAdapter());
    }
}
