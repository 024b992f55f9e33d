/*
 * Static helpers that copy settings from a request bean and the global RequestConfig onto a NoHttp
 * BasicRequest. They cover headers, form params, the SSL socket factory and hostname verifier,
 * timeouts, the final URL and priority, plus a status-code success check. They hold no state.
 * HttpRequest applies them when it builds a request and applies most of them again to each
 * redirect request.
 */
package com.brivatia.nohttp.request;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.brivatia.nohttp.bean.BaseRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.utils.TransformUtils;

import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import com.yanzhenjie.nohttp.BasicRequest;

/**
 * @Description Header buildParams Request相关   SSL    超时请求    链接重定向时添加额外的参数
 */
public class BaseRequest {
    /**
     * @param request       请求
     * @param requestBean   请求bean
     * @param requestConfig 请求配置
     * @param <T>           BASE_TYPE
     */
    public static <T> void buildHeader(BasicRequest<?> request, BaseRequestBean requestBean, RequestConfig requestConfig) {
        // A null or empty user agent is skipped, so setUserAgent is only called with a real value.
        String userAgent = requestConfig.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            request.setUserAgent(userAgent);
        }
        // Global headers from the config are added first; a null or empty map is skipped.
        if (requestConfig.getHeaders() != null && requestConfig.getHeaders().size() > 0) {
            Map<String, String> headers = requestConfig.getHeaders();
            for (Map.Entry<String, String> map : headers.entrySet()) {
                request.addHeader(map.getKey(), map.getValue());
            }
        }
        request.remove("Accept-Encoding");
        // Per-request headers use setHeader, so they replace a same-named global header rather
        // than adding a second value; for example, an Authorization from the config and one from
        // the bean leave only the bean's.
        if (requestBean.getHeader() != null && requestBean.getHeader().size() > 0) {
            Map<String, String> cHeaders = requestBean.getHeader();
            for (Map.Entry<String, String> cMap : cHeaders.entrySet()) {
                request.setHeader(cMap.getKey(), cMap.getValue());
            }
        }
        // Removals run last, so a name listed here is stripped even when it came from the config
        // or from the bean's own header map.
        if (requestBean.getRemoveHeaders() != null && requestBean.getRemoveHeaders().size() > 0) {
            for (String name : requestBean.getRemoveHeaders()) {
                request.removeHeader(name);
            }
        }
    }

    /**
     * 重定向到其他协议、主机或端口时,不带 Authorization
     */
    public static void removeAuthOffHost(BasicRequest<?> redirectRequest, BasicRequest<?> oldRequest) {
        Uri from = Uri.parse(oldRequest.url());
        Uri to = Uri.parse(redirectRequest.url());
        if (!TextUtils.equals(from.getScheme(), to.getScheme()) || !TextUtils.equals(from.getHost(), to.getHost()) || from.getPort() != to.getPort()) {
            redirectRequest.removeHeader("Authorization");
        }
    }

    /**
     * @param requestBean 请求bean
     * @param request     请求
     */
    public static void buildParams(BasicRequest<?> request, BaseRequestBean requestBean) {
        // Each bean param is added as a request param; a null or empty map adds nothing.
        if (requestBean.getParams() != null) {
            ArrayMap<String, String> params;
            params = requestBean.getParams();
            if (params.size() > 0) {
                final Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> map : entries) {
                    request.add(map.getKey(), map.getValue());
                }
            }
        }
    }

    /**
     * 绑定SSLSocketFactory
     *
     * @param cBaseRequestBean 请求Bean
     * @param request          请求
     * @param requestConfig    请求配置
     * @param <T>              BASE_TYPE
     */
    public static <T> void buildSSLFactory(BaseRequestBean cBaseRequestBean, BasicRequest<?> request, RequestConfig requestConfig) {
        //单独设置
        if (cBaseRequestBean != null && cBaseRequestBean.getSslSocketFactory() != null) {
            // A per-request socket factory overrides the global setup completely, so the global
            // hostname verifier is not applied here even when the bean has no verifier of its own.
            request.setSSLSocketFactory(cBaseRequestBean.getSslSocketFactory());
            if (cBaseRequestBean.getHostnameVerifier() != null) {
                request.setHostnameVerifier(cBaseRequestBean.getHostnameVerifier());
            }
        } else {
            //全局设置
            SSLContext sslContext = requestConfig.getSslContext();
            // In the global branch, the SSL factory and the hostname verifier are each applied on
            // their own when present.
            if (sslContext != null) {
                request.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            HostnameVerifier hostnameVerifier = requestConfig.getHostnameVerifier();
            if (hostnameVerifier != null) {
                request.setHostnameVerifier(hostnameVerifier);
            }
        }
    }

    /**
     * 设置请求超时  读取超时
     *
     * @param requestBean 请求bean
     * @param cRequest    请求
     */
    public static void buildTimeOut(BasicRequest<?> cRequest, BaseRequestBean requestBean) {
        // Only positive values are applied; zero or a negative value leaves the request's existing
        // timeout untouched.
        if (requestBean.getConnectTimeOut() > 0) {
            cRequest.setConnectTimeout(requestBean.getConnectTimeOut());
        }
        if (requestBean.getReadTimeOut() > 0) {
            cRequest.setReadTimeout(requestBean.getReadTimeOut());
        }
    }

    /**
     * @param requestBean   请求bean
     * @param requestConfig 请求配置
     * @return 返回URL
     */
    public static String buildUrl(BaseRequestBean requestBean, RequestConfig requestConfig) {
        String requestUrl = requestBean.getRequestUrl();
        // The config's privatization interceptor rewrites the URL unless the bean opts out through
        // isAbortPrivatization or no interceptor is configured; in either of those cases the bean
        // URL is returned unchanged.
        return requestBean.isAbortPrivatization() || requestConfig.getPrivatizationInterceptor() == null ? requestUrl : requestConfig.getPrivatizationInterceptor().privatizationInterceptor(requestUrl);
    }

    /**
     * 设置优先级
     *
     * @param request          请求
     * @param cBaseRequestBean 请求bean
     */
    public static void buildPriority(BasicRequest<?> request, BaseRequestBean cBaseRequestBean) {
        // TransformUtils maps the bean's priority to the library's priority type.
        request.setPriority(TransformUtils.transFormRequestPriority(cBaseRequestBean.getPriority()));
    }

    /**
     * Any 2xx and 304 count as success; for example, 204 and 304 pass, while 301 and 404 do not.
     */
    public static boolean isSuccessful(int code) {
        return (code >= 200 && code < 300) || code == 304;
    }
}
