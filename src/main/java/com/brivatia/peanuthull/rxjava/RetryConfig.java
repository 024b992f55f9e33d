/*
 * Both constructors use the defaults, so maxRetries is always 1 and delay is always 1000; only the
 * condition differs between instances. Because the condition is a supplier, a new Single can be
 * built each time it is asked for.
 */
package com.brivatia.peanuthull.rxjava;

import io.reactivex.Single;

/**
 * How FlowableRetryDelay and ObservableRetryDelay retry an error: at most maxRetries times, after
 * delay ms, and only when the condition emits true. The default condition emits false: no retry.
 */
public class RetryConfig {
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final long DEFAULT_DELAY = 1000;

    private final int maxRetries;
    private final long delay;
    private final Suppiler<Single<Boolean>> retryCondition;

    public RetryConfig() {
        this(() -> Single.just(false));
    }

    public RetryConfig(Suppiler<Single<Boolean>> retryCondition) {
        this.maxRetries = DEFAULT_MAX_RETRIES;
        this.delay = DEFAULT_DELAY;
        this.retryCondition = retryCondition;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getDelay() {
        return delay;
    }

    public Suppiler<Single<Boolean>> getRetryCondition() {
        return retryCondition;
    }
}
