/*
 * Consumer for any value type that logs a fixed info message and ignores the value itself.
 */
package com.brivatia.nohttp.rxjava;

import android.util.Log;

import io.reactivex.functions.Consumer;

public class DefaultSuccessConsumer<T> implements Consumer<T> {
    private static String TAG = "DefaultSuccessConsumer";

    @Override
    public void accept(T t) {
        Log.i(TAG, "accept");
    }
}
