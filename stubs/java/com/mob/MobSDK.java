package com.mob;

import android.content.Context;

/**
 * Stand-in for MobTech's MobSDK: keeps the application context and the user's answer to the
 * privacy policy. ShareSDK's stand-in shares nothing until the policy is granted.
 */
public class MobSDK {
    private static Context sContext;
    private static boolean sPolicyGranted;

    public interface PolicyCallback {
        void onSubmitted(boolean granted);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isPolicyGranted() {
        return sPolicyGranted;
    }

    public static void submitPolicyGrantResult(boolean granted) {
        sPolicyGranted = granted;
    }

    public static void submitPolicyGrantResult(boolean granted, PolicyCallback callback) {
        sPolicyGranted = granted;
        if (callback != null) {
            callback.onSubmitted(granted);
        }
    }
}
