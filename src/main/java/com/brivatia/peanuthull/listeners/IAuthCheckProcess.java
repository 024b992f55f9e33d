package com.brivatia.peanuthull.listeners;

import android.app.Activity;

/**
 * Drives the carrier one-tap login page. oAuthCheck starts a run and reports through the listener;
 * the other methods act on the page it opened.
 */
public interface IAuthCheckProcess {

    /**
     * 调起运营商一键登录授权页面
     * @param context {@link Activity}
     * @param appId appId
     * @param listener {@link IAuthCheckListener}
     */
    void oAuthCheck(Activity context, String appId, IAuthCheckListener listener);
    /**
     * 隐藏授权页面的 loading 条，默认登录过程中授权页面会有一个进行中的 loading 框
     */
    void hideLoading();

    /**
     * 退出整个授权页面
     */
    void quitLoginPage();

    /**
     * 退出整个授权页面和授权 loging 条
     */
    void quitLoginHideLoading();

    /**
     * 外部调用登录方法
     */
    void doLogin();

    /**
     * Six-digit failure codes, kept as strings to match the code handed to onLoginFail.
     */
    interface ResultCode {

        /**
         * 接口超时
         */
        String CODE_ERROR_FUNCTION_TIME_OUT = "600015";

        /**
         * 获取SDK配置信息失败
         */
        String CODE_ERROR_GET_CONFIG_FAIL = "600004";

        /**
         * 手机终端不安全
         */
        String CODE_ERROR_PHONE_UNSAFE_FAIL = "600005";

        /**
         * 获取Token失败
         */
        String CODE_GET_TOKEN_FAIL = "600011";

        /**
         * 未检测到SIM卡
         */
        String CODE_ERROR_NO_SIM_FAIL = "600007";

        /**
         * 未开启移动蜂窝数据
         */
        String CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008";

        /**
         * 当前无法确定运营商类型
         */
        String CODE_ERROR_OPERATOR_UNKNOWN_FAIL = "600009";

        /**
         * 联网失败，请检查网络
         */
        String CODE_ERROR_NETWORK = "600031";

        /**
         * SDK信息无效
         */
        String CODE_ERROR_SDK_INFO_INVALID = "600034";
    }
}
