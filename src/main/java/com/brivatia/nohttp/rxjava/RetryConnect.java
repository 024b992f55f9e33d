package com.brivatia.nohttp.rxjava;

import h7.d_2;

import java.util.concurrent.TimeUnit;

import l9.a_2;

import m7.e_2;

/**
 * 获取RetryWhen Observable 对象
 */
public class RetryConnect implements e_2<d_2<? extends Throwable>, a_2<?>> {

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
    public a_2<?> apply(d_2<? extends Throwable> observable) {
        return observable.n(throwable -> {
            // The count is incremented before the comparison. With mMaxRetryCount 3, errors one
            // and two take the delayed branch and the third goes to d_2.l.
            if (++mCurrentRetryCount < mMaxRetryCount) {
                return d_2.H(mDelayMilliSeconds, TimeUnit.MILLISECONDS);
            }
            return d_2.l(throwable);
        });
    }


}
