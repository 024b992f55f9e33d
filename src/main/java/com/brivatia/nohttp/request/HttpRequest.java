package com.brivatia.nohttp.request;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.brivatia.nohttp.CallServer;
import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.bean.ResponseInterceptorResult;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.constant.PostType;
import com.brivatia.nohttp.listener.HttpListener;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.nohttp.utils.TransformUtils;

import e7.d_2;
import e7.h_2;

import h7.a_2;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import x6.b_2;
import x6.j_2;
import x6.q_2;
import x6.w_2;

/**
 * @Description 网络请求
 */

public class HttpRequest extends BaseRequest {
    /**
     * Responses are kept per messageWhat for beans with keepResponse set. The map is created on
     * first save, and getResponseResult removes each entry, so a kept response can be read only
     * once.
     */
    private static HashMap<Integer, h_2<String>> responseResult;

    /**
     * Params Json ，以及JSON TEXT_XML
     *
     * @param request     请求
     * @param requestBean 请求bean
     * @param <T>         BASE_TYPE
     */
    private static <T> void buildParams(d_2<String> request, RequestBean<T> requestBean) {
        // Body precedence: an explicit content type plus a body wins; otherwise the post type
        // picks the call. A body with no post type goes through K, the same call as the JSON case.
        if (!TextUtils.isEmpty(requestBean.getContentType()) && !TextUtils.isEmpty(requestBean.getRequestBody())) {
            request.J(requestBean.getRequestBody(), requestBean.getContentType());
        } else {
            if (requestBean.getPostType() != null && !TextUtils.isEmpty(requestBean.getRequestBody())) {
                if (requestBean.getPostType() == PostType.TEXT_XML) {
                    request.L(requestBean.getRequestBody());
                } else if (requestBean.getPostType() == PostType.JSON) {
                    request.K(requestBean.getRequestBody());
                } else if (requestBean.getPostType() == PostType.TEXT_PLAIN) {
                    request.J(requestBean.getRequestBody(), "text/plain");
                }
            } else if (!TextUtils.isEmpty(requestBean.getRequestBody())) {
                request.K(requestBean.getRequestBody());
            }
        }
        // Params are added after the body in every branch, and this method is also reused for
        // redirects.
        if (requestBean.getParams() != null) {
            ArrayMap<String, String> params;
            params = requestBean.getParams();
            if (params.size() > 0) {
                final Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> map : entries) {
                    request.c(map.getKey(), map.getValue());
                }
            }
        }
    }

    /**
     * 生成请求
     *
     * @param requestBean   请求bean
     * @param requestConfig 请求配置
     * @param <T>           BASE_TYPE
     * @return 请求
     */
    private static <T> d_2<String> buildRequest(RequestBean<T> requestBean, RequestConfig requestConfig) {
        d_2<String> request = q_2.b(BaseRequest.buildUrl(requestBean, requestConfig), TransformUtils.transFormRequestMethod(requestBean.getRequestMethod()));
        request.h0(TransformUtils.transFormRequestCacheMode(requestBean.getCacheMode()));
        // Unless the config allows proxies, the request is pinned to Proxy.NO_PROXY, bypassing any
        // system proxy.
        if (!requestConfig.isSupportProxy()) {
            request.Q(Proxy.NO_PROXY);
        }
        BaseRequest.buildPriority(request, requestBean);
        BaseRequest.buildHeader(request, requestBean, requestConfig);
        BaseRequest.buildTimeOut(request, requestBean);
        request.G(requestBean.getMessageWhat());
        request.S(new w_2() {
            @Override
            public b_2<?> onRedirect(b_2<?> oldRequest, j_2 response) {
                // A redirect gets a fresh request, so headers, params and SSL setup are reapplied
                // from the same bean and config. Priority, timeouts and cache mode are not
                // reapplied here.
                e7.j_2 redirectRequest = new e7.j_2(response.x(), oldRequest.w());
                redirectRequest.Q(oldRequest.t());
                BaseRequest.buildHeader(redirectRequest, requestBean, requestConfig);
                HttpRequest.buildParams(redirectRequest, requestBean);
                BaseRequest.buildSSLFactory(requestBean, redirectRequest, requestConfig);
                return redirectRequest;
            }

            @Override
            public boolean isDisallowedRedirect(j_2 cResponse) {
                // Redirects are never refused.
                return false;
            }

        });
        HttpRequest.buildParams(request, requestBean);
        BaseRequest.buildSSLFactory(requestBean, request, requestConfig);
        return request;
    }

    public static <T> h7.d_2<T> callRequestWithInterceptor(RequestBean<T> bean, RequestConfig config) {
        // Fails fast with IllegalStateException when no config was initialized, before any
        // interceptor runs.
        checkConfig(config);
        // A configured request interceptor takes over the whole call; the real request runs only
        // when the bean opts out or none is set.
        if (!bean.isAbortRequestInterceptor() && config.getInterceptor() != null) {
            return config.getInterceptor().intercept(bean);
        } else {
            return doRealRequest(bean, config);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> h7.d_2<T> doRealRequest(RequestBean<T> bean, RequestConfig config) {
        checkConfig(config);
        return h7.d_2.f(emitter -> {
            int messageWhat = bean.getMessageWhat();
            if (config.isPrintLog()) {
                Log.i(config.getLogTag(), " messageWhat   " + messageWhat + "\n requestUrl     " + buildRequest(bean, config).W()
                        + "\n params:        " + (bean.getParams() != null ? bean.getParams().toString() : "null")
                        + "\n requestBody:   " + bean.getRequestBody()
                        + "\n requestMethod  " + bean.getRequestMethod());
            }
            // An older kept response for the same messageWhat is dropped first, so it cannot be
            // read back as this call's result.
            if (bean.isKeepResponse()) {
                removeResponse(bean.getMessageWhat());
            }
            CallServer.getRequestInstance().add(messageWhat, buildRequest(bean, config), new HttpListener<String>() {
                @Override
                public void onSucceed(int what, h_2<String> response) {
                    // Only callbacks for this call's messageWhat are handled.
                    if (what == messageWhat) {
                        if (response.U()) {
                            if (config.isPrintLog()) {
                                Log.i(config.getLogTag(), " messageWhat      " + messageWhat
                                        + "\n response       " + response.get()
                                        + "\n responseHeader " + response.T().B()
                                        + "\n responseCode   " + (response.T() == null ? 1000 : (response.T().y() + "\n requestHeader  " + response.S().o().B())));
                            }
                            // Once the subscriber has cancelled, the result is discarded without
                            // emitting.
                            if (!emitter.isCancelled()) {
                                j_2 cResponse = response.T();
                                ResponseInterceptorResult responseInterceptorResult = null;
                                if (!bean.isAbortResponseInterceptor() && config.getResponseInterceptor() != null) {
                                    responseInterceptorResult = config.getResponseInterceptor().intercept(bean, response);
                                }
                                // The response interceptor runs before the status check and can
                                // turn any reply into an error through its ApiException.
                                if (responseInterceptorResult != null && responseInterceptorResult.isInterceptor()) {
                                    emitter.onError(responseInterceptorResult.getApiException());
                                } else {
                                    // The status must be in the success range and also differ from
                                    // the bean's handleErrorResponseCode. For example, with 204
                                    // set there, a 204 reply goes to onError.
                                    if (cResponse != null && isSuccessful(cResponse.y()) && !isAcceptError(bean.getHandleErrorResponseCode(), cResponse.y())) {
                                        if (bean.getCls() != null && bean.getConvertFactory() != null) {
                                            try {
                                                // The response is saved before conversion, so it
                                                // stays kept even when convert throws.
                                                if (bean.isKeepResponse()) {
                                                    saveResponse(bean.getMessageWhat(), response);
                                                }
                                                emitter.onNext(bean.getConvertFactory().convert(response.get(), bean.getCls()));
                                                emitter.onComplete();
                                            } catch (Exception e) {
                                                emitter.onError(new ApiException(cResponse.y(), e.getMessage()));
                                            }
                                        } else {
                                            try {
                                                // Without a converter the raw body (or the status code) is emitted as the result
                                                if (!TextUtils.isEmpty(response.get())) {
                                                    emitter.onNext((T) response.get());
                                                } else {
                                                    // An empty body emits the status code as text, for
                                                    // example "204".
                                                    emitter.onNext((T) String.valueOf(cResponse.y()));
                                                }
                                                // Without a converter, the response is saved only
                                                // after onNext has returned.
                                                if (bean.isKeepResponse()) {
                                                    saveResponse(bean.getMessageWhat(), response);
                                                }
                                                emitter.onComplete();
                                            } catch (Exception e) {
                                                emitter.onError(new ApiException(cResponse.y(), e.getMessage()));
                                            }
                                        }
                                    } else {
                                        // A missing status line reports code 1000, with the body
                                        // as the message.
                                        emitter.onError(new ApiException(cResponse != null ? cResponse.y() : 1000, response.get()));
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailed(int what, h_2<String> response) {
                    if (config.isPrintLog()) {
                        Log.i(config.getLogTag(), "  messageWhat          " + messageWhat + " \n response Exception " + response.V() + " \n response fail Message  " + response.get() + " \n responseCode       " + (response.T() == null ? 1000 : response.T().y()));
                    }
                    if (what == messageWhat) {
                        if (!emitter.isCancelled()) {
                            // Failures without a status line also use 1000 as the code.
                            emitter.onError(new ApiException(response.T() != null ? response.T().y() : 1000, response.get(), response.V()));
                        }
                    }
                }
            }, true);
        }, a_2.BUFFER);
    }


    /**
     * A later save for the same messageWhat overwrites the earlier entry.
     */
    private static void saveResponse(int messageWhat, h_2<String> response) {
        if (responseResult == null) {
            responseResult = new HashMap<>();
        }
        responseResult.put(messageWhat, response);
    }

    public static void cancelRequestBySign(int sign) {
        CallServer.getRequestInstance().cancelBySign(sign);
    }

    private static void checkConfig(RequestConfig config) {
        if (config == null) {
            throw new IllegalStateException("config is not initialize");
        }
    }

    /**
     * Reading removes the entry, so a second call for the same messageWhat returns null.
     */
    public static h_2<String> getResponseResult(int messageWhat) {
        return responseResult != null ? responseResult.remove(messageWhat) : null;
    }

    /**
     * @param respCode 需要按错误处理的code
     * @param baseCode 响应的code
     * @return 当code相等时返回true
     */
    private static boolean isAcceptError(int respCode, int baseCode) {
        return baseCode == respCode;
    }

    private static void removeResponse(int messageWhat) {
        if (responseResult != null) {
            responseResult.remove(messageWhat);
        }
    }
}
