/*
 * Single-method callback contract that delivers a pushed url together with the name of a page to
 * show.
 */
package com.brivatia.peanuthull.listeners;

public interface PushListener {
    /**
     * 接收到推送消息
     *
     * @param url 要跳转的url
     * @param page 跳转的界面
     */
    void onPush(String url, String page);
}
