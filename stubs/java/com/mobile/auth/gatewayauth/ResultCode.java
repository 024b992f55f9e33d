package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the number-auth SDK's result codes (those the stand-in produces).
 */
public class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008";
    public static final String CODE_ERROR_ENV_CHECK_SUCCESS = "600024";
    public static final String CODE_ERROR_SDK_INFO_INVALID = "600034";
}
