/*
 * Links a WeChat sign-in code to an existing account once the user enters its password, then
 * either hands the account nickname back to the caller or finishes a WeChat login. onCreate reads
 * the phone number, account, WeChat code and a bind-mode flag from the launching intent, and
 * initView fills the form from them. Confirming sends either a normal bind or a forced bind, both
 * built by generationRequestBean. In normal bind mode, a 403 reply opens a dialog that can resend
 * the same password as a forced bind. A nickname parsed from the reply is what counts as success,
 * and the one loading dialog is shown before each request and hidden again when it ends.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.dialog.LoadingDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类用途：账户绑定页面
 **/
public class AccountBindActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    private TextView passwordTips;
    private ImageButton ivPw;
    private EditText etPw;
    /**
     * When present, it fills and locks the account field, and it replaces account if no account
     * extra was passed.
     */
    private String phoneNum;
    /**
     * Account sent in every bind request. It falls back to phoneNum in initView, and
     * startAccountBind() overwrites it with the typed text when there is no phone number.
     */
    private String account;
    /**
     * Sent in the bind body and reused after binding to build the WeChat authorization for the
     * login.
     */
    private String weChatCode;
    /**
     * Holds the visibility state from before each toggle; it is flipped only after UIUtils has
     * used it.
     */
    private boolean isShowPw = false;
    private View passwordTipsView;
    private LoadingDialog loadingDialog;
    /**
     * Read from the "account_bind" extra, default false. True starts with a normal bind and
     * returns the nickname by setResult. False goes straight to a forced bind and then logs in.
     */
    private boolean isAccountBind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        // Without an intent, every extra stays null, which initView treats as empty.
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra(PhoneVerificationActivity.PHONE_NUMBER);
            account = getIntent().getStringExtra(PhoneVerificationActivity.VERIFY_ACCOUNT);
            weChatCode = getIntent().getStringExtra(Constants.WECHAT_CODE);
            isAccountBind = getIntent().getBooleanExtra("account_bind", false);
        }
        // Runs after the extras are read because initView uses phoneNum, account and
        // isAccountBind.
        initView();
    }

    private void initView() {
        passwordTipsView = findViewById(R.id.password_tips_view);
        passwordTips = findViewById(R.id.password_tips);
        EditText etAccount = findViewById(R.id.et_account);
        etPw = findViewById(R.id.et_password);
        TextView tvForgetPwd = findViewById(R.id.tv_forget_pw);
        ivPw = findViewById(R.id.iv_show_password);
        // The appended question mark is the full-width form, in line with the Chinese strings.
        String forgetPw = getString(R.string.forget_password) + "？";
        tvForgetPwd.setText(forgetPw);

        TextInputLayout accountLayout = findViewById(R.id.tl_account);
        etPw.addTextChangedListener(new MyTextWatcher());
        tvForgetPwd.setOnClickListener(this);
        ivPw.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        if (TextUtils.isEmpty(account)) {
            account = phoneNum;
        }

        // Once locked, the typed account is ignored in startAccountBind, because that check also
        // needs phoneNum to be empty.
        if (!TextUtils.isEmpty(phoneNum)) {
            etAccount.setText(phoneNum);
            etAccount.setEnabled(false);
        }
        if (isAccountBind) {
            accountLayout.setHint(getString(R.string.account));
            etAccount.setHint(getString(R.string.account));
        }

        // The dialog is created last; showLoading and hideLoading check for null, so they do
        // nothing if it was never made.
        initLoadingDialog();
    }

    private void initLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.binding);
        loadingDialog.setOnTimeoutListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击绑定
            case R.id.btn_confirm:
                startAccountBind();
                break;
            //点击返回
            case R.id.iv_back:
                finish();
                break;
            //显示密码明文或者隐藏密码明文
            case R.id.iv_show_password:
                // The current state is passed before it is flipped, so UIUtils switches from the
                // old mode to the new one.
                UIUtils.isShowPassword(isShowPw, etPw, ivPw);
                isShowPw = !isShowPw;
                break;
            //忘记密码
            case R.id.tv_forget_pw:
                Intent intent = new Intent(this, OtherWebActivity.class);
                intent.putExtra(OtherWebActivity.LOAD_URL, "https://login.service.example/passport/forgot-password.html");
                startActivity(intent);
                break;
        }
    }

    /**
     * An empty password shows the inline error and sends nothing; no other password rule is
     * checked here. With no phone number, typing "abc" makes account "abc", while an empty field
     * keeps the account from the intent.
     */
    private void startAccountBind() {
        String password = etPw.getText().toString();
        // Without a phone number the account field is editable, and the account typed there is sent.
        String typedAccount = ((EditText) findViewById(R.id.et_account)).getText().toString();
        if (TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(typedAccount)) {
            account = typedAccount;
        }
        if (TextUtils.isEmpty(password)) {
            showPwError(getString(R.string.enter_your_password_tip));
        } else {
            if (isAccountBind) {
                startAccountBind(password);
            } else {
                startAccountBindForce(password);
            }
        }
    }

    /**
     * Normal bind: hasBind is true in the body. It is the only path that reacts to 403 by asking
     * before a forced bind.
     */
    private void startAccountBind(final String password) {
        showLoading();
        RequestBean<String> bindAccountRequest = generationRequestBean(account, password, weChatCode, true);
        NoHttpRequestUtils.NoHttpRequest(bindAccountRequest, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String json) {
                // A reply that parses but has no external.nick gives an empty name, so it is
                // reported as a bind failure even though the request itself succeeded.
                String nickName = getNickName(json);
                if (!TextUtils.isEmpty(nickName)) {
                    applyBindSuccess(nickName);
                } else {
                    hideLoading();
                    showToast(R.string.bind_fail);
                }
            }

            @Override
            public void onFailResult(ApiException e) {
                hideLoading();
                int errorCode = e.getErrorCode();
                // 403：账号已绑定其他微信，需确认强制绑定；401：密码错误
                if (403 == errorCode) {
                    // The captured password is reused, so the forced bind sends exactly what was
                    // checked, even if the field has changed since.
                    showForceDialog(password);
                } else if (401 == errorCode) {
                    showToast(R.string.password_error);
                } else {
                    showToast(R.string.bind_fail);
                }
            }
        });

    }

    /**
     * Forced bind with hasBind false. It logs the "confirm" analytics event each time, whether it
     * is called directly or from the dialog. A 403 here only gives the generic failure toast, so
     * the dialog cannot reopen in a loop.
     */
    private void startAccountBindForce(final String password) {
        showLoading();
        SensorDataAnalytics.sendSensorEvent("登录",
                "微信绑定_微信改绑_确认",
                "确认");
        RequestBean<String> bindAccountRequest = generationRequestBean(account, password, weChatCode, false);
        NoHttpRequestUtils.NoHttpRequest(bindAccountRequest, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String json) {
                String nickName = getNickName(json);
                if (!TextUtils.isEmpty(nickName)) {
                    applyBindSuccess(nickName);
                } else {
                    hideLoading();
                    showToast(R.string.bind_fail);
                }
            }

            @Override
            public void onFailResult(ApiException e) {
                hideLoading();
                int errorCode = e.getErrorCode();
                if (401 == errorCode) {
                    showToast(R.string.password_error);
                } else {
                    showToast(R.string.bind_fail);
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose. Cancel
     * only logs an event and leaves the page open, with the loading dialog already hidden by the
     * caller.
     */
    private void showForceDialog(final String password) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bind_wechat_account)
                .setMessage(R.string.confirm_bind_wechat_tips)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog, which) -> startAccountBindForce(password))
                .setNegativeButton(R.string.cancel, (dialog, which) -> SensorDataAnalytics.sendSensorEvent("登录",
                        "微信绑定_微信改绑_确认",
                        "取消")
                ).show();
    }

    /**
     * Both bind modes use the same POST JSON endpoint and message id; only the hasBind flag in the
     * body built by JSONUtils tells them apart.
     */
    private RequestBean<String> generationRequestBean(String account, String password, String weChatCode, boolean hasBind) {
        RequestBean<String> bindAccountRequest = new RequestBean<>();
        bindAccountRequest.setRequestMethod(RequestMethod.POST)
                .setUrl("https://hsk-api-v2.example/user-api-v2.service.example/users/register")
                .setRequestBody(JSONUtils.generationWeChatBindJSON(account, password, weChatCode, hasBind))
                .setPostType(PostType.JSON)
                .setMessageWhat(Constants.WECHAT_USER_BIND_MSG_WHAT);
        return bindAccountRequest;
    }

    /**
     * The branch uses the same flag that chose the request, so each mode keeps a single outcome.
     */
    private void applyBindSuccess(String nickName) {
        if (isAccountBind) {
            applyBindForWebView(nickName);
        } else {
            applyBindForLogin();
        }
    }

    /**
     * Logs in with an authorization built from the same WeChat code, passing false where the
     * registration page passes true. On success, the main web page opens at the locally stored
     * package URL and this page finishes. Errors go to the base activity's handler.
     */
    private void applyBindForLogin() {
        WeChatLogin.prepareLogin(this, JSONUtils.generateWeChatAuthorization(weChatCode), false, new WeChatLoginResult() {
            @Override
            public void onSuccess() {
                SensorDataAnalytics.loginSensor();
                hideLoading();
                showToast(R.string.login_success);
                Intent intent = new Intent(AccountBindActivity.this, MainWebActivity.class);
                String webUrl = WebPackageUtils.getSDFileUrl(AccountBindActivity.this);
                intent.putExtra(MainWebActivity.LOAD_MAIN_WEB, true);
                intent.putExtra(MainWebActivity.URL_INIT, webUrl);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int result) {
                hideLoading();
                handleWeChatLoginResult(result);
            }
        });
    }

    /**
     * The caller receives RESULT_OK with the nickname under the "nick" key.
     */
    private void applyBindForWebView(String nickName) {
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("nick", nickName);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * For {"external":{"nick":"Ann"}} it returns "Ann". If external or nick is missing, the
     * JSONException is caught and "" is returned, which callers treat as failure.
     */
    private String getNickName(String json) {
        String nickName = "";
        try {
            nickName = new JSONObject(json).getJSONObject("external").getString("nick");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nickName;
    }

    private void showPwError(String msg) {
        passwordTipsView.setVisibility(View.VISIBLE);
        passwordTips.setText(msg);
    }

    private void clearPwdError() {
        passwordTipsView.setVisibility(View.GONE);
    }

    /**
     * The isShowing check stops a second show when a forced bind starts straight from the dialog.
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses without checking isShowing, so it can be called again on paths where the dialog is
     * already hidden.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * A timeout only shows a toast; nothing here cancels or retries the request.
     */
    @Override
    public void onTimeOut() {
        showToast(R.string.login_time_out);
    }

    /**
     * Any change to the password text hides the inline error, so an error stays visible only until
     * the next edit.
     */
    class MyTextWatcher extends TextChangeWrapper {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            clearPwdError();
        }
    }
}
