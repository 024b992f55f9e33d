/*
 * Collects a mobile number and an SMS code, asks the server to send the code, then verifies the
 * pair and hands off to the next account screen according to the server's answer. The value stored
 * under Constants.WECHAT_CODE arrives as an intent extra and is forwarded unchanged to whichever
 * activity follows. All clicks go through onClick, which validates the fields before calling
 * sendCode or verifyMobile. sendCode starts the 60-second resend countdown only when the server
 * reports success. verifyMobile shows a loading dialog and branches on the HTTP status, and the
 * activity finishes itself whenever it hands off to another screen.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.bean.VerifyMobileBean;
import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.nohttp.OnHttpResponseListener;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.nohttp.PostType;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.yolanda.nohttp.RequestMethod;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {
    /**
     * Extra keys under which the phone number, the server-issued verify code and the account are
     * passed to AccountBindActivity or AccountSecurityActivity.
     */
    public static final String PHONE_NUMBER = "phone_num";
    public static final String VERIFY_CODE = "verify_code";
    public static final String VERIFY_ACCOUNT = "verify_account";
    /**
     * Re-read from the field on every get-code and next click, so the number forwarded is the one
     * last submitted, not the live text.
     */
    private String phoneNum;
    /**
     * Set only by the next button, just before verifyMobile builds its request body.
     */
    private String authCode;
    private EditText etPhoneNum, etAuthCode;
    private FrameLayout flPhoneClear, flCodeClear;
    private TextView accountTips, codeTips, tvGetCode;
    private View accountTipsView, codeTipsView;
    private CountDownTimer countDownTimer;
    /**
     * Stays null when the extra is absent; it is forwarded as is.
     */
    private String weChatCode;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            weChatCode = getIntent().getStringExtra(Constants.WECHAT_CODE);
        }
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.activity_phone_verification);
        initView();
    }

    private void initView() {
        accountTipsView = findViewById(R.id.account_tips_view);
        codeTipsView = findViewById(R.id.code_tips_view);
        accountTips = findViewById(R.id.account_tips);
        codeTips = findViewById(R.id.code_tips);
        etPhoneNum = findViewById(R.id.et_phone_num);
        etAuthCode = findViewById(R.id.et_auth_code);
        flPhoneClear = findViewById(R.id.fl_phone_delte);
        flCodeClear = findViewById(R.id.fl_code_delte);
        tvGetCode = findViewById(R.id.tv_get_code);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.verfying_tips);
        // The dialog times out after 30 000 ms (30 s) and then calls onTimeOut through the
        // listener registered next.
        loadingDialog.setTimeOut(30000);
        loadingDialog.setOnTimeoutListener(this);
        initListener();
        // The timer is only created here; it starts once sendCode gets a success result.
        initCountDownTimer();
    }

    private void initListener() {
        etPhoneNum.addTextChangedListener(new MyTextWatcher(etPhoneNum));
        etAuthCode.addTextChangedListener(new MyTextWatcher(etAuthCode));
        flPhoneClear.setOnClickListener(this);
        flCodeClear.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    private void initCountDownTimer() {
        // Runs for 60 000 ms and ticks every 1000 ms. Integer division turns, for example, 59 800
        // ms into 59, which is put in front of the resend text.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick ignores further get-code taps until onFinish re-enables
                // the label.
                tvGetCode.setEnabled(false);
                tvGetCode.setTextColor(getResources().getColor(R.color.text_grayc4));
                tvGetCode.setText(millisUntilFinished / 1000 + getString(R.string.resend_code));
            }

            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                tvGetCode.setTextColor(getResources().getColor(R.color.text_blueE3));
                tvGetCode.setText(R.string.get_verification_code);
            }
        };
    }

    /**
     * A single watcher class serves both fields and tells them apart by comparing references with
     * the field it was built for.
     */
    class MyTextWatcher extends TextChangeWrapper {

        private EditText editText;

        MyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText == etPhoneNum) {
                clearAccountError();
                // Typing hides any earlier error. INVISIBLE rather than GONE keeps the clear
                // button's space in the layout when the field is empty.
                flPhoneClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            } else if (editText == etAuthCode) {
                clearCodeError();
                flCodeClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * The error helpers toggle the whole tip view. Clearing uses GONE, so a hidden tip takes no
     * space.
     */
    private void showAccountError(String accountTip) {
        accountTipsView.setVisibility(View.VISIBLE);
        accountTips.setText(accountTip);
    }

    private void clearAccountError() {
        accountTipsView.setVisibility(View.GONE);
    }

    private void showCodeError(String codeTip) {
        codeTipsView.setVisibility(View.VISIBLE);
        codeTips.setText(codeTip);
    }

    private void clearCodeError() {
        codeTipsView.setVisibility(View.GONE);
    }

    /**
     * Sends a form POST in which both account and mobile carry the phone number. A JSON code of 0
     * starts the countdown. Other codes go to UIUtils.handleRegisterCode, and a body that cannot
     * be parsed shows send_code_fail.
     */
    private void sendCode(String account) {
        SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u83b7\u53d6\u9a8c\u8bc1\u7801");
        // One timestamp string feeds both the checksum and the t parameter, so both must use this
        // same value.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // Checksum over a fixed prefix, the account, the mobile number and the timestamp
        String passTime = "login.vendor.example" + account + account + timeStamp;
        String encryptedPass = MD5.getMd5(passTime);
        Map<String, String> maps = new HashMap<>();
        maps.put("account", account);
        maps.put("mobile", account);
        maps.put("t", timeStamp);
        maps.put("checksum", encryptedPass);
        maps.put("smstype", "wechat");
        RequestBean<String> requestBean = new RequestBean<>();
        requestBean.setRequestMethod(RequestMethod.POST)
                .setUrl("https://hsk-api-v2.example/login.vendor.example/api/register/send-mobile-code")
                .setParams(maps)
                .setMessageWhat(Constants.VERIFY_SEND_CODE_MSG_WHAT);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {

            @Override
            public void onSucceedResult(String result) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // getInt throws JSONException when code is missing or not numeric, which ends
                    // in the catch below.
                    int resultCode = resultObject.getInt("code");
                    if (resultCode == 0) {
                        startCountTimer();
                        showToast(R.string.send_code_success);
                    } else {
                        UIUtils.handleRegisterCode(resultCode, PhoneVerificationActivity.this);
                    }
                } catch (JSONException e) {
                    showToast(R.string.send_code_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailResult(ApiException e) {
                // On a transport failure the timer is not started, so the button stays usable for
                // a retry.
                showToast(R.string.connect_server_error);
            }
        });
    }

    /**
     * Posts phoneNum and authCode as a Gson-serialised JSON body. The HTTP status, not a field in
     * the body, selects the next step.
     */
    private void verifyMobile() {
        // Every success and failure branch below dismisses this dialog first.
        showLoadingDialog();
        SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u624b\u673a\u9a8c\u8bc1");
        VerifyMobileBean mobileBean = new VerifyMobileBean(phoneNum, authCode);
        RequestBean<String> requestBean = new RequestBean<>();
        requestBean.setRequestMethod(RequestMethod.POST)
                .setUrl("https://hsk-api-v2.example/user-api.vendor.example/users/mobile-verify")
                .setRequestBody(new Gson().toJson(mobileBean))
                .setPostType(PostType.JSON)
                .setMessageWhat(Constants.VERIFY_MOBILE_MSG_WHAT);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResponseListener() {
            @Override
            public void onSuccessResult(String response, int resultCode) {
                dismissLoadingDialog();
                // 200 asks the user to confirm binding, and 202 moves straight to
                // AccountBindActivity. Any other success status only closes the dialog.
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    showBindAccountDialog(response);
                } else if (HttpURLConnection.HTTP_ACCEPTED == resultCode) {
                    toAccount(response, AccountBindActivity.class);
                    SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                            "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5e10\u53f7\u7ed1\u5b9a", "\u5df2\u6709");
                }
            }

            @Override
            public void onFailResult(ApiException e) {
                dismissLoadingDialog();
                int errorCode = e.getErrorCode();
                String errorMsg = e.getErrorMsg();

                // For 401 a toast is shown only when the error body's message equals "invalid
                // verify code".
                if (HttpURLConnection.HTTP_UNAUTHORIZED == errorCode) {
                    String verifyMsg = JSONUtils.parseJsonString(errorMsg, "message");
                    if (!TextUtils.isEmpty(verifyMsg) && "invalid verify code".equals(verifyMsg)) {
                        showToast(R.string.invalid_verify_code);
                    }
                } else if (HttpURLConnection.HTTP_NOT_FOUND == errorCode) {
                    // The 404 error body still carries a verifycode, which is forwarded to
                    // AccountSecurityActivity.
                    toAccount(errorMsg, AccountSecurityActivity.class);
                    SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                            "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5e10\u53f7\u7ed1\u5b9a", "\u65b0\u6ce8");
                } else if (HttpURLConnection.HTTP_FORBIDDEN == errorCode) {
                    showConfirmDialog(getString(R.string.bind_account_title),
                            getString(R.string.phone_logout_register_tips));
                } else {
                    // Every status not handled above falls back to a generic verification-failed
                    // toast.
                    showToast(R.string.phone_verify_fail);
                }
            }
        });
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * Reads verifycode from the JSON text. If it is missing or empty, the user stays here with a
     * toast. Otherwise the target starts with the phone, the code and weChatCode, and this screen
     * finishes so Back does not return to it.
     */
    private void toAccount(String result, Class activity) {
        String verifyCode = JSONUtils.parseJsonString(result, "verifycode");
        if (TextUtils.isEmpty(verifyCode)) {
            showToast(R.string.invalid_verify_code);
        } else {
            Intent intent = new Intent(PhoneVerificationActivity.this, activity);
            intent.putExtra(PHONE_NUMBER, phoneNum);
            intent.putExtra(VERIFY_CODE, verifyCode);
            intent.putExtra(Constants.WECHAT_CODE, weChatCode);
            startActivity(intent);
            finish();
        }
    }

    private void startCountTimer() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * Cancelling on destroy stops ticks from updating the label of a destroyed activity.
     */
    private void stopCountTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_get_code:
                phoneNum = etPhoneNum.getText().toString();
                // The empty check runs before the format check, so each case gets its own message.
                // Get-code checks only the number, while next also requires a code.
                if (TextUtils.isEmpty(phoneNum)) {
                    showAccountError(getString(R.string.empty_phone_num_tip));
                } else if (!UIUtils.isChinaPhoneLegal(phoneNum)) {
                    showAccountError(getString(R.string.error_phone_num_tip));
                } else {
                    sendCode(phoneNum);
                }
                break;
            case R.id.btn_next:
                phoneNum = etPhoneNum.getText().toString();
                authCode = etAuthCode.getText().toString();
                if (TextUtils.isEmpty(phoneNum)) {
                    showAccountError(getString(R.string.empty_phone_num_tip));
                } else if (!UIUtils.isChinaPhoneLegal(phoneNum)) {
                    showAccountError(getString(R.string.error_phone_num_tip));
                } else if (TextUtils.isEmpty(authCode)) {
                    showCodeError(getString(R.string.no_code_hint));
                } else {
                    verifyMobile();
                }
                break;
            case R.id.fl_phone_delte:
                // Clearing the text fires MyTextWatcher, which also hides the clear button and the
                // error tip.
                etPhoneNum.setText("");
                break;
            case R.id.fl_code_delte:
                etAuthCode.setText("");
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must confirm or cancel.
     * Cancel empties both fields and records an analytics event.
     */
    private void showBindAccountDialog(String result) {
        new AlertDialog.Builder(PhoneVerificationActivity.this)
                .setTitle(R.string.bind_wechat_account)
                .setMessage(R.string.confirm_bind_wechat_account)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog, which) -> startAccountBindForce(result))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    etPhoneNum.setText("");
                    etAuthCode.setText("");
                    SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                            "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5207\u6362\u7ed1\u5b9a", "\u53d6\u6d88");
                }).show();
    }

    /**
     * Needs both verifycode and account from the 200 body. If either is empty, the screen stays
     * with a toast. Otherwise it passes the account as well to AccountBindActivity and finishes.
     */
    private void startAccountBindForce(String result) {
        SensorDataAnalytics.sendSensorEvent("\u767b\u5f55",
                "\u767b\u5f55_\u5fae\u4fe1\u7ed1\u5b9a_\u5207\u6362\u7ed1\u5b9a", "\u786e\u8ba4");
        String verifyCode = JSONUtils.parseJsonString(result, "verifycode");
        String verifyAccount = JSONUtils.parseJsonString(result, "account");
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(verifyAccount)) {
            showToast(R.string.invalid_verify_code);
        } else {
            Intent intent = new Intent(PhoneVerificationActivity.this, AccountBindActivity.class);
            intent.putExtra(PHONE_NUMBER, phoneNum);
            intent.putExtra(VERIFY_CODE, verifyCode);
            intent.putExtra(VERIFY_ACCOUNT, verifyAccount);
            intent.putExtra(Constants.WECHAT_CODE, weChatCode);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onTimeOut() {
        // Called by LoadingDialog after the 30-second timeout set in initView.
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled after the superclass teardown runs.
        stopCountTimer();
    }
}
