/*
 * Checked exception carrying a status code and a message. The message is also passed to Exception
 * through super, so getMessage and getErrorMsg return the same text.
 */
package com.brivatia.peanuthull.throwable;

/**
 * An HTTP answer that counts as an error: the status code (or NoHttpRequestUtils'
 * NORMAL_HTTP_ERROR_CODE when none arrived) and the response body or exception message.
 */
public class ApiException extends Exception {
    private final int errorCode;
    private final String errorMsg;

    public ApiException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
