/*
 * Runs the sign-up screen. The user enters an account, a password, a phone number or an email, and
 * a verification code. Asking for a code first checks that the account is free, then requests the
 * code while a 60-second countdown runs on the button. Registering posts the form with a timestamp
 * and an MD5 checksum. When the screen was opened from login, it then logs in and opens
 * MainWebActivity; otherwise it returns the credentials to the caller. A loading dialog with a
 * 40-second timeout and the shared isTimeout and isRegisterSuccess flags decide how a slow login
 * ends.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.igexin.sdk.PushManager;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.dialog.UserPolicyDialog;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.KeyboardUtils;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.yolanda.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate; if it is absent the screen acts as if opened from login and
     * tries to log in automatically after registering.
     */
    public static final String IS_FROM_LOGIN = "is_from_login";
    /**
     * SPUtils key read by checkIsChina; it chooses between phone (true, the default) and email
     * verification.
     */
    public static final String REGISTER_ACTIVITY_IS_LOCAL_IP = "register_activity_is_local_ip";
    /**
     * Secret prefix joined before account, phone or password and timestamp to build the MD5
     * checksum in sendCode and toRegister.
     */
    public static final String REGISTER_TOKEN = "login.vendor.example";
    /**
     * Extra keys and result code that handleLoginFail uses to hand the new credentials back to the
     * calling activity.
     */
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final int RESULT_CODE = 10;

    /**
     * Current visibility of the password text; it is flipped after each call to
     * UIUtils.isShowPassword, so that call always receives the state before the click.
     */
    private boolean isShowPassword = false;
    private ImageButton show_password;
    /**
     * True means a phone number is expected in et_phone, false means an email; the hint,
     * validation, request URL and parameter names all follow it.
     */
    private boolean isChina = true;
    private LinearLayout ll_content_wrapper;
    private EditText et_account;
    private EditText et_password;
    private EditText et_phone;
    private EditText et_code;

    private TextView tv_getCode;
    private Handler handler;

    private FrameLayout fl_account_clear;
    private FrameLayout fl_password_clear;
    private FrameLayout fl_phone_clear;
    private FrameLayout fl_code_clear;

    private CheckBox agree_privacy;
    private Button btn_register;

    private Timer timer;
    /**
     * Values captured when "get code" is tapped; the asynchronous checkAccountExist callback reads
     * them, so later edits to the fields do not change what is sent.
     */
    private String code_account;
    private String code_phone;

    /**
     * Values captured when register is tapped; toRegister, toLogin and handleLoginFail all read
     * these rather than the live fields.
     */
    private String reg_account;
    private String reg_password;
    private String reg_phone;
    private String reg_code;
    /**
     * Static and set by onTimeOut; the toLogin callbacks check it so a reply arriving after the
     * dialog timed out is ignored. It is reset at the start of each toRegister.
     */
    public static boolean isTimeout;
    private LoadingDialog loadingDialog;
    /**
     * Set once the register call returns code 0; it lets onTimeOut tell a stalled login, which
     * still returns the credentials, apart from a stalled registration, which only shows a toast.
     */
    private boolean isRegisterSuccess = false;
    private TextInputLayout tl_phone;
    private boolean isFromLogin = false;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The default of true means the automatic login runs unless the caller explicitly passes
        // false.
        isFromLogin = getIntent().getBooleanExtra(IS_FROM_LOGIN, true);

        // The handler runs on the main thread and is fed empty messages by the Timer thread in
        // startCountDown; it only reads time, which the timer has already decremented.
        handler = new Handler() {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                // At zero the countdown ends: stopCountDown resets time to 60, restores the label
                // and cancels the timer; otherwise the remaining seconds are shown, for example 59
                // then 58.
                if (time <= 0) {
                    stopCountDown();
                } else {
                    tv_getCode.setText(time + getString(R.string.seconds));
                }
            }
        };
        initView();
        // checkIsChina must run after initView because it sets the hint on tl_phone, which
        // initView looks up.
        checkIsChina();
        showPolicyDialog();
    }

    /**
     * Seconds left before "get code" can be tapped again; the timer thread decrements it and
     * stopCountDown puts it back to 60.
     */
    private int time = 60;

    /**
     * Shows the user-agreement dialog each time the screen opens. The two links open
     * OtherWebActivity with the agreement or privacy URL, declining closes the screen, and both
     * choices are reported to SensorDataAnalytics.
     */
    private void showPolicyDialog() {
        RegisterActivity context = this;
        new UserPolicyDialog(this).setPolicyClickListener(() -> {
            Intent mIntent = new Intent(context, OtherWebActivity.class);
            mIntent.putExtra(OtherWebActivity.LOAD_URL, "http://url.vendor.example/qWJXJd");
            context.startActivity(mIntent);
        }).setPrivateClickListener(() -> {
            Intent mIntent = new Intent(context, OtherWebActivity.class);
            mIntent.putExtra(OtherWebActivity.LOAD_URL, "http://url.vendor.example/dYZrcq");
            context.startActivity(mIntent);
        }).setNegativeButton((dialog, which) -> {
            SensorDataAnalytics.sendSensorEvent("注册", "注册_用户协议", "不同意");
            context.finish();
        }).setPositiveButton((dialog, which) -> {
            SensorDataAnalytics.sendSensorEvent("注册", "注册_用户协议", "同意");
        }).show();
    }

    private void initView() {
        SensorDataAnalytics.sendSensorEvent("注册", "注册_界面");
        RelativeLayout rl_shutdown = findViewById(R.id.rl_shutdown);
        agree_privacy = findViewById(R.id.agree_privacy);
        ll_content_wrapper = findViewById(R.id.ll_content_wrapper);
        et_account = findViewById(R.id.et_register_account);
        et_password = findViewById(R.id.et_register_password);
        et_phone = findViewById(R.id.et_register_phone);
        et_code = findViewById(R.id.et_register_code);
        fl_account_clear = findViewById(R.id.fl_account_delte);
        fl_password_clear = findViewById(R.id.fl_password_delete);
        fl_phone_clear = findViewById(R.id.fl_phone_delte);
        fl_code_clear = findViewById(R.id.fl_code_delte);
        show_password = findViewById(R.id.iv_show_password);
        tv_getCode = findViewById(R.id.tv_get_code);
        TextView tv_registerProtocol = findViewById(R.id.tv_service_protocol);
        TextView tv_registerPrivacy = findViewById(R.id.tv_service_private_policy);
        TextView tv_toLogin = findViewById(R.id.tv_to_login);
        btn_register = findViewById(R.id.btn_register);
        tl_phone = findViewById(R.id.tl_phone_no);

        // One dialog is reused for every register attempt; after 40 seconds it calls onTimeOut on
        // this activity.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTimeOut(40 * 1000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.registering);

        rl_shutdown.setOnClickListener(this);
        fl_account_clear.setOnClickListener(this);
        fl_password_clear.setOnClickListener(this);
        fl_phone_clear.setOnClickListener(this);
        fl_code_clear.setOnClickListener(this);
        show_password.setOnClickListener(this);
        tv_getCode.setOnClickListener(this);
        tv_registerProtocol.setOnClickListener(this);
        tv_registerPrivacy.setOnClickListener(this);
        tv_toLogin.setOnClickListener(this);
        btn_register.setOnClickListener(this);

        // The privacy checkbox gates registration: unchecking disables the register button and
        // swaps it to the pressed-looking background.
        agree_privacy.setOnCheckedChangeListener((buttonView, isChecked) -> setRegisterButton(isChecked));

        // Each watcher receives its own field so that the shared MyTextWatcher class knows which
        // clear button to toggle.
        et_account.addTextChangedListener(new MyTextWatcher(et_account));
        et_password.addTextChangedListener(new MyTextWatcher(et_password));
        et_phone.addTextChangedListener(new MyTextWatcher(et_phone));
        et_code.addTextChangedListener(new MyTextWatcher(et_code));
    }

    private void setRegisterButton(boolean isChecked) {
        btn_register.setEnabled(isChecked);
        btn_register.setBackgroundResource(isChecked ? R.drawable.btn_login_selector : R.drawable.bg_bind_account_press_shape);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_shutdown:
                finish();
                break;
            case R.id.fl_account_delte:
                et_account.setText("");
                break;
            case R.id.fl_password_delete:
                et_password.setText("");
                break;
            case R.id.fl_phone_delte:
                et_phone.setText("");
                break;
            case R.id.fl_code_delte:
                et_code.setText("");
                break;
            case R.id.iv_show_password:
                // The helper gets the state before the click and the flag is flipped afterwards,
                // so the two always stay one step apart.
                UIUtils.isShowPassword(isShowPassword, et_password, show_password);
                isShowPassword = !isShowPassword;
                break;
            case R.id.tv_get_code:
                // Validation order here is account present, account legal and not accepted by
                // UIUtils.isLegalNumber, then phone or email present. Only in phone mode is the
                // number format checked; in email mode any non-empty entry goes on to
                // checkAccountExist.
                code_account = et_account.getText().toString();
                code_phone = et_phone.getText().toString();
                if (TextUtils.isEmpty(code_account)) {
                    showToast(R.string.no_account_hint);
                } else if (!UIUtils.isLegalAccount(code_account) || UIUtils.isLegalNumber(code_account)) {
                    showToast(R.string.legal_account);
                } else {
                    if (TextUtils.isEmpty(code_phone)) {
                        if (isChina) {
                            showToast(R.string.no_phone_hint);
                        } else {
                            showToast(R.string.no_email_hint);
                        }
                    } else {
                        if (!isChina || UIUtils.isChinaPhoneLegal(code_phone)) {
                            checkAccountExist(code_account);
                        } else {
                            showToast(R.string.phone_error_hint);
                        }
                    }
                }
                break;
            case R.id.btn_register:
                // The checks run in a fixed order and stop at the first failure with its own
                // toast: account, password, phone or email format for the current mode, then code.
                // Only when all pass does toRegister send the request.
                reg_account = et_account.getText().toString();
                reg_password = et_password.getText().toString();
                reg_phone = et_phone.getText().toString();
                reg_code = et_code.getText().toString();

                if (TextUtils.isEmpty(reg_account)) {
                    showToast(R.string.no_account_hint);
                } else {
                    if (!UIUtils.isLegalAccount(reg_account) || UIUtils.isLegalNumber(reg_account)) {
                        showToast(R.string.legal_account);
                    } else {
                        if (TextUtils.isEmpty(reg_password)) {
                            showToast(R.string.no_password_hint);
                        } else {
                            if (!UIUtils.isLegalPassword(reg_password)) {
                                showToast(R.string.legal_password);
                            } else {
                                if (TextUtils.isEmpty(reg_phone)) {
                                    if (isChina) {
                                        showToast(R.string.no_phone_hint);
                                    } else {
                                        showToast(R.string.no_email_hint);
                                    }
                                } else {
                                    if (isChina && !UIUtils.isChinaPhoneLegal(reg_phone)) {
                                        showToast(R.string.phone_error_hint);
                                    } else {
                                        if (!isChina && !UIUtils.isLegalEmail(reg_phone)) {
                                            showToast(R.string.legal_email);
                                        } else {
                                            if (TextUtils.isEmpty(reg_code)) {
                                                showToast(R.string.no_code_hint);
                                            } else {
                                                toRegister();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.tv_to_login:
                finish();
                SensorDataAnalytics.sendSensorEvent("注册", "注册_登录");
                break;
            case R.id.tv_service_protocol:
                Intent intent = new Intent(this, OtherWebActivity.class);
                intent.putExtra(OtherWebActivity.LOAD_URL, "http://url.vendor.example/qWJXJd");
                startActivity(intent);
                break;
            case R.id.tv_service_private_policy:
                Intent intent2 = new Intent(this, OtherWebActivity.class);
                intent2.putExtra(OtherWebActivity.LOAD_URL, "http://url.vendor.example/dYZrcq");
                startActivity(intent2);
                break;
            default:
                break;
        }

    }


    /**
     * Posts the account to the passport check endpoint. The code is sent only when the reply has
     * success true and data.exists false. A reply with success false produces no message, and a
     * parse error or network failure shows a connection error.
     */
    private void checkAccountExist(String account) {
        SensorDataAnalytics.sendSensorEvent("注册", "注册_获取验证码");
        RequestBean<String> requestBean = new RequestBean<String>();
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("account", account);
        requestBean.setUrl("https://hsk-api-v2.example/login.vendor.example/api/passport/check")
                .setParams(paramsMap)
                .setRequestMethod(RequestMethod.POST)
                .setMessageWhat(20);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.getBoolean("exists")) {
                            showToast(R.string.account_exists);
                        } else {
                            // Phone mode sends a mobile code and email mode sends an email code,
                            // using the values captured when "get code" was tapped.
                            if (isChina) {
                                sendCode(code_account, code_phone, true);
                            } else {
                                sendCode(code_account, code_phone, false);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.connect_server_error);
                }
            }

            @Override
            public void onFailResult(ApiException apiException) {
                showToast(R.string.connect_server_error);
            }
        });
    }


    /**
     * The countdown starts before the request so the button is disabled at once and cannot be
     * tapped twice. It is stopped again on any non-zero code, parse error or network failure, so
     * the user can retry right away.
     */
    private void sendCode(String account, String phone, boolean isMobile) {
        startCountDown();
        //t:毫秒
        String t = String.valueOf(System.currentTimeMillis());
        // The checksum covers the token, account, phone or email, and t, and the same t is sent as
        // a parameter, so the server can rebuild it. For account "abc", phone "13800000000" and t
        // "1234", the MD5 input is REGISTER_TOKEN + "abc138000000001234".
        String sourceCode = REGISTER_TOKEN + account + phone + t;
        String checksum = MD5.getMd5(sourceCode);
        String url = isMobile ? "https://hsk-api-v2.example/login.vendor.example/api/register/send-mobile-code"
                : "https://hsk-api-v2.example/login.vendor.example/api/register/send-email-code";

        HashMap<String, String> stringParamsMap = new HashMap<>();
        stringParamsMap.put("account", account);
        // The address goes under "mobile" or "email" to match the endpoint chosen above.
        if (isMobile) {
            stringParamsMap.put("mobile", phone);
        } else {
            stringParamsMap.put("email", phone);
        }
        stringParamsMap.put("t", t);
        stringParamsMap.put("checksum", checksum);
        RequestBean<String> requestBean = new RequestBean<String>();
        requestBean.setMessageWhat(21)
                .setParams(stringParamsMap)
                .setUrl(url)
                .setRequestMethod(RequestMethod.POST);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                Log.i(TAG, "code response:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        showToast(R.string.send_code_success);
                    } else {
                        // Non-zero codes are turned into user messages by
                        // UIUtils.handleRegisterCode.
                        UIUtils.handleRegisterCode(code, RegisterActivity.this);
                        stopCountDown();
                    }
                } catch (JSONException e) {
                    showToast(R.string.send_code_fail);
                    stopCountDown();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailResult(ApiException apiException) {
                stopCountDown();
                showToast(R.string.connect_server_error);
            }
        });
    }

    /**
     * Resets both timeout flags, then posts the registration. Here the checksum is built over
     * account and password instead of the phone number. The raw password is sent here, while
     * toLogin sends its MD5. The loading dialog stays up through the automatic login that follows.
     */
    private void toRegister() {
        isTimeout = false;
        isRegisterSuccess = false;
        SensorDataAnalytics.sendSensorEvent("注册", "注册_注册");
        //t:毫秒
        String t = String.valueOf(System.currentTimeMillis());
        String sourceCode = REGISTER_TOKEN + reg_account + reg_password + t;
        String checksum = MD5.getMd5(sourceCode);
        // The phone or email is stored under the key named by verifytype, for example "mobile" →
        // "13800000000" together with verifytype "mobile".
        String verifyType = isChina ? "mobile" : "email";
        HashMap<String, String> stringParamsMap = new HashMap<>();
        stringParamsMap.put("account", reg_account);
        stringParamsMap.put("password", reg_password);
        stringParamsMap.put("t", t);
        stringParamsMap.put(verifyType, reg_phone);
        stringParamsMap.put("verifytype", verifyType);
        stringParamsMap.put("code", reg_code);
        stringParamsMap.put("checksum", checksum);
        // Always "1", because the register button can only be tapped while the privacy checkbox is
        // checked.
        stringParamsMap.put("isagreeterms", "1");
        //上报注册事件
        PeanuthullApplication.sendEvent(isChina ? "register_email" : "register_phone", this);
        showLoading();
        RequestBean<String> requestBean = new RequestBean<String>();
        requestBean.setMessageWhat(22)
                .setParams(stringParamsMap)
                .setUrl("https://hsk-api-v2.example/login.vendor.example/api/register/register.do")
                .setRequestMethod(RequestMethod.POST);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                Log.i(TAG, "register response:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // On code 0 the account exists whatever happens next: from login it logs
                    // straight in, otherwise handleLoginFail returns the credentials to the caller
                    // with a success toast.
                    if (code == 0) {
                        PeanuthullApplication.sendEvent("_register_success", RegisterActivity.this);
                        isRegisterSuccess = true;
                        if (isFromLogin) {
                            toLogin(reg_account, reg_password);
                        } else {
                            handleLoginFail();
                        }
                    } else {
                        hideLoading();
                        UIUtils.handleRegisterCode(code, RegisterActivity.this);
                    }
                } catch (JSONException e) {
                    hideLoading();
                    showToast(R.string.connect_server_error);
                }
            }

            @Override
            public void onFailResult(ApiException apiException) {
                hideLoading();
                showToast(R.string.connect_server_error);
            }
        });
    }

    /**
     * Logs in with the new credentials, sending the password as MD5 and the push client id as
     * devicetoken when PushManager has one. A valid token and secret store the session and open
     * the main web page; any other outcome falls back to handleLoginFail, which still reports
     * registration as done.
     */
    private void toLogin(final String userName, final String password) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("account", userName);
        paramsMap.put("password", MD5.getMd5(password));
        String clientId = PushManager.getInstance().getClientid(this);
        if (!TextUtils.isEmpty(clientId)) {
            paramsMap.put("devicetoken", clientId);
        }

        RequestBean<String> builder = new RequestBean<>();
        builder.setMessageWhat(23)
                .setParams(paramsMap)
                .setUrl("https://hsk-api-v2.example/b.vendor.example/mapi/passport/login")
                .setRequestMethod(RequestMethod.POST);

        NoHttpRequestUtils.NoHttpRequest(builder, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                // After onTimeOut has already finished the screen through handleLoginFail, a late
                // reply must not act a second time.
                if (isTimeout) return;
                try {
                    JSONObject mainObject = new JSONObject(response);
                    if (mainObject.getInt("code") == 0) {
                        String accessToken = "", secret = "";
                        // These checks run on the raw response text. If code is 0 but the text has
                        // no "data", no handler runs here and the loading dialog's timeout ends
                        // the flow through onTimeOut.
                        if (response.contains("data")) {
                            if (response.contains("AccessToken")) {
                                accessToken = mainObject.getJSONObject("data")
                                        .getString("AccessToken");
                            }
                            if (response.contains("Secret")) {
                                secret = mainObject.getJSONObject("data").getString("Secret");
                            }
                            if (response.contains("userid")) {
                                PeanuthullApplication.setAlias(mainObject.getJSONObject("data").getString("userid"), RegisterActivity.this);
                            }
                            if (!(TextUtils.isEmpty(accessToken)) && !(TextUtils.isEmpty(secret))) {
                                //神策登录
                                SensorDataAnalytics.registerSensor();
                                PeanuthullApplication.sendEvent("_login_success", RegisterActivity.this);
                                // The session is stored as token and secret joined by a slash, for
                                // example "a1" and "s2" become "a1/s2". LOGOUT is cleared and the
                                // username and password are saved for later logins.
                                SPUtils.putString("auth_token", (accessToken + "/" + secret),
                                        getApplicationContext());
                                SPUtils.putBoolean("LOGOUT", false, getApplication());
                                SPUtils.putString("com.brivatia.login.username", userName,
                                        getApplication());
                                SPUtils.putString("com.brivatia.login.password", password,
                                        getApplication());
                                PeanuthullApplication.isLoadingWebView = true;
                                handleLoginSuccess();
                            } else {
                                handleLoginFail();
                            }
                        }
                    } else {
                        handleLoginFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleLoginFail();
                }
            }

            @Override
            public void onFailResult(ApiException apiException) {
                if (!isTimeout) {
                    handleLoginFail();
                }
            }
        });
    }

    /**
     * Closes the loading dialog, shows the register-success toast and opens MainWebActivity on the
     * locally stored web package from WebPackageUtils. It then finishes this screen so Back does
     * not return here.
     */
    private void handleLoginSuccess() {
        hideLoading();
        SensorDataAnalytics.loginSensor();
        showToast(R.string.register_success);
        Intent intent = new Intent(RegisterActivity.this, MainWebActivity.class);
        intent.putExtra(MainWebActivity.LOAD_MAIN_WEB, true);
        intent.putExtra(MainWebActivity.URL_INIT, WebPackageUtils.getSDFileUrl(this));
        startActivity(intent);
        finish();
    }

    /**
     * Used both when not opened from login and when the automatic login fails. Registration
     * already succeeded in both cases, so it shows the success toast and returns the account and
     * password under RESULT_CODE for the caller to use.
     */
    private void handleLoginFail() {
        hideLoading();
        showToast(R.string.register_success);
        Intent intent = new Intent();
        intent.putExtra(USERNAME, reg_account);
        intent.putExtra(PASSWORD, reg_password);
        setResult(RESULT_CODE, intent);
        finish();
    }

    private void checkIsChina() {
        // The value was stored elsewhere under REGISTER_ACTIVITY_IS_LOCAL_IP; with no stored
        // value, phone mode is used.
        isChina = SPUtils.getBoolean(REGISTER_ACTIVITY_IS_LOCAL_IP, true, this);
        tl_phone.setHint(isChina ? getString(R.string.phone_no) : getString(R.string.email));
    }

    private void showLoading() {
        // The isShowing checks make both calls safe to repeat, which matters because several
        // callback paths each try to hide the dialog.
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
     * A new Timer is made on each start. The first tick has zero delay, so the label shows 59 at
     * once and then counts down once a second on the Timer thread via the handler.
     */
    private void startCountDown() {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                time--;
                Message.obtain(handler).sendToTarget();
            }
        };
        timer.schedule(timerTask, 0, 1000);
        tv_getCode.setEnabled(false);
    }

    private void stopCountDown() {
        // Resets time before cancelling, so the next startCountDown again begins from 60.
        time = 60;
        tv_getCode.setText(R.string.get_verification_code);
        tv_getCode.setEnabled(true);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A touch above the top edge of the form, in window coordinates, hides the soft keyboard. The
     * event is still passed on so normal clicks keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int[] location = new int[]{0, 0};
        ll_content_wrapper.getLocationInWindow(location);
        if (ev.getY() < location[1]) {
            KeyboardUtils.hideSoftInput(ll_content_wrapper);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by LoadingDialog after 40 seconds. It sets isTimeout so late login replies are
     * ignored. If registration had already succeeded, it returns the credentials through
     * handleLoginFail; otherwise it only shows a timeout toast and the user stays on the form.
     */
    @Override
    public void onTimeOut() {
        isTimeout = true;
        if (isRegisterSuccess) {
            handleLoginFail();
        } else {
            showToast(R.string.connected_time_out);
        }
    }

    /**
     * Shows each field's clear button only while that field has text. INVISIBLE rather than GONE
     * keeps the layout from shifting as the button appears and disappears.
     */
    class MyTextWatcher extends TextChangeWrapper {
        private EditText editText;

        MyTextWatcher(EditText et) {
            this.editText = et;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText == et_account) {
                if (TextUtils.isEmpty(s)) {
                    fl_account_clear.setVisibility(View.INVISIBLE);
                } else {
                    fl_account_clear.setVisibility(View.VISIBLE);
                }
            } else if (editText == et_password) {
                if (TextUtils.isEmpty(s)) {
                    fl_password_clear.setVisibility(View.INVISIBLE);
                } else {
                    fl_password_clear.setVisibility(View.VISIBLE);
                }
            } else if (editText == et_phone) {
                if (TextUtils.isEmpty(s)) {
                    fl_phone_clear.setVisibility(View.INVISIBLE);
                } else {
                    fl_phone_clear.setVisibility(View.VISIBLE);
                }
            } else if (editText == et_code) {
                if (TextUtils.isEmpty(s)) {
                    fl_code_clear.setVisibility(View.INVISIBLE);
                } else {
                    fl_code_clear.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
