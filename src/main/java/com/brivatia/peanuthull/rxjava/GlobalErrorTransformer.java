/*
 * Composes four caller-supplied functions into a single FlowableTransformer for use with compose.
 * The Observables they return become Flowables with the BUFFER strategy, which queues items when
 * downstream requests fewer than arrive.
 */
package com.brivatia.peanuthull.rxjava;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

/**
 * Passes each item through onNextInterceptor, maps an error with onErrorResumeNext, retries as the
 * RetryConfig for that error says (FlowableRetryDelay) and hands the final error to onErrorConsumer
 * before it reaches the subscriber.
 */
public class GlobalErrorTransformer<T> implements FlowableTransformer<T, T> {
    private final Function<T, Observable<T>> onNextInterceptor;
    private final Function<Throwable, Observable<T>> onErrorResumeNext;
    private final Function<Throwable, RetryConfig> retryConfigProvider;
    private final Consumer<Throwable> onErrorConsumer;

    public GlobalErrorTransformer(Function<T, Observable<T>> onNextInterceptor,
                                  Function<Throwable, Observable<T>> onErrorResumeNext,
                                  Function<Throwable, RetryConfig> retryConfigProvider,
                                  Consumer<Throwable> onErrorConsumer) {
        this.onNextInterceptor = onNextInterceptor;
        this.onErrorResumeNext = onErrorResumeNext;
        this.retryConfigProvider = retryConfigProvider;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    public Publisher<T> apply(Flowable<T> upstream) {
        Function<Throwable, Publisher<T>> resume = throwable ->
                onErrorResumeNext.apply(throwable).toFlowable(BackpressureStrategy.BUFFER);
        // The order matters: onErrorResumeNext sees errors from upstream and from
        // onNextInterceptor. retryWhen receives an error only when the resume Observable fails or
        // the resume function throws, and it then resubscribes the whole chain above it. doOnError
        // sees only the error left after retries.
        return upstream
                .flatMap(item -> onNextInterceptor.apply(item).toFlowable(BackpressureStrategy.BUFFER))
                .onErrorResumeNext(resume)
                .retryWhen(new FlowableRetryDelay(retryConfigProvider))
                .doOnError(onErrorConsumer);
    }
}
