/*
 * NoHttp response callbacks, each given the request's what value and the response.
 */
package com.brivatia.peanuthull.nohttp;

import com.yolanda.nohttp.rest.Response;

public interface HttpListener<T> {
    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);
}
