/*
 * Implements IAuthCheckProcess on top of AuthClient. oAuthCheck builds a login page styled for the
 * current theme, creates and configures a new client in UI_FULL_PORT mode, and starts the
 * availability check. Page clicks and login-flow events are relayed from the client to the
 * caller's IAuthCheckListener. The client is kept in portClient, so doLogin, hideLoading and the
 * two quit methods do nothing until oAuthCheck has run, and each new oAuthCheck call replaces the
 * client they act on.
 */
package com.brivatia.peanuthull.auth;

import android.app.Activity;

import com.brivatia.auth.AuthClient;
import com.brivatia.auth.config.PageAttributes;
import com.brivatia.auth.listener.IPageUIClickListener;
import com.brivatia.auth.wrapper.LoginPageFlowListenerWrapper;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.listeners.IAuthCheckListener;
import com.brivatia.peanuthull.listeners.IAuthCheckProcess;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.UIUtils;

public class AuthCheckImpl implements IAuthCheckProcess {
    private static final String TAG = AuthCheckImpl.class.getSimpleName();
    /**
     * Null until the first oAuthCheck call and replaced by each later call; every other method
     * checks it for null first.
     */
    private AuthClient portClient;

    @Override
    public void oAuthCheck(Activity activity, String AppKey, IAuthCheckListener authCheckListener) {
        // 主题模式为1时使用深色样式
        boolean isDark = UIUtils.getAppThemeModel(activity) == 1;
        // Every colour, icon and background below follows this one flag. Images are given by
        // resource name, for example icon_close_white and bg_auth_dark in dark mode.
        int textColor = isDark ? R.color.white : R.color.dark;
        int bgColor = isDark ? R.color.dark : R.color.white;
        String imageCloseName = isDark ? "icon_close_white" : "icon_close";
        String imageBgName = isDark ? "bg_auth_dark" : "bg_auth";

        PageAttributes attributes = new PageAttributes.Builder()
                .navTitle(imageCloseName, R.string.login__nav_title, textColor, 17)
                .pageBackgroundPath(imageBgName)
                .navColor(bgColor)
                .lightColor(!isDark)
                .appLogo("logo_login")
                .phoneNum(textColor, 20)
                .switchLogin(activity.getString(R.string.switch_type), 14, R.color.color_link)
                .loginBtn("shape_login_button", R.string.login_text, R.color.white, 16)
                .customLayoutId(R.layout.port_extra_login_fun, new int[]{R.id.iv_wechat, R.id.iv_account})
                .build();
        portClient = new AuthClient();
        portClient.initAuth(activity, AppKey, AuthClient.UI_FULL_PORT);
        // A custom-view click and a switch-login click both close the login page before notifying
        // the listener, while a cancel only notifies. With a null listener, each callback does
        // nothing beyond that closing.
        portClient.newConfig(false, attributes, new IPageUIClickListener() {
            @Override
            public void onPageClick(int viewId) {
                portClient.quitLoginPage();
                if (authCheckListener != null) {
                    authCheckListener.onPageClick(viewId);
                }

            }

            @Override
            public void onSwitchLoginClick() {
                portClient.quitLoginPage();
                if (authCheckListener != null) {
                    authCheckListener.onSwitchLoginClick();
                }
            }

            @Override
            public void onUserCancel() {
                if (authCheckListener != null) {
                    authCheckListener.onUserCancel();
                }
            }
        });

        portClient.checkLoginEnable(new LoginPageFlowListenerWrapper() {
            @Override
            public void onCheckEnableResult() {
                super.onCheckEnableResult();
                if (authCheckListener != null) {
                    authCheckListener.onCheckEnableResult();
                }
            }

            @Override
            public void onLoginSuccess(String token) {
                LogUtils.i(TAG, "result>>>>" + token);
                if (authCheckListener != null) {
                    authCheckListener.onLoginSuccess(token);
                }
            }

            @Override
            public void onStartAuthPageSuccess(String result) {
                // The superclass handling is kept for this callback and for onCheckEnableResult.
                // The listener hears of this event as onStartAutoCheck, and the result string is
                // not passed on.
                super.onStartAuthPageSuccess(result);
                if (authCheckListener != null) {
                    authCheckListener.onStartAutoCheck();
                }
            }

            @Override
            public void onLoginFail(String result) {
                LogUtils.i(TAG, "result>>>> onLoginFail" + result);
                if (authCheckListener != null) {
                    authCheckListener.onLoginFail(result);
                }
            }

            @Override
            public boolean showAuthPage() {
                // Returns the listener's decision, or false when no listener was given.
                if (authCheckListener != null) {
                    return authCheckListener.showAuthPage();
                }
                return false;
            }
        });
    }

    @Override
    public void doLogin() {
        if (portClient != null) {
            portClient.doLogin(10000);
        }
    }

    @Override
    public void hideLoading() {
        if (portClient != null) {
            portClient.hideLoading();
        }
    }

    @Override
    public void quitLoginPage() {
        if (portClient != null) {
            portClient.quitLoginPage();
        }
    }

    @Override
    public void quitLoginHideLoading() {
        // Hides the loading indicator before closing the page, combining hideLoading and
        // quitLoginPage in a single call.
        if (portClient != null) {
            portClient.hideLoading();
            portClient.quitLoginPage();
        }
    }
}
