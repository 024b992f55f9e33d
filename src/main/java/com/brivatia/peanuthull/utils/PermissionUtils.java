/*
 * Wraps AndPermission requests and checks. A request is sent only on Android 6.0 or later, and its
 * granted and denied callbacks are empty, so callers learn nothing from it. hasPermission returns
 * true whenever BuildConfig.hasM() is false, and hasStoragePermission returns true whenever
 * BuildConfig.hasQ() is true.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.os.Build;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class PermissionUtils {

    public static void RequestPermissionNoResponse(Context context, String... permissions) {
        // Below Android 6.0 permissions are granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndPermission.with(context).runtime().permission(permissions).onGranted(
                    new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {

                        }
                    }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {

                }
            }).start();
        }
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return !BuildConfig.hasM() || AndPermission.hasPermissions(context, permissions);
    }

    public static boolean hasStoragePermission(Context context, String... permissions) {
        // Returns true before looking at the permissions passed in.
        if (BuildConfig.hasQ()) {
            return true;
        }
        return hasPermission(context, permissions);
    }

}
