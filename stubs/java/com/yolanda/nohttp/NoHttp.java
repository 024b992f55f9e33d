/*
 * Stand-in for NoHttp 1.0.x (com.yolanda.nohttp), which no registry serves. It holds only the members
 * this app calls and does real HTTP with HttpURLConnection: requests and downloads run on worker
 * threads and their callbacks are posted to the main thread, as NoHttp does.
 */
package com.yolanda.nohttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;
import com.yolanda.nohttp.rest.StringRequest;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoHttp {
    private static Context context;
    static int connectTimeout = 10 * 1000;
    static int readTimeout = 10 * 1000;

    public static void initialize(Context context) {
        NoHttp.context = context;
        // NoHttp keeps the cookies servers set and sends them back
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setDefaultConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public static void setDefaultReadTimeout(int millis) {
        readTimeout = millis;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }

    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isRange, isDeleteOld);
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    /** Three daemon worker threads per queue. */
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
