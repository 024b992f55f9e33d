/*
 * Shared constants: Handler message codes for authorization, verification and WeChat account
 * steps, authorization result codes, and string keys used for WeChat login and other passed
 * values.
 */
package com.brivatia.peanuthull.utils;

public interface Constants {
    /**
     * The message codes are all distinct (50 to 56), so one handler can switch on them without
     * overlap.
     */
    int AUTHORIZATION_MSG_WHAT = 50;
    int AUTHORIZATION_ACCOUNT_MSG_WHAT = 56;
    int VERIFY_SEND_CODE_MSG_WHAT = 51; // 发送验证码
    int VERIFY_MOBILE_MSG_WHAT = 52; // 验证手机号和验证码
    int WECHAT_USER_REGISTER_MSG_WHAT = 53;   // 微信账号注册
    int WECHAT_USER_BIND_MSG_WHAT = 54;   // 微信账号绑定
    int WECHAT_USER_UNBIND_MSG_WHAT = 55;   // 微信账号解绑

    /**
     * 微信登录tag
     */
    String WECHAT_TAG = "wechatLogin";
    String WECHAT_CODE = "weichat_code";
    /**
     * Result codes reuse HTTP status values.
     */
    int AUTHORIZATION_SUCCESS_CODE = 200;
    int AUTHORIZATION_FAILED_CODE = 401;
    int AUTHORIZATION_UNBIND_CODE = 202;
    int AUTHORIZATION_NOT_FOUND_CODE = 404;
    int AUTHORIZATION_LOGOUT = 403;

    String APP_ID = "YOUR_WECHAT_APP_ID";   // 移动应用APP ID
    String TITLE = "title";
    String SN = "sn";
    String URL = "url";
    String PAYID = "paymentid";
    /**
     * 微信账号类型
     */
    String AUTHORIZATION_WECHAT_TYPE = "wechat";
    String BROADCAST_PUSH_INFO = "broadcast_push_info";
}
