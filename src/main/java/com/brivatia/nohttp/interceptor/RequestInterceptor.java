package com.brivatia.nohttp.interceptor;

import com.brivatia.nohttp.bean.RequestBean;

import h7.d_2;

/**
 * @Description 链接拦截器
 */
public interface RequestInterceptor {

    <T> d_2<T> intercept(RequestBean<T> requestBean);
}
