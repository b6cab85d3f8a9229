/*
 * Holds shared constants: an SDK level, the lowercase HTTP method names, and a compile-time
 * developer-mode switch that is off.
 */
package com.wellebex.common;

public class Constant {
    private Constant() {
    }

    public static final int ANDROID_SDK_8 = 8;
    public static final String HTTP_METHOD_GET = "get";
    public static final String HTTP_METHOD_POST = "post";

    public static class Config {
        /**
         * 开发者模式
         */
        public static final boolean DEVELOPER_MODE = false;
    }
}
