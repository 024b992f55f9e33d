/*
 * Mutable data holder for a registration request: account, password, mobile, code and related
 * strings, a long time and a nested AuthorizeBean. Every setter assigns one field and returns
 * this, so instances are built by chaining. No setter validates its input, so any string may be
 * left null and time left at zero.
 */
package com.brivatia.peanuthull.bean;

/**
 * No toString is overridden, so logging an instance prints only the class name and hash code, not
 * the password or code values.
 */
public class WeChatUserRegisterBean {

    private String verifytype;
    private String accounttype;
    private String account;
    private String password;
    private String mobile;
    private String code;
    /**
     * Primitive long, so an instance whose setTime was never called reports 0 rather than null,
     * and an unset time cannot be told apart from an explicit 0.
     */
    private long time;
    private String origin;
    private String fromurl;
    /**
     * Only a reference is stored, so later changes to the same AuthorizeBean object are visible
     * through getAuthorize.
     */
    private AuthorizeBean authorize;

    public String getVerifytype() {
        return verifytype;
    }

    public WeChatUserRegisterBean setVerifytype(String verifytype) {
        this.verifytype = verifytype;
        return this;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public WeChatUserRegisterBean setAccounttype(String accounttype) {
        this.accounttype = accounttype;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public WeChatUserRegisterBean setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public WeChatUserRegisterBean setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    public WeChatUserRegisterBean setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public String getCode() {
        return code;
    }

    public WeChatUserRegisterBean setCode(String code) {
        this.code = code;
        return this;
    }

    public long getTime() {
        return time;
    }

    public WeChatUserRegisterBean setTime(long time) {
        this.time = time;
        return this;
    }

    public String getOrigin() {
        return origin;
    }

    public WeChatUserRegisterBean setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public String getFromurl() {
        return fromurl;
    }

    public WeChatUserRegisterBean setFromurl(String fromurl) {
        this.fromurl = fromurl;
        return this;
    }

    public AuthorizeBean getAuthorize() {
        return authorize;
    }

    public WeChatUserRegisterBean setAuthorize(AuthorizeBean authorize) {
        this.authorize = authorize;
        return this;
    }
}
