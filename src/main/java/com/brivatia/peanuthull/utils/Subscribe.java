/*
 * Extends the library's Subscribe with a transformer that subscribes a chain on the io scheduler
 * and delivers its results on the Android main thread. One class implements both the Flowable and
 * the Observable transformer interfaces, so the same call works in either compose.
 * cancelDisposable forwards to the inherited disposable method.
 */
package com.brivatia.peanuthull.utils;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * The app's form of the HTTP library's Subscribe: the same chains, also for Observable.
 */
public class Subscribe extends com.brivatia.nohttp.rxjava.Subscribe {

    /**
     * Subscribes on the io scheduler and delivers on the main thread; fits both Flowable.compose
     * and Observable.compose.
     */
    public static <T> SchedulerTransformer<T> switchSchedulers() {
        return new SchedulerTransformer<>();
    }

    /**
     * Disposes every given disposable that is set and not yet disposed.
     */
    public static void cancelDisposable(Disposable... disposables) {
        disposable(disposables);
    }

    public static class SchedulerTransformer<T> implements FlowableTransformer<T, T>, ObservableTransformer<T, T> {
        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            // subscribeOn places the upstream work on io, and observeOn then delivers items and
            // errors on the main thread, so subscribers may touch views.
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
