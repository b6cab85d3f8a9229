package com.wellebex.common.download.update;

/**
 * 网络请求客户端的配置：超时时间(毫秒)与请求头 user-agent
 */
public class NetClientConfig {
    public static long connectionTimeout = 30000;
    public static long readTimeout = 30000;
    public static String userAgent = System.getProperty("http.agent");
}
