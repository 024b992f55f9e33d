/*
 * RxJava error consumer that logs a fixed message for each error; the throwable itself is neither
 * logged nor rethrown.
 */
package com.brivatia.peanuthull.nohttp;

import com.brivatia.peanuthull.utils.LogUtils;

import io.reactivex.functions.Consumer;

public class DefaultErrorConsumer implements Consumer<Throwable> {

    private static String TAG = DefaultErrorConsumer.class.getSimpleName();

    @Override
    public void accept(Throwable throwable) throws Exception {
        LogUtils.i(TAG, "accept");
    }
}
