/*
 * The fields have no getters and are read only by reflection during serialization, so renaming
 * them changes the JSON keys.
 */
package com.brivatia.peanuthull.bean;

/**
 * Body of the mobile-verify request (gson): the mobile number and the code sent to it.
 */
public class VerifyMobileBean {
    private String mobile;
    private String code;

    public VerifyMobileBean(String mobile, String code) {
        this.mobile = mobile;
        this.code = code;
    }
}
