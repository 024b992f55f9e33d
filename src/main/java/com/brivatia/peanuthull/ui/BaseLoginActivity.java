/*
 * Runs the shared login screen that other login screens build on. On first start it shows a policy
 * consent dialog; agreeing stores a flag, starts the app's SDKs and, on newer Android versions,
 * shows a permission popup. The WeChat path checks that WeChat is installed and a network is up,
 * gets an auth code through WeChatLoginUtils, and passes it to applyLogin, which trades it through
 * WeChatLogin. A successful login goes through jumpToMain into MainWebActivity. Subclasses reuse
 * the loading, exit and error-toast helpers, and onDestroy cancels the pending WeChat request.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.ConfirmDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.listeners.LoginCallBack;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.popup.RequestPermissionPopup;
import com.brivatia.peanuthull.popup.UserPolicyPermissionDialog;
import com.brivatia.peanuthull.utils.BuildConfig;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.WeChatLogin;
import com.brivatia.peanuthull.utils.WeChatLoginUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.umeng.message.PushAgent;

import io.reactivex.disposables.Disposable;

/**
 * Description: Login Activity
 *
 */
public class BaseLoginActivity extends BaseActivity implements LoadingDialog.OnTimeoutListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Mirrors the stored "REQUEST_POLICY_PERMISSION" flag. It is protected so subclasses can tell
     * whether the user has agreed, and it becomes true only in onAgreePolicy.
     */
    protected boolean isRequestPermission;
    private LoadingDialog mLoadingDialog;
    private BaseDialog exitDialog;
    /**
     * Subscription from the latest applyLogin call. Each call overwrites it, and onDestroy cancels
     * it.
     */
    private Disposable wechatLogin;
    private View contentView;
    /**
     * Created only after the user agrees, and only when BuildConfig.hasM() is true. Back press and
     * onDestroy both check it before using it.
     */
    private RequestPermissionPopup requestPermissionDialog;
    /**
     * Built on the first cancel and reused on later cancels, so only one notice dialog exists.
     */
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root content frame is the anchor view for both popups shown by this class.
        contentView = findViewById(android.R.id.content);
        showPermissionDialog();
    }

    protected void showPermissionDialog() {
        // The default of false means a fresh install always gets the consent dialog. After
        // agreement the dialog is skipped on later launches.
        isRequestPermission = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, this);
        if (!isRequestPermission) {

            UserPolicyPermissionDialog userPolicyPermissionDialog = new UserPolicyPermissionDialog(this);
            userPolicyPermissionDialog.setOnUserPolicyListener(new UserPolicyPermissionDialog.UserPolicyListener() {
                @Override
                public void onAgreePolicy() {
                    // The field and the stored flag are updated together, so the current session
                    // and later launches agree.
                    isRequestPermission = true;
                    SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, getApplication());
                    // The null check lets the stored agreement survive even when app is absent;
                    // only the SDK start is skipped.
                    if (app != null) {
                        app.initSDK();
                    }
                    if (BuildConfig.hasM()) {
                        requestPermissionDialog = new RequestPermissionPopup(BaseLoginActivity.this);
                        requestPermissionDialog.show(contentView);
                    }
                }


                @Override
                public void onCancelPolicy() {
                    // Cancelling only shows a notice. The flag stays false, so the consent dialog
                    // comes back on the next launch.
                    if (confirmDialog == null) {
                        confirmDialog = new ConfirmDialog(BaseLoginActivity.this);
                        confirmDialog.setTitleText(getString(R.string.g_dialog_title));
                        confirmDialog.setMessageText(getString(R.string.policy_cancel_tips));
                        confirmDialog.setOKText(getString(R.string.i_know));
                    }

                    if (confirmDialog != null && !confirmDialog.isShowing()) {
                        confirmDialog.show();
                    }
                }

                @Override
                public void openPolicyUrl(String url) {
                    // The policy page is opened in OtherWebActivity only when a network is active;
                    // otherwise a toast is shown.
                    if (NetWorkUtil.hasActiveNet(getApplication())) {
                        Intent intent = new Intent(getApplicationContext(), OtherWebActivity.class);
                        intent.putExtra("load_url", url);
                        startActivityWithAnim(intent);
                    } else {
                        showToast(R.string.network_error);
                    }
                }
            });
            // Showing is posted to the content view's queue, so it runs after the current layout
            // pass and the anchor view is ready.
            contentView.post(() -> userPolicyPermissionDialog.show(contentView));

        }
    }

    protected void toLoginByWeChat() {
        // The install check comes before the network check, so a missing WeChat is reported even
        // when offline.
        if (!WeChatLoginUtils.isInstallWeiXin(this)) {
            showToast(R.string.install_weixin);
            return;
        }
        if (!NetWorkUtil.hasActiveNet(this)) {
            showToast(R.string.network_error);
            return;
        }
        SensorDataAnalytics.sendSensorEvent("登录", "登录_微信登录");
        WeChatLoginUtils.prepareLogin(getApplication(), new LoginCallBack() {
            @Override
            public void onSuccess(String code) {
                applyLogin(code);
            }

            @Override
            public void onError(int code) {
                // -4: authorization denied, -2: user cancelled
                if (code == -4) {
                    showToast(R.string.user_denied_weixin_login);
                    SPUtils.remove("access_token", getApplication());
                    SPUtils.remove("refresh_token", getApplication());
                } else if (code == -2) {
                    showToast(R.string.user_cancel_weixin_login);
                    SPUtils.remove("access_token", getApplication());
                    SPUtils.remove("refresh_token", getApplication());
                }
            }
        });
    }

    protected void toLoginPhoneNumber() {
        startActivityWithAnim(new Intent(this, PhoneAuthLoginActivity.class));
    }

    protected void toLoginAccount() {
        finishWithAnim();
    }

    protected void applyLogin(String code) {
        // The auth code is saved before the exchange starts, so it stays stored whether or not the
        // login succeeds.
        SPUtils.putString("weichat_code", code, this);
        showLoading();
        // The returned Disposable is kept so onDestroy can cancel the exchange if the screen
        // closes first.
        wechatLogin = WeChatLogin.prepareLogin(this, JSONUtils.generateWeChatAuthorization(code), new WeChatLoginResult() {
            @Override
            public void onSuccess() {
                // No hideLoading here, because jumpToMain hides the loading dialog itself.
                jumpToMain();
            }

            @Override
            public void onError(int errorCode) {
                hideLoading();
                LogUtils.i(TAG, "ErrorCode" + errorCode);
                // 202 sends the user to PhoneVerificationActivity with the same code. 401 and 429
                // get their own toasts, and any other code gets a generic failure toast. For
                // example, 429 shows frequently_fail.
                if (202 == errorCode) {
                    Intent intent = new Intent(getApplication(), PhoneVerificationActivity.class);
                    intent.putExtra("weichat_code", code);
                    startActivityWithAnim(intent);
                } else if (401 == errorCode) {
                    showToast(R.string.wechat_verify_fail);
                } else if (429 == errorCode) {
                    showToast(R.string.frequently_fail);
                } else {
                    showToast(R.string.wechat_authorization_fail);
                }
            }
        });
    }

    protected void showLoading() {
        // One LoadingDialog is reused. Its tips and timeout listener are set again on every call,
        // and a timeout calls back into onTimeOut.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setTips(R.string.logining);
        mLoadingDialog.setOnTimeoutListener(this);
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismissLoadingDialog();
        }
    }


    protected void showExitDialog() {
        // The exit dialog is created once. Its title, message and exit button are set again on
        // each call.
        if (exitDialog == null) {
            exitDialog = new BaseDialog(this);
        }
        exitDialog.setCommonTitle(R.string.exit_hint)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, (dialogInterface, i) -> exit());

        // The isShowing guard stops repeated back presses from stacking dialogs.
        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    protected void jumpToMainAndRemovePassword() {
        // The saved username and password are deleted before the normal success path runs.
        SPUtils.remove("com.brivatia.login.username", this);
        SPUtils.remove("com.brivatia.login.password", this);
        jumpToMain();
    }

    protected void jumpToMain() {
        jumpToMain(false);
    }

    /**
     * @param silent  为true时不显示登录成功提示
     */
    protected void jumpToMain(boolean silent) {
        // Runs in this order: hide loading, toast unless silent, send the login event, set the
        // static success flag, clear LOGOUT, then open MainWebActivity with the local web-package
        // URL. This activity is not finished here.
        hideLoading();
        if (!silent) {
            showToast(R.string.login_success);
        }
        SensorDataAnalytics.loginSensor();
        PeanuthullApplication.isLoginSuccess = true;
        SPUtils.putBoolean("LOGOUT", false, getApplication());
        Intent intent = new Intent(this, MainWebActivity.class);
        intent.putExtra("URL_INIT", WebPackageUtils.getSDFileUrl(this));
        // Binds the push registration id to the current user id, as read from RefreshTokenUtils at
        // this moment.
        PushDeviceUtils.bindDeviceToken(PushAgent.getInstance(this).getRegistrationId(), RefreshTokenUtils.getInstance().getUserId());
        startActivityWithAnim(intent);
    }

    /**
     * Reads the "error" string and data.times from the response and shows a matching toast. For
     * example, "user/wrong_password" with times 2 shows the retry message with "2", while times 0
     * shows the plain tips. An unknown code is appended to the login_fail text, and a null or
     * empty response shows login_fail alone.
     */
    protected void handleError(String response) {
        if (!TextUtils.isEmpty(response)) {
            String result = JSONUtils.parseJsonString(response, "error");
            int times = JSONUtils.parseJSONSecondIntInfo(response, "data", "times");
            if ("authorization/password_wrong".equals(result)) {
                showToast(getString(R.string.account_or_password_error_retry, String.valueOf(times)));
            } else if ("user/not_exists".equals(result)) {
                showToast(R.string.account_not_exist);
            } else if ("authorization/password_forbidden".equals(result)) {
                showToast(R.string.password_forbidden);
            } else if ("authorization/failed".equals(result)) {
                showToast(R.string.login_fail_retry_later);
            } else if ("parameter/missing_required".equals(result)) {
                showToast(R.string.miss_params);
            } else if ("parameter/error".equals(result)) {
                showToast(R.string.params_error);
            } else if ("device/not_exists".equals(result)) {
                showToast(R.string.device_not_exist);
            } else if ("device/forbidden".equals(result)) {
                showToast(R.string.device_forbidden);
            } else if ("user/forbidden".equals(result)) {
                showToast(R.string.account_lock);
            } else if ("user/illegal_account".equals(result)) {
                showToast(R.string.illegal_account);
            } else if ("user/invalid_account".equals(result)) {
                showToast(R.string.account_lock);
            } else if ("user/wrong_password".equals(result)) {
                if (times > 0) {
                    showToast(getString(R.string.account_or_password_error_retry, String.valueOf(times)));
                } else {
                    showToast(R.string.account_or_password_error_tips);
                }
            } else if ("verify/code_error".equals(result)) {
                showToast(R.string.regist_error_verify_code_error);
            } else if ("verify/invalid_code".equals(result)) {
                showToast(R.string.regist_error_verify_invalid_code);
            } else if ("verify/empty_code".equals(result)) {
                showToast(R.string.regist_error_verify_empty_code);
            } else {
                showToast(getString(R.string.login_fail) + result);
            }
        } else {
            showToast(R.string.login_fail);
        }
    }

    @Override
    public void onTimeOut() {
        // Only shows a toast. A pending WeChat request is not cancelled here.
        showToast(R.string.login_time_out);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open permission popup; only a later press asks whether to exit.
        if (requestPermissionDialog != null && requestPermissionDialog.isShowing()) {
            requestPermissionDialog.dismiss();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // wechatLogin is still null if no WeChat login was started.
        Subscribe.cancelDisposable(wechatLogin);
        if (requestPermissionDialog != null
                && requestPermissionDialog.isShowing()) {
            requestPermissionDialog.dismiss();
        }
    }
}
