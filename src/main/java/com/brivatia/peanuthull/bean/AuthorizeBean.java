/*
 * There are no setters, so both values stay as they were given to the constructor.
 */
package com.brivatia.peanuthull.bean;

/**
 * 第三方授权信息,如微信授权码
 */
public class AuthorizeBean {
    private String type;
    private String code;

    public AuthorizeBean(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
