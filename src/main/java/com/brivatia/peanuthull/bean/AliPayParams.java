/*
 * Bundles a payment parameter string with the Activity and PayCallBack it belongs to, so one
 * object can be handed to a payment call; plain getters and setters with no checks or defaults
 * beyond null.
 */
package com.brivatia.peanuthull.bean;

import android.app.Activity;

import com.brivatia.peanuthull.listeners.PayCallBack;


public class AliPayParams {
    private String parameter;
    private Activity activity;
    private PayCallBack callBack;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public PayCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(PayCallBack callBack) {
        this.callBack = callBack;
    }
}
