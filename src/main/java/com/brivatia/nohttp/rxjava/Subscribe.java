/*
 * Applies one RxJava threading setup to Flowables: subscribe and unsubscribe on the io scheduler
 * and observe on the Android main thread. The setup is applied either by subscribing directly
 * through the On overloads or as a transformer for compose. The one-consumer On overload sends
 * errors to DefaultErrorConsumer, which only logs them.
 */
package com.brivatia.nohttp.rxjava;

import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class Subscribe {

    public static <T> Disposable On(Flowable<T> observable, Consumer<? super T> onNext) {
        return observable.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, new DefaultErrorConsumer());
    }


    /**
     * A null array, an empty array, null elements and already-disposed handles are all skipped, so
     * handles that were never assigned can be passed.
     */
    public static void disposable(Disposable... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (Disposable disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }


    public static <T> Disposable On(Flowable<T> observable, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return observable.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError);
    }

    /**
     * Subscribes with no thread switching and logs values and error messages under the "Result>>>"
     * tag; a null Flowable returns null instead of a Disposable.
     */
    public static <T> Disposable applyDefaultConsumer(Flowable<T> observable) {
        if (observable != null) {
            return observable.subscribe(value -> Log.i("Result>>>", "s>>>" + value), error -> Log.i("Result>>>", "s>>>" + error.getMessage()));
        } else {
            return null;
        }
    }

    public static <T> FlowableTransformer<T, T> switchSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
