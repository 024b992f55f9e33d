/*
 * Plain mutable holder: action and jumpPage are free text, null until set, and their values are
 * never checked.
 */
package com.brivatia.peanuthull.bean;

/**
 * 推送或链接的跳转参数
 */
public class PushParams {
    private String action;
    private String jumpPage;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getJumpPage() {
        return jumpPage;
    }

    public void setJumpPage(String jumpPage) {
        this.jumpPage = jumpPage;
    }
}
