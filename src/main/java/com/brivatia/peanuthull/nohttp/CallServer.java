/*
 * Lazily created process-wide holders. getRequestInstance builds one CallServer, whose request
 * queue is created along with it, and getDownloadInstance builds one DownloadQueue on its own.
 * Both getters are synchronized, so concurrent first calls still create only one instance each.
 */
package com.brivatia.peanuthull.nohttp;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;
import com.yolanda.nohttp.rest.Response;

/**
 * The app's one NoHttp request queue (behind add) and one download queue.
 */
public class CallServer {
    private static CallServer requestInstance;
    private static DownloadQueue downloadInstance;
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
     * Queues the request; the listener hears on the main thread. canCancel is kept for the
     * callers' signature: nothing cancels these requests.
     */
    public <T> void add(int what, Request<T> request, HttpListener<T> listener, boolean canCancel) {
        // Wraps the HttpListener in a NoHttp OnResponseListener that forwards success and failure
        // with the same what, so callers never implement NoHttp's listener themselves.
        requestQueue.add(what, request, new OnResponseListener<T>() {
            @Override
            public void onSucceed(int what, Response<T> response) {
                listener.onSucceed(what, response);
            }

            @Override
            public void onFailed(int what, Response<T> response) {
                listener.onFailed(what, response);
            }
        });
    }
}
