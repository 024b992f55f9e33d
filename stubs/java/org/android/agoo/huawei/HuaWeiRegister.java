package org.android.agoo.huawei;

import android.content.Context;

/**
 * Stand-in for Umeng's Huawei push channel. There is no vendor push service on this host, so
 * registering does nothing and Umeng's own channel stays the only one.
 */
public class HuaWeiRegister {

    public static void register(Context context) {
    }
}
