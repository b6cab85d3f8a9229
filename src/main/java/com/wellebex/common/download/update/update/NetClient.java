/*
 * Queues requests and runs them one at a time on a daemon worker thread, and passes status codes
 * to registered listeners. sendPacket puts a request on a bounded fair queue and wakes the worker.
 * The worker, started by start(), polls the queue, waits on its monitor when it is empty, and
 * hands each request to the RequestProcessor. stop() or a failure during processing sets done,
 * after which sendPacket ignores new requests and the worker loop ends.
 */
package com.wellebex.common.download.update.update;

import android.content.Context;
import android.util.Log;

import com.wellebex.common.util.GeneralUtil;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class NetClient {
    private final static String TAG = "NetClient";
    public String host = null;
    public int port = 80;
    public String protocol = "http";
    public Context context;

    private NetClientConfig config = null;
    private Thread hsmlWriterThread;
    private Thread resWriterThread;
    private boolean done;

    private final ArrayBlockingQueue<Request> queue;

    private Vector<NetClientListener> listeners = new Vector<NetClientListener>();
    private CookieManager cm = null;
    private RequestProcessor processor;

    public NetClient(Context context, NetClientConfig config) {
        this.config = config;
        // Capacity is 200 with fair ordering: put blocks the sender while 200 requests wait, and
        // blocked senders proceed in arrival order.
        this.queue = new ArrayBlockingQueue<Request>(200, true);
        this.processor = new RequestProcessor(this);
        this.context = context;
        this.cm = new CookieManager();
        init();
    }

    public NetClientConfig getNetClientConfig() {
        return config;
    }

    /***
     * 移除所有请求
     */
    public void clearQueue() {
        // Each waiting request is told to release itself through destory before the queue is
        // emptied. A request the worker has already taken is not touched.
        synchronized (queue) {
            if (queue != null) {
                for (Request req : queue) {
                    req.destory();
                }
                queue.clear();
            }
        }
    }

    public void sendPacket(Request req) {
        if (!done) {
            try {
                queue.put(req);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Notifying under the queue's monitor wakes a worker parked in nextRequest, which
            // waits only after seeing the queue empty while holding the same lock.
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }

    private void init() {
        done = false;// ready

        hsmlWriterThread = new Thread() {
            public void run() {
                send(this);
            }
        };

        hsmlWriterThread.setDaemon(true);
    }

    private Request nextRequest() {
        Request packet = null;
        // Returns null only after done is set, which stop() causes by also waking the waiting
        // worker.
        while (!done && (packet = queue.poll()) == null) {
            try {
                synchronized (queue) {
                    if (!done && queue.isEmpty()) {
                        queue.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return packet;
    }

    private void send(Thread hsmlWriterThread) {
        Request curReq = null;
        try {
            // Comparing against the field keeps the loop running only on the thread created in
            // init.
            while (!done && hsmlWriterThread == this.hsmlWriterThread) {
                curReq = nextRequest();
                if (GeneralUtil.isPrintLog(context) && curReq != null) {
                    Log.v(TAG, "send req:" + curReq.getURI().toString());
                }
                if (curReq != null) {
                    processor.execute(curReq);
                }
            }
            queue.clear();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure ends the worker: the request in flight gets a "Timeout" error and done
            // blocks all later sends.
            if (curReq != null)
                curReq.notifyErrorListeners("Timeout");
            if (!done)
                done = true;
        }
    }


    public void start() {
        hsmlWriterThread.start();
    }

    public void stop() {
        done = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public void addListener(NetClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetClientListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(int code) {
        for (NetClientListener listener : listeners) {
            listener.onChanged(code);
        }
    }

    public void notifyListeners(int code, Object o) {
        for (NetClientListener listener : listeners) {
            listener.onChanged(code, o);
        }
    }

}
