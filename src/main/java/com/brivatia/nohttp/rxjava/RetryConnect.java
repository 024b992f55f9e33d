package com.brivatia.nohttp.rxjava;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

/**
 * 获取RetryWhen Observable 对象
 */
public class RetryConnect implements Function<Flowable<? extends Throwable>, Publisher<?>> {

    private final long mDelayMilliSeconds;
    private final int mMaxRetryCount;
    /**
     * The count lives on the instance and nothing here resets it, so every stream this instance is
     * applied to shares one retry budget.
     */
    private int mCurrentRetryCount = 0;


    public RetryConnect(int maxretryCount, long delayMilliSeconds) {
        mMaxRetryCount = maxretryCount;
        mDelayMilliSeconds = delayMilliSeconds;
    }

    @Override
    public Publisher<?> apply(Flowable<? extends Throwable> observable) {
        return observable.flatMap(throwable -> {
            // The count is incremented before the comparison. With mMaxRetryCount 3, errors one
            // and two take the delayed branch and the third goes to Flowable.error.
            if (++mCurrentRetryCount < mMaxRetryCount) {
                return Flowable.timer(mDelayMilliSeconds, TimeUnit.MILLISECONDS);
            }
            return Flowable.error(throwable);
        });
    }


}
