/*
 * Immutable pair returned by a response interceptor, with both fields fixed at construction. When
 * interceptor is false, apiException may be null, since nothing here requires one.
 */
package com.brivatia.nohttp.bean;

import com.brivatia.nohttp.throwable.ApiException;

/**
 * A response interceptor's verdict: when interceptor is set, the request ends with apiException.
 */
public class ResponseInterceptorResult {
    private final boolean interceptor;
    private final ApiException apiException;

    public ResponseInterceptorResult(boolean interceptor, ApiException apiException) {
        this.interceptor = interceptor;
        this.apiException = apiException;
    }

    public boolean isInterceptor() {
        return interceptor;
    }

    public ApiException getApiException() {
        return apiException;
    }
}
