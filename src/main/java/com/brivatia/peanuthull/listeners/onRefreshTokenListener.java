/*
 * Token refresh callback: the new token on success, or a bare error.
 */
package com.brivatia.peanuthull.listeners;

public interface onRefreshTokenListener {
    void onSuccess(String token);

    void onError();
}
