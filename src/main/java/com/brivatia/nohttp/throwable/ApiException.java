/*
 * Both constructors pass the code and message to the parent; the second also attaches the cause
 * through initCause, so getCause returns it.
 */
package com.brivatia.nohttp.throwable;

/**
 * The library's error: the app's ApiException (so the app's token and error handling know it),
 * with the exception that caused it when there was one.
 */
public class ApiException extends com.brivatia.peanuthull.throwable.ApiException {
    public ApiException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public ApiException(int errorCode, String errorMsg, Throwable cause) {
        super(errorCode, errorMsg);
        initCause(cause);
    }
}
