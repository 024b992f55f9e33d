/*
 * Mutable, Serializable holder for the three scan-login values, so they can travel in an Intent or
 * Bundle extra; each field is null until its setter runs, and none is checked.
 */
package com.brivatia.peanuthull.bean;

import java.io.Serializable;

/**
 * 扫码登录参数:确认地址、二维码 key 与来源
 */
public class LoginParams implements Serializable {
    private String redirectUrl;
    private String key;
    private String from;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
