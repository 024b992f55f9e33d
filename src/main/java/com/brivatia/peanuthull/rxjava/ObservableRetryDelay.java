/*
 * Observable twin of FlowableRetryDelay, used with Observable.retryWhen. The provider turns each
 * error into a RetryConfig, and a per-instance counter caps attempts at its max retries. Within
 * that cap, the config's Single<Boolean> condition chooses between a timer and the error.
 */
package com.brivatia.peanuthull.rxjava;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class ObservableRetryDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
    private int retryCount;

    private Function<Throwable, RetryConfig> provider;

    public ObservableRetryDelay(Function<Throwable, RetryConfig> provider) {
        if (provider == null) {
            throw new NullPointerException("The parameter provider can't be null!");
        }

        this.provider = provider;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> f) throws Exception {
        return f.flatMap(throwable -> {
            RetryConfig config = provider.apply(throwable);
            long delayTimer = config.getDelay();
            if (++retryCount <= config.getMaxRetries()) {
                Single<Boolean> s = config.getRetryCondition().call();
                // True emits one timer tick after the delay in ms, which retryWhen takes as the
                // signal to resubscribe; false rethrows the original error and ends the stream.
                return s.flatMapObservable(aBoolean -> {
                    if (aBoolean) {
                        return Observable.timer(delayTimer, TimeUnit.MILLISECONDS);
                    }
                    return Observable.error(throwable);
                });
            }

            return Observable.error(throwable);
        });
    }
}
