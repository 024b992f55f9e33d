package com.elvetia.comm.util;

import android.util.Log;

/**
 * Stand-in for the liveness vendor's logger: android.util.Log under the tag "FOSAW".
 */
public class FOSAWLogger {
    private static final String TAG = "FOSAW";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
