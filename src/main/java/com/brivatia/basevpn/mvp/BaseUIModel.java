/*
 * Base model that holds its presenter and exposes a subclass-defined contract.
 */
package com.brivatia.basevpn.mvp;

public abstract class BaseUIModel <P extends BaseUIPresenter, CONTRACT> {
    protected P p;

    public BaseUIModel(P p) {
        this.p = p;
    }

    public abstract CONTRACT getContract();
}
