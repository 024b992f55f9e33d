package com.brivatia.nohttp.rxjava;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Error handler used by Subscribe.On; it logs only a fixed message and drops the throwable.
 */
public class DefaultErrorConsumer implements Consumer<Throwable> {
    private static String TAG = "DefaultErrorConsumer";

    @Override
    public void accept(Throwable throwable) {
        Log.i(TAG, "accept");
    }
}
