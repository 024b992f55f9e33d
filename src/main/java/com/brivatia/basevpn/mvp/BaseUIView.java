package com.brivatia.basevpn.mvp;

/**
 * The view a BaseUIPresenter is bound to.
 */
public interface BaseUIView {
}
