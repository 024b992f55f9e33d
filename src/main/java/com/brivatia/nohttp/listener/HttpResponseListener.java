/*
 * Adapts NoHttp's OnResponseListener to the narrower HttpListener, passing only the success and
 * failure callbacks through with their what value and response unchanged; start and finish events
 * are dropped.
 */
package com.brivatia.nohttp.listener;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

public class HttpResponseListener<T> implements OnResponseListener<T> {

    private HttpListener<T> callback;

    public HttpResponseListener(Request<?> request, HttpListener<T> callback, boolean debug) {
        this.callback = callback;
    }

    @Override
    public void onStart(int what) {
    }

    /**
     * Please call back {@link HttpListener#onSucceed(int, Response)}.
     */
    @Override
    public void onSucceed(int what, Response<T> response) {
        // A null callback is allowed, and the result is then discarded without error.
        if (callback != null)
            callback.onSucceed(what, response);
    }

    /**
     * Please call back {@link HttpListener#onFailed(int, Response)} .
     */
    @Override
    public void onFailed(int what, Response<T> response) {
        if (callback != null)
            callback.onFailed(what, response);
    }

    @Override
    public void onFinish(int what) {
    }

}
