package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

/**
 * A request whose response body is parsed into T.
 */
public abstract class Request<T> extends BasicRequest<Request> {
    private CacheMode cacheMode = CacheMode.DEFAULT;

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public abstract T parseResponse(byte[] body);
}
