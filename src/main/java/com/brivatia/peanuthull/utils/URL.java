/*
 * Holds the fixed URL prefixes for QR codes and client login as public constants; getPrefixDomain
 * returns BIND_DOMAIN itself, so both give callers the same value.
 */
package com.brivatia.peanuthull.utils;

/**
 * 二维码地址的域名
 */
public class URL {

    /**
     * 设备绑定二维码前缀,后接设备 SN
     */
    public static final String BIND_DOMAIN = "https://b.vendor.example/sn/";
    /**
     * 激活与电脑登录二维码的地址由扫一扫 POST,同旧版接口写作 hsk-api-v2.example/<旧域名>/,经 replaceApi 改写
     */
    public static final String ACTIVE_DOMAIN = "https://hsk-api-v2.example/b.vendor.example/active/";
    /**
     * Built the same way as ACTIVE_DOMAIN, with the login host as the path segment instead of the
     * binding host.
     */
    public static final String OWNER_DOMAIN = "https://hsk-api-v2.example/login.vendor.example/scan/";
    public static final String LOGIN_CLIENT_DOMAIN = "https://login.service.example/login/client-login";

    public static String getPrefixDomain() {
        return BIND_DOMAIN;
    }
}
