/*
 * Starts WeChat OAuth sign-in through the WeChat Open SDK and turns the SDK's answer into a
 * LoginCallBack call. prepareLogin sends a SendAuth request and installs a listener on
 * WXEntryActivity, which later hands back the error code and the authorization code.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import com.brivatia.peanuthull.listeners.LoginCallBack;
import com.brivatia.peanuthull.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatLoginUtils {

    private static final String TAG = WeChatLoginUtils.class.getSimpleName();

    /**
     * 微信登录自己的 appid
     */
    private static final String mAppId = "YOUR_WECHAT_APP_ID";

    /**
     * 微信登录系统信息
     */
    private static final String API_WX_USER_INFO = "https://api.weixin.qq.com/sns/userinfo";

    /**
     * 微信登录流程之第二步
     */
    private static final String API_WX_LOGIN_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";


    public static boolean isInstallWeiXin(Context context) {
        // No app ID is needed just to ask the SDK whether the WeChat app is present.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
        return wxApi.isWXAppInstalled();
    }


    public static void prepareLogin(Context context, LoginCallBack callBack) {
        // A new API object is built for each request; the false argument turns off the SDK's
        // signature check.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, mAppId, false);
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for user-profile authorization, and the state string comes back in
        // the response.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_login";
        api.sendReq(req);

        // The listener is set after sendReq returns; the authorization code it receives is
        // meaningful only with ERR_OK.
        WXEntryActivity.setOnLoginResultListener((errCode, code) -> {
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK://正确返回
                    if (callBack != null) {
                        callBack.onSuccess(code);
                    }
                    break;
                // Cancel and denial both forward the raw SDK code, so callers tell them apart by
                // its value.
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                    if (callBack != null) {
                        callBack.onError(errCode);
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
                    if (callBack != null) {
                        callBack.onError(errCode);
                    }
                    break;
                // Any other SDK code, such as a failed send, gets no callback at all.
                default:
                    break;
            }
        });

    }

}
