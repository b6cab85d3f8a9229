/*
 * Queues outgoing requests in a fair queue bounded at 200 and feeds them one at a time from a
 * single daemon writer thread to RequestProcessor.execute. execute runs each request on its own
 * thread, so the writer never waits for a response. Requests queued before start stay in the queue
 * until the writer runs. The queue's monitor is shared: sendPacket and stop call notifyAll on it
 * to wake the writer waiting in nextRequest. NetClientListeners are notified with integer type
 * codes.
 */
package com.wellebex.common.download.update;

import android.content.Context;
import android.util.Log;

import com.wellebex.common.download.update.update.CookieManager;
import com.wellebex.common.download.update.update.NetClientConfig;
import com.wellebex.common.util.GeneralUtil;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 网络请求客户端：请求先放入发送队列，由后台线程依次取出并交给RequestProcessor执行。
 */
public class NetClient {
    private static final String TAG = "NetClient";
    private NetClientConfig config;
    /**
     * Fair mode gives the lock to blocked callers in arrival order; with 200 requests waiting,
     * sendPacket blocks in put until the writer takes one.
     */
    private final ArrayBlockingQueue<Request> queue;
    private Vector<NetClientListener> listeners = new Vector<NetClientListener>();
    private RequestProcessor processor;
    /**
     * Set by stop or by a failure in send and never reset, so once true the writer loop ends and
     * sendPacket drops new requests.
     */
    private boolean done;
    public String host = null;
    public int port = 80;
    public String protocol = "http";

    private Thread resWriterThread;

    private Thread hsmlWriterThread;

    public Context context;
    private CookieManager cm;

    public NetClient(Context c, NetClientConfig config) {
        this.config = config;
        this.queue = new ArrayBlockingQueue<Request>(200, true);
        this.processor = new RequestProcessor(this);
        this.context = c;
        cm = new CookieManager();
        init();
    }

    public NetClientConfig getNetClientConfig() {
        return config;
    }

    public void clearQueue() {
        synchronized (queue) {
            if (queue != null) {
                for (Request req : queue) {
                    req.destory(); // 删除监听器
                }
                queue.clear();
            }
        }
    }

    /**
     * When done is true the request is dropped with no callback; if put is interrupted, the
     * exception is printed and the request is not queued.
     */
    public void sendPacket(Request r) {
        if (!done) {
            try {
                queue.put(r);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }

    // /////////////////////////////////////////////////
    private void init() {

        done = false;

        hsmlWriterThread = new Thread() {
            public void run() {
                send(this);
            }
        };

        hsmlWriterThread.setDaemon(true);
    }

    // /////////////////////////////////////////////////
    private Request nextRequest() {
        // Waits on the queue's monitor while the queue is empty and returns null only once done is
        // set, for example after stop wakes it; an interrupt is printed and the loop goes on.
        Request result = null;
        while (!done) {
            result = (Request) queue.poll();

            if (result != null)
                break;

            try {
                // The queue is checked again under its lock, so an element put between poll and
                // wait is not missed.
                synchronized (queue) {
                    if (!done && queue.isEmpty()) {
                        queue.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // /////////////////////////////////////////////////
    private void send(Thread thisThread) {
        // Loops until done, or until hsmlWriterThread no longer refers to this thread. execute
        // only starts a worker, so each pass takes the next request without waiting for the
        // previous response.
        Request r = null;
        try {
            while (!done && hsmlWriterThread == thisThread) {
                r = nextRequest();
                if (r != null && GeneralUtil.isPrintLog(context)) {
                    Log.v("NetClient", "send req:" + r.getURI().toString());
                }
                if (r != null) {
                    // 执行请求
                    processor.execute((Request) r);
                } // end if
            } // end while
            // 线程完毕，清除命令队列
            queue.clear();
        } catch (Exception e) { // catch网络异常对象
            e.printStackTrace(); // 打印异常信息
            // Any exception, for example from processor.execute once shutdown has set processor to
            // null, is reported to the last taken request as "Timeout" and sets done, ending the
            // writer for good.
            if (r != null) {
                ((Request) r).notifyErrorListeners("Timeout");
            }

            if (!done)
                done = true;
        }
    }

    // /////////////////////////////////////////////////
    public void start() {
        // Thread.start throws IllegalThreadStateException on a second call, and the thread is
        // built only once, in the constructor.
        hsmlWriterThread.start();
    }

    // /////////////////////////////////////////////////
    public void stop() {
        done = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    // /////////////////////////////////////////////////
    // listeners
    // /////////////////////////////////////////////////
    public void addListener(NetClientListener listener) {
        listeners.add(listener);

    }

    // /////////////////////////////////////////////////
    public void removeListener(NetClientListener listener) {
        listeners.remove(listener);
    }

    // /////////////////////////////////////////////////
    public void notifyListeners(int type) {
        // Listeners run on the caller's thread; adding or removing one inside onChanged makes this
        // for-each iterator throw ConcurrentModificationException.
        for (NetClientListener listener : listeners) {
            listener.onChanged(type);
        }
    }

    // /////////////////////////////////////////////////
    public void notifyListeners(int type, Object data) {
        for (NetClientListener listener : listeners) {
            listener.onChanged(type, data);
        }
    }

    // /////////////////////////////////////////////////
    public void shutdown() {
        processor.shutdown();
        processor = null;
    }
}
