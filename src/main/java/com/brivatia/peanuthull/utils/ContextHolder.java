/*
 * initContext must run first, because until then getContext returns null. getContext throws
 * ClassCastException if the stored Application is not a PeanuthullApplication.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;

import com.brivatia.peanuthull.application.PeanuthullApplication;

/**
 * 全局 Context 持有类
 */
public class ContextHolder {

    private static Application sContext;

    public static void initContext(Application application) {
        sContext = application;
    }

    public static PeanuthullApplication getContext() {
        return (PeanuthullApplication) sContext;
    }
}
