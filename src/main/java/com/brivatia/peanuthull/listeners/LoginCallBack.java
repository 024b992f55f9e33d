/*
 * Login outcome callback: an int error type or a success message.
 */
package com.brivatia.peanuthull.listeners;

public interface LoginCallBack {
    void onError(int type);
    void onSuccess(String message);
}
