/*
 * Base class whose empty hooks a caller overrides to follow an AuthClient login; showAuthPage is
 * the one hook whose answer changes the flow.
 */
package com.brivatia.auth.wrapper;

/**
 * Steps of one one-tap login run, reported by AuthClient. Subclasses override the steps they
 * need; by default nothing happens and the auth page is shown.
 */
public class LoginPageFlowListenerWrapper {

    /**
     * The number-auth environment is available; AuthClient.doLogin may now open the page.
     */
    public void onCheckEnableResult() {
    }

    /**
     * The auth page is showing.
     */
    public void onStartAuthPageSuccess(String result) {
    }

    /**
     * token is the "token" field of the SDK's success answer, empty when that field is absent.
     */
    public void onLoginSuccess(String token) {
    }

    /**
     * @param code the SDK's failure code, e.g. "600008"
     */
    public void onLoginFail(String code) {
    }

    /**
     * Asked by doLogin: false keeps the page closed.
     */
    public boolean showAuthPage() {
        return true;
    }
}
