/*
 * Callbacks for an HTTP call: success with JSON text, or an ApiException.
 */
package com.brivatia.peanuthull.nohttp;

import com.brivatia.peanuthull.throwable.ApiException;

public interface OnHttpResultListener {
    void onSucceedResult(String json);

    void onFailResult(ApiException apiException);
}
