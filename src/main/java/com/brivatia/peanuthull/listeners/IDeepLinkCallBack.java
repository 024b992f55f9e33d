/*
 * Callback that receives a deep link's type as a string.
 */
package com.brivatia.peanuthull.listeners;

public interface IDeepLinkCallBack {
    void onReceiver(String type);
}
