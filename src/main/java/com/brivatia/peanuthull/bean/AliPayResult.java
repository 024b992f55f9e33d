/*
 * Pairs the raw pay result text with the PayCallBack to notify; both start out null and are set
 * separately, so a reader should check each for null.
 */
package com.brivatia.peanuthull.bean;

import com.brivatia.peanuthull.listeners.PayCallBack;

/**
 * 支付宝支付结果和回调
 */
public class AliPayResult {
    private String result;
    private PayCallBack callBack;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public PayCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(PayCallBack callBack) {
        this.callBack = callBack;
    }
}
