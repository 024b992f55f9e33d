/*
 * Receives the responses that the WeChat OpenSDK delivers to this activity and reports login or
 * send results through one static listener. The first intent and any later one both go through the
 * same IWXAPI handler. onResp forwards the error code and any auth code, then closes the activity
 * without an animation.
 */
package com.brivatia.peanuthull.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is built once per activity instance, and onNewIntent reuses it rather
        // than creating another.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent now being handled
        // when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e(TAG, "baseResp---type---" + baseResp.getType());
        // Only auth and send-message responses reach the listener, and a send result carries an
        // empty auth code. Any other type closes the activity without a callback.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (onLoginResultListener != null) {
                // The cast holds only because the type check above confirmed a SendAuth response.
                onLoginResultListener.onLoginResult(baseResp.errCode, ((SendAuth.Resp) baseResp).code);
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (onLoginResultListener != null) {
                onLoginResultListener.onLoginResult(baseResp.errCode, "");
            }
        }
        finish();
        // Zero animation resources suppress the transition, so the activity disappears with no
        // visible exit.
        overridePendingTransition(0, 0);
    }

    /**
     * Because this field is static, one listener serves every instance and stays set until
     * setOnLoginResultListener replaces it or clears it with null.
     */
    private static OnLoginResultListener onLoginResultListener;

    public interface OnLoginResultListener {
        void onLoginResult(int errorCode, String authCode);
    }

    public static void setOnLoginResultListener(OnLoginResultListener onLoginResultListener) {
        WXEntryActivity.onLoginResultListener = onLoginResultListener;
    }

}
