package com.brivatia.nohttp.listener;

import com.yanzhenjie.nohttp.rest.Response;

/**
 * 网络请求回调接口
 */
public interface HttpListener<T> {

    /**
     * 回调方法：请求成功的时候走这里。
     *
     * @param what     标记请求的what。
     * @param response 成功的数据。
     */
    void onSucceed(int what, Response<T> response);

    /**
     * 回调方法：请求失败的时候走这里。
     *
     * @param what     标记请求的what。
     * @param response 请求失败的数据，失败的信息在：response.getException();
     */
    void onFailed(int what, Response<T> response);
}
