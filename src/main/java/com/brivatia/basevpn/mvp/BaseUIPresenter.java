/*
 * Base presenter that gets its model from the subclass and holds the view only weakly, so getView
 * returns null until bindView is called and again after unBindView.
 */
package com.brivatia.basevpn.mvp;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseUIPresenter <V extends BaseUIView, M extends BaseUIModel, CONTRACT>{
    /**
     * This runs before subclass fields and constructor body, so getModel must not rely on subclass
     * state.
     */
    protected M m = getModel();//在构造过程中调用
    private CompositeDisposable mDisposableList = new CompositeDisposable();
    private WeakReference<V> vWeakReference;

    public V getView() {
        if (vWeakReference != null) {
            return vWeakReference.get();
        }
        return null;
    }

    public void unBindView() {
        if (vWeakReference != null) {
            vWeakReference.clear();
            vWeakReference = null;
            System.gc();
        }
    }

    public abstract M getModel();

    public abstract CONTRACT getContract();

    public CompositeDisposable getmDisposableList() {
        return mDisposableList;
    }

    public void bindView(V view) {
        vWeakReference = new WeakReference<>(view);
    }
}
