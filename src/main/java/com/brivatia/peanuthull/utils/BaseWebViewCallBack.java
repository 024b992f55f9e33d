/*
 * Bridge object for page JavaScript. Each @JavascriptInterface method takes a JSON string, pulls
 * out at most a field or two through JSONUtils, and posts a Message with a WebViewConfig code to
 * the supplied Handler. No action happens here; the handler's owner decides what each code does.
 * Every method returns silently when the handler is null. WebView calls these methods on its own
 * bridge thread, so posting to the Handler moves the work onto the thread of the handler's Looper.
 */
package com.brivatia.peanuthull.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.brivatia.peanuthull.bean.PayInfo;
import com.brivatia.peanuthull.bean.ShareParams;
import com.brivatia.peanuthull.constant.WebViewConfig;

/**
 * 作用描述：浏览器内容提供给Js的方法调用实现类
 */

public class BaseWebViewCallBack {

    private static final String TAG = BaseWebViewCallBack.class.getSimpleName();
    private static final String ACCOUNT = "account";
    /**
     * Target for every bridge call; protected so subclasses can post to it too. When it is null,
     * all calls are dropped after logging.
     */
    protected Handler mHandler;

    public BaseWebViewCallBack(Handler handler) {
        this.mHandler = handler;
    }

    /**登录接口**/
    @JavascriptInterface
    public void login(String params) {
        LogUtils.i(TAG, "action: login" + "params: " + params);
        if (mHandler == null)
            return;
        String userName = JSONUtils.parseJsonString(params, ACCOUNT);
        // The account field value travels as the message obj.
        Message.obtain(mHandler, WebViewConfig.MSG_LOGIN, userName).sendToTarget();
    }

    /**注销接口**/
    @JavascriptInterface
    public void logout(String params) {
        LogUtils.i(TAG, "action: logout" + "params: " + params);
        if (mHandler == null)
            return;
        // Carries no payload; params is only logged.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_LOGOUT);
    }

    /**SESSION超时接口**/
    @JavascriptInterface
    public void sesstimeout(String params) {
        LogUtils.i(TAG, "action: sesstimeout" + "params: " + params);
        if (mHandler == null)
            return;
        String callBackUrl = JSONUtils.parseJsonString(params, "url");
        // The url field travels as obj for the handler to use.
        Message.obtain(mHandler, WebViewConfig.MSG_SESSION_TIME_OUT, callBackUrl).sendToTarget();
    }

    /**微信接口**/
    @JavascriptInterface
    public void wechat(String params) {
        LogUtils.i(TAG, "action: wechat" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_WECHAT);
    }

    /**支付接口，Native提供的接口名为params**/
    @JavascriptInterface
    public void params(String params) {
        LogUtils.i(TAG, "action: params" + "params: " + params);
        // params and orderinfo are two entry names for the same order handling, so pages can call
        // either one.
        handleOrder(params);
    }

    /**支付接口，Native提供的接口名为orderinfo**/
    @JavascriptInterface
    public void orderinfo(String params) {
        LogUtils.i(TAG, "action: orderinfo" + "params: " + params);
        handleOrder(params);
    }

    /**
     * Needs both sn and paymentid. If either is empty, message 18 is sent with no payload;
     * otherwise message 5 carries a PayInfo. These two codes are literals, not WebViewConfig
     * constants.
     */
    private void handleOrder(String params) {
        // Both entry points rely on this null check, since they do not check the handler
        // themselves.
        if (mHandler == null)
            return;
        String sn = JSONUtils.parseJsonString(params, "sn");
        String paymentId = JSONUtils.parseJsonString(params, "paymentid");
        if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(paymentId)) {
            mHandler.sendEmptyMessage(18);
            return;
        }
        PayInfo payInfo = new PayInfo();
        payInfo.setPayId(paymentId);
        payInfo.setSn(sn);
        Message.obtain(mHandler, 5, payInfo).sendToTarget();
    }

    /**版本升级接口**/
    @JavascriptInterface
    public void upgradeapp(String params) {
        LogUtils.i(TAG, "action: upgradeapp" + "params: " + params);
        if (mHandler == null)
            return;
        String appUrl = JSONUtils.parseJsonString(params, "downloadurl");
        // The downloadurl field travels as obj.
        Message.obtain(mHandler, WebViewConfig.MSG_UPGRADE, appUrl).sendToTarget();
    }

    /**跳转离线购机页面**/
    @JavascriptInterface
    public void getofflinesource(String params) {
        LogUtils.i(TAG, "action: getofflinesource" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_OFFLINE_SOURCE);
    }

    /**软件版本过低接口**/
    @JavascriptInterface
    public void message(String params) {
        // The log label is softwareupgrade rather than the method name, so search logs for that
        // word.
        LogUtils.i(TAG, "action: softwareupgrade" + "params: " + params);
        if (mHandler == null)
            return;
        String appVersion = JSONUtils.parseJsonString(params, "message");
        // The message field travels as obj.
        Message.obtain(mHandler, WebViewConfig.MSG_MESSAGE, appVersion).sendToTarget();
    }

    /**支付宝WAP支付宝成功回跳接口**/
    @JavascriptInterface
    public void setreturnurl(String params) {
        LogUtils.i(TAG, "action: setreturnurl" + "params: " + params);
        if (mHandler == null)
            return;
        String url = JSONUtils.parseJsonString(params, "url");
        // The url field travels as obj with its own code, separate from the other url-based calls.
        Message.obtain(mHandler, WebViewConfig.MSG_RETURN_URL, url).sendToTarget();
    }

    /**拨打电话接口*/
    @JavascriptInterface
    public void calltel(String params) {
        LogUtils.i(TAG, "action: calltel" + "params: " + params);
        if (mHandler == null)
            return;
        String tel = JSONUtils.parseJsonString(params, "tel");
        // The tel field travels as obj; no format check is done here.
        Message.obtain(mHandler, WebViewConfig.MSG_CALL_TEL, tel).sendToTarget();
    }

    /**新开浏览器接口*/
    @JavascriptInterface
    public void newWebNavigation(String params) {
        LogUtils.i(TAG, "action: newWebNavigation" + "params: " + params);
        if (mHandler == null)
            return;
        String newWebUrl = JSONUtils.parseJsonString(params, "url");
        // newWebNavigation and openurl both read url but post different codes, so the handler can
        // treat them differently.
        Message.obtain(mHandler, WebViewConfig.MSG_NEW_WEB_NAVIGATE, newWebUrl).sendToTarget();
    }

    /**第三方浏览器打开接口*/
    @JavascriptInterface
    public void openurl(String params) {
        LogUtils.i(TAG, "action: openurl" + "params: " + params);
        if (mHandler == null)
            return;
        String url = JSONUtils.parseJsonString(params, "url");
        Message.obtain(mHandler, WebViewConfig.MSG_OPEN_URL, url).sendToTarget();
    }

    /**扫二维码接口*/
    @JavascriptInterface
    public void scanQrcode(String params) {
        LogUtils.i(TAG, "action: scanQrcode" + "params: " + params);
        if (mHandler == null)
            return;
        // Carries no payload; params is only logged.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_SCAN_QRCODE);
    }

    /**关闭页面接口*/
    @JavascriptInterface
    public void closePage(String params) {
        LogUtils.i(TAG, "action: closePage" + "params: " + params);
        if (mHandler == null)
            return;
        // closePage, closeWebNavigation and closeWindow each post their own code, so the handler
        // can tell them apart.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_CLOSE_PAGE);
    }

    /**上报客户端日志*/
    @JavascriptInterface
    public void sendClientLog(String params) {
        LogUtils.i(TAG, "action: sendClientLog" + "params: " + params);
        if (mHandler == null)
            return;
        // The log body is not forwarded; only the code is posted.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_SEND_CLIENT_LOG);
    }

    /**复制接口*/
    @JavascriptInterface
    public void copy(String params) {
        LogUtils.i(TAG, "action: copy" + "params: " + params);
        if (mHandler == null)
            return;
        String text = JSONUtils.parseJsonString(params, "text");
        // The text field travels as obj.
        Message.obtain(mHandler, WebViewConfig.MSG_COPY, text).sendToTarget();
    }

    /**添加设备接口*/
    @JavascriptInterface
    public void addDeviceModule(String params) {
        LogUtils.i(TAG, "action: addDeviceModule" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_ADD_DEVICE_MODULE);
    }

    /**注册跳转接口*/
    @JavascriptInterface
    public void register(String params) {
        LogUtils.i(TAG, "action: register" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_REGISTER);
    }

    /**分享H5接口*/
    @JavascriptInterface
    public void shareUrl(String params) {
        LogUtils.i(TAG, "action: shareUrl" + "params: " + params);
        if (mHandler == null)
            return;
        String title = JSONUtils.parseJsonString(params, "title");
        String shareUrl = JSONUtils.parseJsonString(params, "url");

        // Title and url are bundled into one ShareParams so the handler gets both in a single
        // message.
        ShareParams shareParams = new ShareParams();
        shareParams.setShareTitle(title);
        shareParams.setShareUrl(shareUrl);
        Message.obtain(mHandler, WebViewConfig.MSG_SHARE_URL, shareParams).sendToTarget();
    }

    /**关闭页面接口*/
    @JavascriptInterface
    public void closeWebNavigation(String params) {
        LogUtils.i(TAG, "action: closeWebNavigation" + "params: " + params);
        if (mHandler == null) {
            return;
        }
        mHandler.sendEmptyMessage(WebViewConfig.MSG_CLOSE_WEB_NAVIGATION);
    }

    /**closeWindow 为关闭浏览器接口*/
    @JavascriptInterface
    public void closeWindow(String params) {
        LogUtils.i(TAG, "action: closeWindow" + "params: " + params);
        if (mHandler == null) {
            return;
        }
        mHandler.sendEmptyMessage(WebViewConfig.MSG_CLOSE_WINDOW);
    }

    /**正面证件照跳转接口**/
    @JavascriptInterface
    public void fileidcardfront(String params) {
        LogUtils.i(TAG, "action: fileidcardfront" + "params: " + params);
        if (mHandler == null)
            return;
        // The four verification entry points (front, back, fileorg, livingverify) each post their
        // own code with no payload.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_FILE_ID_CARD_FRONT);
    }

    /**反面证件照跳转接口**/
    @JavascriptInterface
    public void fileidcardback(String params) {
        LogUtils.i(TAG, "action: fileidcardback" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_FILE_ID_CARD_BACK);
    }

    /**营业执照跳转接口**/
    @JavascriptInterface
    public void fileorg(String params) {
        LogUtils.i(TAG, "action: fileorg" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_FILE_ORG);
    }

    /**活体验证跳转接口**/
    @JavascriptInterface
    public void livingverify(String params) {
        LogUtils.i(TAG, "action: livingverify" + "params: " + params);
        if (mHandler == null)
            return;
        mHandler.sendEmptyMessage(WebViewConfig.MSG_LIVING_VERIFY);
    }

    /**初次实名认证成功**/
    @JavascriptInterface
    public void realnamesuccess(String params) {
        LogUtils.i(TAG, "action: realnamesuccess" + "params: " + params);
        if (mHandler == null)
            return;
        // Carries no payload; params is only logged.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_AUTHENTICATION_SUCCESS);
    }

    /**************************************微信绑定业务********************************************/
    /**微信绑定接口**/
    @JavascriptInterface
    public void bindWeiXin(String params) {
        LogUtils.i(TAG, "action: bindWeiXin" + "params: " + params);
        if (mHandler == null)
            return;
        String account = JSONUtils.parseJsonString(params, ACCOUNT);
        // Uses the same account field as login, but posts the bind code.
        Message.obtain(mHandler, WebViewConfig.MSG_WECHAT_BIND, account).sendToTarget();
    }

    /**切换皮肤接口**/
    @JavascriptInterface
    public void changeSkin(String params) {
        LogUtils.i(TAG, "action: changeSkin" + "params: " + params);
        if (mHandler == null)
            return;
        String skin = JSONUtils.parseJsonString(params, "skin");
        // The skin field travels as obj in raw form.
        Message.obtain(mHandler, WebViewConfig.MSG_CHANGE_SKIN, skin).sendToTarget();
    }

    /**皮肤跟随系统接口**/
    @JavascriptInterface
    public void skinFollowSystem(String params) {
        LogUtils.i(TAG, "action: skinFollowSystem" + "params: " + params);
        if (mHandler == null)
            return;
        String followSystem = JSONUtils.parseJsonString(params, "follow");
        // The follow field is passed as the raw string and is not converted to a boolean here.
        Message.obtain(mHandler, WebViewConfig.MSG_SKIN_FOLLOW_SYSTEM, followSystem).sendToTarget();
    }

    /**页面加载完成接口**/
    @JavascriptInterface
    public void pageLoaded(String params) {
        LogUtils.i(TAG, "action: pageLoaded" + "params: " + params);
        if (mHandler == null)
            return;
        // Carries no payload; params is only logged.
        mHandler.sendEmptyMessage(WebViewConfig.MSG_PAGE_LOADED);
    }
}
