/*
 * Runs account sign-up with a phone verification code. The user first accepts a policy dialog,
 * then fills in account, password, phone and code, asks for a code and submits. Asking for a code
 * starts a 60-second countdown that locks the code button. If the countdown runs out before
 * anything is typed in the code field, and SMS is still the channel, a dialog offers to switch to
 * a voice code. After the server accepts the sign-up, a screen opened from login logs in directly
 * and opens the main web page. Otherwise the credentials go back to the caller as the activity
 * result.
 */
package com.brivatia.peanuthull.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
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
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.umeng.message.PushAgent;

import io.reactivex.disposables.Disposable;

public class RegisterActivity extends BaseActivity
        implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Read from the launching intent, defaulting to true when the extra is absent. It decides
     * whether a successful sign-up logs in at once or hands the credentials back to the caller.
     */
    private boolean isFromLogin = false;
    private boolean isShowPassword = false;
    /**
     * Set to true only once the server accepts the sign-up. This lets onTimeOut tell a slow login
     * after sign-up apart from a sign-up request that never answered.
     */
    private boolean isRegisterSuccess = false;
    private EditText et_account, et_password, et_code, et_phone;
    private TextView tv_getCode;
    private ImageButton show_password;
    private Button btn_register;
    /**
     * Set to true in initView and turned false only by the positive button of the voice-switch
     * dialog. It picks the code channel both for sending the code and inside the registration
     * JSON.
     */
    private boolean isSms;
    /**
     * Set to true each time a code is requested and cleared by any edit to the code field. The
     * countdown end reads it to decide whether to offer voice codes.
     */
    private boolean changeTips;

    /**
     * Copied from the input fields when register is pressed. handleLoginFail and the login call
     * read them later, so they must be filled before toRegister runs.
     */
    private String reg_account, reg_password, reg_code, reg_phone;

    public static final String IS_FROM_LOGIN = "is_from_login";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    /**
     * Result code that carries the USERNAME and PASSWORD extras back to the caller.
     */
    public static final int RESULT_CODE = 10;

    /**
     * 定时器
     */
    private CountDownTimer countDownTimer;
    /**
     * All three are cancelled together in onDestroy, so a late response cannot touch a destroyed
     * screen.
     */
    private Disposable toLogin, sendCodeDisposable, registerDisposable;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        isFromLogin = getIntent().getBooleanExtra(IS_FROM_LOGIN, true);
        initView();
        // The dialog appears on every creation. Its negative button closes the activity, so the
        // form is unusable unless the policy is accepted.
        showPolicyDialog();
    }

    private void showPolicyDialog() {
        new UserPolicyDialog(this)
                .setPolicyClickListener(() -> {
                    Intent intent = new Intent(this, OtherWebActivity.class);
                    intent.putExtra("load_url", "http://short.example/agreement");
                    startActivityWithAnim(intent);
                })
                .setPrivateClickListener(() -> {
                    Intent intent = new Intent(this, OtherWebActivity.class);
                    intent.putExtra("load_url", "http://short.example/privacy");
                    startActivityWithAnim(intent);
                })
                .setNegativeButton((d, w) -> finishWithAnim())
                .show();
    }

    private void initView() {
        isSms = true;
        SensorDataAnalytics.sendSensorEvent("注册", "注册_界面");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.account_regist);
        View back = findViewById(R.id.fl_back);
        CheckBox privacyCheckBox = findViewById(R.id.agree_privacy);

        et_account = findViewById(R.id.et_register_account);
        et_password = findViewById(R.id.et_register_password);
        et_phone = findViewById(R.id.et_register_phone);
        et_code = findViewById(R.id.et_register_code);
        show_password = findViewById(R.id.iv_show_password);
        tv_getCode = findViewById(R.id.tv_get_code);
        TextView protocolTextView = findViewById(R.id.tv_service_protocol);
        TextView privacyTextView = findViewById(R.id.tv_service_private_policy);
        btn_register = findViewById(R.id.btn_register);

        loadingDialog = new LoadingDialog(this);
        // After 40000 ms of loading, onTimeOut decides between a timeout toast and handing the
        // credentials back.
        loadingDialog.setTimeOut(40000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.registering);

        et_code.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even clearing the field, counts as the user having received a code, so
                // no voice offer follows.
                changeTips = false;
            }
        });

        back.setOnClickListener(this);
        show_password.setOnClickListener(this);
        tv_getCode.setOnClickListener(this);
        protocolTextView.setOnClickListener(this);
        privacyTextView.setOnClickListener(this);
        btn_register.setOnClickListener(this);

        privacyCheckBox.setOnCheckedChangeListener((v, isChecked) -> {
            setRegisterButton(isChecked);
        });
        // The register button starts disabled and only follows the checkbox from then on.
        // setRegisterButton also swaps its background so the look matches the state.
        setRegisterButton(false);

        initCountDownTimer();
    }

    private void initCountDownTimer() {
        // 60000 ms in total, ticking every 1000 ms. The label shows whole remaining seconds, e.g.
        // 59500 ms left gives 59 followed by the seconds string.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_getCode.setEnabled(false);
                tv_getCode.setTextColor(getResources().getColor(R.color.text_grayc4));
                tv_getCode.setText((millisUntilFinished / 1000) + getString(R.string.seconds));
            }

            @Override
            public void onFinish() {
                // The switch is offered only when no code was typed since the last request and SMS
                // is still the channel. Once switched to voice, it is never offered again.
                if (changeTips && isSms) {
                    showChangeTipDialog();
                }
                // The button is restored whether or not the dialog is shown.
                countDownFinish();
            }
        };
    }

    private void setRegisterButton(boolean isChecked) {
        btn_register.setEnabled(isChecked);
        btn_register.setBackgroundResource(isChecked ? R.drawable.shape_login_button : R.drawable.bg_bind_account_press_shape);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_back) {
            onBackPressed();
            SensorDataAnalytics.sendSensorEvent("注册", "注册_登录");
        } else if (id == R.id.iv_show_password) {
            // UIUtils gets the state before the toggle, so the flag is flipped only after the
            // call.
            UIUtils.isShowPassword(isShowPassword, et_password, show_password);
            isShowPassword = !isShowPassword;
        } else if (id == R.id.tv_get_code) {
            // The code request checks only account and phone, in that order. The first failed
            // check shows its toast and no request is sent.
            String account = et_account.getText().toString();
            String phone = et_phone.getText().toString();
            if (TextUtils.isEmpty(account)) {
                showToast(R.string.no_account_hint);
            } else if (!UIUtils.isLegalAccount(account) || UIUtils.isLegalNumber(account)) {
                showToast(R.string.legal_account);
            } else if (TextUtils.isEmpty(phone)) {
                showToast(R.string.no_phone_hint);
            } else if (!UIUtils.isChinaPhoneLegal(phone)) {
                showToast(R.string.phone_error_hint);
            } else {
                sendCode(phone);
            }
        } else if (id == R.id.tv_service_protocol) {
            Intent intent = new Intent(this, OtherWebActivity.class);
            intent.putExtra("load_url", "http://short.example/agreement");
            startActivityWithAnim(intent);
        } else if (id == R.id.tv_service_private_policy) {
            Intent intent = new Intent(this, OtherWebActivity.class);
            intent.putExtra("load_url", "http://short.example/privacy");
            startActivityWithAnim(intent);
        } else if (id == R.id.btn_register) {
            // Checks run in a fixed order: account, account format, password, password format,
            // phone, phone format, code. Only the first failure is reported.
            reg_account = et_account.getText().toString();
            reg_password = et_password.getText().toString();
            reg_phone = et_phone.getText().toString();
            reg_code = et_code.getText().toString();
            if (TextUtils.isEmpty(reg_account)) {
                showToast(R.string.no_account_hint);
            } else if (!UIUtils.isLegalAccount(reg_account) || UIUtils.isLegalNumber(reg_account)) {
                showToast(R.string.legal_account);
            } else if (TextUtils.isEmpty(reg_password)) {
                showToast(R.string.no_password_hint);
            } else if (!UIUtils.isLegalPassword(reg_password)) {
                showToast(R.string.legal_password);
            } else if (TextUtils.isEmpty(reg_phone)) {
                showToast(R.string.no_phone_hint);
            } else if (!UIUtils.isChinaPhoneLegal(reg_phone)) {
                showToast(R.string.phone_error_hint);
            } else if (TextUtils.isEmpty(reg_code)) {
                showToast(R.string.no_code_hint);
            } else {
                toRegister();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnim();
    }

    private void sendCode(String phone) {
        // The countdown starts before the request, so the button locks at once. Every failure path
        // except the send limit unlocks it again through stopCountDown.
        startCountDown();
        changeTips = true;
        sendCodeDisposable = HttpRequestUtils.sendMobileCode(phone, isSms, true)
                .compose(Subscribe.switchSchedulers())
                .subscribe(result -> showToast(isSms ? R.string.send_code_success : R.string.send_voice_captcha),
                        throwable -> {
                            if (throwable instanceof ApiException) {
                                ApiException apiException = (ApiException) throwable;
                                // Error code 429 shows the too-frequent toast and unlocks the
                                // button straight away.
                                if (apiException.getErrorCode() == 429) {
                                    showToast(R.string.frequently_fail);
                                    stopCountDown();
                                } else {
                                    handleErrorMsg(apiException.getErrorMsg());
                                }
                            } else {
                                sendCodeFail();
                            }
                        });
    }

    /**
     * Reads the "error" field from the server message. "sms/send_failed" shows a failure toast and
     * unlocks. "sms/send_limit" returns silently and leaves the countdown running. Any other key,
     * or an empty message, goes to sendCodeFail.
     */
    private void handleErrorMsg(String message) {
        if (!TextUtils.isEmpty(message)) {
            String errorMessage = JSONUtils.parseJsonString(message, "error");
            if ("sms/send_failed".equals(errorMessage)) {
                showToast(R.string.send_code_fail);
                stopCountDown();
            } else {
                if ("sms/send_limit".equals(errorMessage)) {
                    return;
                }
                sendCodeFail();
            }
        } else {
            sendCodeFail();
        }
    }

    private void sendCodeFail() {
        showToast(R.string.send_code_fail);
        stopCountDown();
    }

    private void showChangeTipDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_voice_title)
                .setMessage(R.string.change_voice_message)
                .setPositiveButton(R.string.switch_vocie, (dialog, which) -> {
                    // From here on, both code requests and the sign-up use voice. updateCaptcha
                    // renames the button.
                    isSms = false;
                    showToast(R.string.switch_voice_success);
                    updateCaptcha();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    private void toRegister() {
        // Cleared first so a timeout on this attempt is not mistaken for a success left over from
        // an earlier one.
        isRegisterSuccess = false;
        PeanuthullApplication.sendEvent("register_phone", this);
        SensorDataAnalytics.sendSensorEvent("注册", "注册_注册");
        showLoading();
        // The JSON is built from the reg_ fields and isSms, so it sends the channel the code was
        // requested on.
        registerDisposable = HttpRequestUtils.wechatRegister(
                        JSONUtils.generationMobileRegisterJSON(reg_account, reg_phone, reg_password, reg_code, isSms))
                .compose(Subscribe.switchSchedulers())
                .subscribe(result -> {
                    PeanuthullApplication.sendEvent("_register_success", this);
                    isRegisterSuccess = true;
                    // The loading dialog stays visible through the follow-up login. It is hidden
                    // in handleLoginSuccess or handleLoginFail.
                    if (isFromLogin) {
                        submitLogin(reg_account, reg_password);
                    } else {
                        // Outside the login flow, handleLoginFail is reused on purpose: it shows
                        // the success toast and returns the credentials to the caller.
                        handleLoginFail();
                    }
                }, throwable -> {
                    // The screen stays open with its inputs so the user can fix them and retry.
                    hideLoading();
                    if (throwable instanceof ApiException) {
                        String errorMessage = JSONUtils.parseJsonString(((ApiException) throwable).getErrorMsg(), "error");
                        showToast(handleError(errorMessage));
                    } else {
                        showToast(R.string.regist_error);
                    }
                });
    }


    /**
     * Maps a server error key to a message. An unknown key, null included, is appended to the
     * generic text, e.g. "x/y" gives the regist_error string followed by "x/y".
     */
    private String handleError(String message) {
        if ("parameter/missing_required".equals(message)) {
            return getString(R.string.regist_error_1004);
        } else if ("parameter/error".equals(message)) {
            return getString(R.string.regist_error_params);
        } else if ("parameter/invalid_email".equals(message)) {
            return getString(R.string.regist_error_email_invalid);
        } else if ("parameter/invalid_mobile".equals(message)) {
            return getString(R.string.regist_error_mobile_invalid);
        } else if ("user/duplicate_account".equals(message)) {
            return getString(R.string.regist_error_user_duplicate_account);
        } else if ("user/illegal_account".equals(message)) {
            return getString(R.string.regist_error_1006);
        } else if ("verify/empty_code".equals(message)) {
            return getString(R.string.regist_error_verify_empty_code);
        } else if ("verify/code_error".equals(message)) {
            return getString(R.string.regist_error_verify_code_error);
        } else if ("api/request_frequent".equals(message)) {
            return getString(R.string.frequently_fail);
        } else if ("verify/invalid_code".equals(message)) {
            return getString(R.string.regist_error_verify_invalid_code);
        }
        return getString(R.string.regist_error) + message;
    }

    private void submitLogin(String account, String password) {
        // Logs in, then passes the response through mapRefreshToken before switching threads. On
        // success the logout flag is cleared and both credentials are stored for later use. Any
        // failure falls back to handleLoginFail, which still reports the sign-up as successful.
        toLogin = HttpRequestUtils.login(account, password)
                .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .compose(Subscribe.switchSchedulers())
                .subscribe(bindResponse -> {
                    SensorDataAnalytics.registerSensor();
                    PeanuthullApplication.sendEvent("_login_success", this);
                    SPUtils.putBoolean("LOGOUT", false, getApplication());
                    SPUtils.putString("com.brivatia.login.username", account, getApplication());
                    SPUtils.putString("com.brivatia.login.password", password, getApplication());
                    handleLoginSuccess();
                }, throwable -> {
                    handleLoginFail();
                });
    }

    /**
     * 登陆成功
     */
    private void handleLoginSuccess() {
        hideLoading();
        SensorDataAnalytics.loginSensor();
        showToast(R.string.register_success);
        // Marks the app as logged in, then binds the push registration id to the user id from
        // RefreshTokenUtils before opening the main web page.
        PeanuthullApplication.isLoginSuccess = true;
        Intent intent = new Intent(this, MainWebActivity.class);
        PushAgent pushAgent = PushAgent.getInstance(this);
        String regId = pushAgent.getRegistrationId();
        String uId = RefreshTokenUtils.getInstance().getUserId();
        PushDeviceUtils.bindDeviceToken(regId, uId);
        intent.putExtra("URL_INIT", WebPackageUtils.getSDFileUrl(this));
        startActivityWithAnim(intent);
        // Plain finish here, while the hand-back path uses finishWithAnim. No result is set,
        // because the main page takes over.
        finish();
    }

    /**
     * 登录失败
     */
    private void handleLoginFail() {
        // Shared by a failed login, a sign-up outside the login flow and a timeout after sign-up.
        // In all three cases it returns the credentials with RESULT_CODE.
        hideLoading();
        showToast(R.string.register_success);
        Intent data = new Intent();
        data.putExtra(USERNAME, reg_account);
        data.putExtra(PASSWORD, reg_password);
        setResult(RESULT_CODE, data);
        finishWithAnim();
    }

    private void showLoading() {
        // Guarded so repeated taps on register do not show the dialog twice.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * 开启定时器
     */
    private void startCountDown() {
        countDownTimer.start();
    }

    /**
     * 停止定时器
     */
    private void stopCountDown() {
        // CountDownTimer.cancel does not call onFinish, so the button is restored here by hand.
        countDownTimer.cancel();
        countDownFinish();
    }

    /**
     * 倒计时结束
     */
    private void countDownFinish() {
        tv_getCode.setEnabled(true);
        tv_getCode.setTextColor(getResources().getColor(R.color.text_blueE3));
        tv_getCode.setText(isSms ? R.string.get_verification_code : R.string.get_voice_code);
    }

    /**
     * 更新获取验证码按钮文字
     */
    private void updateCaptcha() {
        // Changes only the label. If a countdown is running, its next tick overwrites the label
        // again.
        tv_getCode.setText(isSms ? R.string.get_verification_code : R.string.get_voice_code);
    }

    @Override
    public void onTimeOut() {
        // If the sign-up already succeeded and only the login is slow, the credentials are handed
        // back instead of waiting longer.
        if (isRegisterSuccess) {
            handleLoginFail();
        } else {
            showToast(R.string.connected_time_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is stopped so its ticks no longer touch this screen's views. Then any
        // pending network calls are cancelled.
        stopCountDown();
        Subscribe.cancelDisposable(sendCodeDisposable, registerDisposable, toLogin);
    }
}
