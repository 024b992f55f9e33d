package com.mobile.auth.gatewayauth;

import android.widget.ImageView;

/**
 * Stand-in for the number-auth SDK's auth-page look. The stand-in draws no page, so the builder
 * takes every setting and keeps none.
 */
public class AuthUIConfig {

    /**
     * Every setter here ignores its argument and create() returns an empty config, unlike the
     * number-auth SDK, whose builder keeps each setting and applies it to the auth page it draws.
     */
    public static class Builder {
        public Builder setPageBackgroundPath(String v) { return this; }
        public Builder setLightColor(boolean v) { return this; }
        public Builder setNavReturnImgPath(String v) { return this; }
        public Builder setNavColor(int v) { return this; }
        public Builder setNavReturnHidden(boolean v) { return this; }
        public Builder setNavReturnImgHeight(int v) { return this; }
        public Builder setNavReturnImgWidth(int v) { return this; }
        public Builder setNavReturnScaleType(ImageView.ScaleType v) { return this; }
        public Builder setNavText(String v) { return this; }
        public Builder setNavTextColor(int v) { return this; }
        public Builder setNavTextSizeDp(int v) { return this; }
        public Builder setStatusBarColor(int v) { return this; }
        public Builder setWebNavReturnImgPath(String v) { return this; }
        public Builder setSloganHidden(boolean v) { return this; }
        public Builder setSloganText(String v) { return this; }
        public Builder setSloganOffsetY(int v) { return this; }
        public Builder setSloganTextColor(int v) { return this; }
        public Builder setSloganTextSizeDp(int v) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setLogoOffsetY(int v) { return this; }
        public Builder setLogoImgPath(String v) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setNumberColor(int v) { return this; }
        public Builder setNumberSizeDp(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setLogBtnWidth(int v) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int v) { return this; }
        public Builder setLogBtnBackgroundPath(String v) { return this; }
        public Builder setLogBtnText(String v) { return this; }
        public Builder setLogBtnTextSizeDp(int v) { return this; }
        public Builder setLogBtnTextColor(int v) { return this; }
        public Builder setLogBtnToastHidden(boolean v) { return this; }
        public Builder setSwitchAccHidden(boolean v) { return this; }
        public Builder setSwitchOffsetY(int v) { return this; }
        public Builder setCheckboxHidden(boolean v) { return this; }
        public Builder setCheckBoxWidth(int v) { return this; }
        public Builder setCheckBoxHeight(int v) { return this; }
        public Builder setUncheckedImgPath(String v) { return this; }
        public Builder setCheckedImgPath(String v) { return this; }
        public Builder setPrivacyOffsetY(int v) { return this; }
        public Builder setPrivacyMargin(int v) { return this; }
        public Builder setPrivacyBefore(String v) { return this; }
        public Builder setVendorPrivacyPrefix(String v) { return this; }
        public Builder setVendorPrivacySuffix(String v) { return this; }
        public Builder setScreenOrientation(int v) { return this; }
        public Builder setAppPrivacyColor(int v1, int v2) { return this; }
        public Builder setAppPrivacyOne(String v1, String v2) { return this; }
        public Builder setAuthPageActIn(String v1, String v2) { return this; }
        public Builder setAuthPageActOut(String v1, String v2) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
