/*
 * Runs a payment in two stages. preParePay asks the server for a payment parameter string, then
 * aliPay hands it to the Alipay SDK on an AsyncTask. The task maps the SDK's result status to
 * PayCallBack calls on the main thread. onError codes separate a failed request (1), a bad or
 * rejected server response (2), cancellation (3), an unknown result (4) and other failures (5).
 */
package com.brivatia.peanuthull.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.brivatia.peanuthull.alipay.PayResult;
import com.brivatia.peanuthull.bean.AliPayParams;
import com.brivatia.peanuthull.bean.AliPayResult;
import com.brivatia.peanuthull.listeners.PayCallBack;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用alipay支付api相关操作类
 */

public class AliPayUtils {

    @SuppressLint("CheckResult")
    public static Disposable preParePay(String sn, String paymentId, final Activity activity, final PayCallBack callBack) {
        return HttpRequestUtils.aliPayPayment(sn, paymentId)
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorCode = jsonObject.getInt("code");
                        if (errorCode == 100) {
                            String parameter = jsonObject.getJSONObject("datas").getString("parameter");
                            aliPay(parameter, activity, callBack);
                            if (callBack != null) {
                                callBack.onLoadPayApi();
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onError(2);
                            }
                        }
                    } catch (JSONException e) {
                        // Missing fields or malformed JSON are reported as error 2, the same as a
                        // code other than 100.
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.onError(2);
                        }
                    }
                }, throwable -> {
                    if (callBack != null) {
                        callBack.onError(1);
                    }
                });
    }

    /**
     * 调用alipay支付
     */
    private static void aliPay(String parameter, Activity activity, PayCallBack callBack) {
        AliPayParams aliPayParams = new AliPayParams();
        aliPayParams.setActivity(activity);
        aliPayParams.setParameter(parameter);
        aliPayParams.setCallBack(callBack);
        // The params object carries the activity and the callback through doInBackground into
        // onPostExecute.
        new AliPayTask().execute(aliPayParams);
    }

    private static class AliPayTask extends AsyncTask<AliPayParams, Void, AliPayResult> {

        @Override
        protected AliPayResult doInBackground(AliPayParams... aliPayParams) {
            // Only the first params element is used; the SDK call blocks, which is why it runs off
            // the main thread.
            PayTask alipay = new PayTask(aliPayParams[0].getActivity());
            String result = alipay.pay(aliPayParams[0].getParameter(), true);
            PayResult payResult = new PayResult(result);
            String resultInfo = payResult.getResultStatus();
            AliPayResult aliPayResult = new AliPayResult();
            aliPayResult.setCallBack(aliPayParams[0].getCallBack());
            aliPayResult.setResult(resultInfo);
            return aliPayResult;
        }

        @Override
        protected void onPostExecute(AliPayResult aliPayResult) {
            // Statuses are compared with TextUtils.equals, so a null status falls through to the
            // general failure code 5.
            if (TextUtils.equals("9000", aliPayResult.getResult())) {
                // 支付成功
                if (aliPayResult.getCallBack() != null) {
                    aliPayResult.getCallBack().onSuccess();
                }
            } else {
                if (TextUtils.equals("8000", aliPayResult.getResult())) {
                    // 支付结果未知
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(4);
                    }
                } else if (TextUtils.equals("6001", aliPayResult.getResult())) {
                    // 支付取消
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(3);
                    }
                } else {
                    // 支付失败
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(5);
                    }
                }
            }
        }
    }
}
