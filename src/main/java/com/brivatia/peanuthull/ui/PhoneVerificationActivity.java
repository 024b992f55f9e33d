/*
 * Binds a phone number to a WeChat login: the user requests an SMS code, then submits the phone
 * number and code for verification. The code request starts a 60-second countdown that locks the
 * resend button. The verify request shows a loading dialog while it runs. Success asks the user to
 * confirm a forced bind. An ApiException's error code picks the next screen, a dialog or a toast.
 * Each onward screen receives the phone number, the server's verifycode and the incoming
 * weichat_code extra, and then this activity finishes.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.view.EditTextView;

import io.reactivex.disposables.Disposable;

/**
 * Handles its own button clicks and the loading dialog's timeout callback, so every click and
 * timeout arrives through the onClick and onTimeOut methods below.
 */
public class PhoneVerificationActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {
    /**
     * Intent extra keys shared with the account screens this activity opens. VERIFY_ACCOUNT is
     * only set on the forced-bind path.
     */
    public final static String PHONE_NUMBER = "phone_num";
    public final static String VERIFY_CODE = "verify_code";
    public final static String VERIFY_ACCOUNT = "verify_account";

    private EditTextView etPhoneNum;
    private EditTextView etAuthCode;
    private TextView tvGetCode;

    private String phoneNum;
    private String authCode;

    private CountDownTimer countDownTimer;
    private LoadingDialog loadingDialog;

    /**
     * Kept so onDestroy can cancel in-flight requests through Subscribe.cancelDisposable. Each new
     * request overwrites the previous handle.
     */
    private Disposable sendCode;
    private Disposable verifyMobile;

    /**
     * Read once in onCreate and forwarded unchanged under the same "weichat_code" key to whichever
     * account screen opens next.
     */
    private String weChatCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            weChatCode = getIntent().getStringExtra("weichat_code");
        }
        setContentView(R.layout.activity_phone_verification);
        initView();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.phone_verification);

        etPhoneNum = findViewById(R.id.et_phone_num);
        etAuthCode = findViewById(R.id.et_auth_code);

        tvGetCode = findViewById(R.id.tv_get_code);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.verfying_tips);
        // After 30000 ms the dialog calls onTimeOut, which only shows a toast.
        loadingDialog.setTimeOut(30000);
        loadingDialog.setOnTimeoutListener(this);
        initListener();
        initCountDownTimer();
    }

    private void initListener() {
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.fl_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /**
     * 初始化获取验证码的计时器
     */
    private void initCountDownTimer() {
        // Runs 60 seconds, ticking each second. It is created once here and restarted by start()
        // on every successful code send.
        countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setEnabled(false);
                tvGetCode.setTextColor(getResources().getColor(R.color.text_grayc4));
                // Integer division turns milliseconds into whole seconds: 59400 / 1000 gives 59,
                // so the label reads "59" followed by the resend text.
                tvGetCode.setText(millisUntilFinished / 1000 + getString(R.string.resend_code));
            }

            @Override
            public void onFinish() {
                // Reached when the countdown ends naturally, re-enabling the button so the user
                // can request another code.
                countDownFinish();
            }
        };
    }

    private void sendCode(String account) {
        SensorDataAnalytics.sendSensorEvent(
                "\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u83b7\u53d6\u9a8c\u8bc1\u7801");
        // The same account value fills both arguments. Only the response's "code" field is used: 0
        // starts the countdown, and any other value goes to UIUtils.handleRegisterCode.
        sendCode = HttpRequestUtils.sendWeChatCode(account, account)
                .compose(Subscribe.switchSchedulers())
                .map(response -> JSONUtils.parseJsonInt(response, "code"))
                .subscribe(code -> {
                    if (code == 0) {
                        startCountTimer();
                        showToast(R.string.send_code_success);
                    } else {
                        // Resets the button even when no countdown was running, because
                        // stopCountTimer always calls countDownFinish.
                        stopCountTimer();
                        UIUtils.handleRegisterCode(code, PhoneVerificationActivity.this);
                    }
                }, throwable -> {
                    stopCountTimer();
                    showToast(R.string.connect_server_error);
                });
    }

    private void verifyMobile() {
        showLoadingDialog();
        SensorDataAnalytics.sendSensorEvent(
                "\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u624b\u673a\u9a8c\u8bc1");
        // Uses the phoneNum and authCode fields just filled by prepareVerifyMobile. A successful
        // response is passed whole to the confirm dialog, which parses it later.
        verifyMobile = HttpRequestUtils.verifyMobile(phoneNum, authCode)
                .compose(Subscribe.switchSchedulers())
                .subscribe(response -> {
                    dismissLoadingDialog();
                    showBindAccountDialog(response);
                }, PhoneVerificationActivity.this::handleVerifyMobileError);
    }

    /**
     * Outcomes such as an existing account, a wrong code or a new user arrive as errors. So the
     * errorCode of an ApiException picks the branch, and any other throwable gets the generic
     * failure toast.
     */
    private void handleVerifyMobileError(Throwable throwable) {
        dismissLoadingDialog();
        if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            int errorCode = apiException.getErrorCode();
            String errorMessage = apiException.getErrorMsg();
            if (202 == errorCode) { // 已有账号
                toAccount(errorMessage, AccountBindActivity.class);
                SensorDataAnalytics.sendSensorEvent(
                        "\u767b\u5f55",
                        "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5e10\u53f7\u7ed1\u5b9a",
                        "\u5df2\u6709");
            } else if (401 == errorCode) { // 验证码错误
                showToast(R.string.invalid_verify_code);
            } else if (404 == errorCode) { // 新注册用户
                toAccount(errorMessage, AccountSecurityActivity.class);
                SensorDataAnalytics.sendSensorEvent(
                        "\u767b\u5f55",
                        "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5e10\u53f7\u7ed1\u5b9a",
                        "\u65b0\u6ce8");
            } else if (403 == errorCode) {
                // Only shows a dialog and keeps the user on this screen.
                showConfirmDialog(getString(R.string.bind_account_title), getString(R.string.phone_logout_register_tips));
            } else {
                showToast(R.string.phone_verify_fail);
            }
        } else {
            showToast(R.string.phone_verify_fail);
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismissLoadingDialog();
    }

    /**
     * 跳转到对应的账号页面
     */
    private void toAccount(String errorMessage, Class<? extends BaseActivity> activity) {
        // The error message is itself JSON. Without a non-empty verifycode the user stays here and
        // sees the invalid-code toast.
        String verifyCode = JSONUtils.parseJsonString(errorMessage, "verifycode");
        if (TextUtils.isEmpty(verifyCode)) {
            showToast(R.string.invalid_verify_code);
            return;
        }
        Intent intent = new Intent(this, activity);
        intent.putExtra(PHONE_NUMBER, phoneNum);
        intent.putExtra(VERIFY_CODE, verifyCode);
        intent.putExtra("weichat_code", weChatCode);
        startActivityWithAnim(intent);
        // Finishing removes this screen from the back stack, so going back from the account screen
        // skips verification.
        finish();
    }

    private void startCountTimer() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * Safe to call whether or not the timer is running. It also restores the button state
     * immediately rather than waiting for onFinish.
     */
    private void stopCountTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownFinish();
    }

    private void countDownFinish() {
        tvGetCode.setEnabled(true);
        tvGetCode.setTextColor(getResources().getColor(R.color.text_blueE3));
        tvGetCode.setText(R.string.get_verification_code);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_back) {
            finishWithAnim();
        } else if (id == R.id.tv_get_code) {
            prepareGetAuthCode();
        } else if (id == R.id.btn_next) {
            prepareVerifyMobile();
        }
    }

    /**
     * 预处理手机号账号和验证码
     */
    private void prepareVerifyMobile() {
        // Both fields are re-read on every tap. The later navigation methods use this phoneNum,
        // not the text at response time.
        phoneNum = getEditText(etPhoneNum);
        authCode = getEditText(etAuthCode);
        // Checks run in order: empty number, then number format, then empty code. Only the first
        // failure is reported.
        if (TextUtils.isEmpty(phoneNum)) {
            showToast(getString(R.string.no_phone_hint));
        } else if (!UIUtils.isChinaPhoneLegal(phoneNum)) {
            showToast(getString(R.string.error_phone_num_tip));
        } else if (TextUtils.isEmpty(authCode)) {
            showToast(getString(R.string.no_code_hint));
        } else {
            verifyMobile();
        }
    }

    /**
     * 预处理账号向服务器请求验证码
     */
    private void prepareGetAuthCode() {
        // Validates the number the same way as prepareVerifyMobile but needs no code. It also
        // overwrites phoneNum.
        phoneNum = getEditText(etPhoneNum);
        if (TextUtils.isEmpty(phoneNum)) {
            showToast(getString(R.string.no_phone_hint));
        } else if (!UIUtils.isChinaPhoneLegal(phoneNum)) {
            showToast(getString(R.string.error_phone_num_tip));
        } else {
            sendCode(phoneNum);
        }
    }

    /**
     * Confirm passes the raw verify response on to startAccountBindForce. Cancel clears both
     * inputs so the user can enter a different number, and logs an analytics event.
     */
    private void showBindAccountDialog(String response) {
        new BaseDialog(this).setCommonTitle(R.string.bind_wechat_account)
                .setMessage(R.string.confirm_bind_wechat_account)
                .setPositiveButton(R.string.confirm, (dialog, which) -> startAccountBindForce(response))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    etPhoneNum.setText("");
                    etAuthCode.setText("");
                    SensorDataAnalytics.sendSensorEvent(
                            "\u767b\u5f55",
                            "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5207\u6362\u7ed1\u5b9a",
                            "\u53d6\u6d88");
                }).show();
    }

    /**
     * 执行强制绑定
     */
    private void startAccountBindForce(String response) {
        SensorDataAnalytics.sendSensorEvent(
                "\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5207\u6362\u7ed1\u5b9a",
                "\u786e\u8ba4");
        // Both verifycode and account must be non-empty. Otherwise the user stays here with the
        // invalid-code toast.
        String verifyCode = JSONUtils.parseJsonString(response, "verifycode");
        String verifyAccount = JSONUtils.parseJsonString(response, "account");
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(verifyAccount)) {
            showToast(R.string.invalid_verify_code);
        } else {
            Intent intent = new Intent(this, AccountBindActivity.class);
            intent.putExtra(PHONE_NUMBER, phoneNum);
            intent.putExtra(VERIFY_CODE, verifyCode);
            intent.putExtra(VERIFY_ACCOUNT, verifyAccount);
            intent.putExtra("weichat_code", weChatCode);
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    public void onTimeOut() {
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops firing ticks after the activity is gone, and then
        // disposes both pending requests.
        stopCountTimer();
        Subscribe.cancelDisposable(sendCode, verifyMobile);
    }
}
