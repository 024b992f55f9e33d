/*
 * Receives WeChat Pay's reply intent, passes it to the WeChat SDK, and reports the payment's error
 * code to one static listener. It then closes itself with no animation. The listener has to be
 * registered through setOnPayResultListener before the payment starts, and it stays set until it
 * is replaced.
 */
package com.brivatia.peanuthull.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页,微信 SDK 按类名启动
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    /**
     * Static because the SDK creates this activity itself, so the paying screen has no instance to
     * hand a listener to.
     */
    private static OnPayResultListener onPayResultListener;

    public interface OnPayResultListener {
        void OnPayResult(int result);
    }

    public static void setOnPayResultListener(OnPayResultListener listener) {
        onPayResultListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent reads WeChat's reply from the intent and calls onReq or onResp on this
        // activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest reply when the activity is reused
        // instead of recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type are not reported, but the activity still finishes for them.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && onPayResultListener != null) {
            onPayResultListener.OnPayResult(baseResp.errCode);
        }
        finish();
        // Passing zero for both animations makes the page close without any visible transition.
        overridePendingTransition(0, 0);
    }
}
