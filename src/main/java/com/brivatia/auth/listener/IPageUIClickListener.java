/*
 * Listener a page config receives in configAuthPage, to hand the page's taps back.
 */
package com.brivatia.auth.listener;

/**
 * Clicks on the one-tap login page: a custom view (by id), the switch-login link, or back.
 */
public interface IPageUIClickListener {
    void onPageClick(int viewId);

    void onSwitchLoginClick();

    void onUserCancel();
}
