/*
 * Builds NoHttp string requests from a RequestBean and RequestConfig and wraps each one in an
 * RxJava Flowable that emits one result and completes, or ends with an ApiException.
 * callRequestWithInterceptor lets a configured RequestInterceptor take over; otherwise
 * doRealRequest queues the request through CallServer under the bean's messageWhat. That value
 * also serves as the cancel sign and as the filter for callbacks. A successful reply passes
 * through the optional ResponseInterceptor, a status check and the bean's converter. When the bean
 * asks to keep responses, the raw response is held in a static map keyed by messageWhat until
 * getResponseResult takes it out.
 */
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

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RedirectHandler;

/**
 * @Description 网络请求
 */

public class HttpRequest extends BaseRequest {
    /**
     * Shared by all calls and created lazily; because it is keyed by messageWhat, a later request
     * with the same messageWhat overwrites or clears an earlier stored response.
     */
    private static HashMap<Integer, Response<String>> responseResult;

    /**
     * Params Json ，以及JSON TEXT_XML
     *
     * @param request     请求
     * @param requestBean 请求bean
     * @param <T>         BASE_TYPE
     */
    private static <T> void buildParams(Request<String> request, RequestBean<T> requestBean) {
        // Body precedence: an explicit content type plus a body wins; otherwise the post type
        // picks the call. A body with no post type goes as JSON.
        if (!TextUtils.isEmpty(requestBean.getContentType()) && !TextUtils.isEmpty(requestBean.getRequestBody())) {
            request.setDefineRequestBody(requestBean.getRequestBody(), requestBean.getContentType());
        } else {
            if (requestBean.getPostType() != null && !TextUtils.isEmpty(requestBean.getRequestBody())) {
                if (requestBean.getPostType() == PostType.TEXT_XML) {
                    request.setDefineRequestBodyForXML(requestBean.getRequestBody());
                } else if (requestBean.getPostType() == PostType.JSON) {
                    request.setDefineRequestBodyForJson(requestBean.getRequestBody());
                } else if (requestBean.getPostType() == PostType.TEXT_PLAIN) {
                    request.setDefineRequestBody(requestBean.getRequestBody(), "text/plain");
                }
            } else if (!TextUtils.isEmpty(requestBean.getRequestBody())) {
                request.setDefineRequestBodyForJson(requestBean.getRequestBody());
            }
        }
        // Params are added on top of any body set above, not instead of it.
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
     * 生成请求
     *
     * @param requestBean   请求bean
     * @param requestConfig 请求配置
     * @param <T>           BASE_TYPE
     * @return 请求
     */
    private static <T> Request<String> buildRequest(RequestBean<T> requestBean, RequestConfig requestConfig) {
        // The URL passes through buildUrl, so privatization rewriting applies to this first
        // request; redirect targets below use the Location header exactly as given.
        Request<String> request = NoHttp.createStringRequest(BaseRequest.buildUrl(requestBean, requestConfig), TransformUtils.transFormRequestMethod(requestBean.getRequestMethod()));
        request.setCacheMode(TransformUtils.transFormRequestCacheMode(requestBean.getCacheMode()));
        // When the config does not support proxies, NO_PROXY forces a direct connection instead of
        // the system proxy.
        if (!requestConfig.isSupportProxy()) {
            request.setProxy(Proxy.NO_PROXY);
        }
        BaseRequest.buildPriority(request, requestBean);
        BaseRequest.buildHeader(request, requestBean, requestConfig);
        BaseRequest.buildTimeOut(request, requestBean);
        // messageWhat doubles as the cancel sign, so cancelRequestBySign called with the same
        // value cancels this request.
        request.setCancelSign(requestBean.getMessageWhat());
        request.setRedirectHandler(new RedirectHandler() {
            @Override
            public BasicRequest<?> onRedirect(BasicRequest<?> oldRequest, Headers responseHeaders) {
                // A redirect gets a fresh request, so headers, params, timeouts and SSL setup are
                // reapplied from the same bean and config; Authorization only on the same host.
                // Priority and cache mode are not reapplied here.
                StringRequest redirectRequest = new StringRequest(responseHeaders.getLocation(), oldRequest.getRequestMethod());
                // The redirect keeps the original request's proxy, so a NO_PROXY choice carries
                // over.
                redirectRequest.setProxy(oldRequest.getProxy());
                BaseRequest.buildHeader(redirectRequest, requestBean, requestConfig);
                // This has to run after buildHeader, which may have put Authorization back from
                // the config or the bean.
                BaseRequest.removeAuthOffHost(redirectRequest, oldRequest);
                HttpRequest.buildParams(redirectRequest, requestBean);
                BaseRequest.buildTimeOut(redirectRequest, requestBean);
                BaseRequest.buildSSLFactory(requestBean, redirectRequest, requestConfig);
                return redirectRequest;
            }

            @Override
            public boolean isDisallowedRedirect(Headers responseHeaders) {
                // This handler never refuses a redirect.
                return false;
            }

        });
        // The same params and SSL helpers are reused by the redirect handler above, so both
        // requests get matching bodies and SSL setup.
        HttpRequest.buildParams(request, requestBean);
        BaseRequest.buildSSLFactory(requestBean, request, requestConfig);
        return request;
    }

    /**
     * The interceptor receives the bean only when the bean does not opt out and a
     * RequestInterceptor is configured; its returned Flowable is used as is, and doRealRequest is
     * not called here in that case.
     */
    public static <T> Flowable<T> callRequestWithInterceptor(RequestBean<T> bean, RequestConfig config) {
        checkConfig(config);
        if (!bean.isAbortRequestInterceptor() && config.getInterceptor() != null) {
            return config.getInterceptor().intercept(bean);
        } else {
            return doRealRequest(bean, config);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Flowable<T> doRealRequest(RequestBean<T> bean, RequestConfig config) {
        checkConfig(config);
        // The request is queued only when the Flowable is subscribed; BUFFER holds emitted items
        // until the subscriber requests them.
        return Flowable.create(emitter -> {
            int messageWhat = bean.getMessageWhat();
            if (config.isPrintLog()) {
                // The logged URL comes from a request built only for this log line, so it shows
                // the URL after buildUrl rewriting.
                Log.i(config.getLogTag(), " messageWhat   " + messageWhat + "\n requestUrl     " + buildRequest(bean, config).url()
                        + "\n params:        " + (bean.getParams() != null ? bean.getParams().toString() : "null")
                        + "\n requestBody:   " + bean.getRequestBody()
                        + "\n requestMethod  " + bean.getRequestMethod());
            }
            // A response stored earlier under the same messageWhat is cleared before sending, so
            // it is not mistaken for this call's response.
            if (bean.isKeepResponse()) {
                removeResponse(bean.getMessageWhat());
            }
            // The request is queued under messageWhat; the checks below ignore callbacks carrying
            // any other what value.
            CallServer.getRequestInstance().add(messageWhat, buildRequest(bean, config), new HttpListener<String>() {
                @Override
                public void onSucceed(int what, Response<String> response) {
                    if (what == messageWhat) {
                        if (response.isSucceed()) {
                            if (config.isPrintLog()) {
                                Log.i(config.getLogTag(), " messageWhat      " + messageWhat
                                        + "\n response       " + response.get()
                                        + "\n responseHeader " + (response.getHeaders() == null ? null : response.getHeaders().toJSONString())
                                        + "\n responseCode   " + (response.getHeaders() == null ? 1000 : (response.getHeaders().getResponseCode() + "\n requestHeader  " + response.request().getHeaders().toJSONString())));
                            }
                            // A cancelled subscriber receives nothing, and no response is stored.
                            if (!emitter.isCancelled()) {
                                Headers responseHeaders = response.getHeaders();
                                ResponseInterceptorResult responseInterceptorResult = null;
                                // The response interceptor runs before the status check, so it can
                                // turn even a 2xx reply into an error by returning a result with
                                // isInterceptor set.
                                if (!bean.isAbortResponseInterceptor() && config.getResponseInterceptor() != null) {
                                    responseInterceptorResult = config.getResponseInterceptor().intercept(bean, response);
                                }
                                if (responseInterceptorResult != null && responseInterceptorResult.isInterceptor()) {
                                    emitter.onError(responseInterceptorResult.getApiException());
                                } else {
                                    // Success needs headers, a 2xx or 304 code, and a code
                                    // different from the bean's handleErrorResponseCode; for
                                    // example, with that value set to 204, a 204 reply goes to
                                    // onError as an ApiException carrying the body.
                                    if (responseHeaders != null && isSuccessful(responseHeaders.getResponseCode()) && !isAcceptError(bean.getHandleErrorResponseCode(), responseHeaders.getResponseCode())) {
                                        if (bean.getCls() != null && bean.getConvertFactory() != null) {
                                            try {
                                                // In this branch the response is stored before
                                                // conversion, so it stays available even when
                                                // convert throws.
                                                if (bean.isKeepResponse()) {
                                                    saveResponse(bean.getMessageWhat(), response);
                                                }
                                                emitter.onNext(bean.getConvertFactory().convert(response.get(), bean.getCls()));
                                                emitter.onComplete();
                                            } catch (Exception e) {
                                                // A conversion failure becomes an ApiException
                                                // carrying the HTTP code and the exception message.
                                                emitter.onError(new ApiException(responseHeaders.getResponseCode(), e.getMessage()));
                                            }
                                        } else {
                                            try {
                                                // Without a converter the raw body (or the status code) is emitted as the result
                                                if (!TextUtils.isEmpty(response.get())) {
                                                    emitter.onNext((T) response.get());
                                                } else {
                                                    // An empty body emits the status code as text, for
                                                    // example "204"; the unchecked cast means T is
                                                    // expected to be String in this branch.
                                                    emitter.onNext((T) String.valueOf(responseHeaders.getResponseCode()));
                                                }
                                                // Here the response is stored after emitting, unlike
                                                // in the converter branch.
                                                if (bean.isKeepResponse()) {
                                                    saveResponse(bean.getMessageWhat(), response);
                                                }
                                                emitter.onComplete();
                                            } catch (Exception e) {
                                                emitter.onError(new ApiException(responseHeaders.getResponseCode(), e.getMessage()));
                                            }
                                        }
                                    } else {
                                        // ApiException receives the status code, or 1000 when
                                        // headers are missing, together with the body.
                                        emitter.onError(new ApiException(responseHeaders != null ? responseHeaders.getResponseCode() : 1000, response.get()));
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // Logging happens before the what filter, so failures for other what values
                    // are logged as well.
                    if (config.isPrintLog()) {
                        Log.i(config.getLogTag(), "  messageWhat          " + messageWhat + " \n response Exception " + response.getException() + " \n response fail Message  " + response.get() + " \n responseCode       " + (response.getHeaders() == null ? 1000 : response.getHeaders().getResponseCode()));
                    }
                    if (what == messageWhat) {
                        if (!emitter.isCancelled()) {
                            // The underlying exception is passed along with the code and the body.
                            emitter.onError(new ApiException(response.getHeaders() != null ? response.getHeaders().getResponseCode() : 1000, response.get(), response.getException()));
                        }
                    }
                }
            }, true);
        }, BackpressureStrategy.BUFFER);
    }


    private static void saveResponse(int messageWhat, Response<String> response) {
        if (responseResult == null) {
            responseResult = new HashMap<>();
        }
        responseResult.put(messageWhat, response);
    }

    public static void cancelRequestBySign(int sign) {
        CallServer.getRequestInstance().cancelBySign(sign);
    }

    /**
     * A null config, for example before HttpRequestUtils.initialize has run, fails at once with
     * IllegalStateException.
     */
    private static void checkConfig(RequestConfig config) {
        if (config == null) {
            throw new IllegalStateException("config is not initialize");
        }
    }

    public static Response<String> getResponseResult(int messageWhat) {
        // Reading removes the entry, so each stored response can be fetched only once; the result
        // is null when nothing was saved.
        return responseResult != null ? responseResult.remove(messageWhat) : null;
    }

    /**
     * @param respCode 需要按错误处理的code
     * @param baseCode 响应的code
     * @return 当code相等时返回true
     */
    private static boolean isAcceptError(int respCode, int baseCode) {
        // Only an exact match counts, so a value that no real status uses, such as 0, turns no
        // reply into an error.
        return baseCode == respCode;
    }

    private static void removeResponse(int messageWhat) {
        if (responseResult != null) {
            responseResult.remove(messageWhat);
        }
    }
}
