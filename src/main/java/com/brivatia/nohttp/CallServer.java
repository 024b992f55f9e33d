/*
 * Lazily created app-wide queues: the instance from getRequestInstance wraps one NoHttp request
 * queue, and getDownloadInstance returns one download queue. Both getters are synchronized, so
 * concurrent first calls still create only one of each.
 */
package com.brivatia.nohttp;

import com.brivatia.nohttp.listener.HttpListener;
import com.brivatia.nohttp.listener.HttpResponseListener;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

/**
 * The library's one request queue (behind add and cancelBySign) and one download queue.
 */
public class CallServer {
    private static CallServer requestInstance;
    private static DownloadQueue downloadInstance;
    /**
     * Created along with the instance, so no request queue exists before the first
     * getRequestInstance.
     */
    private final RequestQueue requestQueue = NoHttp.newRequestQueue();

    private CallServer() {
    }

    public static synchronized CallServer getRequestInstance() {
        if (requestInstance == null) {
            requestInstance = new CallServer();
        }
        return requestInstance;
    }

    public static synchronized DownloadQueue getDownloadInstance() {
        if (downloadInstance == null) {
            downloadInstance = NoHttp.newDownloadQueue();
        }
        return downloadInstance;
    }

    /**
     * Queues the request; the listener hears on the main thread.
     */
    public <T> void add(int what, Request<T> request, HttpListener<T> listener, boolean debug) {
        // Every listener is wrapped with its request and the debug flag; what is passed to the
        // queue with the request.
        requestQueue.add(what, request, new HttpResponseListener<>(request, listener, debug));
    }

    /**
     * Cancels the requests whose cancel sign (their messageWhat) equals sign: they answer nothing.
     */
    public void cancelBySign(Object sign) {
        requestQueue.cancelBySign(sign);
    }
}
