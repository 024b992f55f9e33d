package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK. There is no Getui service here: initialize starts nothing and
 * there is never a client id.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userPushService) {
    }

    public String getClientid(Context context) {
        return null;
    }
}
