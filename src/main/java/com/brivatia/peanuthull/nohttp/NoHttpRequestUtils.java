/*
 * Sends NoHttp requests as RxJava Flowables through HttpRequestUtils. One path can first add a
 * bearer token taken from RefreshTokenUtils.
 */
package com.brivatia.peanuthull.nohttp;

import android.text.TextUtils;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;

import io.reactivex.Flowable;

public class NoHttpRequestUtils {

    public static <T> Flowable<T> callRealRequest(RequestBean<T> requestBean) {
        return HttpRequestUtils.doRealRequest(handRealRequest(requestBean));
    }

    public static <T> Flowable<T> callRealRequestWithHeader(RequestBean<T> requestBean) {
        return callRealRequest(handleRequestWithHeader(requestBean));
    }

    public static <T> Flowable<T> callRequestWithHeaderInterceptor(RequestBean<T> requestBean) {
        // Passes the bean on unchanged. This path adds no Authorization header and sets no abort
        // flag.
        return HttpRequestUtils.callRequestWithInterceptor(requestBean);
    }

    public static <T> RequestBean<T> handRealRequest(RequestBean<T> requestBean) {
        // Sets isAbortResponseInterceptor(true) on the bean and returns it for chaining.
        return requestBean.isAbortResponseInterceptor(true);
    }

    private static <T> RequestBean<T> handleRequestWithHeader(RequestBean<T> requestBean) {
        // When the token is empty or null, no Authorization header is added. Otherwise the header
        // reads "Bearer " followed by the token.
        if (!TextUtils.isEmpty(RefreshTokenUtils.getInstance().getAccessToken()))
            requestBean.header("Authorization", "Bearer " + RefreshTokenUtils.getInstance().getAccessToken());
        return requestBean;
    }

}
