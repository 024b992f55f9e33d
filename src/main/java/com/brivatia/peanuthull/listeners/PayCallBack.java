/*
 * Payment outcome callback. The ERROR constants are the codes for onError, and onLoadPayApi
 * signals loading the pay API.
 */
package com.brivatia.peanuthull.listeners;

public interface PayCallBack {
    int ERROR_GET_PAYMENT_INFO_FAIL = 2;
    int ERROR_GET_PAY_CANCEL = 3;
    int ERROR_GET_PAY_INFO_FAIL = 1;
    int ERROR_GET_PAY_CONFIRM = 4;
    int ERROR_GET_PAY_FAIL = 5;
    void onError(int code);

    /**
     * 加载支付api
     */
    void onLoadPayApi();

    void onSuccess();
}
