/*
 * Shared base for the auth-page configs AuthClient chooses. Subclasses lay out the page in
 * configAuthPage and close it in quitLoginPage, using the activity, its application context for
 * colours and strings, and the SDK helper. updateScreenSize gives them the page height in dp to
 * place views against.
 */
package com.brivatia.auth.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.brivatia.auth.listener.IPageUIClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * Base of the auth-page configs: holds the activity and the SDK helper, and the screen height in
 * dp for the chosen orientation.
 */
public abstract class BaseUIConfig {
    protected Activity mActivity;
    protected Context mContext;
    protected PhoneNumberAuthHelper mAuthHelper;
    protected int mScreenHeightDp;

    /**
     * Leaves every field null, so getColor and getStringFromResId fail until mContext is set.
     */
    public BaseUIConfig() {
    }

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mAuthHelper = authHelper;
    }

    public abstract void configAuthPage(PageAttributes attributes, IPageUIClickListener listener);

    public abstract void quitLoginPage();

    public void onResume() {
    }

    protected int getColor(int colorId) {
        return ContextCompat.getColor(mContext, colorId);
    }

    protected String getStringFromResId(int stringId) {
        return mContext.getString(stringId);
    }

    /**
     * Sets mScreenHeightDp to the screen's long side for a portrait page and its short side for a
     * landscape one. BEHIND takes the activity's requested orientation.
     */
    protected void updateScreenSize(int orientation) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            orientation = mActivity.getRequestedOrientation();
        }
        // Any other orientation, including unspecified or sensor-driven ones, counts as portrait.
        boolean landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Truncated toward zero: 1081 px at density 3 gives 360.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        int heightDp = (int) (metrics.heightPixels / metrics.density);
        // Example: 1080x2340 px at density 3 is 360x780 dp, giving 780 for portrait and 360 for
        // landscape. Taking the min or max makes the result independent of the current rotation.
        mScreenHeightDp = landscape ? Math.min(widthDp, heightDp) : Math.max(widthDp, heightDp);
    }
}
