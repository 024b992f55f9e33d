/*
 * Builds the landscape full-screen one-click login page: it clears previously registered custom
 * views, picks an orientation, and hands a sized AuthUIConfig to the PhoneNumberAuthHelper. On API
 * 26 configAuthPage also turns the host Activity to landscape and records its earlier orientation,
 * which onResume later puts back. The logo, slogan, number, switch and login button offsets all
 * scale from one margin derived from mScreenHeightDp.
 */
package com.brivatia.auth.config;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.brivatia.auth.listener.IPageUIClickListener;

/**
 * 横屏登录配置
 */

public class FullLandConfig extends BaseUIConfig {
    // 进入授权页前的屏幕方向，onResume 时恢复
    private int mOldScreenOrientation;

    public FullLandConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void configAuthPage(PageAttributes attrs, IPageUIClickListener listener) { // 开始调整授权界面可配置参数
        // 每次调起授权页前先重置旧配置
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        // By default the auth page follows the sensor between both landscape directions, and only
        // API 26 replaces this below.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // Android 8.0 上由 Activity 自身切换为横屏，授权页跟随 Activity 方向
        if (Build.VERSION.SDK_INT == 26) {
            // Saved so onResume can restore the Activity; on other API levels this field is not
            // written here.
            mOldScreenOrientation = mActivity.getRequestedOrientation();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // BEHIND makes the auth page take the orientation of the Activity beneath it, which
            // was just set to landscape.
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }

        // Called with the orientation chosen above, before mScreenHeightDp is read for the margin.
        updateScreenSize(orientation);
        // A tenth of the height left after 50 dp; for a 410 dp-high screen, (410 - 50) / 10 = 36,
        // which gives offsets of 18 for the logo, 72 for the slogan, 100 for the number, 144 for
        // the button and 198 for the switch, and a 43 dp button.
        int textMargin = (mScreenHeightDp - 50) / 10;
        // The button width is fixed at 339 dp and its side margins are half of mScreenHeightDp
        // minus that width, e.g. (410 - 339) / 2 = 35.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setPageBackgroundPath(attrs.getPageBackgroundPath())
                .setNavColor(getColor(attrs.getNavColor()))
                .setNavReturnHidden(false)
                .setNavText(getStringFromResId(attrs.getNavTitleText()))
                .setNavTextColor(getColor(attrs.getNavTitleTextColorId()))
                .setNavTextSizeDp(attrs.getNavTitleTextSizeDp())
                .setStatusBarColor(getColor(attrs.getNavColor()))
                .setLogoWidth(50)
                .setLogoHeight(50)
                .setLogoOffsetY((int) (textMargin * 0.5))
                .setLogoImgPath(attrs.getAppLogo())
                .setSloganHidden(false) // 标语
                .setSloganOffsetY(textMargin * 2)
                .setSloganText(getStringFromResId(attrs.getServerProviderText()))
                .setSloganTextColor(getColor(attrs.getServerProviderTextColorId()))
                .setSloganTextSizeDp(attrs.getServerProviderTextSizeDp())
                .setNumFieldOffsetY((int) (textMargin * 2.8))
                .setNumberColor(getColor(attrs.getPhoneNumColorId()))
                .setNumberSizeDp(attrs.getPhoneNumSizeDp())
                .setSwitchAccHidden(false)
                .setSwitchOffsetY((int) (textMargin * 5.5))
                .setLogBtnOffsetY(textMargin * 4)
                .setLogBtnHeight((int) (textMargin * 1.2))
                .setLogBtnMarginLeftAndRight((mScreenHeightDp - 339) / 2)
                .setPrivacyMargin(115)
                .setLogBtnWidth(339)
                .setLogBtnBackgroundPath(attrs.getLogBtnBackgroundPath())
                .setLogBtnText(getStringFromResId(attrs.getLoginBtnText()))
                .setLogBtnTextSizeDp(attrs.getLoginBtnSizeDp())
                .setLogBtnTextColor(getColor(attrs.getLoginBtnColorId()))
                .setCheckboxHidden(true)
                .setCheckboxHidden(true)
                .setPrivacyBefore(getStringFromResId(attrs.getAgreePrivacyTip()))
                .setAppPrivacyOne(getStringFromResId(attrs.getPrivacyTip()), attrs.getPrivacyUrl())
                .setAppPrivacyColor(getColor(attrs.getAgreePrivacyTipColorId()), getColor(attrs.getPrivacyTipColorId()))
                .setLogBtnToastHidden(false)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPageBackgroundPath("page_background_color")
                .setLogBtnBackgroundPath("login_btn_bg")
                .setScreenOrientation(orientation)
                .create());
    }

    @Override
    public void quitLoginPage() {
        // Only closes the page through the helper; orientation is restored in onResume, not here.
        mAuthHelper.quitLoginPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved orientation is put back only when the Activity's requested orientation differs
        // from it, so no redundant request is made.
        if (mOldScreenOrientation != mActivity.getRequestedOrientation()) {
            mActivity.setRequestedOrientation(mOldScreenOrientation);
        }
    }

}
