package com.brivatia.nohttp.rxjava;

import android.util.Log;

import m7.d_2;

/**
 * Success handler that logs a fixed message; the received value is discarded.
 */
public class DefaultSuccessConsumer<T> implements d_2<T> {
    private static String TAG = "DefaultSuccessConsumer";

    @Override
    public void accept(T t) {
        Log.i(TAG, "accept");
    }
}
