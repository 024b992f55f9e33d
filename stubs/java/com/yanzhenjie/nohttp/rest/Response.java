package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

/**
 * Succeeded means an HTTP answer arrived, whatever its status; a failed one carries the exception
 * and no headers.
 */
public class Response<T> {
    private final Request<T> request;
    private final T result;
    private final Headers headers;
    private final Exception exception;

    Response(Request<T> request, T result, Headers headers, Exception exception) {
        this.request = request;
        this.result = result;
        this.headers = headers;
        this.exception = exception;
    }

    public Request<T> request() {
        return request;
    }

    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    public boolean isSucceed() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
