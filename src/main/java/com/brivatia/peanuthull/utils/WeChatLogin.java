/*
 * Completes a WeChat sign-in by sending the authorization code through
 * HttpRequestUtils.prepareLogin and then RefreshTokenUtils.mapRefreshToken, and reports the
 * outcome to a WeChatLoginResult. On success it passes the user ID to
 * PeanuthullApplication.sendRegisterCommonProperty, removes the saved username and password, and
 * calls onSuccess. The four-argument overload wraps the caller's listener so that a combined token
 * string is saved first.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.throwable.ApiException;

import io.reactivex.disposables.Disposable;

/**
 * describe 微信授权登录
 */
public class WeChatLogin {
    private static final String TAG = "wechatLogin";


    /**
     * describe 微信登录跳转业务api接口
     *
     * @param context
     * @param code
     * @param loginResult
     */
    public static Disposable prepareLogin(Context context, String code, WeChatLoginResult loginResult) {
        // Each step runs only after the previous one emits, so a failure in either the request or
        // the token mapping goes straight to the error handler.
        return HttpRequestUtils.prepareLogin(code)
                .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(s -> {
                            // The user ID is read from the RefreshTokenUtils singleton, not from
                            // the emitted string; an empty or null ID skips only the property
                            // call.
                            String userId = RefreshTokenUtils.getInstance().getUserId();

                            if (!TextUtils.isEmpty(userId)) {
                                PeanuthullApplication.sendRegisterCommonProperty(userId);
                            }

                            // Both stored credentials are cleared on every successful WeChat
                            // login, before the listener is told.
                            SPUtils.remove("com.brivatia.login.username", context);
                            SPUtils.remove("com.brivatia.login.password", context);

                            if (loginResult != null) {
                                loginResult.onSuccess();
                            }

                        },
                        throwable -> {
                            // Only an ApiException carries a code to report; any other throwable,
                            // or any error when loginResult is null, ends with no callback.
                            if (throwable instanceof ApiException && loginResult != null) {
                                loginResult.onError(((ApiException) throwable).getErrorCode());
                            }
                        }
                );
    }

    /**
     * 旧版页面的调用形式:第三个参数在当前登录中没有对应的处理;成功时另存旧版页面 PHMGRAUTH Cookie 用的 auth_token
     */
    public static Disposable prepareLogin(Context context, String code, boolean isRegister, WeChatLoginResult loginResult) {
        return prepareLogin(context, code, new WeChatLoginResult() {
            @Override
            public void onSuccess() {
                RefreshTokenUtils tokens = RefreshTokenUtils.getInstance();
                // The tokens are read from the singleton after the base flow has succeeded; for
                // example, access "a1" and refresh "r9" are stored as "a1/r9". The save happens
                // before the caller's onSuccess.
                SPUtils.putString("auth_token", tokens.getAccessToken() + "/" + tokens.getRefreshToken(), context);
                loginResult.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                loginResult.onError(errorCode);
            }
        });
    }
}
