/*
 * Single-method callback contract that hands a url string to whatever performs the navigation.
 */
package com.brivatia.peanuthull.listeners;

public interface JumpUrlListener {
    /**
     * 跳转url
     * @param url  url地址
     */
    void jumpUrl(String url);
}
