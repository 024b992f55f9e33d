/*
 * Callback that receives a WeChat pay result as an int.
 */
package com.brivatia.peanuthull.listeners;

public interface WXPayResult {
    void onPayResult(int payResult);
}
