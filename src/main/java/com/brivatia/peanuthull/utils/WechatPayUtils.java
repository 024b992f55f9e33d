/*
 * Starts a WeChat in-app payment. A server order request returns JSON whose datas object fills a
 * PayReq that is sent to the WeChat app, and the outcome reported through WXPayEntryActivity is
 * mapped to PayCallBack calls. Code 2 means a failed request, a missing or non-SUCCESS
 * return_code, or unparsable JSON; code 3 means the user cancelled; code 5 means any other WeChat
 * error. isSupportWeiXinPay lets callers check the installed WeChat's supported API level before
 * paying.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import com.brivatia.peanuthull.listeners.PayCallBack;
import com.brivatia.peanuthull.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayUtils {

    public static boolean isSupportWeiXinPay(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        int wxSdkVersion = api.getWXAppSupportAPI();
        // Payment counts as supported only when the reported API level is at least this fixed
        // threshold.
        return wxSdkVersion >= 570425345;
    }

    public static Disposable parparePay(String json, Context pContext, PayCallBack callBack) {
        IWXAPI api = WXAPIFactory.createWXAPI(pContext, "YOUR_WECHAT_APP_ID", false);
        // The server reply is handled on the schedulers chosen by switchSchedulers, a request
        // error ends in onError(2), and the caller must dispose the returned Disposable.
        return HttpRequestUtils.wechatPay(json)
                .compose(Subscribe.switchSchedulers())
                .subscribe(s -> {
                    try {
                        JSONObject resultJson = new JSONObject(s);
                        JSONObject object = resultJson.getJSONObject("datas");
                        // return_code must be present and equal to the string "SUCCESS"; any other
                        // value is reported as code 2.
                        if (object.has("return_code") && object.get("return_code").equals("SUCCESS")) {
                            PayReq request = new PayReq();
                            request.appId = object.getString("appid");
                            request.partnerId = object.getString("mch_id");
                            request.prepayId = object.getString("prepay_id");
                            request.nonceStr = object.getString("nonce_str");
                            request.timeStamp = object.getString("timestamp");
                            // The package field is a fixed value rather than one taken from the
                            // server reply.
                            request.packageValue = "Sign=WXPay";
                            request.sign = object.getString("paysign");
                            api.sendReq(request);
                            if (callBack != null) {
                                callBack.onLoadPayApi();
                            }
                            // The result listener is registered right after the request is sent,
                            // and errorCode decides between onSuccess, onError(3) and onError(5).
                            WXPayEntryActivity.setOnPayResultListener(errorCode -> {
                                if (callBack != null) {
                                    if (errorCode == BaseResp.ErrCode.ERR_OK) {
                                        callBack.onSuccess();
                                    } else if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                        callBack.onError(3);
                                    } else {
                                        callBack.onError(5);
                                    }
                                }
                            });
                        } else if (callBack != null) {
                            callBack.onError(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.onError(2);
                        }
                    }
                }, throwable -> {
                    if (callBack != null) {
                        callBack.onError(2);
                    }
                });
    }

}
