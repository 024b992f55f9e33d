/*
 * Completes registration after a WeChat login, either by registering the phone number or by
 * registering an account bound to the WeChat code. onCreate finds the views, reads the extras and
 * builds the loading dialog, then shows the policy dialog; declining it closes the screen. The
 * agreement checkbox enables the confirm button. Confirm validates the password and runs one of
 * two request chains chosen by isPhoneRegister. Both chains end in doLoginSuccess, which opens
 * MainWebActivity. Any failure ends in showErrorView.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.dialog.UserPolicyDialog;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WeChatLogin;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.umeng.message.PushAgent;

import io.reactivex.disposables.Disposable;

/**
 * 微信登录后帐号注册安全设置页面，包括：手机注册，帐号名注册
 */

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    private EditText etPhone;
    private EditText etPw;
    private boolean isShowPw = false;
    private ImageButton ivPw;
    private Button btnConfirm;
    private TextView tvUserLicenseAgreement, tvServicePrivatePolicy;
    /**
     * Gates the confirm button: each toggle sets both the button's enabled state and its
     * background.
     */
    private CheckBox checkBox;
    private String phoneNum;
    /**
     * The verification code from the intent is sent in both registration requests.
     */
    private String verifyCode;
    /**
     * One field serves both chains. regBindAccount overwrites it with the inner login
     * subscription, so onDestroy cancels whichever subscription was stored last.
     */
    private Disposable disposable;
    private String weChatCode;
    private LoadingDialog loadingDialog;
    /**
     * Chooses the registration chain and the loading tip, and decides whether doLoginSuccess
     * forwards the WeChat code.
     */
    private boolean isPhoneRegister = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        initView();
        // The policy dialog opens over an already initialised screen. Its agreement buttons open
        // the same two pages as the links in onClick.
        showPolicyDialog();
    }

    /**
     * 显示隐私协议弹框
     */
    private void showPolicyDialog() {
        UserPolicyDialog userPolicyDialog = new UserPolicyDialog(this);
        userPolicyDialog.setPolicyClickListener(() -> {
            //用户使用服务协议
            Intent licenseIntent = new Intent(AccountSecurityActivity.this, OtherWebActivity.class);
            licenseIntent.putExtra("load_url", "http://url.vendor.example/tIbscq");
            startActivityWithAnim(licenseIntent);
        });
        userPolicyDialog.setPrivateClickListener(() -> {
            //隐私保护协议
            Intent policyIntent = new Intent(AccountSecurityActivity.this, OtherWebActivity.class);
            policyIntent.putExtra("load_url", "http://url.vendor.example/qaWdca");
            startActivityWithAnim(policyIntent);
        });
        // Declining records the choice and closes the screen; agreeing only records the choice.
        userPolicyDialog.setNegativeButton((dialog, which) -> {
            SensorDataAnalytics.sendSensorEvent("注册", "注册_用户协议", "不同意");
            finishWithAnim();
        }).setPositiveButton((dialog, which) -> SensorDataAnalytics.sendSensorEvent("注册", "注册_用户协议", "同意")).show();
    }

    /**
     * 初始化View对象
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.account_security_title);
        etPhone = findViewById(R.id.et_phone);
        etPw = findViewById(R.id.et_password);
        ivPw = findViewById(R.id.iv_show_password);
        btnConfirm = findViewById(R.id.btn_confirm);
        tvUserLicenseAgreement = findViewById(R.id.tv_user_license_agreement);
        tvServicePrivatePolicy = findViewById(R.id.tv_service_private_policy);
        checkBox = findViewById(R.id.checkbox);
        initListener();
        // Runs after the views are found because it fills and locks etPhone.
        initData();
        // Must follow initData, because the loading tip depends on isPhoneRegister from the
        // intent.
        initDialog();
    }

    private void initData() {
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra("phone_num");
            verifyCode = getIntent().getStringExtra("verify_code");
            weChatCode = getIntent().getStringExtra("weichat_code");
            isPhoneRegister = getIntent().getBooleanExtra("REGISTER_PHONE", false);
            if (!TextUtils.isEmpty(phoneNum)) {
                etPhone.setText(phoneNum);
                etPhone.setEnabled(false);
            }
        }
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        ivPw.setOnClickListener(this);
        tvUserLicenseAgreement.setOnClickListener(this);
        tvServicePrivatePolicy.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        findViewById(R.id.fl_back).setOnClickListener(this);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnConfirm.setEnabled(isChecked);
            btnConfirm.setBackgroundResource(isChecked ? R.drawable.btn_login_selector : R.drawable.bg_bind_account_press_shape);
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                finishWithAnim();
                break;
            case R.id.btn_confirm:
                toConfirm();
                break;
            case R.id.iv_show_password:
                UIUtils.isShowPassword(isShowPw, etPw, ivPw);
                isShowPw = !isShowPw;
                break;
            case R.id.tv_user_license_agreement:
                //用户使用服务协议
                Intent licenseIntent = new Intent(this, OtherWebActivity.class);
                licenseIntent.putExtra("load_url", "http://url.vendor.example/tIbscq");
                startActivityWithAnim(licenseIntent);
                break;
            case R.id.tv_service_private_policy:
                //隐私保护协议
                Intent policyIntent = new Intent(this, OtherWebActivity.class);
                policyIntent.putExtra("load_url", "http://url.vendor.example/qaWdca");
                startActivityWithAnim(policyIntent);
                break;
            default:
                break;
        }
    }

    private void toConfirm() {
        String password = etPw.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.enter_your_password_tip));
            return;
        }
        // The empty check comes first so the two cases show different toasts; the format rule
        // itself lives in UIUtils.isLegalPassword.
        if (!UIUtils.isLegalPassword(password)) {
            showToast(getString(R.string.legal_password));
            return;
        }
        if (isPhoneRegister) {
            registerPhoneNumber(password);
        } else {
            regBindAccount(password);
        }
    }

    /**
     * 账号注册并绑定
     */
    private void regBindAccount(String pw) {
        showLoading();
        // The phone number is sent as both the user name and the email.
        String userName = phoneNum;
        String email = phoneNum;
        disposable = HttpRequestUtils.wechatRegister(JSONUtils.generateWechatRegister(userName, pw, email, verifyCode, weChatCode))
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(response -> {
                    // Registration is recorded as soon as the register call succeeds, before the
                    // login is attempted.
                    SensorDataAnalytics.registerSensor();
                    // The disposable field now points at the login subscription instead of the
                    // register one.
                    disposable = WeChatLogin.prepareLogin(AccountSecurityActivity.this, JSONUtils.generateWeChatAuthorization(weChatCode),
                            new WeChatLoginResult() {
                                @Override
                                public void onSuccess() {
                                    SensorDataAnalytics.loginSensor();
                                    hideLoading();
                                    doLoginSuccess();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    // A login failure after a successful registration still shows
                                    // the register-failure toast.
                                    showErrorView();
                                }
                            });
                }, throwable -> showErrorView());

    }

    /**
     * 手机号注册
     */
    private void registerPhoneNumber(String pw) {
        showLoading();
        // The register, login and refresh-token steps run in order, each starting only after the
        // previous one succeeds. The login reuses the same phone number and password, and an error
        // at any step skips the rest and goes to showErrorView.
        disposable = HttpRequestUtils.wechatRegister(JSONUtils.generationMobileRegisterJSON(phoneNum, pw, verifyCode))
                .flatMap(response -> HttpRequestUtils.login(phoneNum, pw))
                .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .compose(Subscribe.switchSchedulers())
                .subscribe(token -> {
                    SensorDataAnalytics.loginSensor();
                    hideLoading();
                    doLoginSuccess();
                }, throwable -> showErrorView());
    }

    /**
     * 注册失败显示错误提示
     */
    final void showErrorView() {
        hideLoading();
        showToast(R.string.register_fail);
    }

    /**
     * 登录成功后进入主页面
     */
    final void doLoginSuccess() {
        // Clears the saved login user name and password entries before entering the main screen.
        SPUtils.remove("com.brivatia.login.username", this);
        SPUtils.remove("com.brivatia.login.password", this);
        showToast(R.string.login_success);
        Intent intent = new Intent(AccountSecurityActivity.this,
                MainWebActivity.class);
        String sdFileUrl = WebPackageUtils.getSDFileUrl(AccountSecurityActivity.this);
        PeanuthullApplication.isLoginSuccess = true;
        // Only the WeChat route passes its code on to the main screen.
        if (!isPhoneRegister) {
            intent.putExtra("weichat_code", weChatCode);
        }
        intent.putExtra("URL_INIT", sdFileUrl);
        // Binds the push registration id to the user id that the login just stored.
        PushDeviceUtils.bindDeviceToken(PushAgent.getInstance(this)
                .getRegistrationId(), RefreshTokenUtils.getInstance().getUserId());
        startActivityWithAnim(intent);
        finish();
    }

    /**
     * 初始化等待框
     */
    private void initDialog() {
        loadingDialog = new LoadingDialog(AccountSecurityActivity.this);
        loadingDialog.setTips(isPhoneRegister ? R.string.logining : R.string.binding);
        loadingDialog.setOnTimeoutListener(this);
    }

    /**
     * 显示等待框
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏等待框
     */
    final void hideLoading() {
        // Unlike showLoading, this also checks isShowing, so hiding when nothing is shown does
        // nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    @Override
    public void onTimeOut() {
        // Only a toast is shown; the request chain keeps running until it ends or onDestroy
        // disposes it.
        showToast(R.string.login_time_out);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the subscription last stored in the shared field is cancelled.
        Subscribe.cancelDisposable(disposable);
    }
}
