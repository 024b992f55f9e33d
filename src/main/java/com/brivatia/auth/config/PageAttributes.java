/*
 * Holds the look of a one-tap login authorization screen. This covers titles, colors, sizes, image
 * names, privacy texts, result tips, animations and an optional custom layout. The constructor is
 * private and the class has no setters, so instances only come from the nested Builder. The
 * Builder starts from a full set of defaults, and chained calls overwrite groups of them. build
 * then copies each of the 36 values into a new object that only exposes getters. Most texts and
 * colors are R resource ids, while images, animations and switchText are plain strings.
 */
package com.brivatia.auth.config;

import com.brivatia.auth.R;

/**
 * Desc: 一键登录授权界面属性
 */
public class PageAttributes {

    private String navReturnPath;
    private int navTitleText;
    private int navTitleTextColorId;
    private int navTitleTextSizeDp;
    private String pageBackgroundPath;
    private int navColor;
    private int serverProviderText;
    private int serverProviderTextColorId;
    private int serverProviderTextSizeDp;
    private int phoneNumColorId;
    private int phoneNumSizeDp;
    /**
     * Unlike the other texts, this one is a literal String, not a string resource id.
     */
    private String switchText;
    private int switchTextDp;
    /**
     * Holds a color resource id even though the name lacks the Id suffix; its default is
     * R.color.color_link.
     */
    private int switchTextColor;
    private String appLogo;
    private String logBtnBackgroundPath;
    private int loginBtnText;
    private int loginBtnColorId;
    private int loginBtnSizeDp;
    private String unCheckedDrawablePath;
    private String checkedDrawablePath;
    private int privacyTipColorId;
    private int agreePrivacyTipColorId;
    private String privacyUrl;
    private int agreePrivacyTip;
    private int privacyTip;
    private int successTips;
    private int failTips;
    private int customLayoutId;
    /**
     * Kept as the same array reference that was passed to Builder.customLayoutId.
     */
    private int[] customLayoutViews;
    private int privacyToast;
    private String animationIn;
    private String animationOut;
    private boolean hideNavReturn;
    private boolean lightColor;
    private String webReturnImagePath;

    /**
     * Private so that a PageAttributes is only made by Builder.build, which fills every field
     * right after construction.
     */
    private PageAttributes() {

    }

    public int getPrivacyToast() {
        return privacyToast;
    }

    public String getNavReturnPath() {
        return navReturnPath;
    }

    public String getWebReturnImagePath() {
        return webReturnImagePath;
    }

    public boolean isHideNavReturn() {
        return hideNavReturn;
    }

    public boolean isLightColor() {
        return lightColor;
    }

    /**
     * Stays 0 when Builder.customLayoutId was never called.
     */
    public int getCustomLayoutId() {
        return customLayoutId;
    }

    /**
     * Returns the stored array itself, not a copy, and gives null when no custom layout was set.
     */
    public int[] getCustomLayoutViews() {
        return customLayoutViews;
    }

    public int getLoginBtnSizeDp() {
        return loginBtnSizeDp;
    }

    public String getSwitchText() {
        return switchText;
    }

    public int getSwitchTextDp() {
        return switchTextDp;
    }

    public int getSwitchTextColor() {
        return switchTextColor;
    }

    public int getNavColor() {
        return navColor;
    }

    public String getPageBackgroundPath() {
        return pageBackgroundPath;
    }

    public String getLogBtnBackgroundPath() {
        return logBtnBackgroundPath;
    }

    public int getServerProviderTextColorId() {
        return serverProviderTextColorId;
    }

    public int getServerProviderTextSizeDp() {
        return serverProviderTextSizeDp;
    }

    public int getPhoneNumColorId() {
        return phoneNumColorId;
    }

    public int getPhoneNumSizeDp() {
        return phoneNumSizeDp;
    }

    public int getServerProviderText() {
        return serverProviderText;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public int getLoginBtnText() {
        return loginBtnText;
    }

    public int getNavTitleText() {
        return navTitleText;
    }

    public int getNavTitleTextColorId() {
        return navTitleTextColorId;
    }

    public int getNavTitleTextSizeDp() {
        return navTitleTextSizeDp;
    }

    public int getLoginBtnColorId() {
        return loginBtnColorId;
    }

    public String getUnCheckedDrawablePath() {
        return unCheckedDrawablePath;
    }

    public String getCheckedDrawablePath() {
        return checkedDrawablePath;
    }

    public int getPrivacyTip() {
        return privacyTip;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public int getAgreePrivacyTipColorId() {
        return agreePrivacyTipColorId;
    }

    public int getPrivacyTipColorId() {
        return privacyTipColorId;
    }

    public int getAgreePrivacyTip() {
        return agreePrivacyTip;
    }

    public int getSuccessTips() {
        return successTips;
    }

    public int getFailTips() {
        return failTips;
    }

    public String getAnimationIn() {
        return animationIn;
    }

    public String getAnimationOut() {
        return animationOut;
    }

    /**
     * Gathers settings in mutable fields that start at defaults. Every setter returns this so
     * calls can be chained. A Builder can be reused, since each build call makes a fresh
     * PageAttributes from the current values.
     */
    public static class Builder {
        /**
         * navTitle is the only setter that changes this close-icon name. Overriding the title
         * therefore also means passing this path again, for example "icon_close" to keep the
         * default.
         */
        private String navReturnPath = "icon_close";
        private int navTitleText = R.string.login__nav_title;
        private int navTitleTextColorId = R.color.black;
        /**
         * Sizes are plain numbers, 20 here, not dimension resource ids.
         */
        private int navTitleTextSizeDp = 20;

        /**
         * Background, logo, button and checkbox images are named by strings such as "page_bg", not
         * by R.drawable ids.
         */
        private String pageBackgroundPath = "page_bg";
        /**
         * Has its own setter, navColor, apart from the title group set by navTitle.
         */
        private int navColor = R.color.white;

        //应用名称/slogan
        private int serverProviderText = R.string.page_title;
        private int serverProviderTextColorId = R.color.color_99;
        private int serverProviderTextSizeDp = 13;
        private String appLogo = "phone";
        //手机号码
        private int phoneNumColorId = R.color.dark;
        private int phoneNumSizeDp = 20;
        //切换到其他方式的文字描述
        private String switchText = "切换";
        private int switchTextDp = 12;
        private int switchTextColor = R.color.color_link;

        //登录按钮
        private String logBtnBackgroundPath = "login_btn_bg";
        private int loginBtnText = R.string.login_text;
        private int loginBtnColorId = R.color.white;
        private int loginBtnSizeDp = 15;

        //是否选中隐私协议
        private String unCheckedDrawablePath = "icon_cb_unchecked";
        /**
         * Each checkbox image has its own setter, so either one can be replaced alone.
         */
        private String checkedDrawablePath = "icon_cb_checked";

        //协议描述的颜色
        private int agreePrivacyTipColorId = R.color.md_grey_700;
        //协议链接的颜色
        private int privacyTipColorId = R.color.color_link;

        //客户提供协议文字
        private int privacyTip = R.string.privacyTip;
        //客户提供的协议链接
        private String privacyUrl = "";
        //协议描述的文字
        private int agreePrivacyTip = R.string.agree_privacy;

        //隐私未选中时 提示的toast文案
        private int privacyToast = R.string.privacy_toast;

        //登录成功的提示
        private int successTips = R.string.login_success;
        /**
         * Changed only together with successTips through loginResultTips.
         */
        private int failTips = R.string.login_fail;

        //自定义布局
        private int customLayoutId;
        /**
         * customLayoutId starts at 0 and this array at null until customLayoutId(int, int[]) sets
         * both together.
         */
        private int[] customLayoutViews;

        //进入动画
        private String animationIn = "in_activity";
        //退出动画
        private String animationOut = "out_activity";
        //是否隐藏标题栏返回箭头
        private boolean hideNavReturn = false;
        //是否是浅色模式
        private boolean lightColor = true;
        //网页授权标题栏返回按钮图片
        private String webReturnImagePath = "back";

        public Builder navColor(int navColor) {
            this.navColor = navColor;
            return this;
        }

        public Builder hideNavReturn(boolean hideNavReturn) {
            this.hideNavReturn = hideNavReturn;
            return this;
        }

        public Builder lightColor(boolean lightColor) {
            this.lightColor = lightColor;
            return this;
        }

        public Builder webReturnImagePath(String webReturnImagePath) {
            this.webReturnImagePath = webReturnImagePath;
            return this;
        }

        /**
         * Replaces the slogan text id, its color id and its size in one call; no setter changes
         * just one of the three.
         */
        public Builder serverProviderTips(int serverProviderText, int serverProviderTextColorId, int serverProviderTextSizeDp) {
            this.serverProviderText = serverProviderText;
            this.serverProviderTextColorId = serverProviderTextColorId;
            this.serverProviderTextSizeDp = serverProviderTextSizeDp;
            return this;
        }

        public Builder unCheckedDrawablePath(String unCheckedDrawablePath) {
            this.unCheckedDrawablePath = unCheckedDrawablePath;
            return this;
        }

        public Builder checkedDrawablePath(String checkedDrawablePath) {
            this.checkedDrawablePath = checkedDrawablePath;
            return this;
        }

        /**
         * Sets the return icon name together with the title's text id, color id and size, so all
         * four must be given even to change one.
         */
        public Builder navTitle(String navReturnPath, int navTitleText, int navTitleTextColorId, int navTitleTextSizeDp) {
            this.navReturnPath = navReturnPath;
            this.navTitleText = navTitleText;
            this.navTitleTextColorId = navTitleTextColorId;
            this.navTitleTextSizeDp = navTitleTextSizeDp;
            return this;
        }

        /**
         * Sets only the color and size of the phone number; the number itself is not held here.
         */
        public Builder phoneNum(int phoneNumColorId, int phoneNumSizeDp) {
            this.phoneNumColorId = phoneNumColorId;
            this.phoneNumSizeDp = phoneNumSizeDp;
            return this;
        }

        /**
         * The label is taken as a literal String, while the size is a number and the color a
         * resource id.
         */
        public Builder switchLogin(String switchText, int switchTextDp, int switchTextColor) {
            this.switchText = switchText;
            this.switchTextDp = switchTextDp;
            this.switchTextColor = switchTextColor;
            return this;
        }

        /**
         * Stores the layout id and the view-id array exactly as given. The array is not copied, so
         * writing into it after build changes what the built object returns.
         */
        public Builder customLayoutId(int customLayoutId, int[] customLayoutViews) {
            this.customLayoutId = customLayoutId;
            this.customLayoutViews = customLayoutViews;
            return this;
        }

        public Builder pageBackgroundPath(String pageBackgroundPath) {
            this.pageBackgroundPath = pageBackgroundPath;
            return this;
        }

        public Builder appLogo(String appLogo) {
            this.appLogo = appLogo;
            return this;
        }

        /**
         * Sets the button's background image name, text id, text color id and text size together.
         */
        public Builder loginBtn(String logBtnBackgroundPath, int loginBtnText, int loginBtnColorId, int loginBtnSizeDp) {
            this.logBtnBackgroundPath = logBtnBackgroundPath;
            this.loginBtnText = loginBtnText;
            this.loginBtnColorId = loginBtnColorId;
            this.loginBtnSizeDp = loginBtnSizeDp;
            return this;
        }

        /**
         * Two-argument overload that sets the agreement description text and its color. It leaves
         * the link text, link color and URL untouched.
         */
        public Builder privacy(int agreePrivacyTip, int agreePrivacyTipColorId) {
            this.agreePrivacyTip = agreePrivacyTip;
            this.agreePrivacyTipColorId = agreePrivacyTipColorId;
            return this;
        }

        /**
         * Three-argument overload that sets the policy link text, its color and its URL. It is the
         * only setter that changes privacyUrl.
         */
        public Builder privacy(int privacyTip, int privacyTipColorId, String privacyUrl) {
            this.privacyTipColorId = privacyTipColorId;
            this.privacyTip = privacyTip;
            this.privacyUrl = privacyUrl;
            return this;
        }

        /**
         * Resource id of the toast text shown while the privacy box is unchecked.
         */
        public Builder privacyToast(int privacyToast) {
            this.privacyToast = privacyToast;
            return this;
        }

        public Builder loginResultTips(int successTips, int failTips) {
            this.successTips = successTips;
            this.failTips = failTips;
            return this;
        }

        /**
         * Both animation names are replaced together.
         */
        public Builder animation(String animationIn, String animationOut) {
            this.animationIn = animationIn;
            this.animationOut = animationOut;
            return this;
        }

        /**
         * Copies the builder values straight into the new instance's private fields, which the
         * nested class can reach. The Builder itself is left unchanged. Two build calls give two
         * separate objects whose customLayoutViews point at the same array.
         */
        public PageAttributes build() {
            PageAttributes pageAttributes = new PageAttributes();
            // A new attribute needs an outer field, a Builder field, a line here and a getter. Any
            // field left out of this list keeps its Java default of null, 0 or false.
            pageAttributes.navReturnPath = navReturnPath;
            pageAttributes.navTitleText = navTitleText;
            pageAttributes.navTitleTextColorId = navTitleTextColorId;
            pageAttributes.navTitleTextSizeDp = navTitleTextSizeDp;
            pageAttributes.pageBackgroundPath = pageBackgroundPath;
            pageAttributes.navColor = navColor;
            pageAttributes.serverProviderText = serverProviderText;
            pageAttributes.serverProviderTextColorId = serverProviderTextColorId;
            pageAttributes.serverProviderTextSizeDp = serverProviderTextSizeDp;
            pageAttributes.privacyToast = privacyToast;
            pageAttributes.phoneNumColorId = phoneNumColorId;
            pageAttributes.phoneNumSizeDp = phoneNumSizeDp;
            pageAttributes.switchText = switchText;
            pageAttributes.switchTextDp = switchTextDp;
            pageAttributes.switchTextColor = switchTextColor;
            pageAttributes.appLogo = appLogo;
            pageAttributes.logBtnBackgroundPath = logBtnBackgroundPath;
            pageAttributes.loginBtnText = loginBtnText;
            pageAttributes.loginBtnColorId = loginBtnColorId;
            pageAttributes.loginBtnSizeDp = loginBtnSizeDp;
            pageAttributes.unCheckedDrawablePath = unCheckedDrawablePath;
            pageAttributes.checkedDrawablePath = checkedDrawablePath;
            pageAttributes.privacyTipColorId = privacyTipColorId;
            pageAttributes.agreePrivacyTipColorId = agreePrivacyTipColorId;
            pageAttributes.privacyUrl = privacyUrl;
            pageAttributes.agreePrivacyTip = agreePrivacyTip;
            pageAttributes.successTips = successTips;
            pageAttributes.failTips = failTips;
            pageAttributes.privacyTip = privacyTip;
            pageAttributes.customLayoutId = customLayoutId;
            pageAttributes.customLayoutViews = customLayoutViews;
            pageAttributes.animationIn = animationIn;
            pageAttributes.animationOut = animationOut;
            pageAttributes.hideNavReturn = hideNavReturn;
            pageAttributes.lightColor = lightColor;
            pageAttributes.webReturnImagePath = webReturnImagePath;
            return pageAttributes;
        }

    }
}
