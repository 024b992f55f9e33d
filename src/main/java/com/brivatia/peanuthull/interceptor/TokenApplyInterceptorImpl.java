/*
 * Wraps network requests in an RxJava Flowable that adds a Bearer access token and, on a token
 * error, refreshes the token once and replays the request. intercept checks doRefreshToken for
 * each request; when it passes, the token is read at subscription time, prepareRefreshToken adds
 * the header and sends the request, retryWhen handles the single refresh, and the result passes
 * through RxUtils.handleGlobalError with the Activity stored by setMainContext. Requests that opt
 * out, or that run while no refresh token exists, go straight to HttpRequestUtils.doRealRequest.
 */
package com.brivatia.peanuthull.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.interceptor.RequestInterceptor;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.rxjava.RxUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;

import java.util.concurrent.Callable;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

/**
 * token自动刷新的拦截器
 *
 */

public class TokenApplyInterceptorImpl implements RequestInterceptor {

    private static volatile TokenApplyInterceptorImpl instance;

    /**
     * 当前页面
     */
    private static BaseActivity mainActivity;
    private static final String TAG = TokenApplyInterceptorImpl.class.getSimpleName();

    private TokenApplyInterceptorImpl() {
    }

    public static TokenApplyInterceptorImpl getInstance() {
        if (instance == null) {
            synchronized (TokenApplyInterceptorImpl.class) {
                if (instance == null) {
                    instance = new TokenApplyInterceptorImpl();
                }
            }
        }
        return instance;
    }


    /**
     * 添加当前Activity上下文
     *
     * @param context 当前Activity上下文
     */
    public static void setMainContext(BaseActivity context) {
        // Static and read each time intercept builds a stream, so the Activity stored at build
        // time is the one handed to handleGlobalError.
        mainActivity = context;
    }


    /**
     * token 刷新的具体实现方式，如果有异常情况，抛出异常获取统一处理
     *
     * @param requestBean 请求参数实体
     * @param <T>         网络请求接口泛型
     * @return 请求实例
     */
    @Override
    public <T> Flowable<T> intercept(final RequestBean<T> requestBean) {
        if (doRefreshToken(requestBean)) {
            // defer reruns this Callable on every subscription, including the resubscription that
            // retryWhen triggers, so a replayed request reads the refreshed token and not the old
            // one.
            return Flowable.defer(new Callable<Publisher<String>>() {
                @Override
                public Publisher<String> call() throws Exception {
                    String accessToken = RefreshTokenUtils.getInstance().getAccessToken();

                    return Flowable.just(accessToken);
                }

            }).flatMap(new Function<String, Flowable<T>>() {
                @Override
                public Flowable<T> apply(String token) throws Exception {
                    return prepareRefreshToken(token, requestBean);
                }
            }).retryWhen(new Function<Flowable<Throwable>, Publisher<String>>() {
                // A new counter exists for each intercept call, because this Function object is
                // created there; it limits each request to one refresh.
                private int mRetryCount = 0;

                @Override
                public Publisher<String> apply(Flowable<Throwable> flowable) {
                    return flowable.flatMap(new Function<Throwable, Flowable<String>>() {
                        @Override
                        public Flowable<String> apply(Throwable throwable) {
                            //如果是发生401无权限的异常，就进行token刷新流程
                            Log.i(TAG, "请求出错  " + throwable + "retryCount" + mRetryCount + "requestUrl" + requestBean.getRequestUrl());

                            //最多只做一次刷新请求
                            if (mRetryCount > 0) {
                                // After one refresh, any further error ends the stream; e.g. a 401
                                // on the replayed request finds the count at 1, which is greater
                                // than 0, and passes through.
                                return Flowable.error(throwable);
                            }
                            if (RxUtils.isTokenError(throwable)) {
                                // The count goes from 0 to 1 before the refresh starts; when the
                                // refresh Flowable emits, retryWhen resubscribes the deferred
                                // chain and the request runs again, while an error from the
                                // refresh ends the stream.
                                mRetryCount++;
                                return RefreshTokenUtils.getInstance().onRefreshToken();
                            }


                            // Errors that RxUtils.isTokenError rejects pass through without a
                            // retry and without using up the refresh.
                            return Flowable.error(throwable);
                        }
                    });
                }
            }).compose(RxUtils.handleGlobalError(mainActivity));
        }
        // Bypass path: no header is added, and there is no retry or global error handling.
        return HttpRequestUtils.doRealRequest(requestBean);

    }

    /**
     * 判断是否要进行token 刷新拦截
     *
     * @param <T> 网络请求接口泛型
     * @return 是否要进行token刷新拦截
     */
    private static <T> boolean doRefreshToken(RequestBean<T> requestBean) {
        //如果有设置拦截但是没有初始化成功的时候，不需要拦截
        return !requestBean.isAbortRequestInterceptor() && RefreshTokenUtils.getInstance().haveRefreshToken();
    }


    /**
     * 对于有refreshToken的接口，需要在这里控制token刷新的机制
     *
     * @param token       token值
     * @param requestBean 具体接口请求实体
     * @param <T>         接口请求泛型
     * @return 具体接口请求实例
     */
    private static <T> Flowable<T> prepareRefreshToken(String token, RequestBean<T> requestBean) {

        //token过期的处理方式
        if (RefreshTokenUtils.getInstance().isTokenExpires()) {
            // An expired token fails before anything is sent; this 401 goes through the same
            // retryWhen check, so a refresh runs only if RxUtils.isTokenError accepts it.
            return Flowable.error(new ApiException(401, "REFRESH_TOKEN_ERROR"));
        }

        // A null or empty token sends the request with no Authorization header instead of an empty
        // Bearer value.
        if (!TextUtils.isEmpty(token)) {
            requestBean.header("Authorization", "Bearer " + token);
        }

        return HttpRequestUtils.doRealRequest(requestBean);

    }
}
