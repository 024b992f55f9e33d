/*
 * Pixel sizes read from the activity's resources.
 */
package com.brivatia.commonui.keyboard;

import android.app.Activity;

/**
 * Sizes KeyboardHeightHandler works with.
 */
public class KeyboardProvider {

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height dimension.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dp2px(int dp, Activity activity) {
        // Rounds to the nearest pixel.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Heights below this are not a keyboard (a navigation or suggestion bar at most).
     */
    public static int getMinKeyboardHeight(Activity activity) {
        // 100 dp in pixels, e.g. 300 px at density 3.
        return dp2px(100, activity);
    }
}
