/*
 * Stand-in for NoHttp 1.1.x (com.yanzhenjie.nohttp), which no registry serves. It holds only the
 * members the other build's HTTP library (com.brivatia.nohttp) calls and does real HTTP with
 * HttpURLConnection: requests and downloads run on worker threads, and their callbacks are posted to
 * the main thread, as NoHttp does. Not done here: caching, cookies, retries and priorities (their
 * settings are accepted and kept), and resuming downloads.
 */
package com.yanzhenjie.nohttp;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoHttp {
    private static InitializationConfig config;

    public static void initialize(InitializationConfig config) {
        NoHttp.config = config;
    }

    /** The last config given to initialize (null before). */
    static InitializationConfig getConfig() {
        return config;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }

    public static DownloadRequest createDownloadRequest(String url, RequestMethod method, String fileFolder, String fileName,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, method, fileFolder, fileName, isRange, isDeleteOld);
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    /** Stand-in internals: three daemon worker threads per queue, and posting to the main thread. */
    public static ExecutorService newExecutor() {
        return Executors.newFixedThreadPool(3, runnable -> {
            Thread thread = new Thread(runnable, "NoHttp");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void postMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
