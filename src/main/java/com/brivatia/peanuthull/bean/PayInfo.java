/*
 * Plain holder of sn and payId; both are null until set, and the setters check nothing.
 */
package com.brivatia.peanuthull.bean;

/**
 * 页面传来的支付信息
 */
public class PayInfo {
    private String sn;
    private String payId;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
