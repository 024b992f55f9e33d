/*
 * WeChat login callback: plain success, or failure with an int code.
 */
package com.brivatia.peanuthull.listeners;

public interface WeChatLoginResult {
    void onSuccess();

    void onError(int code);
}
