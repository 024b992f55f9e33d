package com.brivatia.peanuthull.utils;

import android.os.Build;

/**
 * 系统版本判断
 */
public class BuildConfig {

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
