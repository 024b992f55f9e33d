/*
 * All arguments are ignored, whereas Umeng's MiPushRegistar registers with Xiaomi push using the
 * id and key.
 */
package org.android.agoo.xiaomi;

import android.content.Context;

/**
 * Stand-in for Umeng's Xiaomi push channel. There is no vendor push service on this host, so
 * registering does nothing and Umeng's own channel stays the only one.
 */
public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }
}
