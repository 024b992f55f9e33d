/*
 * Registers a new account from a verified phone number, a password and a WeChat code, then logs in
 * through WeChat. When the page opens, a policy dialog appears, and declining it closes the page.
 * The checkbox listener enables the confirm button, and swaps its background, to match the
 * agreement box. Confirming checks the password, sends one JSON register request, and on success
 * logs a registration event before trying the WeChat login that leads to the main web page. The
 * one loading dialog covers the whole chain of register plus login.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.dialog.UserPolicyDialog;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.nohttp.PostType;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WeChatLogin;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.yolanda.nohttp.RequestMethod;

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    //登录名：手机号
    private EditText etPhone;
    //密码
    private EditText etPw;
    //显示隐藏密码
    private ImageButton ivPw;
    //是否显示密码
    private boolean isShowPw = false;
    //提示
    private TextView passwordTips;
    //点击登录
    private Button btnConfirm;
    //用户协议
    private TextView tvUserLicenseAgreement;
    //服务私隐
    private TextView tvServicePrivatePolicy;
    //同意协议
    private CheckBox checkBox;
    //密码提交失败就显示提示
    private View passwordTipsView;

    /**
     * Created in initDialog before any click listener can call showLoading.
     */
    private LoadingDialog loadingDialog;

    /**
     * All three come from the phone verification step; phoneNum goes into the register body both
     * as the phone number and as the login name.
     */
    private String weChatCode, phoneNum, verifyCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        // The views and listeners are ready before the policy dialog appears above them.
        initView();
        showPolicyDialog();
    }

    /**
     * Only the negative button closes this page. The positive button just logs agreement, and each
     * link opens the matching web page.
     */
    private void showPolicyDialog() {
        new UserPolicyDialog(this)
                .setPolicyClickListener(() -> {
                    Intent intent = new Intent(this, OtherWebActivity.class);
                    intent.putExtra(OtherWebActivity.LOAD_URL, "http://url.service.example/qWJXJd");
                    startActivity(intent);
                })
                .setPrivateClickListener(() -> {
                    Intent intent = new Intent(this, OtherWebActivity.class);
                    intent.putExtra(OtherWebActivity.LOAD_URL, "http://url.service.example/dYZrcq");
                    startActivity(intent);
                })
                .setNegativeButton((dialog, which) -> {
                    SensorDataAnalytics.sendSensorEvent("注册",
                            "注册_用户协议", "不同意");
                    finish();
                })
                .setPositiveButton((dialog, which) ->
                        SensorDataAnalytics.sendSensorEvent("注册",
                                "注册_用户协议", "同意")
                )
                .show();
    }

    /**
     * The dialog and listeners are set up before initData, so the phone number is filled in once
     * everything is wired.
     */
    private void initView() {
        passwordTipsView = findViewById(R.id.password_tips_view);
        passwordTips = findViewById(R.id.password_tips);
        etPhone = findViewById(R.id.et_phone);
        etPw = findViewById(R.id.et_password);
        ivPw = findViewById(R.id.iv_show_password);
        btnConfirm = findViewById(R.id.btn_confirm);
        tvUserLicenseAgreement = findViewById(R.id.tv_user_license_agreement);
        tvServicePrivatePolicy = findViewById(R.id.tv_service_private_policy);
        checkBox = findViewById(R.id.checkbox);
        initDialog();
        initListener();
        initData();
    }

    private void initData() {
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra(PhoneVerificationActivity.PHONE_NUMBER);
            verifyCode = getIntent().getStringExtra(PhoneVerificationActivity.VERIFY_CODE);
            weChatCode = getIntent().getStringExtra(Constants.WECHAT_CODE);

            // A passed phone number locks the field; otherwise it stays editable.
            if (!TextUtils.isEmpty(phoneNum)) {
                etPhone.setText(phoneNum);
                etPhone.setEnabled(false);
            }
        }

    }


    private void initListener() {
        etPw.addTextChangedListener(new MyTextWatcher());
        ivPw.setOnClickListener(this);
        tvUserLicenseAgreement.setOnClickListener(this);
        tvServicePrivatePolicy.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // The button's enabled state and background follow the checkbox on every change. Its state
        // before the first change comes from the layout.
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            btnConfirm.setEnabled(isChecked);
            btnConfirm.setBackgroundResource(isChecked ?
                    R.drawable.btn_login_selector : R.drawable.bg_bind_account_press_shape);
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击登录
            case R.id.btn_confirm:
                toConfirm();
                break;
            //点击返回
            case R.id.iv_back:
                finish();
                break;
            //点击显示密码，隐藏密码
            case R.id.iv_show_password:
                UIUtils.isShowPassword(isShowPw, etPw, ivPw);
                isShowPw = !isShowPw;
                break;
            case R.id.tv_service_private_policy:
                //服务私隐
                Intent privateIntent = new Intent(this, OtherWebActivity.class);
                privateIntent.putExtra(OtherWebActivity.LOAD_URL, "http://url.service.example/dYZrcq");
                startActivity(privateIntent);
                break;
            case R.id.tv_user_license_agreement:
                //用户协议
                Intent policyIntent = new Intent(this, OtherWebActivity.class);
                policyIntent.putExtra(OtherWebActivity.LOAD_URL, "http://url.service.example/qWJXJd");
                startActivity(policyIntent);
                break;
        }
    }


    /**
     * The checks run in order, so an empty password shows the "enter password" message rather than
     * the format message; the request is sent only when both pass.
     */
    private void toConfirm() {
        String beEnsuredPw = etPw.getText().toString();
        if (TextUtils.isEmpty(beEnsuredPw)) {
            showPwError(getString(R.string.enter_your_password_tip));
        } else if (!UIUtils.isLegalPassword(beEnsuredPw)) {
            showPwError(getString(R.string.legal_password));
        } else {
            regBindAccount(beEnsuredPw);
        }
    }

    /**
     * The captured password is the one that was validated. Only this page sends the verification
     * code, which the body needs for a new account.
     */
    private void regBindAccount(final String beEnsuredPw) {
        showLoading();
        RequestBean<String> requestBean = new RequestBean<>();
        String wechatRegisterJSON = JSONUtils.generateWechatRegister(phoneNum, beEnsuredPw, phoneNum, verifyCode, weChatCode);
        requestBean.setRequestMethod(RequestMethod.POST)
                .setUrl("https://hsk-api-v2.example/user-api-v2.service.example/users/register")
                .setRequestBody(wechatRegisterJSON)
                .setPostType(PostType.JSON)
                .setMessageWhat(Constants.WECHAT_USER_REGISTER_MSG_WHAT);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String json) {
                //微信绑定成功，表示当前是注册，此时需要发送注册成功的神策事件
                SensorDataAnalytics.registerSensor();
                // The true flag differs from the bind page's login call, and the WeChat code is
                // passed on to the main page.
                WeChatLogin.prepareLogin(AccountSecurityActivity.this,
                        JSONUtils.generateWeChatAuthorization(weChatCode), true, new WeChatLoginResult() {
                            @Override
                            public void onSuccess() {
                                SensorDataAnalytics.loginSensor();
                                hideLoading();
                                showToast(R.string.login_success);
                                Intent intent = new Intent(AccountSecurityActivity.this, MainWebActivity.class);
                                String webUrl = WebPackageUtils.getSDFileUrl(AccountSecurityActivity.this);
                                intent.putExtra(Constants.WECHAT_CODE, weChatCode);
                                intent.putExtra(MainWebActivity.LOAD_MAIN_WEB, true);
                                intent.putExtra(MainWebActivity.URL_INIT, webUrl);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(int result) {
                                hideLoading();
                                // The base handler shows the login error first; the toast that
                                // follows tells the user that registration still went through.
                                handleWeChatLoginResult(result);
                                // The account was already created: only the login failed.
                                showToast(R.string.register_success);
                            }
                        });

            }

            @Override
            public void onFailResult(ApiException apiException) {
                 hideLoading();
                 showToast(R.string.register_fail);
            }
        });
    }

    private void showPwError(String msg) {
        passwordTipsView.setVisibility(View.VISIBLE);
        passwordTips.setText(msg);
    }

    private void clearPwdError() {
        passwordTipsView.setVisibility(View.GONE);
    }

    private void initDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.binding);
        loadingDialog.setOnTimeoutListener(this);
    }

    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Unlike showLoading, this also checks isShowing, so a second call has no effect.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * The toast reuses the login timeout message; the request itself is left to finish or fail.
     */
    @Override
    public void onTimeOut() {
        showToast(R.string.login_time_out);
    }

    /**
     * Editing the password hides any earlier validation message.
     */
    class MyTextWatcher extends TextChangeWrapper {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            clearPwdError();
        }
    }
}
