/*
 * Builds NoHttp string requests from a RequestBean and runs them either as an RxJava Flowable or
 * through a callback listener. callRequest wraps the real call in a single token-refresh retry
 * when the bean asks for it and a refresh token exists. doRealCall queues the request on
 * CallServer and turns the HTTP response into onNext/onComplete or an ApiException. getRequest
 * sets the URL, method, headers, body and SSL settings, and follows redirects by building a fresh
 * request. Static state is the activity given to the global error handler and the DEBUG flag that
 * gates logging; setMainContext must run before callRequest builds its chain, because the activity
 * is read at that moment.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.nohttp.CallServer;
import com.brivatia.peanuthull.nohttp.HttpListener;
import com.brivatia.peanuthull.nohttp.OnHttpResponseListener;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.nohttp.PostType;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.brivatia.peanuthull.rxjava.RxUtils;
import com.brivatia.peanuthull.throwable.ApiException;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.IBasicRequest;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RedirectHandler;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.StringRequest;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.functions.Function;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.reactivestreams.Publisher;

public class NoHttpRequestUtils {
    private final static String TAG = NoHttpRequestUtils.class.getSimpleName();
    /**
     * Shared by every call and read when callRequest composes RxUtils.handleGlobalError; it stays
     * null until setMainContext is called.
     */
    private static BaseActivity mainActivity;
    /**
     * Used as the ApiException code whenever a response has no headers. It falls outside 200–299,
     * so isSuccessful rejects it.
     */
    public static final int NORMAL_HTTP_ERROR_CODE = 1000;
    private static final String HEAD_VALUE_ACCEPT_TEXT_PLAIN = "text/plain";
    /**
     * On by default, so URLs, params, request bodies and response headers are logged until
     * setDebug(false) is called.
     */
    private static boolean DEBUG = true;

    public static void setMainContext(BaseActivity baseActivity) {
        NoHttpRequestUtils.mainActivity = baseActivity;
    }

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * 判断是否要进行刷新token请求
     *
     * @param bean 任务bean
     */
    public static <T> Flowable<T> callRequest(final RequestBean<T> bean) {
        // The refresh path is taken only if the bean opts in and a refresh token is present.
        // Otherwise the request runs once, with no retry and no global error handling.
        if (doRefreshToken(bean)) {
            // The emitted token is ignored by flatMap. Every subscription, including the
            // resubscription triggered by retryWhen, calls doRealCall again, and getRequest then
            // reads the current access token into the Authorization header, so a retry after
            // refresh carries the new token.
            return Flowable.defer(() -> {
                return Flowable.just(RefreshTokenUtils.getInstance().getAccessToken());
            }).flatMap(s -> prepareRefreshToken(bean)).retryWhen(new Function<Flowable<Throwable>, Publisher<String>>() {
                    // Held in this Function instance and incremented only on a token error, so at
                    // most one refresh-and-retry happens.
                    private int mRetryCount = 0;

                    @Override
                    public Publisher<String> apply(Flowable<Throwable> throwableFlowable) {

                        return throwableFlowable.flatMap(throwable -> {
                            if (DEBUG) {
                                LogUtils.i(TAG, "请求出错  " + throwable + "retryCount" + mRetryCount + "requestUrl" + bean.getUrl());
                            }
                            // After one retry, every error is passed on, including a second token
                            // error.
                            if (mRetryCount > 0) {
                                //已经重试过一次
                                return Flowable.error(throwable);
                            }
                            // When the refresh Flowable emits, retryWhen resubscribes upstream and
                            // repeats the request. If the refresh fails, its error ends the chain.
                            if (RxUtils.isTokenError(throwable)) {
                                mRetryCount++;
                                return RefreshTokenUtils.getInstance().onRefreshToken();
                            }

                            // Non-token errors are not retried.
                            return Flowable.error(throwable);
                        });
                    }
                })
                .compose(RxUtils.handleGlobalError(mainActivity));
        }
        return doRealCall(bean);
    }

    /**
     * 准备刷新token 或者调用真实的请求
     *
     * @param bean     任务bean
     */
    private static <T> Flowable<T> prepareRefreshToken(final RequestBean<T> bean) {
        // Fails at once with a 401 ApiException when isTokenExpires reports true, without sending
        // the request.
        if (RefreshTokenUtils.getInstance().isTokenExpires()) {
            return Flowable.error(new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "REFRESH_TOKEN_ERROR"));
        }
        return doRealCall(bean);
    }

    private static <T> boolean doRefreshToken(final RequestBean<T> bean) {
        return bean.isRefreshToken() && RefreshTokenUtils.getInstance().haveRefreshToken();
    }

    /**
     * 直接调用真实的请求
     *
     */
    public static <T> Flowable<T> callRealRequest(final RequestBean<T> bean) {
        // Unlike callRequest, no token refresh, retry or global error handler is applied here.
        if (DEBUG) {
            LogUtils.i(TAG, "callRealRequest>>>>" + bean.getMessageWhat() + "request" + bean.isRefreshToken());
        }
        return doRealCall(bean);
    }

    /**
     * 真实的调用网络请求
     *
     * @param bean     任务bean
     */
    private static <T> Flowable<T> doRealCall(final RequestBean<T> bean) {
        // The request is queued when the Flowable is subscribed, and each subscription queues a
        // new one. BUFFER queues emissions that arrive before downstream has requested them.
        return Flowable.create((FlowableEmitter<T> emitter) -> {
            final int messageWhat = bean.getMessageWhat();
            if (DEBUG) {
                // With DEBUG on, getRequest runs an extra time only to log the URL, which also
                // applies the GET default to the bean.
                LogUtils.i("messageWhat   ", " messageWhat   " + messageWhat
                        + "\n requestUrl     " + getRequest(bean).url()
                        + "\n params:        " + (bean.getParams() != null ? bean.getParams().toString() : "null")
                        + "\n requestBody:   " + bean.getRequestBody()
                        + "\n  requestMethod  " + bean.getRequestMethod());
            }
            // 请求标识 请求方式 请求回调
            CallServer.getRequestInstance().add(messageWhat, getRequest(bean), new HttpListener<String>() {
                @Override
                public void onSucceed(int what, Response<String> response) {
                    // Callbacks for a different what are ignored, and so are responses NoHttp does
                    // not mark as succeeded.
                    if (what != messageWhat || !response.isSucceed()) {
                        return;
                    }
                    if (DEBUG) {
                        LogUtils.i("messageWhat", " messageWhat      " + messageWhat
                                + "\n response       " + response.get()
                                + "\n responseHeader " + response.getHeaders()
                                + "\n responseCode   " + (response.getHeaders() == null ? NORMAL_HTTP_ERROR_CODE : (response.getHeaders().getResponseCode()
                                + "\n requestHeader  " + response.request().headers())));
                    }
                    // Nothing is emitted once the subscriber has cancelled.
                    if (emitter.isCancelled()) {
                        return;
                    }
                    Headers headers = response.getHeaders();
                    // Success needs headers, a 2xx code, and a code that differs from the bean's
                    // handleErrorResponseCode. A 204 passes when that code is 401, but a 200 fails
                    // when it is set to 200.
                    if (headers != null && isSuccessful(headers.getResponseCode()) && !isAuthorizationError(bean.getHandleErrorResponseCode(), headers.getResponseCode())) {
                        // With a class set, the body is parsed by Gson into that class, or passed
                        // raw when isParseGson is false. The cast to T is unchecked.
                        if (bean.getCls() != null) {
                            try {
                                Object datas = null;
                                if (bean.isParseGson()) {
                                    datas = new Gson().fromJson(response.get(), bean.getCls());
                                } else {
                                    datas = response.get();
                                }
                                // Gson returns null for an empty body, and that becomes an
                                // ApiException carrying the HTTP code and the body.
                                if (datas != null) {
                                    emitter.onNext(((T) datas));
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new ApiException(headers.getResponseCode(), response.get()));
                                }
                            } catch (Exception e) {
                                // Parse failures such as malformed JSON become an ApiException
                                // with the HTTP code and the exception message.
                                emitter.onError(new ApiException(headers.getResponseCode(), e.getMessage()));
                            }
                        } else {
                            try {
                                // Without a class the raw body is emitted as T. An empty body
                                // emits the status code as a string instead, for example "204".
                                if (!TextUtils.isEmpty(response.get())) {
                                    emitter.onNext(((T) response.get()));
                                    emitter.onComplete();
                                } else {
                                    emitter.onNext(((T) String.valueOf(headers.getResponseCode())));
                                    emitter.onComplete();
                                }
                            } catch (Exception e) {
                                emitter.onError(new ApiException(headers.getResponseCode(), e.getMessage()));
                            }
                        }
                    } else {
                        // A non-2xx code or a matched handleErrorResponseCode becomes an
                        // ApiException carrying the code (1000 when headers are missing) and the
                        // body as its message.
                        emitter.onError(new ApiException(headers != null ? headers.getResponseCode() : NORMAL_HTTP_ERROR_CODE, response.get()));
                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    if (DEBUG) {
                        LogUtils.i("messageWhat", "\n  messageWhat          " + messageWhat + "\n response Exception "
                                + response.getException()
                                + "\n  responseCode       " + (response.getHeaders() == null ? NORMAL_HTTP_ERROR_CODE
                                : response.getHeaders().getResponseCode()));
                    }
                    // A transport failure emits an ApiException with the header code, or 1000 when
                    // there are no headers, plus the exception message, as long as what matches
                    // and the subscriber has not cancelled.
                    if (what == messageWhat && !emitter.isCancelled()) {
                        emitter.onError(new ApiException(response.getHeaders() != null ? response.getHeaders()
                                .getResponseCode() : NORMAL_HTTP_ERROR_CODE, response.getException()
                                .getMessage()));
                    }
                }
            }, true);
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * 回调式请求:成功时回调响应内容(OnHttpResponseListener 另带状态码),失败时回调 ApiException
     */
    public static <T> void NoHttpRequest(final RequestBean<T> bean, final OnHttpResultListener listener) {
        // This callback variant has no what filter, no cancellation check and no token refresh;
        // every result goes straight to the listener.
        CallServer.getRequestInstance().add(bean.getMessageWhat(), getRequest(bean), new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // Missing headers give code 1000, which isSuccessful rejects, so the listener gets
                // onFailResult.
                int code = response.getHeaders() != null ? response.getHeaders().getResponseCode() : NORMAL_HTTP_ERROR_CODE;
                if (isSuccessful(code) && !isAuthorizationError(bean.getHandleErrorResponseCode(), code)) {
                    // onSucceedResult is always called on success. OnHttpResponseListener
                    // implementations also get onSuccessResult with the status code.
                    listener.onSucceedResult(response.get());
                    if (listener instanceof OnHttpResponseListener) {
                        ((OnHttpResponseListener) listener).onSuccessResult(response.get(), code);
                    }
                } else {
                    listener.onFailResult(new ApiException(code, response.get()));
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Uses the header code, or 1000 when there are no headers, plus the exception
                // message from NoHttp.
                listener.onFailResult(new ApiException(response.getHeaders() != null ? response.getHeaders().getResponseCode()
                        : NORMAL_HTTP_ERROR_CODE, response.getException().getMessage()));
            }
        }, true);
    }

    private static <T> Request<String> getRequest(final RequestBean<T> bean) {
        // This writes GET back into the bean, so later calls and logs see GET rather than null.
        if (bean.getRequestMethod() == null) {
            bean.setRequestMethod(RequestMethod.GET);
        }
        // The URL goes through PeanuthullApplication.replaceApi unless the bean sets
        // isNoSupportReplaceApi.
        Request<String> request = NoHttp.createStringRequest(bean.isNoSupportReplaceApi() ? bean.getUrl() : PeanuthullApplication.replaceApi(bean.getUrl()), bean.getRequestMethod());
        // The original request always qualifies for the Authorization header.
        setHeader(NoHttp.getContext(), request, bean, true);
        request.setRedirectHandler(new RedirectHandler() {
            @Override
            public boolean isDisallowedRedirect(Headers responseHeaders) {
                // Redirects are never refused; each one is handled by onRedirect.
                return false;
            }

            @Override
            public IBasicRequest onRedirect(Headers responseHeaders) {
                if (DEBUG) {
                    LogUtils.i("messageWhat", "  messageWhat          " + bean.getMessageWhat() + " \n onRedirect       " + responseHeaders.getLocation() + " \nstatusCode      "
                            + responseHeaders.getResponseCode()
                    );
                }
                // The redirect goes to the Location header and reuses the original method, SSL
                // socket factory and proxy.
                IBasicRequest redirectRequest = new StringRequest(responseHeaders.getLocation(), request.getRequestMethod());
                redirectRequest.setSSLSocketFactory(request.getSSLSocketFactory());
                redirectRequest.setProxy(request.getProxy());
                // Authorization is added only when UIUtils.isSameOrigin accepts the two URLs.
                // User-Agent and the bean's own headers are always set.
                setHeader(NoHttp.getContext(), redirectRequest, bean, UIUtils.isSameOrigin(request.url(), responseHeaders.getLocation()));
                // Body or params are applied again, so a redirected POST still carries its
                // payload.
                buildParams(redirectRequest, bean);
                // When a default SSLContext exists, this replaces the socket factory copied two
                // lines above.
                buildSSLFactory(redirectRequest);
                return redirectRequest;
            }
        });
        // Order is headers, then redirect handler, then body or params, then SSL settings.
        buildParams(request, bean);
        buildSSLFactory(request);
        return request;
    }

    private static <T> void setHeader(Context context, IBasicRequest request, final RequestBean<T> bean, boolean withAuth) {
        // User-Agent is set only when a Context is given.
        if (context != null) {
            request.setHeader("User-Agent", UIUtils.getUserAgent(context));
        }
        // Sends "Bearer <token>" only when withAuth is true, the access token is non-empty and the
        // bean does not ask to remove the auth header.
        if (withAuth && !TextUtils.isEmpty(RefreshTokenUtils.getInstance().getAccessToken()) && !bean.isRemoveAuthHeader()) {
            request.setHeader("Authorization", "Bearer " + RefreshTokenUtils.getInstance().getAccessToken());
        }
        // Bean headers are set after the defaults, so an entry named Authorization or User-Agent
        // is applied last.
        if (bean.getHeader() != null && bean.getHeader().size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = bean.getHeader().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private static <T> void buildParams(IBasicRequest request, final RequestBean<T> bean) {
        // Precedence is an explicit content type with a body first, then a PostType with a body,
        // and only then the params.
        if (!TextUtils.isEmpty(bean.getContentType()) && !TextUtils.isEmpty(bean.getRequestBody())) {
            request.setDefineRequestBody(bean.getRequestBody(), bean.getContentType());
        } else {
            // A PostType other than TEXT_XML, JSON or TEXT_PLAIN sends neither the body nor the
            // params.
            if (bean.getPostType() != null && !TextUtils.isEmpty(bean.getRequestBody())) {
                if (bean.getPostType() == PostType.TEXT_XML) {
                    request.setDefineRequestBodyForXML(bean.getRequestBody());
                } else if (bean.getPostType() == PostType.JSON) {
                    request.setDefineRequestBodyForJson(bean.getRequestBody());
                } else {
                    if (bean.getPostType() == PostType.TEXT_PLAIN) {
                        request.setDefineRequestBody(bean.getRequestBody(), HEAD_VALUE_ACCEPT_TEXT_PLAIN);
                    }
                }
            } else {
                //没有设置请求体类型只设置params
                if (bean.getParams() != null) {
                    // Params are used only when no body was chosen; a null params map adds
                    // nothing.
                    request.add(bean.getParams());
                }
            }
        }

    }

    private static void buildSSLFactory(IBasicRequest request) {
        // The default SSLContext's socket factory is set only when one is available, but
        // SSLContextUtil.HOSTNAME_VERIFIER is always set.
        SSLContext context = SSLContextUtil.getDefaultSSLContext();
        if (context != null) {
            request.setSSLSocketFactory(context.getSocketFactory());
        }
        request.setHostnameVerifier(SSLContextUtil.HOSTNAME_VERIFIER);
    }

    /**
     * 是否是授权失败
     */
    private static boolean isAuthorizationError(int loginOutCode, int responseCode) {
        // A plain equality check against the bean's handleErrorResponseCode. It changes the
        // outcome only when that code is 2xx; for example, setting it to 200 turns a 200 response
        // into an error.
        return responseCode == loginOutCode;
    }

    /**
     * http是否处理成功
     */
    private static boolean isSuccessful(int responseCode) {
        // Accepts the range [200, 300): 299 succeeds and 300 does not.
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }
}
