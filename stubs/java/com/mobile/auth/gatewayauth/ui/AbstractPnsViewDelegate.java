package com.mobile.auth.gatewayauth.ui;

import android.view.View;

/**
 * Stand-in for the number-auth SDK's delegate of a custom page layout: told when the layout's
 * view is created, and finds views in it.
 */
public abstract class AbstractPnsViewDelegate {
    private View mRootView;

    public abstract void onViewCreated(View view);

    public void setRootView(View rootView) {
        mRootView = rootView;
    }

    public View getRootView() {
        return mRootView;
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }
}
