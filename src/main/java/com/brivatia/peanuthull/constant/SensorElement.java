/*
 * Chinese labels for analytics events, in three groups: screen names, action names and action
 * content. DeviceNoInitDialog passes one of each, in that order, to
 * SensorDataAnalytics.sendSensorEvent, so the string value, not the constant name, is what reaches
 * that call.
 */
package com.brivatia.peanuthull.constant;

public interface SensorElement {
    //页面名称
    String ELEMENT_SCREEN_SCAN = "扫一扫";
    /**
     * Screen labels fill the first argument of sendSensorEvent, as ELEMENT_SCREEN_ADD_DEVICE does
     * in DeviceNoInitDialog.
     */
    String ELEMENT_SCREEN_PEANUTHULL = "花生米";
    String ELEMENT_SCREEN_ADD_DEVICE = "添加设备";
    String ELEMENT_SCREEN_ACCOUNT = "帐号";
    String ELEMENT_SCREEN_REGISTER = "注册";
    String ELEMENT_SCREEN_LOGIN = "登录";
    String ELEMENT_SCREEN_AD = "广告";

    //操作名称
    String ELEMENT_NAME_LOGIN = "登录_界面";
    /**
     * Action labels put a screen name first and then the step or button, joined by underscores,
     * and deeper steps add more underscore-joined parts; keep that pattern when adding one.
     */
    String ELEMENT_NAME_LOGIN_REGISTER = "登录_注册";
    String ELEMENT_NAME_LOGIN_CONFIRM = "登录_登录";
    String ELEMENT_NAME_FIND_ACCOUNT = "登录_找回帐号";
    String ELEMENT_NAME_FORGOT_PASSWORD = "登录_忘记密码";
    String ELEMENT_MAME_SWITCH_LOGIN = "登录_切换登录";
    String ELEMENT_NAME_WECHAT_LOGIN_CONFIRM = "登录_微信登录";
    String ELEMENT_NAME_WECHAT_BIND_ACCOUNT = "登录_微信绑定_帐号绑定";
    String ELEMENT_NAME_WECHAT_BIND_SWITCH ="登录_微信绑定_切换绑定";
    String ELEMENT_NAME_WECHAT_GET_CODE = "登录_微信绑定_获取验证码";
    String ELEMENT_NAME_WECHAT_VERI_PHONE = "登录_微信绑定_手机验证";
    String ELEMENT_NAME_REGISTER = "注册_界面";
    String ELEMENT_NAME_REGISTER_LOGIN = "注册_登录";
    String ELEMENT_NAME_REGISTER_REGISTER = "注册_注册";
    String ELEMENT_NAME_REGISTER_GET_CODE = "注册_获取验证码";
    String ELEMENT_NAME_REGISTER_POLICY = "注册_用户协议";
    String ELEMENT_NAME_SCAN = "扫一扫_界面";
    String ELEMENT_NAME_SPLASH = "广告_闪屏";
    String ELEMENT_NAME_CHECK_UPGRADE = "检查更新_确认";
    String ELEMENT_NAME_SHARE = "分享";

    /**
     * Device-adding actions; ELEMENT_NAME_STICK_SWITCH_BIND is the one DeviceNoInitDialog sends
     * for both its cancel and its confirm button.
     */
    String ELEMENT_NAME_STICK = "添加设备_界面";
    String ELEMENT_NAME_STICK_NET_CONFRIM = "添加设备_网络设置_确认";
    String ELEMENT_NAME_STICK_ACTIVATE = "添加设备_激活设备";
    String ELEMENT_NAME_STICK_SWITCH_ACCOUNT = "添加设备_选择帐号";
    String ELEMENT_NAME_STICK_SWITCH_BIND = "添加设备_改绑设备_确认";
    String ELEMENT_NAME_STICK_NET_CHANGE = "添加设备_网络设置_确认";
    String ELEMENT_NAME_STICK_SCAN = "添加设备_扫描";
    String ELEMENT_NAME_WECHAT_BIND="微信绑定_微信改绑_确认";


    //操作内容
    String ELEMENT_CONTENT_EXIST = "已有";
    /**
     * Content labels go in the third argument and tell which choice was made within an action,
     * such as ELEMENT_CONTENT_CANCE and ELEMENT_CONTENT_CONFIRM for the two password dialog
     * buttons.
     */
    String ELEMENT_CONTENT_REGISTER = "新注";
    String ELEMENT_CONTENT_ACCOUNT = "帐号";
    String ELEMENT_CONTENT_DHCP = "自动DHCP";
    String ELEMENT_CONTENT_STATIC_IP = "静态IP";
    String ELEMENT_CONTENT_AGREE = "同意";
    String ELEMENT_CONTENT_NO_AGREE = "不同意";
    String ELEMENT_CONTENT_ACTIVATE = "激活";
    String ELEMENT_CONTENT_UNBIND = "改绑";

    String ELEMENT_CONTENT_WRIED = "有线网络";
    String ELEMENT_CONTENT_WIRELESS = "无线网络";
    String ELEMENT_CONTENT_OTHER_ACCOUNT="其他帐号";
    String ELEMENT_CONTENT_CANCE = "取消";
    String ELEMENT_CONTENT_CONFIRM = "确认";
    String ELEMENT_CONTENT_CURRENT_ACCOUNT = "当前帐号";

    String ELEMENT_CONTENT_QQ = "QQ";
    String ELEMENT_CONTENT_SINA = "微博";
    String ELEMENT_CONTENT_WECHAT = "微信";
    String ELEMENT_CONTENT_WECHAT_MONENT = "朋友圈";
}
