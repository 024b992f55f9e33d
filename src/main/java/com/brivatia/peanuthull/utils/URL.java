package com.brivatia.peanuthull.utils;

/**
 * 二维码地址的域名
 */
public class URL {

    /**
     * 设备绑定二维码前缀,后接设备 SN
     */
    public static final String BIND_DOMAIN = "https://b.vendor.example/sn/";
    public static final String ACTIVE_DOMAIN = "https://b.vendor.example/active/";
    public static final String OWNER_DOMAIN = "https://login.vendor.example/scan/";
    public static final String LOGIN_CLIENT_DOMAIN = "https://login.service.example/login/client-login";

    public static String getPrefixDomain() {
        return BIND_DOMAIN;
    }
}
