/*
 * Links a third-party login, identified by a WeChat code, to an existing account after the user
 * enters that account's password. onCreate reads the intent extras, and the confirm button then
 * takes one of two bind routes, chosen by isAccountBind. The plain route passes true to
 * bindAccount; a 403 reply opens a dialog that can retry through the forced route, which passes
 * false. A bind succeeds only when the response yields a nickname. On success, the screen either
 * returns that nickname to its caller or runs the WeChat login and opens MainWebActivity. Both
 * request subscriptions are disposed in onDestroy.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WeChatLogin;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.umeng.message.PushAgent;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号与已有账号绑定
 */

public class AccountBindActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    private EditText etPw;
    /**
     * Holds the visibility state from before each toggle, because it is passed to
     * UIUtils.isShowPassword first and only flipped afterwards.
     */
    private boolean isShowPw = false;
    private ImageButton ivPw;
    /**
     * Comes from the "weichat_code" extra. It is sent with every bind request and also builds the
     * authorization for the login that follows a bind.
     */
    private String weChatCode;
    private String phoneNum;
    private Disposable doLogin;
    /**
     * Comes from the "verify_account" extra. initView replaces it with phoneNum when it is empty,
     * and it is the account name sent to bindAccount.
     */
    private String account;
    private Disposable startBind;
    private LoadingDialog loadingDialog;
    /**
     * Chooses both which bind route the confirm button takes and what applyBindSuccess does
     * afterwards.
     */
    private boolean isAccountBind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        // When extras are missing the fields stay null; TextUtils.isEmpty treats null as empty, so
        // the fallbacks below still apply.
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra("phone_num");
            account = getIntent().getStringExtra("verify_account");
            weChatCode = getIntent().getStringExtra("weichat_code");
            isAccountBind = getIntent().getBooleanExtra("account_bind", false);
        }
        initView();
    }

    /**
     * 初始化Views
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.bind_account_title);
        EditText etAccount = findViewById(R.id.et_account);
        etPw = findViewById(R.id.et_password);
        TextView tvForgetPw = findViewById(R.id.tv_forget_pw);
        ivPw = findViewById(R.id.iv_show_password);
        tvForgetPw.setOnClickListener(this);
        ivPw.setOnClickListener(this);
        findViewById(R.id.fl_back).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        // This fallback must run before any bind request, because account is what gets sent. With
        // no "verify_account" extra and phone_num "138...", the request uses the phone number.
        if (TextUtils.isEmpty(account)) {
            account = phoneNum;
        }
        // A supplied phone number is shown and locked, so the visible account cannot be edited
        // away from what is sent.
        if (!TextUtils.isEmpty(phoneNum)) {
            etAccount.setText(phoneNum);
            etAccount.setEnabled(false);
        }
        if (isAccountBind) {
            etAccount.setHint(getString(R.string.account));
        }
        initLoadingDialog();
    }

    /**
     * 初始化等待框
     */
    private void initLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.binding);
        loadingDialog.setOnTimeoutListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                finishWithAnim();
                break;
            case R.id.btn_confirm:
                startAccountBind();
                break;
            case R.id.tv_forget_pw:
                Intent intent = new Intent(this, OtherWebActivity.class);
                intent.putExtra("load_url", "https://login.vendor.example/passport/forgot-password.html");
                startActivityWithAnim(intent);
                break;
            case R.id.iv_show_password:
                // The current state goes in before it is flipped, so the utility sees the state
                // being left.
                UIUtils.isShowPassword(isShowPw, etPw, ivPw);
                isShowPw = !isShowPw;
                break;
            default:
                break;
        }
    }

    /**
     * 确认账号绑定
     */
    private void startAccountBind() {
        String password = etPw.getText().toString();
        // Only emptiness is checked here; any other password rule is left to the server's reply.
        if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.enter_your_password_tip));
            return;
        }
        if (isAccountBind) {
            startAccountBind(password);
        } else {
            startAccountBindForce(password);
        }
    }

    private void startAccountBind(String password) {
        showLoading();
        // The plain bind route. A reply counts as success only if getNickName finds a non-empty
        // nickname. On success the loading dialog stays up until the login callback or
        // applyBindForWebView hides it.
        startBind = HttpRequestUtils.bindAccount(account, password, weChatCode, true)
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(response -> {
                    String nick = getNickName(response);
                    if (!TextUtils.isEmpty(nick)) {
                        applyBindSuccess(nick);
                    } else {
                        hideLoading();
                        showToast(R.string.bind_fail);
                    }
                }, throwable -> {
                    hideLoading();
                    if (throwable instanceof ApiException) {
                        int errorCode = ((ApiException) throwable).getErrorCode();
                        // A 403 offers a forced bind with the same password, a 401 means a wrong
                        // password, and every other error, including non-ApiException failures,
                        // shows the generic bind failure.
                        if (403 == errorCode) {
                            showForceDialog(password);
                        } else if (401 == errorCode) {
                            showToast(R.string.password_error);
                        } else {
                            showToast(R.string.bind_fail);
                        }
                    } else {
                        showToast(R.string.bind_fail);
                    }
                });
    }

    private void startAccountBindForce(String password) {
        showLoading();
        //确认
        SensorDataAnalytics.sendSensorEvent("登录", "微信绑定_微信改绑_确认", "确认");
        // The forced route passes false. It has no 403 branch, so here a 403 falls through to the
        // generic failure toast. It runs directly when isAccountBind is false, or from the confirm
        // dialog.
        startBind = HttpRequestUtils.bindAccount(account, password, weChatCode, false)
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(response -> {
                    String nick = getNickName(response);
                    if (!TextUtils.isEmpty(nick)) {
                        applyBindSuccess(nick);
                    } else {
                        hideLoading();
                        showToast(R.string.bind_fail);
                    }
                }, throwable -> {
                    hideLoading();
                    if (throwable instanceof ApiException && 401 == ((ApiException) throwable).getErrorCode()) {
                        showToast(R.string.password_error);
                    } else {
                        showToast(R.string.bind_fail);
                    }
                });
    }

    /**
     * 是否进行强制绑定
     */
    private void showForceDialog(String password) {
        // The loading dialog is already hidden when this opens. Cancel only records an analytics
        // event and leaves the screen as it is.
        new BaseDialog(this)
                .setCommonTitle(R.string.bind_wechat_account)
                .setMessage(R.string.confirm_bind_wechat_tips)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    startAccountBindForce(password);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    //取消
                    SensorDataAnalytics.sendSensorEvent("登录", "微信绑定_微信改绑_确认", "取消");
                }).show();
    }

    /**
     * 应用绑定成功
     */
    private void applyBindSuccess(String nick) {
        if (isAccountBind) {
            applyBindForWebView(nick);
        } else {
            applyBindForLogin();
        }
    }

    private void applyBindForLogin() {
        // Logs in with an authorization built from the same WeChat code. The returned Disposable
        // is kept in doLogin so onDestroy can cancel it.
        doLogin = WeChatLogin.prepareLogin(this, JSONUtils.generateWeChatAuthorization(weChatCode),
                new WeChatLoginResult() {
                    @Override
                    public void onSuccess() {
                        SensorDataAnalytics.loginSensor();
                        hideLoading();
                        showToast(R.string.login_success);
                        Intent intent = new Intent(AccountBindActivity.this,
                                MainWebActivity.class);
                        String sdFileUrl = WebPackageUtils.getSDFileUrl(AccountBindActivity.this);
                        // The static login flag is set before the main screen starts.
                        PeanuthullApplication.isLoginSuccess = true;
                        intent.putExtra("URL_INIT", sdFileUrl);
                        // Registers this device's push registration id against the user id now
                        // held by RefreshTokenUtils.
                        PushDeviceUtils.bindDeviceToken(PushAgent.getInstance(AccountBindActivity.this)
                                .getRegistrationId(), RefreshTokenUtils.getInstance().getUserId());
                        startActivityWithAnim(intent);
                        // Finishing removes this screen, so Back from the main screen does not
                        // return to the bind form.
                        finish();
                    }

                    @Override
                    public void onError(int errorCode) {
                        hideLoading();
                        // The loading dialog is hidden before the error code is passed on to the
                        // shared handler.
                        handleWeChatLoginResult(errorCode);
                    }
                });
    }

    /**
     * [webview内部使用微信登录]应用绑定成功
     */
    private void applyBindForWebView(String nick) {
        // Returns RESULT_OK with the "nick" extra to the page that opened this screen.
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("nick", nick);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 解析数据获取绑定账号的用户昵称
     */
    private String getNickName(String response) {
        // The empty default is returned whenever parsing throws, and callers treat empty as
        // failure. For example, {"external":{"nick":"Ann"}} gives "Ann", while {"external":{}} or
        // a non-JSON body gives "".
        String nick = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject externalObject = jsonObject.getJSONObject("external");
            nick = externalObject.getString("nick");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nick;
    }

    /**
     * 显示等待框
     */
    private void showLoading() {
        // The isShowing check avoids a second show, for example when the forced bind starts from
        // the confirm dialog.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏等待框
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    @Override
    public void onTimeOut() {
        // Only a toast is shown; the pending request keeps its subscription until it ends or
        // onDestroy disposes it.
        showToast(R.string.login_time_out);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either startBind or doLogin may still be null here if that request never started.
        Subscribe.cancelDisposable(startBind, doLogin);
    }
}
