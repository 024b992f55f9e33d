/*
 * Drives the SDK's one-tap login through one TokenResultListener, which sorts each answer by its
 * code into the flow listener's steps. initAuth creates the helper and must come first. newConfig
 * builds the page for the chosen orientation. checkLoginEnable stores the flow listener that all
 * later answers go to. With autoQuit set, the page is closed before a success or any failure is
 * passed on.
 */
package com.brivatia.auth;

import android.app.Activity;

import com.brivatia.auth.config.BaseUIConfig;
import com.brivatia.auth.config.FullLandConfig;
import com.brivatia.auth.config.FullPortConfig;
import com.brivatia.auth.config.PageAttributes;
import com.brivatia.auth.listener.IPageUIClickListener;
import com.brivatia.auth.wrapper.LoginPageFlowListenerWrapper;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;

import org.json.JSONObject;

/**
 * One-tap login over PhoneNumberAuthHelper. Order: initAuth, newConfig, checkLoginEnable (answers
 * onCheckEnableResult or onLoginFail), then doLogin (answers onStartAuthPageSuccess and
 * onLoginSuccess, or onLoginFail with the SDK's code).
 */
public class AuthClient {
    /**
     * UI types for initAuth.
     */
    public static final int UI_FULL_PORT = 0;
    public static final int UI_FULL_LAND = 1;

    private Activity mActivity;
    private PhoneNumberAuthHelper mAuthHelper;
    private int mUIType;
    private BaseUIConfig mUIConfig;
    private boolean mAutoQuit;
    private LoginPageFlowListenerWrapper mFlowListener;

    /**
     * Success answers with none of the three known codes are ignored, as are all answers that come
     * before checkLoginEnable sets a flow listener.
     */
    private final TokenResultListener mTokenListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            // An answer that is not JSON parses as empty, so its code is empty and it matches no
            // branch.
            JSONObject json = parse(ret);
            String code = json.optString("code");
            if (mFlowListener == null) {
                return;
            }
            if (ResultCode.CODE_ERROR_ENV_CHECK_SUCCESS.equals(code)) {
                mFlowListener.onCheckEnableResult();
            } else if (ResultCode.CODE_START_AUTHPAGE_SUCCESS.equals(code)) {
                mFlowListener.onStartAuthPageSuccess(ret);
            } else if (ResultCode.CODE_SUCCESS.equals(code)) {
                if (mAutoQuit) {
                    quitLoginPage();
                }
                mFlowListener.onLoginSuccess(json.optString("token"));
            }
        }

        @Override
        public void onTokenFailed(String ret) {
            // Quits even without a flow listener, and before that listener is told.
            if (mAutoQuit) {
                quitLoginPage();
            }
            if (mFlowListener != null) {
                // Unparseable failures report an empty code.
                mFlowListener.onLoginFail(parse(ret).optString("code"));
            }
        }
    };

    /**
     * @param secretInfo the number-auth SDK secret
     * @param uiType     UI_FULL_PORT or UI_FULL_LAND
     */
    public void initAuth(Activity activity, String secretInfo, int uiType) {
        mActivity = activity;
        mUIType = uiType;
        mAuthHelper = PhoneNumberAuthHelper.getInstance(activity, mTokenListener);
        mAuthHelper.setAuthSDKInfo(secretInfo);
    }

    /**
     * Builds the page for the UI type given to initAuth.
     *
     * @param autoQuit close the page by itself once login succeeds or fails
     */
    public void newConfig(boolean autoQuit, PageAttributes attributes, IPageUIClickListener listener) {
        mAutoQuit = autoQuit;
        // Any type other than UI_FULL_LAND gets the portrait page.
        mUIConfig = mUIType == UI_FULL_LAND ? new FullLandConfig(mActivity, mAuthHelper)
                : new FullPortConfig(mActivity, mAuthHelper);
        mUIConfig.configAuthPage(attributes, listener);
    }

    public void checkLoginEnable(LoginPageFlowListenerWrapper listener) {
        mFlowListener = listener;
        mAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
    }

    /**
     * Opens the auth page and asks for the login token, unless the flow listener declines the
     * page.
     */
    public void doLogin(int timeout) {
        // Without a flow listener the page always opens.
        if (mFlowListener == null || mFlowListener.showAuthPage()) {
            mAuthHelper.getLoginToken(mActivity, timeout);
        }
    }

    public void hideLoading() {
        mAuthHelper.hideLoginLoading();
    }

    public void quitLoginPage() {
        // Goes through the page config once newConfig has built one, else straight to the helper.
        if (mUIConfig != null) {
            mUIConfig.quitLoginPage();
        } else {
            mAuthHelper.quitLoginPage();
        }
    }

    private static JSONObject parse(String ret) {
        try {
            return new JSONObject(ret);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
