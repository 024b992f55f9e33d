/*
 * Signs the user in with a phone number and a one-time code sent by SMS or by voice call. Tapping
 * the get-code label checks the number, starts a 60-second countdown that disables the label, and
 * requests a code; on failure the countdown stops so the label can be tapped again. If the
 * countdown ends after an SMS code was sent and the code box was not edited, a dialog offers to
 * switch isSms to voice, which changes both the next request and the label text. The login button
 * checks both fields and exchanges them for a token, and an unknown account is sent to
 * registration.
 */
package com.brivatia.peanuthull.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;

import io.reactivex.disposables.Disposable;

public class PhoneAuthLoginActivity extends BaseLoginActivity {

    private Disposable sendCode;
    private Disposable loginPhoneNumber;
    private CountDownTimer countDownTimer;
    private TextView tvGetCode;
    /**
     * True from sending a code until the user edits the code box. When the countdown ends, it
     * decides whether to offer the switch to voice.
     */
    private boolean changeTips;
    /**
     * Chooses SMS (true) or voice (false). It goes to both the send and login requests and picks
     * the label text.
     */
    private boolean isSms;
    private EditText code;
    private EditText phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth_login);
        initView();
    }

    public void initView() {
        isSms = true;
        initCountDownTimer();
        tvGetCode = findViewById(R.id.tv_get_code);
        Button btnLogin = findViewById(R.id.btn_login);
        findViewById(R.id.iv_wechat).setOnClickListener(v -> toLoginByWeChat());
        findViewById(R.id.iv_account).setOnClickListener(v -> toLoginAccount());
        code = findViewById(R.id.et_register_code);
        phoneNumber = findViewById(R.id.phone_number);
        tvGetCode.setOnClickListener(v -> {
            if (NetWorkUtil.hasActiveNet(this)) {
                String phone = phoneNumber.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.no_phone_hint);
                } else if (!UIUtils.isChinaPhoneLegal(phone)) {
                    showToast(R.string.phone_error_hint);
                } else {
                    sendCode(phone);
                }
            } else {
                showToast(R.string.network_error);
            }
        });
        code.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void afterTextChanged(Editable s) {
                changeTips = false;
            }
        });
        btnLogin.setOnClickListener(v -> {
            if (NetWorkUtil.hasActiveNet(this)) {
                String phone = phoneNumber.getText().toString();
                String verifyCode = code.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    showToast(R.string.no_phone_hint);
                } else if (!UIUtils.isChinaPhoneLegal(phone)) {
                    showToast(R.string.phone_error_hint);
                } else if (TextUtils.isEmpty(verifyCode)) {
                    showToast(R.string.no_code_hint);
                } else {
                    loginAccount(phone, verifyCode);
                }
            } else {
                showToast(R.string.network_error);
            }
        });
    }

    private void sendCode(String phone) {
        changeTips = true;
        // The countdown starts before the request, so the label is disabled at once and a fast
        // second tap cannot send twice. Failure paths re-enable it through stopCountDown.
        startCountDown();
        sendCode = HttpRequestUtils.sendMobileCode(phone, isSms, false)
                .map(responseBody -> true)
                .compose(Subscribe.switchSchedulers())
                .subscribe(b -> showToast(isSms ? R.string.send_code_success : R.string.send_voice_captcha),
                throwable -> {
            if (throwable instanceof ApiException) {
                ApiException apiException = (ApiException) throwable;
                int code = apiException.getErrorCode();
                // HTTP 429 gets its own toast. Other API errors are parsed from the error body in
                // handleErrorMsg.
                if (code == 429) {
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

    private void handleErrorMsg(String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            String errorType = JSONUtils.parseJsonString(errorMsg, "error");
            // "sms/send_failed" shows the failure toast and stops the countdown. "sms/send_limit"
            // does nothing, so the countdown keeps running with no toast. Any other type, or an
            // empty message, counts as a generic failure.
            if ("sms/send_failed".equals(errorType)) {
                showToast(R.string.send_code_fail);
                stopCountDown();
            } else if (!"sms/send_limit".equals(errorType)) {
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

    private void loginAccount(String phone, String verifyCode) {
        showLoading();
        // The login response goes through RefreshTokenUtils.mapRefreshToken before success. The
        // loading view is hidden only on error, because success leaves the screen.
        loginPhoneNumber = HttpRequestUtils.loginPhoneNumber(phone, verifyCode, isSms)
                .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .compose(Subscribe.switchSchedulers()).subscribe(s -> jumpToMainAndRemovePassword(),
                throwable -> {
            hideLoading();
            if (throwable instanceof ApiException) {
                ApiException apiException = (ApiException) throwable;
                int code = apiException.getErrorCode();
                String detailMsg = apiException.getErrorMsg();
                String errorType = JSONUtils.parseJsonString(detailMsg, "error");
                // A 400 with "user/invalid_account" sends the number and code to registration. A
                // 403 with the same type only shows a toast.
                if (code == 400 && "user/invalid_account".equals(errorType)) {
                    jumpPhoneRegisterView(phone, verifyCode);
                } else if (code == 429) {
                    showToast(R.string.frequently_fail);
                } else if (code == 403) {
                    if ("user/invalid_account".equals(errorType)) {
                        showToast(R.string.invalid_account);
                    } else {
                        handleError(detailMsg);
                    }
                } else {
                    handleError(detailMsg);
                }
            } else {
                showToast(R.string.login_fail);
            }
        });
    }

    /**
     * Opens the phone-registration screen with the entered number and code, then closes this
     * screen.
     */
    private void jumpPhoneRegisterView(String phone, String verifyCode) {
        Intent intent = new Intent(this, AccountSecurityActivity.class);
        intent.putExtra("phone_num", phone);
        intent.putExtra("verify_code", verifyCode);
        intent.putExtra("REGISTER_PHONE", true);
        startActivityWithAnim(intent);
        finish();
    }

    private void initCountDownTimer() {
        // Counts 60 seconds in 1-second ticks. Each tick shows the whole seconds left before the
        // resend text, for example 45000 ms shows 45.
        countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setEnabled(false);
                tvGetCode.setTextColor(getResources().getColor(R.color.text_grayc4));
                tvGetCode.setText((millisUntilFinished / 1000)
                        + getString(R.string.resend_code));
            }

            @Override
            public void onFinish() {
                // Offers voice only if no code was typed since sending and SMS is still the mode.
                // Once isSms is false, the dialog never appears again.
                if (changeTips && isSms) {
                    showChangeTipDialog();
                }
                countDownFinish();
            }
        };
    }

    private void showChangeTipDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_voice_title)
                .setMessage(R.string.change_voice_message)
                .setPositiveButton(R.string.switch_vocie, (d, i) -> {
                    isSms = false;
                    showToast(R.string.switch_voice_success);
                    // Changes only the label text. The countdown is not restarted, and the next
                    // tap sends a voice code.
                    updateCaptcha();
                })
                .setNegativeButton(R.string.cancel, (d, i) -> d.cancel())
                .show();
    }

    @Override
    public void onBackPressed() {
        finishWithAnim();
    }

    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * Cancelling and then resetting the label makes the code button usable at once. onDestroy also
     * calls this so no tick touches views after destruction.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownFinish();
    }

    private void countDownFinish() {
        tvGetCode.setEnabled(true);
        tvGetCode.setTextColor(getResources().getColor(R.color.text_blueE3));
        // The label text follows the mode, so after a switch to voice it asks for a voice code.
        tvGetCode.setText(isSms ? R.string.get_verification_code : R.string.get_voice_code);
    }

    private void updateCaptcha() {
        tvGetCode.setText(isSms ? R.string.get_verification_code : R.string.get_voice_code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountDown();
        Subscribe.cancelDisposable(sendCode, loginPhoneNumber);
    }
}
