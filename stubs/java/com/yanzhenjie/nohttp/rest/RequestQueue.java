package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class RequestQueue {
    private final ExecutorService executor = NoHttp.newExecutor();
    private final Set<Request<?>> unfinished = ConcurrentHashMap.newKeySet();

    /**
     * Runs the request on a worker thread and hands the answer (an error status's body included)
     * to the listener on the main thread, unless the request was canceled meanwhile.
     */
    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        unfinished.add(request);
        executor.execute(() -> {
            NoHttp.postMain(() -> listener.onStart(what));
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
                unfinished.remove(request);
                if (!request.isCanceled()) {
                    if (result.isSucceed()) {
                        listener.onSucceed(what, result);
                    } else {
                        listener.onFailed(what, result);
                    }
                }
                listener.onFinish(what);
            });
        });
    }

    /** Cancels the queued or running requests whose cancel sign equals the given one. */
    public void cancelBySign(Object sign) {
        for (Request<?> request : unfinished) {
            if (sign != null && sign.equals(request.getCancelSign())) {
                request.cancel();
            }
        }
    }
}
