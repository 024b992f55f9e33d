/*
 * retryWhen handler with a fixed budget: every error gets the same delay before resubscribing
 * until mMaxRetryCount retries are used, then the error passes through.
 */
package com.brivatia.peanuthull.rxjava;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

/**
 * 错误重连
 */
public class RetryConnect implements Function<Flowable<? extends Throwable>, Publisher<?>> {

    private int mMaxRetryCount;

    private long mDelayMilliSeconds;

    private int mCurrentRetryCount = 0;

    public RetryConnect(int maxRetryCount, long delayMilliSeconds) {
        mMaxRetryCount = maxRetryCount;
        mDelayMilliSeconds = delayMilliSeconds;
    }

    @Override
    public Publisher<?> apply(Flowable<? extends Throwable> flowable) {
        return flowable.flatMap(throwable -> {
            // Post-increment compares before counting: with max 2, errors one and two retry and
            // the third is rethrown.
            if (mCurrentRetryCount++ < mMaxRetryCount) {
                return Flowable.timer(mDelayMilliSeconds, TimeUnit.MILLISECONDS);
            }
            return Flowable.error(throwable);
        });
    }
}
