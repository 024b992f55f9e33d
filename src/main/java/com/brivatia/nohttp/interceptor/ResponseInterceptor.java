package com.brivatia.nohttp.interceptor;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.bean.ResponseInterceptorResult;

import e7.h_2;

/**
 * @Description 链接拦截器
 */
public interface ResponseInterceptor {
    <T> ResponseInterceptorResult intercept(RequestBean<T> requestBean, h_2<String> cResponse);
}
