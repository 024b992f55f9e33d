package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Unlike NoHttp's queue, this one needs no start() call, has no cancel methods and runs each added
 * request directly on the executor.
 */
public class RequestQueue {
    private final ExecutorService executor = NoHttp.newExecutor();

    /**
     * Runs the request on a worker thread and hands the answer (an error status's body included)
     * to the listener on the main thread.
     */
    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        executor.execute(() -> {
            Response<T> response;
            try {
                HttpURLConnection connection = request.connect();
                int code = connection.getResponseCode();
                Headers headers = new Headers(code, connection.getHeaderFields());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                response = new Response<>(request, request.parseResponse(body.toByteArray()), headers, null);
            } catch (Exception e) {
                response = new Response<>(request, null, null, e);
            }
            Response<T> result = response;
            NoHttp.postMain(() -> {
                if (result.isSucceed()) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
            });
        });
    }
}
