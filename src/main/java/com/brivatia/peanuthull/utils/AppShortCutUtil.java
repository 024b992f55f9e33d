/*
 * Finds the app's launcher activity and broadcasts the count, together with that activity's
 * package and class, as extras on the badge action. If the package has no launch intent or the
 * intent has no component, nothing is sent.
 */
package com.brivatia.peanuthull.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标,通过启动器的角标广播设置
 */
public class AppShortCutUtil {

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setCount(int count, Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // The count is sent unchanged; nothing here clamps or checks it, and 0 is passed through
        // like any other value.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
