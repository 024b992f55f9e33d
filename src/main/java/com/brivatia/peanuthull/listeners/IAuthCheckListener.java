package com.brivatia.peanuthull.listeners;

/**
 * Callbacks for one run of IAuthCheckProcess.oAuthCheck.
 */
public interface IAuthCheckListener {

    //是否要执行开展示授权登录页面
    boolean showAuthPage();

    /**
     * 授权页面唤起之前回调
     */
    void onStartAutoCheck();

    /**
     * 授权页面唤起之后回调
     */
    void onCheckEnableResult();

    /**
     * 登录成功之后回调
     *
     * @param token 登录成功后返回的校验 token
     */
    void onLoginSuccess(String token);

    /**
     * 登录失败后回调
     *
     * @param code 非000000 为登录失败，详细错误码请参考文档
     */
    void onLoginFail(String code);

    /**
     * 整个登录取消后回调
     */
    void onUserCancel();

    /**
     * 用户点击使用其他手机号登录后回调
     */
    void onSwitchLoginClick();


    /**
     *  授权页面唤起后，用户点击不同区域的回调
     */
    void onPageClick(int pageClickZone);
}
