/*
 * Makes a LiveData deliver each set value at most once: setValue raises a shared pending flag, and
 * the wrapped observer passes the value on only if it atomically clears that flag, so
 * re-dispatches such as those on lifecycle restart are dropped.
 */
package com.brivatia.basevpn.event;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.brivatia.common.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T>{
    private final static String TAG = SingleLiveEvent.class.getSimpleName();
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    public SingleLiveEvent() {
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (hasActiveObservers()) {
            LogUtils.i(TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, t -> {
            // With several observers, only the first one dispatched to gets the value.
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        mPending.set(true);
        super.setValue(t);
    }

    public void call() {
        setValue(null);
    }
}
