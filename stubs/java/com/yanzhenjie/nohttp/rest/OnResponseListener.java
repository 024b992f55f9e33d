package com.yanzhenjie.nohttp.rest;

/**
 * Called on the main thread: onStart, then onSucceed (an HTTP answer, whatever its status) or
 * onFailed (no answer), then onFinish. A canceled request gets only onStart and onFinish.
 */
public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
