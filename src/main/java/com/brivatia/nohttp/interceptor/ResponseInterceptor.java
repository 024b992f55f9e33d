package com.brivatia.nohttp.interceptor;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.bean.ResponseInterceptorResult;

import com.yanzhenjie.nohttp.rest.Response;

/**
 * @Description 链接拦截器
 */
public interface ResponseInterceptor {
    <T> ResponseInterceptorResult intercept(RequestBean<T> requestBean, Response<String> cResponse);
}
