package com.brivatia.nohttp.rxjava;

import android.util.Log;

import h7.d_2;
import h7.h_2;

import j7.a_2;

import k7.b_2;

public class Subscribe {

    public static <T> b_2 On(d_2<T> observable, m7.d_2<? super T> onNext) {
        // Same chain as switchSchedulers, but errors go to DefaultErrorConsumer, which only logs
        // them.
        return observable.E(e8.a_2.b()).K(e8.a_2.b()).s(a_2.a()).A(onNext, new DefaultErrorConsumer());
    }


    /**
     * A null array, null entries and already disposed entries are skipped, so calling this twice
     * is harmless.
     */
    public static void disposable(b_2... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (b_2 disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }


    public static <T> b_2 On(d_2<T> observable, m7.d_2<? super T> onNext, m7.d_2<? super Throwable> onError) {
        return observable.E(e8.a_2.b()).K(e8.a_2.b()).s(a_2.a()).A(onNext, onError);
    }

    /**
     * Returns null for a null observable. Both callbacks only log, and the error branch logs
     * getMessage(), which can be null.
     */
    public static <T> b_2 applyDefaultConsumer(d_2<T> observable) {
        if (observable != null) {
            return observable.A(value -> Log.i("Result>>>", "s>>>" + value), error -> Log.i("Result>>>", "s>>>" + error.getMessage()));
        } else {
            return null;
        }
    }

    /**
     * Reusable form of the chain applied in On, for use as a transformer.
     */
    public static <T> h_2<T, T> switchSchedulers() {
        return upstream -> upstream.E(e8.a_2.b()).K(e8.a_2.b()).s(a_2.a());
    }

}
