/*
 * Rewrites outgoing request URLs by swapping the fixed host "api.backend.example" for a configured
 * address, held in a lazily created process-wide singleton.
 */
package com.brivatia.peanuthull.interceptor;

import android.text.TextUtils;

import com.brivatia.nohttp.interceptor.PrivatizationInterceptor;
import com.brivatia.peanuthull.utils.UIUtils;

/**
 * 接口代理拦截器：读取重定向的地址，重写请求的URL
 *
 */

public class PrivatizationInterceptorImpl implements PrivatizationInterceptor {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * object.
     */
    private static volatile PrivatizationInterceptorImpl instance;
    private String privatizationUrl;

    private PrivatizationInterceptorImpl() {

    }

    public static PrivatizationInterceptorImpl getInstance() {
        if (instance == null) {
            synchronized (PrivatizationInterceptorImpl.class) {
                if (instance == null) {
                    instance = new PrivatizationInterceptorImpl();
                }
            }
        }
        return instance;
    }

    public void setPrivatizationUrl(String privatizationUrl) {
        this.privatizationUrl = privatizationUrl;
    }

    @Override
    public String privatizationInterceptor(String requestUrl) {
        // A null or empty setting, or one equal to the default host, leaves the URL unchanged.
        if (TextUtils.isEmpty(privatizationUrl) || privatizationUrl.equals("api.backend.example")) {
            return requestUrl;
        }

        // The formatted value overwrites the field, so each later call formats the already
        // formatted value; replace() then swaps every occurrence of the default host.
        privatizationUrl = UIUtils.formatApi(privatizationUrl);

        return requestUrl.replace("api.backend.example", privatizationUrl);
    }
}
