package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the number-auth SDK's result callback. Both methods get a JSON object with "code",
 * "msg" and, on login success, "token".
 */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
