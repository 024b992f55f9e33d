/*
 * Status-bar helpers on top of the app's StatusBarUtil, both acting on the given activity's
 * window.
 */
package com.brivatia.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The common module's StatusBarUtil: the app's, with a plain status bar colour and dark icons.
 */
public class StatusBarUtil extends com.brivatia.peanuthull.utils.StatusBarUtil {

    public static void setColorNoTranslucent(Activity activity, int color) {
        Window window = activity.getWindow();
        // Translucency is cleared and system-bar drawing is enabled because setStatusBarColor only
        // shows when the window draws the bar background and the bar is not translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setDarkMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // ORs in the flag, so system UI flags set earlier stay.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
