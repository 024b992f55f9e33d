/*
 * Success here also carries an int code, and the code-less success callback defaults to a no-op.
 */
package com.brivatia.peanuthull.nohttp;

public interface OnHttpResponseListener extends OnHttpResultListener {

    void onSuccessResult(String json, int code);

    @Override
    default void onSucceedResult(String json) {
    }
}
