/*
 * Runs the sign-in screen, which logs in either with an account and password or through WeChat
 * authorization. At creation it fills the fields from saved preferences, a one-shot token and
 * intent extras, and may start a login with no tap. A password login posts the account and an MD5
 * of the password, then handleResult turns the numeric reply code into either a saved auth token
 * and a jump to MainWebActivity or a toast. The login button's disabled state and the loading
 * dialog are shared by both login paths and must be restored on every outcome.
 */
package com.brivatia.peanuthull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.igexin.sdk.PushManager;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.dialog.ExitDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.listeners.LoginCallBack;
import com.brivatia.peanuthull.listeners.WeChatLoginResult;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WeChatLogin;
import com.brivatia.peanuthull.utils.WeChatLoginUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.umeng.analytics.MobclickAgent;
import com.yolanda.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoadingDialog.OnTimeoutListener so that the login progress dialog can report its
 * timeout back here through onTimeOut.
 */
public class LoginActivity extends BaseActivity implements LoadingDialog.OnTimeoutListener {

    public static final String PHMGR_AUTH = "PHMGRAUTH";
    /**
     * Intent extra key whose string value, if non-empty, replaces whatever account initData would
     * otherwise have filled in.
     */
    public static final String INTENT_LOGOUT = "com.brivatia.login.inetnt_logout";
    /**
     * Intent extra key for a redirect value; toLogin sends it as the redirect parameter once any
     * url= prefix is stripped.
     */
    public static final String INTENT_LOGIN_PARAMS = "com.brivatia.login.intent_login_params";
    public static final String SP_ACCOUNT = "com.brivatia.login.username";
    public static final String SP_PASSWORD = "com.brivatia.login.password";
    /**
     * Defaults to true when absent, so a first launch both restores the saved password and is
     * allowed to log in automatically.
     */
    public static final String SP_AUTO_LOGIN = "com.brivatia.login.autoLogin";
    /**
     * Tags the register screen request so that onActivityResult handles only replies coming from
     * it.
     */
    private static final int REQUEST_CODE = 0x01;
    private static final String TAG = "LoginActivity";
    private EditText et_account;
    private EditText et_password;
    private TextView tv_forget_password;
    private Button btn_login;
    private RelativeLayout rl_register;
    /**
     * Read from the fields just before each login and written to preferences only after a
     * successful reply, so they must hold the submitted values until handleResult runs.
     */
    private String account;
    private String password;
    private String urlParams;
    private View content_wrapper;
    /**
     * Window y of the login button's top, refreshed on every ACTION_DOWN; isShouldHideInput treats
     * it as the lower edge of the band that keeps the keyboard open.
     */
    private int login_top;
    /**
     * Window y of content_wrapper's top; it is the upper edge of that band and is refreshed
     * whenever isShouldHideInput runs.
     */
    private int content_top;
    private ExitDialog exitDialog;
    private LoadingDialog loadingDialog;
    private FrameLayout iv_account_delte;
    private FrameLayout iv_password_delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        initView();
        setListener();
        initData();
    }

    private void initView() {
        SensorDataAnalytics.sendSensorEvent("登录", "登录_界面");
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        tv_forget_password = findViewById(R.id.tv_forget_password);
        btn_login = findViewById(R.id.btn_login);
        rl_register = findViewById(R.id.rl_register);
        ImageView loadingImg = findViewById(R.id.iv_loading);
        loadingImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_anim));
        content_wrapper = findViewById(R.id.content_wrapper);
        iv_account_delte = findViewById(R.id.iv_account_delte);
        iv_password_delete = findViewById(R.id.iv_password_delete);
        // The dialog is created once here and reused by both login paths; showLoading and
        // hideLoading check isShowing so repeated calls do nothing.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.logining);
        loadingDialog.setOnTimeoutListener(this);
        TextInputLayout tilAccount = findViewById(R.id.account_wrapper);
        TextInputLayout tilPassword = findViewById(R.id.password_wrapper);
        tilAccount.setHint(getString(R.string.account));
        tilPassword.setHint(getString(R.string.password));
        initExitDialog();
    }

    /**
     * The order of these steps sets precedence. A stored sn_token beats the saved account, and the
     * INTENT_LOGOUT extra beats both. For example, with saved account "a", sn_token "x" and no
     * extra, the field shows "x"; with the extra "y" it shows "y".
     */
    private void initData() {
        boolean autoLogin = SPUtils.getBoolean(SP_AUTO_LOGIN, true, this);
        String savedAccount = SPUtils.getString(SP_ACCOUNT, "", this);
        String savedPassword = SPUtils.getString(SP_PASSWORD, "", this);
        String intentSN = getIntent().getStringExtra(LoginActivity.INTENT_LOGOUT);
        boolean isLogout = SPUtils.getBoolean("LOGOUT", false, this.getApplication());
        String accessToken = SPUtils.getString("access_token", "", this);
        boolean islogin = getIntent().getBooleanExtra("LOGIN", false);
        String sn_token = SPUtils.getString("sn_token", "", this);
        // The token is removed before it is used, so it can prefill the account at most once.
        SPUtils.remove("sn_token", this);
        if (!TextUtils.isEmpty(sn_token)) {
            // Dropping the saved account as well means that a later launch without a token starts
            // with an empty account field.
            SPUtils.remove(SP_ACCOUNT, this);//不自动填写账号
            et_account.setText(sn_token);
        } else if (!TextUtils.isEmpty(savedAccount)) {
            et_account.setText(savedAccount);
        }
        if (autoLogin) {
            // The password is restored only while auto-login is on, which is also the only case in
            // which the block below may submit it.
            et_password.setText(savedPassword);
        }
        if (!TextUtils.isEmpty(intentSN)) {
            et_account.setText(intentSN);
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra(LoginActivity.INTENT_LOGIN_PARAMS))) {
            this.urlParams = getIntent().getStringExtra(LoginActivity.INTENT_LOGIN_PARAMS);
        }
        if (autoLogin) {//当需要自动登录时，判断账号跟密码是否为空
            account = et_account.getText().toString();
            password = et_password.getText().toString();
            // A password login is tried first. The stored WeChat access_token is only a fallback
            // for when a field is empty. Neither runs after an explicit logout (the LOGOUT flag)
            // or when the caller passes LOGIN=true.
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && !isLogout && !islogin) {//不为空
                toLogin();
            } else if (!TextUtils.isEmpty(accessToken) && !isLogout && !islogin) {
                toLoginByWeChat();
            }
        }
    }


    /**
     * The clear icons follow both focus and text, so an icon shows only on the focused field and
     * only while that field is non-empty.
     */
    private void setListener() {
        iv_account_delte.setOnClickListener(v -> et_account.setText(""));
        iv_password_delete.setOnClickListener(v -> et_password.setText(""));
        et_account.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                iv_account_delte.setVisibility(UIUtils.isEmptyEdit(et_account) ? View.INVISIBLE : View.VISIBLE);
            } else {
                iv_account_delte.setVisibility(View.INVISIBLE);
            }
        });
        // The keyboard's Done action goes through performClick, so it passes the same empty-field
        // checks as a tap on the button.
        et_password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //Click button
                btn_login.performClick();
                return true;
            }
            return false;
        });
        et_account.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iv_account_delte.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        et_password.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                iv_password_delete.setVisibility(UIUtils.isEmptyEdit(et_password) ? View.INVISIBLE : View.VISIBLE);
            } else {
                iv_password_delete.setVisibility(View.INVISIBLE);
            }
        });
        et_password.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iv_password_delete.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        tv_forget_password.setOnClickListener(v -> {
            Intent intent = new Intent(this, OtherWebActivity.class);
            intent.putExtra(OtherWebActivity.LOAD_URL, "https://login.vendor.example/passport/forgot-password.html");
            this.startActivity(intent);
            SensorDataAnalytics.sendSensorEvent("登录", "登录_忘记密码");
            PeanuthullApplication.sendEvent("_login_forget_password", this);
        });
        btn_login.setOnClickListener(v -> {
            account = et_account.getText().toString();
            password = et_password.getText().toString();
            // When both fields are empty, one combined toast is shown and the method returns
            // before the per-field checks below.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(et_password.getText())) {
                Toast.makeText(getApplicationContext(), "请输入您的帐号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(getApplicationContext(), "请输入您的帐号或者SN号", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(et_password.getText())) {
                Toast.makeText(getApplicationContext(), getString(R.string.enter_your_password_tip), Toast.LENGTH_SHORT).show();
            } else {
                toLogin();
            }
        });
        rl_register.setOnClickListener(v -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN, true);
            // Started for a result so that a successful registration can hand its credentials back
            // to onActivityResult.
            LoginActivity.this.startActivityForResult(intent, REQUEST_CODE);
            SensorDataAnalytics.sendSensorEvent("登录", "登录_注册");
            PeanuthullApplication.sendEvent("_login_register", this);
        });
        View wechat = findViewById(R.id.iv_wechat);
        wechat.setOnClickListener((v) -> toLoginByWeChat());
    }

    private void initExitDialog() {
        exitDialog = new ExitDialog(this);
        exitDialog.setOnConfirmButtonClickListener(() -> {
            // WebView cookies are cleared before the app exits, so they do not carry over to the
            // next run.
            CookieManager.getInstance().removeAllCookie();
            super.exit();
        });
    }

    private void toLoginByWeChat() {
        // If the WeChat app is not installed, only a toast appears and no login is attempted.
        if (WeChatLoginUtils.isInstallWeiXin(this)) {
            SensorDataAnalytics.sendSensorEvent("登录", "登录_登录", "微信");
            WeChatLoginUtils.prepareLogin(this, new LoginCallBack() {
                @Override
                public void onSuccess(String code) {
                    applyLogin(code);
                }

                @Override
                public void onError(int code) {
                    // Cancel (-2) and deny (-4) each show their own toast and discard the stored
                    // access, refresh and auth tokens, so the auto-login fallback in initData
                    // stops firing. Any other error code does nothing here.
                    switch (code) {
                        case -2: // user cancelled
                            showToast(R.string.user_cancel_weixin_login);
                            SPUtils.remove("access_token", LoginActivity.this);
                            SPUtils.remove("refresh_token", LoginActivity.this);
                            SPUtils.remove("auth_token", getApplicationContext());
                            break;
                        case -4: // authorization denied
                            showToast(R.string.user_denied_weixin_login);
                            SPUtils.remove("access_token", LoginActivity.this);
                            SPUtils.remove("refresh_token", LoginActivity.this);
                            SPUtils.remove("auth_token", getApplicationContext());
                            break;
                    }
                }
            });
        } else {
            showToast(R.string.install_weixin);
        }
    }

    /**
     * The authorization code is saved before the exchange starts. On an unbound account, the same
     * code is forwarded to PhoneVerificationActivity so that phone binding can continue from it.
     */
    private void applyLogin(final String code) {
        SPUtils.putString(Constants.WECHAT_CODE, code, this);
        showLoading();
        WeChatLogin.prepareLogin(this, JSONUtils.generateWeChatAuthorization(code), false, new WeChatLoginResult() {
            @Override
            public void onSuccess() {
                jumpToMain();
                hideLoading();
            }

            @Override
            public void onError(int errorCode) {
                hideLoading();
                if (Constants.AUTHORIZATION_UNBIND_CODE == errorCode) {
                    Intent intent = new Intent(LoginActivity.this, PhoneVerificationActivity.class);
                    intent.putExtra(Constants.WECHAT_CODE, code);
                    LoginActivity.this.startActivity(intent);
                } else if (Constants.AUTHORIZATION_FAILED_CODE == errorCode) {
                    showToast(R.string.wechat_verify_fail);
                    SPUtils.remove("auth_token", getApplicationContext());
                } else {
                    showToast(R.string.wechat_authorization_fail);
                    SPUtils.remove("auth_token", getApplicationContext());
                }
            }
        });
    }

    /**
     * Requires account and password to already be set. The button stays disabled until a reply or
     * failure re-enables it.
     */
    private void toLogin() {
        showLoading();
        setBtnLogin(getResources().getText(R.string.logining), false);
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        // The server receives only the MD5 digest, while the plain password remains in the field
        // and is what handleResult saves.
        params.put("password", MD5.getMd5(password));
        if (urlParams != null)
            params.put("redirect", urlParams.replace("url=", ""));
        String deviceToken = PushManager.getInstance().getClientid(this);
        // The push client id is optional and is sent as devicetoken only when the push SDK has
        // one.
        if (!TextUtils.isEmpty(deviceToken)) {
            params.put("devicetoken", deviceToken);
        }
        Log.i("Peanuthull", "deviceToken:" + deviceToken);
        PeanuthullApplication.sendEvent("_login_button", this);
        SensorDataAnalytics.sendSensorEvent("登录", "登录_登录", "帐号");
        RequestBean<String> requestBean = new RequestBean<>();
        requestBean.setRequestMethod(RequestMethod.POST).setParams(params).setUrl("https://hsk-api-v2.example/b.vendor.example/mapi/passport/login").setMessageWhat(10);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String result) {
                // The button is restored before parsing, and handleResult dismisses the loading
                // dialog for every reply code.
                setBtnLogin(getResources().getText(R.string.login), true);
                handleResult(result);
            }

            @Override
            public void onFailResult(ApiException e) {
                hideLoading();
                showToast(R.string.login_fail);
                setBtnLogin(getResources().getText(R.string.login), true);
                // A transport or API failure also drops any stored auth token, so no stale token
                // survives a failed login.
                SPUtils.remove("auth_token", getApplicationContext());
            }
        });
    }

    private void setBtnLogin(CharSequence charSequence, boolean enable) {
        btn_login.setText(charSequence);
        btn_login.setEnabled(enable);
    }

    /**
     * The presence checks use substrings of the raw text, not JSON keys. If "data" or one of its
     * fields is matched but absent as a key, getJSONObject or getString throws, and the catch
     * below reports a login failure.
     */
    private void handleResult(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            int code = resultObj.getInt("code");
            switch (code) {
                case 0:
                    String authToken = "";
                    String secret = "";
                    if (result.contains("data")) {
                        if (result.contains("AccessToken"))
                            authToken = resultObj.getJSONObject("data").getString("AccessToken");
                        if (result.contains("Secret"))
                            secret = resultObj.getJSONObject("data").getString("Secret");
                        if (result.contains("userid"))
                        	PeanuthullApplication.setAlias(resultObj.getJSONObject("data").getString("userid"), this);

                    }
                    SPUtils.putBoolean("LOGOUT", false, this.getApplication());
                    if (!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(secret)) {
                        // Token and secret are joined with a slash, so the token "abc" and the
                        // secret "xyz" are stored as "abc/xyz".
                        SPUtils.putString("auth_token", authToken + "/" + secret, getApplicationContext());
                        PeanuthullApplication.sendEvent("_login_success", this);
                        Log.e(TAG, "UserAgent:::: " + "account" + account);
                        // The account and password are saved only after a usable token arrives,
                        // and the stored WeChat access_token is removed, so the next auto-login
                        // uses the password path.
                        SPUtils.putString(SP_ACCOUNT, account, this.getApplication());
                        SPUtils.putString(SP_PASSWORD, password, this.getApplication());
                        SPUtils.remove("access_token", this.getApplication());
                        // Sets the application-wide web loading flags to their fresh-login values
                        // before MainWebActivity is started.
                        PeanuthullApplication.isLoadingWebView = true;
                        PeanuthullApplication.isLoadingMainWeb = true;
                        PeanuthullApplication.isLoadingOtherWeb = true;
                        PeanuthullApplication.isBackLoading = false;
                        jumpToMain();
                    } else {
                        // A code of 0 without both the token and the secret counts as a server
                        // error, and nothing is saved.
                        showToast(getString(R.string.server_error));
                    }
                    break;
                case 101:
                    showToast("IP被限制，禁止登陆（超过登陆重试次数）");
                    break;
                case 102:
                    showToast("花生壳试用帐号，不能登陆");
                    break;
                case 103:
                    showToast("服务商帐号，不能登陆");
                    break;
                case 104:
                    showToast(R.string.offline);
                    break;
                case 105:
                    showToast(R.string.password_error);
                    break;
                case 106:
                    showToast(R.string.token_error);
                    break;
                case 107:
                    showToast(R.string.missing_logininfo);
                    break;
                // Codes 0x01 to 0x04 are the small values 1 to 4 and do not overlap the 101 to 107
                // range above.
                case 0x01:
                    // This code requires data.retrytimes. With 3 tries left the toast names 3, and
                    // with 0 it shows the same IP-restriction text as code 101.
                    int retryTimes = resultObj.getJSONObject("data").getInt("retrytimes");
                    if (retryTimes == 0) {
                        showToast("IP被限制，禁止登陆（超过登陆重试次数）");
                    } else {
                        if (resultObj.has("message") && "account not exists".equals(resultObj.get("message"))) {
                            showToast("帐号不存在，你还可以尝试" + retryTimes + "次");
                        } else {
                            showToast("帐号或密码错误，你还可以尝试" + retryTimes + "次");
                        }
                    }
                    break;
                case 0x02:
                    showToast("验证信息无效");
                    break;
                case 0x03:
                    showToast("缺少必要参数");
                    break;
                case 0x04:
                    showToast("参数有误");
                    break;
                default:
                    showToast(R.string.login_fail);
                    break;
            }
            // Reached after every branch of the switch, so the dialog closes whatever code was
            // returned.
            hideLoading();
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string.login_fail);
            hideLoading();
        }
    }

    /**
     * Shared by the password and WeChat paths. It finishes this activity, so Back from the main
     * page does not return to the login screen.
     */
    private void jumpToMain() {
        showToast(R.string.login_success);
        SensorDataAnalytics.loginSensor();
        Intent intent = new Intent(this, MainWebActivity.class);
        String file_html_path = WebPackageUtils.getSDFileUrl(this);
        intent.putExtra(MainWebActivity.LOAD_MAIN_WEB, true);
        intent.putExtra(MainWebActivity.URL_INIT, file_html_path);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] location = {0, 0};
            // Guards against touches that arrive before initView has looked up the button.
            if (btn_login == null)
                return super.dispatchTouchEvent(ev);
            btn_login.getLocationInWindow(location);
            // Re-measured on each press because the button's window position can change, for
            // example when the keyboard resizes the layout.
            login_top = location[1];
            if (isShouldHideInput(ev)) {
                View v = getCurrentFocus();
                if (v != null) {
                    hideSoftInput(v, this);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Touches outside the band between the content top and the login button hide the keyboard
    private boolean isShouldHideInput(MotionEvent event) {
        if (content_wrapper != null) {
            int[] location = {0, 0};
            content_wrapper.getLocationInWindow(location);
            content_top = location[1];
        }
        // The band is exclusive. With content_top 200 and login_top 800, a tap at y 500 keeps the
        // keyboard, while taps at y 200 or y 900 hide it.
        return !(event.getY() > content_top && event.getY() < login_top);
    }

    public void hideSoftInput(View v, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags value 0 hides the keyboard without conditions, using the token of whichever view
        // currently holds focus.
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back never closes the screen directly; leaving happens only
        // through the exit dialog's confirm action.
        if (exitDialog != null && !exitDialog.isShowing())
            exitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes data is non-null whenever the register screen returns its result code. Both the
        // account and the password must be non-empty before the automatic login starts.
        if (requestCode == REQUEST_CODE && resultCode == RegisterActivity.RESULT_CODE) {
            String register_account = data.getStringExtra(RegisterActivity.USERNAME);
            String register_pwd = data.getStringExtra(RegisterActivity.PASSWORD);
            if (!TextUtils.isEmpty(register_account) && !TextUtils.isEmpty(register_pwd)) {
                et_account.setText(register_account);
                et_password.setText(register_pwd);
                // The fields are set directly because toLogin reads them and does not read the
                // EditTexts.
                account = register_account;
                password = register_pwd;
                toLogin();
            }
        }
    }

    @Override
    public void onTimeOut() {
        // Only shows a toast; whatever else happens on timeout is handled inside LoadingDialog.
        showToast(R.string.login_time_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session calls are paired in onResume and onPause, so this page's time is
        // counted only while it is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any sn_token present when the screen is destroyed is discarded, so it can prefill an
        // account only in the onCreate that reads it.
        SPUtils.remove("sn_token", this);
    }
}
