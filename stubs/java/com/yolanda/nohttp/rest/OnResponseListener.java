package com.yolanda.nohttp.rest;

/**
 * Called on the main thread; onFailed only when no HTTP answer arrived.
 */
public interface OnResponseListener<T> {
    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);
}
