package com.brivatia.nohttp.rxjava;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Error handler used by Subscribe.On; it logs the throwable.
 */
public class DefaultErrorConsumer implements Consumer<Throwable> {
    private static String TAG = "DefaultErrorConsumer";

    @Override
    public void accept(Throwable throwable) {
        Log.e(TAG, "accept", throwable);
    }
}
