/*
 * The context is ignored, whereas Umeng's VivoRegister starts vivo push with it.
 */
package org.android.agoo.vivo;

import android.content.Context;

/**
 * Stand-in for Umeng's vivo push channel. There is no vendor push service on this host, so
 * registering does nothing and Umeng's own channel stays the only one.
 */
public class VivoRegister {

    public static void register(Context context) {
    }
}
