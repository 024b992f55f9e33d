/*
 * Builds the handler for Flowable.retryWhen. Each upstream error is mapped by the provider to a
 * RetryConfig. While the attempt count stays within that config's max retries, its retry condition
 * picks between a delayed resubscribe signal and rethrowing the error.
 */
package com.brivatia.peanuthull.rxjava;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

/**
 * 错误重连
 */
public class FlowableRetryDelay implements Function<Flowable<Throwable>, Publisher<?>> {
    private int retryCount;

    private Function<Throwable, RetryConfig> provider;

    public FlowableRetryDelay(Function<Throwable, RetryConfig> provider) {
        if (provider == null) {
            throw new NullPointerException("The parameter provider can't be null!");
        }

        this.provider = provider;
    }

    @Override
    public Publisher<?> apply(Flowable<Throwable> f) {
        return f.flatMap(e -> {
            RetryConfig config = provider.apply(e);
            long delayTimer = config.getDelay();
            // The counter lives on the instance and is never reset, so with max 3 the fourth error
            // handed to this instance is rethrown, however far apart the errors are.
            if (++retryCount <= config.getMaxRetries()) {
                Single<Boolean> s = config.getRetryCondition().call();
                return s.flatMapPublisher(aBoolean -> {
                    if (aBoolean) {
                        return Flowable.timer(delayTimer, TimeUnit.MILLISECONDS);
                    }
                    return Flowable.error(e);
                });
            }
            return Flowable.error(e);
        });
    }
}
