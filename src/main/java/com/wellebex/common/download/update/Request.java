/*
 * Carries one request's URL, method, charset, params, headers and retry counters, and passes
 * callbacks to its RequestListeners. RequestProcessor reads the public fields directly.
 * notifyListeners empties the listener list after delivering data, while the progress, error and
 * non-clearing data calls leave it intact.
 */
package com.wellebex.common.download.update;

import java.net.URI;
import java.util.HashMap;
import java.util.Vector;

/**
 * HTTP请求的封装类
 */
public class Request {
    public static final String HTTPS = "https";
    public static final String HTTP = "http";
    public static final String FTP = "ftp";

    public static final int GET = 0;
    public static final int POST = 1;

    public int retryCount = 2; // 允许重试的次数
    public int retry = 0; // 已重试次数
    public int method = GET; // 请求模式
    public String charset = "UTF-8"; // 编码类型
    public String protocol = "http";
    public URI uri;
    public String requri;
    public HashMap<String, String> params = new HashMap<String, String>(); // 请求的参数
    public HashMap<String, String> headers = new HashMap<String, String>(); // 请求的HEADER数据
    private Vector<RequestListener> listeners = new Vector<RequestListener>(); // 存放RequestListener的集合

    // 构造器
    public Request(final String uri) {
        this.requri = uri;
        if (uri.startsWith("http:"))
            protocol = HTTP;
        else if (uri.startsWith("https:"))
            protocol = HTTPS;
    }

    // 判断是否还能重试
    public boolean canRetry() {
        // retry is counted before the comparison, so with retryCount 2, successive calls return
        // true, true, false, and every call uses up an attempt.
        retry++;
        return retry <= retryCount ? true : false;
    }

    // 判断是否有参数
    public boolean hasParams() {
        return params.size() > 0;
    }

    // 得到uri
    public URI getURI() {
        // Parses requri again on each call; a parse failure is swallowed and the previous uri is
        // returned, which is null if none was ever parsed.
        try {
            if (HTTP.equals(protocol)) {
                uri = new URI(requri);
            } else if (HTTPS.equals(protocol)) {
                uri = new URI(requri);
            }
        } catch (Exception e) {

        } catch (Throwable e) {

        }
        return uri;
    }

    // 清除所有监听器
    public void destory() {
        // Used by NetClient.clearQueue so that dropped requests get no further callbacks.
        listeners.removeAllElements();
    }

    // 添加监听
    public void addListener(RequestListener listener) {
        listeners.add(listener);
    }

    // 移除监听
    public void removeListener(RequestListener listener) {
        listeners.remove(listener);
    }

    // 收到数据时通知监听器
    public void notifyListeners(byte[] data) {
        for (RequestListener listener : listeners) {
            listener.onData(data);
        }
        // 通知完成后将集合清空
        listeners.removeAllElements();
    }

    // 收到数据时通知监听器，不清空监听器
    public void notifyListenersWithoutRemoveElements(byte[] data) {
        for (RequestListener listener : listeners) {
            listener.onData(data);
        }
    }

    // 进度
    public void notifyProgressListeners(long readByte, long sumLen) {
        for (RequestListener listener : listeners) {
            listener.onProgress(readByte, sumLen);
        }
    }

    // 报错通知监听
    public void notifyErrorListeners(Object errmsg) {
        System.out.println("notifyErrorListeners:" + errmsg);
        System.out.println("listeners:" + listeners);

        for (RequestListener listener : listeners) {
            listener.onError(errmsg);
        }
    }
}
