package com.wellebex.miniapp.JSAPI;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.miniapp.websocket.EventListener;
import com.wellebex.miniapp.websocket.LMAWebSocket;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 功能描述: WebSocket连接JSAPI
 */
public class WebSocketJSAPI {
    /**
     * Shared by all instances; each listener keeps the value current when its socket was opened,
     * so replacing it later does not redirect events of sockets already open.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Created lazily by the first open call; while it is still null, send and close report every
     * connectionId as not existing.
     */
    private static ConcurrentLinkedQueue<WebSocketItem> mWebSocketQueue;
    /**
     * Suffix for the next connection id; starts at 1, so the first socket is "wscb_1". It grows
     * only after a valid open and is never reused, even after a close.
     */
    private static int mCurrentIndex = 1;

    public static void setPluginCallback(IPluginCallback callback) {
        mPluginCallback = callback;
    }

    /**
     * 
     * @注释 打开WebSocket连接
     * @入参 {
     *      "server": "小程序请求的服务器地址" // 服务器地址，string 必须 includes protocol (ws://,wss://)
     *       }
     */
    public void open(JSONObject jsonObject) {
        if (mWebSocketQueue == null) {
            mWebSocketQueue = new ConcurrentLinkedQueue<WebSocketItem>();
        }
        // A null argument is reported the same way as a missing server key.
        if (jsonObject == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + "server" + "]");
            }
            return;
        }

        if (jsonObject != null && jsonObject.has("server")) {
            // Trimming makes a value of only spaces empty, and it is rejected just below.
            String server = jsonObject.optString("server").trim();

            if (TextUtils.isEmpty(server)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "server" + "]");
                }
                return;
            }
            // includes protocol (ws://,wss://)
            boolean valid = server.startsWith("ws://");
            if (!valid) {
                valid = server.startsWith("wss://");
            }
            if (valid) {
                LMAWebSocket mWebSocket = new LMAWebSocket();
                WebSocketEventListener eventListener = new WebSocketEventListener();
                // The listener gets the same id that the queue entry gets below, so events carry
                // the connectionId that JavaScript must later pass to send and close. The id is
                // not returned any other way.
                eventListener.setConnectCallback("wscb_" + mCurrentIndex, mPluginCallback);
                mWebSocket.connect(server, null, eventListener);

                // Eviction runs only when exactly five entries are queued, so adding the new one
                // keeps the count at five. Example: if sockets were last used 10 s, 40 s and 5 s
                // ago, the 40 s one has the largest gap and is closed.
                if (mWebSocketQueue.size() == 5) {
                    // 执行回收老化的socket连接，保证最大只有5个连接请求
                    long now = System.currentTimeMillis();
                    long maxGap = 0L;
                    WebSocketItem oldws = null;
                    for (WebSocketItem ws : mWebSocketQueue) {
                        // The strict comparison keeps the earlier entry on ties; if every gap is
                        // 0, oldws stays null and nothing is evicted.
                        if (maxGap < (now - ws.lastcalltime)) {
                            maxGap = (now - ws.lastcalltime);
                            oldws = ws;
                        }
                    }
                    if (oldws != null) {
                        // 1001 is the standard WebSocket "going away" close code.
                        oldws.socket.close(1001, "CLOSE_GOING_AWAY");
                        mWebSocketQueue.remove(oldws);
                    }
                }
                WebSocketItem item = new WebSocketItem("wscb_" + mCurrentIndex, mWebSocket);
                mWebSocketQueue.offer(item);
                mCurrentIndex++;
            }
            else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "server" + "]" + "必须是ws或wss协议地址");
                }
            }
        }
        else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + "server" + "]");
            }
        }
    }

    /**
     * 
     * @注释 发送消息
     * @入参 {
     *      "connectionId": "通道id", // string 必须
     *      "message": "消息内容" // string 必须
     * }
     */
    public void send(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("connectionId")) {
            // Trimmed, so an id sent with surrounding spaces still matches the stored "wscb_N".
            String connectionId = jsonObject.optString("connectionId").trim();
            if (TextUtils.isEmpty(connectionId)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不能为空字符串");
                }
                return;
            }
            if (mWebSocketQueue == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不存在");
                }
                return;
            }

            if (jsonObject.has("message")) {

                // The raw value is checked rather than using optString, so numbers or objects are
                // rejected instead of being sent as text.
                Object messageObj = jsonObject.opt("message");

                if (messageObj instanceof String) {
                    String message = messageObj.toString();
                    boolean found = false;
                    for (WebSocketItem item : mWebSocketQueue) {
                        if (connectionId.equals(item.connectionId)) {
                            // Refreshing the time on every send keeps active sockets from being
                            // picked for eviction in open.
                            item.lastcalltime = System.currentTimeMillis();
                            // Only the first match is used; ids never repeat because the counter
                            // only grows.
                            item.socket.send(message);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不存在");
                        }
                        return;
                    }
                }
                else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "message" + "]入参格式不正确");
                    }
                    return;
                }
            }
            else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + "message" + "]");
                }
                return;
            }

        }
        else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + "connectionId" + "]");
            }
            return;
        }
    }

    /**
     * 
     * @注释 关闭WebSocket连接
     * @入参 {
     *      "connectionId": "通道id" // string 必须
     *     }
     */
    public void close(JSONObject jsonObject) {

        // Validation mirrors send: the connectionId must be present, non-empty after trimming and
        // found in the queue.
        if (jsonObject != null && jsonObject.has("connectionId")) {
            String connectionId = jsonObject.optString("connectionId").trim();
            if (TextUtils.isEmpty(connectionId)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不能为空字符串");
                }
                return;
            }
            if (mWebSocketQueue == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不存在");
                }
                return;
            }

            boolean found = false;
            for (WebSocketItem item : mWebSocketQueue) {
                if (connectionId.equals(item.connectionId)) {
                    item.lastcalltime = System.currentTimeMillis();
                    // Closed before removal; removing during the for-each is allowed by the
                    // queue's weakly consistent iterator, and the loop breaks right after.
                    item.socket.close(1001, "CLOSE_GOING_AWAY");
                    mWebSocketQueue.remove(item);
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[" + "connectionId" + "]不存在");
                }
                return;
            }
        }
        else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[" + "connectionId" + "]");
            }
            return;
        }

    }

    /**
     * One queue entry pairing an id with its socket. The last-use time starts at creation, so a
     * socket that is never used ages from when it opened.
     */
    private class WebSocketItem {
        public WebSocketItem(String id, LMAWebSocket socket) {
            this.connectionId = id;
            this.socket = socket;
            this.lastcalltime = System.currentTimeMillis();
        }

        public String connectionId;
        public LMAWebSocket socket;
        public long lastcalltime;
    }

    /**
     * Turns socket callbacks into JSON objects holding connectionId, event and a payload, and
     * passes them to the captured plugin callback. Errors also go through
     * sendSuccessInfoJavascript and are told apart only by the event field.
     */
    public class WebSocketEventListener implements EventListener {
        IPluginCallback connectCallback;

        String callbackid;

        public WebSocketEventListener() {
        }
        public void setConnectCallback(String callbackid, IPluginCallback cb) {
            this.connectCallback = cb;
            this.callbackid = callbackid;
        }

        public IPluginCallback getConnectCallback() {
            return connectCallback;
        }

        @Override
        public void onOpen() {
            if (connectCallback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("connectionId", this.callbackid);
                    json.put("event", "onOpen");
                    json.put("data", "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // onOpen and onMessage use the two-argument form with true; onClose and onError
                // use the one-argument form.
                connectCallback.sendSuccessInfoJavascript(json, true);
            }
        }

        @Override
        public void onMessage(String message) {
            if (connectCallback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("connectionId", this.callbackid);
                    json.put("event", "onMessage");
                    json.put("data", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectCallback.sendSuccessInfoJavascript(json, true);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (connectCallback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("connectionId", this.callbackid);
                    json.put("event", "onClose");
                    // Only the reason text is forwarded; the close code and the remote flag are
                    // dropped.
                    json.put("data", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectCallback.sendSuccessInfoJavascript(json);
            }
        }

        @Override
        public void onError(String ex) {
            if (connectCallback != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("connectionId", this.callbackid);
                    json.put("event", "onError");
                    // Error text goes under errorInfo, not data.
                    json.put("errorInfo", ex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectCallback.sendSuccessInfoJavascript(json);
            }
        }

    }
}
