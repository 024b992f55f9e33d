/*
 * Implements both request-listener callbacks with empty bodies, so failures and loaded drawables
 * are ignored.
 */
package com.brivatia.peanuthull.wrapper;

import android.graphics.drawable.Drawable;

import com.brivatia.peanuthull.listeners.IRequestListener;

public class RequestListenerWrapper implements IRequestListener {
    /**
     * The throwable is dropped without logging or rethrowing.
     */
    @Override
    public void onLoadFailed(Throwable throwable) {

    }

    @Override
    public void onResourceRead(Drawable drawable) {

    }
}
