package com.brivatia.nohttp.interceptor;

import com.brivatia.nohttp.bean.RequestBean;

import io.reactivex.Flowable;

/**
 * @Description 链接拦截器
 */
public interface RequestInterceptor {

    <T> Flowable<T> intercept(RequestBean<T> requestBean);
}
