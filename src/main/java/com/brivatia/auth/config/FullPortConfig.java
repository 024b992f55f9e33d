/*
 * Configures the portrait full-screen one-click login page and routes user actions back to an
 * IPageUIClickListener. configAuthPage stores the listener and can register a custom XML layout
 * whose listed views report clicks through onClick. It then adds a code-built switch-login
 * TextView, installs a handler for the SDK's own controls, and sets an AuthUIConfig. The switch
 * view, slogan, login button and privacy text are all positioned from the number field offset,
 * which grows with a margin derived from the screen height, so changing that margin moves them
 * together.
 */
package com.brivatia.auth.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.brivatia.auth.listener.IPageUIClickListener;
import com.brivatia.auth.util.DisplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FullPortConfig extends BaseUIConfig implements View.OnClickListener {
    private final String TAG = "全屏竖屏样式";
    /**
     * Replaced on each configAuthPage call and read by the switch, back-button and custom-view
     * callbacks, each of which does nothing while it is null.
     */
    private IPageUIClickListener actionListener;

    public FullPortConfig() {
        super();
    }

    public FullPortConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void configAuthPage(PageAttributes attributes, IPageUIClickListener listener) { // 开始调整授权界面可配置参数
        actionListener = listener;
        updateScreenSize(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // For a 640 dp screen, (640 - 50) / 10 = 59; the worked offsets below use this value.
        int marginBig = (mScreenHeightDp - 50) / 10;
        // A layout id of 0 means no custom layout, and the reset and XML registration happen only
        // for a non-zero id.
        if (attributes.getCustomLayoutId() != 0) {
            // 每次调起授权页前先重置旧配置
            mAuthHelper.removeAuthRegisterXmlConfig();
            mAuthHelper.removeAuthRegisterViewConfig();
            // 自定义Button
            mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                    .setLayout(attributes.getCustomLayoutId(), new AbstractPnsViewDelegate() {
                        @Override
                        public void onViewCreated(View view) {
                            // Runs once the SDK has created the layout; each id in
                            // getCustomLayoutViews gets this class as its listener, so taps reach
                            // onClick and then onPageClick. A null or empty array registers
                            // nothing.
                            if (attributes.getCustomLayoutViews() != null && attributes.getCustomLayoutViews().length > 0) {
                                for (int i = 0; i < attributes.getCustomLayoutViews().length; i++) {
                                    findViewById(attributes.getCustomLayoutViews()[i]).setOnClickListener(FullPortConfig.this);
                                }
                            }
                        }
                    })
                    .build());
        }

        //切换到其他登录方式按钮设置
        double exactNumFieldOffset = marginBig * 2.9;
        // With marginBig 59: the exact offset is 171.1, the number field offset is 171, the growth
        // is 35.4, and the switch offset is (int) 206.4 = 206, which the slogan also uses.
        double switchGrowth = marginBig * 0.6;
        int numFieldOffset = (int) exactNumFieldOffset;
        int switchOffset = (int) (switchGrowth + numFieldOffset);

        // The switch view's top margin is the number field offset itself, its horizontal position
        // is computed in initSwitchView, and tapping it calls onSwitchLoginClick.
        mAuthHelper.addAuthRegistViewConfig("switch_login", new AuthRegisterViewConfig.Builder()
                .setView(initSwitchView(
                        attributes.getPhoneNumSizeDp(),
                        attributes.getSwitchText(),
                        attributes.getSwitchTextDp(),
                        attributes.getSwitchTextColor(),
                        numFieldOffset))
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        if (actionListener != null) {
                            actionListener.onSwitchLoginClick();
                        }
                    }
                }).build());
        //授权页点击listen回调
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonString) {
                JSONObject jsonObj;
                try {
                    // Empty or malformed JSON falls back to an empty object, so
                    // optBoolean("isChecked") reads false and the privacy toast below is shown.
                    jsonObj = !TextUtils.isEmpty(jsonString) ? new JSONObject(jsonString) : new JSONObject();
                } catch (JSONException e) {
                    jsonObj = new JSONObject();
                }
                // Only these two codes are handled, and any other click code passes with no
                // action.
                if ("700000".equals(code)) { // 点击授权页返回按钮
                    if (actionListener != null) {
                        actionListener.onUserCancel();
                    }
                } else if ("700002".equals(code) && !jsonObj.optBoolean("isChecked")) { // 未勾选隐私协议时提示
                    // The toast needs both the 700002 code and an unchecked box, and its text
                    // comes from the page attributes; the SDK's own login toast is hidden in the
                    // config below.
                    Toast.makeText(mContext, attributes.getPrivacyToast(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The login button sits at (int)(59 * 1.6 + 171) = 265 and the privacy text at (int)(171 +
        // 171.1) = 342, both measured from the number field offset; the SDK switch control is
        // hidden, leaving the custom switch_login view.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setPageBackgroundPath(attributes.getPageBackgroundPath())
                .setLightColor(attributes.isLightColor())
                .setNavReturnImgPath(attributes.getNavReturnPath())
                .setNavColor(getColor(attributes.getNavColor()))
                .setNavReturnHidden(attributes.isHideNavReturn())
                .setNavReturnImgHeight(48)
                .setNavReturnImgWidth(32)
                .setNavReturnScaleType(ImageView.ScaleType.CENTER)
                .setNavText(getStringFromResId(attributes.getNavTitleText()))
                .setNavTextColor(getColor(attributes.getNavTitleTextColorId()))
                .setNavTextSizeDp(attributes.getNavTitleTextSizeDp())
                .setStatusBarColor(getColor(attributes.getNavColor()))
                .setWebNavReturnImgPath(attributes.getWebReturnImagePath())
                .setSloganOffsetY(switchOffset)
                .setSloganTextColor(getColor(attributes.getServerProviderTextColorId()))
                .setSloganTextSizeDp(attributes.getServerProviderTextSizeDp())
                .setLogoWidth(80)
                .setLogoHeight(80)
                .setLogoImgPath(attributes.getAppLogo())
                .setNumFieldOffsetY(numFieldOffset)
                .setNumberColor(getColor(attributes.getPhoneNumColorId()))
                .setNumberSizeDp(attributes.getPhoneNumSizeDp())
                .setLogBtnOffsetY((int) (marginBig * 1.6 + numFieldOffset))
                .setLogBtnBackgroundPath(attributes.getLogBtnBackgroundPath())
                .setLogBtnText(getStringFromResId(attributes.getLoginBtnText()))
                .setLogBtnTextSizeDp(attributes.getLoginBtnSizeDp())
                .setLogBtnTextColor(getColor(attributes.getLoginBtnColorId()))
                .setSwitchAccHidden(true)
                .setCheckBoxWidth(15)
                .setCheckBoxHeight(15)
                .setUncheckedImgPath(attributes.getUnCheckedDrawablePath())
                .setCheckedImgPath(attributes.getCheckedDrawablePath())
                .setCheckboxHidden(false)
                .setPrivacyOffsetY((int) (numFieldOffset + exactNumFieldOffset))
                .setPrivacyBefore(getStringFromResId(attributes.getAgreePrivacyTip()))
                .setAppPrivacyColor(getColor(attributes.getAgreePrivacyTipColorId()), getColor(attributes.getPrivacyTipColorId()))
                .setLogBtnToastHidden(true)
                .setAuthPageActIn(attributes.getAnimationIn(), attributes.getAnimationOut())
                .setAuthPageActOut(attributes.getAnimationIn(), attributes.getAnimationOut())
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());
    }

    /**
     * 初始化切换其他登录方式
     *
     * @param switchOffsetY 在0位置下面的偏移
     * @return 切换按钮视图
     */
    protected View initSwitchView(int numSizeDp, String switchText, int switchSizeDp, int switchColorId, int switchOffsetY) {
        // 代码创建切换按钮
        TextView mSwitchView = new TextView(mActivity);

        // 计算margin
        int left = (int) ((DisplayUtils.getPhoneWidthPixels(mContext) + DisplayUtils
                .numW(mContext, numSizeDp)) / 2.0F);

        // 布局参数
        RelativeLayout.LayoutParams switchLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is half the sum of the screen width in pixels and DisplayUtils.numW for
        // the number size, plus 8 dp, and the top margin converts switchOffsetY from dp to pixels.
        switchLayout.setMargins(left + DisplayUtils.dp2px(mContext, 8.0F),
                DisplayUtils.dp2px(mContext, switchOffsetY), 0, 0);

        // 文字
        mSwitchView.setText(switchText);
        // The top padding is DisplayUtils.paddingTop, computed from both the number size and the
        // switch text size, plus 10 pixels.
        mSwitchView.setPadding(0,
                (int) DisplayUtils.paddingTop(mContext, numSizeDp, switchText, switchSizeDp) + 10, 0, 0);

        // 字体颜色
        mSwitchView
                .setTextColor(mContext.getResources().getColor(switchColorId));
        // 字体大小
        mSwitchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, switchSizeDp);
        // The margins computed above reach the view only through these RelativeLayout params, and
        // switchSizeDp was applied as an sp text size.
        mSwitchView.setLayoutParams(switchLayout);
        return mSwitchView;
    }

    @Override
    public void quitLoginPage() {
        // Delegates closing the page to the helper, leaving actionListener as it is.
        mAuthHelper.quitLoginPage();
    }

    @Override
    public void onClick(View v) {
        if (actionListener != null) {
            // Forwards only the clicked view's id; in this class the listener is attached solely
            // to the ids from getCustomLayoutViews.
            actionListener.onPageClick(v.getId());
        }
    }

}
