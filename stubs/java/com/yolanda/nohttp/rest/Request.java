package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.IBasicRequest;
import com.yolanda.nohttp.RequestMethod;

/**
 * A request whose response body is parsed into T.
 */
public abstract class Request<T> extends IBasicRequest {
    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    public abstract T parseResponse(byte[] body);
}
