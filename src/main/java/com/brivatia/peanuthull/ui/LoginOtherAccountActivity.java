/*
 * Activates a device for an account other than the current one. It takes the serial from the
 * launching intent, checks the typed account and password, and sends the activation request
 * through HttpRequestUtils on switched schedulers while a loading dialog is shown. A parsed
 * response opens a success dialog, with a coupon note when granted. That dialog's button saves the
 * init flag, asks the application to remove DeviceActivationActivity and finishes this screen. A
 * failed request or a timeout shows a failure toast instead, and the single disposable field lets
 * onTimeOut and onDestroy cancel the pending request.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备激活
 */
public class LoginOtherAccountActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnTimeoutListener{
    private static final String TAG = LoginOtherAccountActivity.class.getSimpleName();
    private EditText et_account;
    private EditText et_password;
    private ImageButton ib_show_password;
    /**
     * Starts false and is flipped after each toggle, so it holds the state UIUtils was given on
     * the previous tap.
     */
    private boolean isShowPassword = false;
    private LoadingDialog loadingDialog;
    /**
     * Serial from the "sn_code" extra, sent with every activation request; it is null when the
     * launching intent has no such extra.
     */
    private String sn;
    /**
     * Holds the latest activation subscription so onTimeOut and onDestroy can cancel it.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_other_account);
        initView();
    }


    private void initView() {
        sn = getIntent().getStringExtra("sn_code");
        ImageView btn_back = findViewById(R.id.iv_login_other_back);
        et_account = findViewById(R.id.et_login_other_account);
        et_password = findViewById(R.id.et_login_other_password);
        ib_show_password = findViewById(R.id.iv_login_other_show_password);
        Button btn_ok = findViewById(R.id.btn_login_other_ok);
        btn_back.setOnClickListener(this);
        ib_show_password.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        findViewById(R.id.tv_forget_pw).setOnClickListener(this);
        // Built once and reused for every attempt; the timeout is 30 * 1000 = 30000, after which
        // onTimeOut runs.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTimeOut(30 * 1000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.initing);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_login_other_back) {
            onBackPressed();

        } else if (id == R.id.iv_login_other_show_password) {
            // The old state is passed before the flip, so UIUtils gets false on the first tap and
            // true on the second.
            UIUtils.isShowPassword(isShowPassword, et_password, ib_show_password);
            isShowPassword = !isShowPassword;

        } else if (id == R.id.btn_login_other_ok) {
            PeanuthullApplication.sendEvent("device_activation_other_account", this);
            String account = et_account.getText().toString();
            String password = et_password.getText().toString();
            // Account is checked before password, so with both empty only the account hint shows
            // and no request is sent.
            if (TextUtils.isEmpty(account)) {
                showToast(R.string.no_account_hint);
            } else if (TextUtils.isEmpty(password)) {
                showToast(R.string.no_password_hint);
            } else {
                // showLoadingDialog skips show() when the dialog is already visible, so a second
                // tap during a request does not open it twice.
                showLoadingDialog();
                initDevice(account, password);
            }

        } else if (id == R.id.tv_forget_pw) {
            Intent forgetIntent = new Intent(this, OtherWebActivity.class);
            forgetIntent.putExtra("load_url", "https://login.example/passport/forgot-password.html");
            startActivityWithAnim(forgetIntent);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnim();
    }

    private void handleInitError() {
        showToast(R.string.init_fail);
        dismissDialog();
    }

    /**
     * 设备激活请求
     *
     * @param account  帐号
     * @param password 密码
     */
    private void initDevice(final String account, final String password) {
        // The blank third argument is sent as given. Each call replaces the stored disposable, so
        // only the newest request can be cancelled.
        disposable = HttpRequestUtils.initDevice(sn, account, "", password)
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(response -> {
                    Log.i(TAG, "response >>>" + response);
                    // The dialog closes before parsing, so any response, even malformed, ends the
                    // loading state.
                    dismissDialog();
                    String message = getString(R.string.getcoupon);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when the key is missing or not a
                        // boolean, which falls into the catch and still shows the plain success
                        // dialog. Only a true value adds the coupon message.
                        if (jsonObject.getBoolean("grantcoupon")) {
                            showInitSuccessDialog(message);  // 提醒有优惠券
                        } else {
                            showInitSuccessDialog();
                        }
                    } catch (JSONException e) {
                        showInitSuccessDialog();
                    }
                }, throwable -> {

                    // Any request error, network failures included, shows the failure toast and
                    // closes the loading dialog.
                    handleInitError();
                });
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismissLoadingDialog();
    }

    @Override
    public void onTimeOut() {
        // The request is cancelled with the toast, so no success dialog can follow the failure.
        Subscribe.cancelDisposable(disposable);
        showToast(R.string.init_fail);
    }

    /**
     * Confirms activation. Its button saves "init_success" as true, asks the application to remove
     * DeviceActivationActivity and then finishes this screen.
     */
    private void showInitSuccessDialog() {
        new BaseDialog(this)
                .setCommonTitle(getString(R.string.device_activation))
                .setMessage(R.string.init_success)
                .setPositiveButton(R.string.compelte, (dialog, which) -> {
                    SPUtils.putBoolean("init_success", true, this);
                    // The inherited app field is filled lazily when it is still null.
                    if (app == null)
                        app = (PeanuthullApplication) getApplication();
                    app.removeActivity(DeviceActivationActivity.class);
                    finishWithAnim();
                })
                .show();
    }

    /**
     * Same button action as the plain dialog, but the title is the success text and the body is
     * the coupon message.
     */
    private void showInitSuccessDialog( String message) {
        new BaseDialog(this)
                .setCommonTitle(getString(R.string.init_success))
                .setMessage(message)
                .setPositiveButton(R.string.compelte, (dialog, which) -> {
                    SPUtils.putBoolean("init_success", true, this);
                    if (app == null)
                        app = (PeanuthullApplication) getApplication();
                    app.removeActivity(DeviceActivationActivity.class);
                    finishWithAnim();
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending request after teardown, so its callbacks do not open dialogs on this
        // finished screen.
        Subscribe.cancelDisposable(disposable);
    }

}
