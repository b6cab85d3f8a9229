/*
 * Callback for NetClient state changes; the constants are type codes passed to onChanged.
 */
package com.wellebex.common.download.update;

/**
 * 网络客户端状态变化的监听接口
 */
public interface NetClientListener {

    public static final int REQUESTS_QUEUE_EMPTY = 0; // 请求队列为空
    public static final int NET_ERROR = -1; // 网络错误

    public void onChanged(int type, Object data);

    public void onChanged(int type);
}
