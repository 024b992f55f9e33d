package com.brivatia.nohttp.listener;

import e7.c_2;
import e7.d_2;
import e7.h_2;

public class HttpResponseListener<T> implements c_2<T> {

    private HttpListener<T> callback;

    /**
     * The request and debug flag are accepted but not stored; only the callback is kept.
     */
    public HttpResponseListener(d_2<?> request, HttpListener<T> callback, boolean debug) {
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {
    }

    /**
     * Please call back {@link HttpListener#onSucceed(int, h_2)}.
     */
    @Override
    public void onSucceed(int what, h_2<T> response) {
        // With a null callback, success and failure are dropped without notice.
        if (callback != null)
            callback.onSucceed(what, response);
    }

    /**
     * Please call back {@link HttpListener#onFailed(int, h_2)} .
     */
    @Override
    public void onFailed(int what, h_2<T> response) {
        if (callback != null)
            callback.onFailed(what, response);
    }

    @Override
    public void onFinish(int what) {
    }

}
