/*
 * Handles account-and-password login plus two alternative routes: a one-key login driven by an
 * IAuthCheckProcess and a WeChat route keyed on a stored access token. initData prefills the form
 * from SharedPreferences and, unless the user logged out or arrived with the LOGIN extra, starts
 * an automatic login. Each server login goes through an HttpRequestUtils call flat-mapped through
 * RefreshTokenUtils and then Subscribe.switchSchedulers, and succeeds by jumping to the main
 * screen. The doAutoCheck, startAutoCheck and isJumpLogin flags coordinate the one-key callbacks
 * with the switching dialog, and both held Disposables are cancelled together in onDestroy.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.auth.AuthCheckImpl;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.listeners.IAuthCheckListener;
import com.brivatia.peanuthull.listeners.IAuthCheckProcess;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;

import io.reactivex.disposables.Disposable;

/**
 * 注册，登录
 */
public class LoginActivity extends BaseLoginActivity implements LoadingDialog.OnTimeoutListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText et_account;
    private EditText et_password;
    private ImageButton ivShowPwd;
    /**
     * Preference keys for the last account and password that logged in successfully; initData
     * reads them to prefill the form and drive auto-login.
     */
    public static final String SP_ACCOUNT = "com.brivatia.login.username";
    private String account;
    private String password;
    public static final String SP_PASSWORD = "com.brivatia.login.password";
    /**
     * Intent extra carrying an account name that overrides the stored one when the form is
     * prefilled.
     */
    public static final String INTENT_LOGOUT = "com.brivatia.login.inetnt_logout";
    public static final String INTENT_LOGIN_PARAMS = "com.brivatia.login.intent_login_params";
    private Button btn_login;
    private Disposable disposable;
    private boolean isShowPassword = false;
    private LoadingDialog mSwitchLoadingDialog;
    /**
     * True while a one-key check is running; checkOAuthLogin returns early while it is set, so
     * repeated taps start no second check.
     */
    private boolean doAutoCheck;
    private IAuthCheckProcess authCheckProcess;
    /**
     * Set once the auth page has taken over; decides whether onLoginFail shows an error toast or
     * falls back to phone-number login.
     */
    private boolean startAutoCheck;
    private Disposable oneKeyLogin;
    /**
     * Makes the fallback to phone-number login happen once, whether triggered by the switching
     * dialog's time-out or by a failure, and blocks doLogin after that fallback.
     */
    private boolean isJumpLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        initView();
        initData();
    }

    private void initView() {
        SensorDataAnalytics.sendSensorEvent("\u767b\u5f55", "\u767b\u5f55_\u754c\u9762");
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        ivShowPwd = findViewById(R.id.iv_show_password);
        btn_login = findViewById(R.id.btn_login);
        // The keyboard's Done action submits through the login button, reusing its validation and
        // its disabled state.
        et_password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btn_login.performClick();
                return true;
            }
            return false;
        });
        findViewById(R.id.tv_forget_password).setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, OtherWebActivity.class);
            intent.putExtra("load_url", "https://passport.example/forgot-password.html");
            startActivityWithAnim(intent);
            SensorDataAnalytics.sendSensorEvent("\u767b\u5f55", "\u767b\u5f55_\u5fd8\u8bb0\u5bc6\u7801");
            PeanuthullApplication.sendEvent("_login_forget_password", LoginActivity.this);
        });
        findViewById(R.id.iv_phone_number).setOnClickListener(v -> checkOAuthLogin());
        btn_login.setOnClickListener(view -> {
            // Only the account is trimmed; the password is taken exactly as typed.
            account = et_account.getText().toString().trim();
            password = et_password.getText().toString();
            if (TextUtils.isEmpty(account)) {
                showToast(R.string.please_input_account);
            } else if (TextUtils.isEmpty(password)) {
                showToast(R.string.enter_your_password_tip);
            } else {
                toLogin();
            }
        });
        findViewById(R.id.ll_rigster).setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN, true);
            startActivityForResult(intent, REQUEST_CODE);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            PeanuthullApplication.sendEvent("_login_register", LoginActivity.this);
        });
        findViewById(R.id.iv_wechat).setOnClickListener(v -> toLoginByWeChat());
        ivShowPwd.setOnClickListener(v -> {
            UIUtils.isShowPassword(isShowPassword, et_password, ivShowPwd);
            isShowPassword = !isShowPassword; //切换显示密码
        });
    }

    private void initData() {
        String sp_account = SPUtils.getString(SP_ACCOUNT, "", LoginActivity.this);
        String sp_password = SPUtils.getString(SP_PASSWORD, "", LoginActivity.this);
        String logout_account = getIntent().getStringExtra(INTENT_LOGOUT);
        // The LOGOUT preference, cleared on every successful login below, suppresses both password
        // prefill and auto-login while true.
        boolean isLogout = SPUtils.getBoolean("LOGOUT", false, getApplication());
        boolean isLogin = getIntent().getBooleanExtra("LOGIN", false);
        if (!TextUtils.isEmpty(sp_account)) {
            et_account.setText(sp_account);
        }
        if (!isLogout) {
            et_password.setText(sp_password);
        }
        // An account from the intent wins over the stored one because it is applied last.
        if (!TextUtils.isEmpty(logout_account)) {
            et_account.setText(logout_account);
        }
        // Re-read from the fields so auto-login sends exactly what was prefilled.
        account = et_account.getText().toString().trim();
        password = et_password.getText().toString();
        //wechat
        String accessToken = SPUtils.getString("access_token", "", LoginActivity.this);
        // Auto-login needs all three: no logout flag, no LOGIN extra, and the inherited
        // isRequestPermission true. Example: with a stored account and password, LOGOUT false and
        // no access token, toLogin runs; with a non-empty access token the WeChat route is taken
        // instead.
        boolean autoLogin = !isLogout && !isLogin && isRequestPermission;
        if (!TextUtils.isEmpty(accessToken) && autoLogin) {
            prepareLoginWeChat();
        } else if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
            //自动登录
            toLogin();
        }
    }

    private void prepareLoginWeChat() {
        // An expired token is refreshed first and only a successful refresh opens the main screen;
        // an unexpired one goes straight there.
        if(RefreshTokenUtils.getInstance().isTokenExpires()) {
            disposable = RefreshTokenUtils.getInstance().onRefreshToken()
                    .compose(Subscribe.switchSchedulers())
                    .subscribe(s -> jumpToMain(true), throwable -> showToast(R.string.login_fail));
        } else {
            jumpToMain(true);
        }
    }

    private void toLogin() {
        // Without an active network only a toast is shown; no loading state is entered and the
        // button stays enabled.
        if (NetWorkUtil.hasActiveNet(LoginActivity.this)) {
            showLoading();
            // Disabling the button while the request runs keeps a second login from being fired by
            // taps or the Done key.
            setBtnLogin(getResources().getText(R.string.logining), false);
            PeanuthullApplication.sendEvent("_login_button", this);
            SensorDataAnalytics.sendSensorEvent("\u767b\u5f55", "\u767b\u5f55_\u767b\u5f55");
            this.disposable = HttpRequestUtils.login(account, password)
                    .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)//刷新token
                    .compose(Subscribe.switchSchedulers())
                    .subscribe(s -> {
                        setBtnLogin(getResources().getText(R.string.login), true);
                        SPUtils.putBoolean("LOGOUT", false, getApplication());
                        PeanuthullApplication.sendEvent("_login_success", LoginActivity.this);
                        // Credentials are saved only on success, so the preferences always hold
                        // the last pair that actually logged in.
                        SPUtils.putString(SP_ACCOUNT, account, getApplication());
                        SPUtils.putString(SP_PASSWORD, password, getApplication());
                        jumpToMain();
                    }, e -> {
                        hideLoading();
                        // HTTP 429 gets its own toast, other API errors go to handleError with the
                        // server message, and non-API errors show the generic failure; the button
                        // is re-enabled in every case.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException)e;
                            if (apiException.getErrorCode() == 429) {//请求过于频繁
                                showToast(R.string.frequently_fail);
                            } else {
                                handleError(apiException.getErrorMsg());
                            }
                        } else {
                            showToast(R.string.login_fail);
                        }
                        setBtnLogin(getResources().getText(R.string.login), true);
                    });
        } else {
            showToast(R.string.network_error);
        }
    }

    private void setBtnLogin(CharSequence charSequence, boolean isEnable) {
        btn_login.setText(charSequence);
        btn_login.setEnabled(isEnable);
    }

    public void showSwitchLoadingDialog() {
        if (mSwitchLoadingDialog == null) {
            mSwitchLoadingDialog = new LoadingDialog(LoginActivity.this);
        }
        mSwitchLoadingDialog.setTips(R.string.switching);
        // 15 s without a dismissal triggers the time-out listener, which abandons the one-key
        // check and falls back to phone-number login.
        mSwitchLoadingDialog.setTimeOut(15 * 1000);
        // Re-set on every show because the same dialog instance is reused across attempts.
        mSwitchLoadingDialog.setOnTimeoutListener(() -> {
            doAutoCheck = false;
            isJumpLogin = true;
            toLoginPhoneNumber();
        });
        mSwitchLoadingDialog.show();
    }

    public void dismissSwitchLoadingDialog() {
        if (mSwitchLoadingDialog != null) {
            mSwitchLoadingDialog.dismissLoadingDialog();
        }
    }

    private static final int REQUEST_CODE = 1;

    /**
     * 一键登录之检测
     */
    private void checkOAuthLogin() {
        if (doAutoCheck) {
            return;
        }
        doAutoCheck = true;
        // Each attempt starts with these flags reset so state from an earlier attempt does not
        // carry over.
        startAutoCheck = false;
        isJumpLogin = false;
        showSwitchLoadingDialog();
        authCheckProcess = new AuthCheckImpl();
        // The listener callbacks drive the rest: availability leads to doLogin, a token leads to
        // oneKeyLogin, and failures either show a toast or fall back to phone-number login.
        authCheckProcess.oAuthCheck(this, "9DjSmEY5tdqU8NB6vR+PDxVwG4M7jHO5h3GIju1i5H6Ac2dfuF1whhnV9Ijp5wQgyl1VP1bsf6IZrXG7/gaGktbqil18LLP/bRbBqUr5CuHAhMwevYks2Vp71hD4dXDjmI3bVk8H9lw/JoX2iLEY1JRvj69CA+wc++tmt6H1T7XNzp1T7LYYpLhiSytyCg0nA5n8VTK+tNbup15K1PIVftiQVAhqJlQ4NFj+Lc7U/UUoOl0jbt9eOIIKDv222agHj84MR60dy1x6hUCQ3gmqhlmXTx6rz4yMSFAt45TNLzmfjvspFs0Sdc==", new IAuthCheckListener() {
            @Override
            public void onCheckEnableResult() {
                // Skipped if the switching dialog already timed out and sent the user to
                // phone-number login.
                if (!isJumpLogin) {
                    authCheckProcess.doLogin();
                }
            }

            @Override
            public void onLoginSuccess(String token) {
                oneKeyLogin(token);
            }

            @Override
            public void onLoginFail(String code) {
                // Once the auth page is showing, failures are reported as toasts by code, with
                // unknown codes shown as a generic failure; before that, the first failure
                // dismisses the dialog and opens phone-number login instead.
                if (startAutoCheck) {
                    if ("600004".equals(code)) {
                        showToast(R.string.get_config_fail);
                    } else if ("600007".equals(code)) {
                        showToast(R.string.no_sms_fail);
                    } else if ("600008".equals(code)) {
                        showToast(R.string.no_mobile_network);
                    } else if ("600015".equals(code)) {
                        showToast(R.string.request_time_out);
                    } else if ("600011".equals(code)) {
                        showToast(R.string.get_token_fail);
                    } else {
                        showToast(R.string.login_fail);
                    }
                } else {
                    if (!isJumpLogin) {
                        isJumpLogin = true;
                        dismissSwitchLoadingDialog();
                        toLoginPhoneNumber();
                    }
                }
                if (btn_login != null) {
                    // doAutoCheck is released 500 ms later rather than at once, so a quick repeat
                    // tap cannot start a new check; without the button it is released immediately.
                    btn_login.postDelayed(() -> doAutoCheck = false, 500);
                } else {
                    doAutoCheck = false;
                }
            }

            @Override
            public void onStartAutoCheck() {
                // The auth page is up, so the switching dialog is no longer needed and a new check
                // may start.
                startAutoCheck = true;
                doAutoCheck = false;
                dismissSwitchLoadingDialog();
            }

            @Override
            public void onPageClick(int id) {
                if (id == R.id.iv_wechat) {
                    toLoginByWeChat();
                }
            }

            @Override
            public void onSwitchLoginClick() {
                toLoginPhoneNumber();
            }

            @Override
            public void onUserCancel() {
                startAutoCheck = false;
            }

            @Override
            public boolean showAuthPage() {
                return true;
            }
        });
    }

    /**
     * Exchanges the one-key token with the server and refreshes the app token, as the password
     * login does; success closes the auth page and continues through jumpToMainAndRemovePassword.
     */
    private void oneKeyLogin(String token) {
        this.oneKeyLogin = HttpRequestUtils.loginAuthToken(token)
                .flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .compose(Subscribe.switchSchedulers())
                .subscribe(result -> {
                    if (authCheckProcess != null) {
                        authCheckProcess.quitLoginHideLoading();
                    }
                    jumpToMainAndRemovePassword();
                }, e -> {
                    if (authCheckProcess != null) {
                        authCheckProcess.hideLoading();
                    }
                    handleOneKeyLoginError(e);
                });
    }

    /**
     * Example: a 400 response whose JSON error field is user/invalid_account closes the auth page
     * and opens AccountSecurityActivity with the mobile field from the same body and
     * REGISTER_PHONE true; a 403 with that error only shows the invalid-account toast.
     */
    private void handleOneKeyLoginError(Throwable e) {
        hideLoading();
        LogUtils.i(TAG, "result>>>>" + e);
        if(e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            int errorCode = apiException.getErrorCode();
            String errorMsg = apiException.getErrorMsg();
            String errorTemp = JSONUtils.parseJsonString(errorMsg, "error");
            if (errorCode == 400 && "user/invalid_account".equals(errorTemp)) {
                if (authCheckProcess != null) {
                    authCheckProcess.quitLoginPage();
                }
                String phoneNum = JSONUtils.parseJsonString(errorMsg, "mobile");
                Intent intent = new Intent(LoginActivity.this, AccountSecurityActivity.class);
                intent.putExtra("phone_num", phoneNum);
                intent.putExtra("REGISTER_PHONE", true);
                startActivityWithAnim(intent);
            } else if (errorCode == 429) {//请求过于频繁
                showToast(R.string.frequently_fail);
            } else if (errorCode == 403) {//一键登录无效账号
                if ("user/invalid_account".equals(errorTemp)) {
                    showToast(R.string.invalid_account);
                } else {
                    handleError(errorMsg);
                }
            } else {
                handleError(errorMsg);
            }
        } else {
            showToast(R.string.login_fail);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegisterActivity returns its credentials with RESULT_CODE; when both are non-empty they
        // fill the form and the account and password fields, then log in at once, so the form
        // matches what toLogin sends.
        if(requestCode == REQUEST_CODE && resultCode == RegisterActivity.RESULT_CODE) {
            String username = data.getStringExtra(RegisterActivity.USERNAME);
            String password = data.getStringExtra(RegisterActivity.PASSWORD);
            if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                et_account.setText(username);
                et_password.setText(password);
                account = username;
                this.password = password;
                toLogin();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both login streams are cancelled so no callback acts on this screen after it is
        // destroyed.
        Subscribe.cancelDisposable(disposable, oneKeyLogin);
    }
}
