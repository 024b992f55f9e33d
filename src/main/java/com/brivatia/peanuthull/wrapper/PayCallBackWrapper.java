/*
 * Gives empty defaults for every PayCallBack method, so subclasses override only the events they
 * need.
 */
package com.brivatia.peanuthull.wrapper;

import com.brivatia.peanuthull.listeners.PayCallBack;

public abstract class PayCallBackWrapper implements PayCallBack {

    @Override
    public void onLoadPayApi() {

    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onSuccess() {

    }
}
