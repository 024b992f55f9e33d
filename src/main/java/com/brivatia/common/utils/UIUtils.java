/*
 * Adds to the app's UIUtils a guard against starting a second launcher instance.
 */
package com.brivatia.common.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * The common module's UIUtils: the app's, with the launcher guard SplashActivity.removeTask uses.
 */
public class UIUtils extends com.brivatia.peanuthull.utils.UIUtils {

    /**
     * Finishes a launcher start that lands on top of a running task, and tells the caller so.
     */
    public static boolean isTaskRootAvail(Activity activity) {
        Intent intent = activity.getIntent();
        // Only a MAIN/LAUNCHER start that is not the task root is finished, e.g. tapping the icon
        // while the app's task already runs; on true the caller should stop its setup.
        if (!activity.isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction())) {
            activity.finish();
            return true;
        }
        return false;
    }
}
