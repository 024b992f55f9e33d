/*
 * All arguments are ignored, whereas Umeng's OppoRegister registers with OPPO push using the key
 * and secret.
 */
package org.android.agoo.oppo;

import android.content.Context;

/**
 * Stand-in for Umeng's OPPO push channel. There is no vendor push service on this host, so
 * registering does nothing and Umeng's own channel stays the only one.
 */
public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
    }
}
