/*
 * Confirms a scanned web login using the LoginParams sent by ScanActivity: the prompt text depends
 * on its from value, and the login button posts stored credentials and the code's key to its
 * redirect URL. login starts a loading animation and queues a 30-second timeout message on
 * mHandler. Every outcome path (handleResult, handleError, showLoginDialog) removes that message
 * and hides loading. A 401 reply triggers one token refresh and retry, after which another 401
 * leads to the login dialog. SN_TOKEN is the preference key ScanActivity uses when it stores a
 * scanned serial.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.LoginParams;
import com.brivatia.peanuthull.listeners.onRefreshTokenListener;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码登录页面
 *
 */
public class ScanLoginActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ScanLoginActivity.class.getSimpleName();
    private AnimationDrawable animationDrawable;
    private ImageView iv_loading;
    private View contentView;
    private Handler mHandler;
    /**
     * Compared with LoginParams from; any other value shows the client tips.
     */
    private static final String MANAGER = "phmgr";
    private static final String CLIENT = "phclient";
    /**
     * Message id for the 30 s timeout; each result path removes it so a finished request is not
     * also reported as timed out.
     */
    private static final int TIME_OUT_WHAT = 12;
    private LoginParams loginParams;
    public static final String SN_TOKEN = "sn_token";

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_success);
        loginParams = (LoginParams) getIntent().getSerializableExtra(ScanActivity.SCAN_LOGIN_DATA);
        // Without parameters there is nothing to log into, so the activity closes before any view
        // is set up.
        if (loginParams == null) {
            finish();
            return;
        }
        // Handles only the timeout message; everything else is ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case TIME_OUT_WHAT:
                        handleTimeOut();

                        break;
                    default:
                        break;
                }
            }
        };
        initView();
    }

    private void initView() {
        View exitView = findViewById(R.id.exit);
        contentView = findViewById(R.id.content_view);
        TextView loginCancelView = findViewById(R.id.cancel_login);
        TextView loginTipsView = findViewById(R.id.login_tips);
        String clientTips = getString(R.string.client_login_tips);
        String managerTips = getString(R.string.manager_login_tips);
        loginTipsView.setText(TextUtils.equals(MANAGER, loginParams.getFrom()) ? managerTips : clientTips);
        Button btnLogin = findViewById(R.id.btn_login);
        iv_loading = findViewById(R.id.iv_loading);
        // The animation runs only between showLoading and hideLoading, while the content view is
        // hidden.
        animationDrawable = (AnimationDrawable) getResources().getDrawable(
                R.drawable.loading_anim);
        iv_loading.setBackgroundDrawable(animationDrawable);
        exitView.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        loginCancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                exitLogin();
                break;
            case R.id.cancel_login:
                exitLogin();
                // The cancel link also records an analytics event; the exit view does not.
                PeanuthullApplication.sendEvent("_scanLogin_cancel_login", ScanLoginActivity.this);
                break;
            case R.id.btn_login:
                login();
                break;
            default:
                break;
        }
    }

    private void showLoading() {
        contentView.setVisibility(View.INVISIBLE);
        iv_loading.setVisibility(View.VISIBLE);
        animationDrawable.start();
    }

    private void hideLoading() {
        iv_loading.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
        animationDrawable.stop();
    }

    private void handleTimeOut() {
        showToast(R.string.time_out);
        hideLoading();
    }

    private void exitLogin() {
        this.finish();
    }

    /**
     * 登录
     */
    private void login() {
        showLoading();
        String key = loginParams.getKey();
        String redirectUrl = loginParams.getRedirectUrl();
        // This access token is sent only when no account and password are stored; passing true
        // allows a single refresh on 401.
        String token = SPUtils.getString("access_token", "", this);
        // If no reply arrives within 30 s, handleTimeOut shows a toast and restores the content; a
        // later reply still reaches handleResult.
        mHandler.sendEmptyMessageDelayed(TIME_OUT_WHAT, 30000L);
        doLogin(redirectUrl, key, token, true);
    }

    /**
     * 发起扫码登录请求
     *
     * @param redirectUrl   登录地址
     * @param key           二维码 key
     * @param token         access token
     * @param isbackToLogin 收到 401 时是否先刷新 token
     */
    private void doLogin(String redirectUrl, String key, String token, boolean isbackToLogin) {
        String username = SPUtils.getString("com.brivatia.login.username", "", this);
        String pwd = SPUtils.getString("com.brivatia.login.password", "", this);
        String authtoken = SPUtils.getString("auth_token", "",
                this);
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(70, TimeUnit.SECONDS).build();
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Stored account and password take precedence: the account and the MD5 of the password are
        // sent instead of the access token, and the retry is turned off because a refreshed access
        // token would not be part of this request.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
            bodyBuilder.add("account", username);
            bodyBuilder.add("password", MD5.getMd5(pwd));
            isbackToLogin = false;
        } else {
            bodyBuilder.add("access_token", token);
        }
        // The auth token and key are always sent; the auth token may be empty.
        bodyBuilder.add("token", authtoken);
        bodyBuilder.add("key", key);
        FormBody body = bodyBuilder.build();
        Request request = new Request.Builder().url(redirectUrl)
                .header("User-Agent", UIUtils.getUserAgent(this)).post(body)
                .build();
        // The flag was reassigned above, so the callback needs an effectively final copy.
        boolean finalIsbackToLogin = isbackToLogin;
        client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> handleError());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // OkHttp runs this callback off the main thread, so every UI step is
                        // posted with runOnUiThread; the body is read before the status code is
                        // checked.
                        String data = response.body().string();
                        if (401 == response.code()) {
                            if (finalIsbackToLogin) {
                                // refreshToken calls doLogin again with retries turned off, so at
                                // most one retry happens. Example: 401, refresh succeeds, retry,
                                // 401 again, then the login dialog.
                                refreshToken(redirectUrl, key);
                            } else {
                                runOnUiThread(() -> showLoginDialog());
                            }
                        } else {
                           runOnUiThread(() -> handleResult(data));
                        }

                    }
                });
    }

    /**
     * On success the login is repeated with the new access token and no further retry; on error
     * the user is asked to log in again.
     */
    final void refreshToken(String redirectUrl, String key) {
        RefreshTokenUtils.onRefreshToken(new onRefreshTokenListener() {
            @Override
            public void onSuccess(String accesstoken) {
                doLogin(redirectUrl, key, accesstoken, false);
            }

            @Override
            public void onError() {
                showLoginDialog();
            }
        });
    }

    /**
     * Timeout and loading are cleared before the isFinishing check, so the screen state is reset
     * even when no dialog is shown.
     */
    final void showLoginDialog() {
        mHandler.removeMessages(TIME_OUT_WHAT);
        hideLoading();
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(ScanLoginActivity.this)
                .setTitle(R.string.login_time_out)
                .setMessage(R.string.login_time_out_tips)
                .setPositiveButton(R.string.login_immediately,
                        (dialog, which) -> {
                            startActivity(new Intent(ScanLoginActivity.this,
                                    LoginActivity.class));
                            finish();
                        }).show();
    }


    /**
     * 处理登录返回结果
     *
     * @param data 服务器返回内容
     */
    final void handleResult(String data) {
        Log.i("Peanuthull", TAG + "--- isSavePage --- response "
                + data);
        hideLoading();
        mHandler.removeMessages(TIME_OUT_WHAT);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject resultJson = new JSONObject(data);
                int code = resultJson.getInt("code");
                // Codes 105, 106 and 107 each get their own toast, and any other non-zero code
                // gets the generic failure; the activity stays open so login can be pressed again.
                if (code != 0) {
                    switch (code) {
                        case 105:
                            showToast(R.string.password_error);
                            break;
                        case 106:
                            showToast(R.string.token_error);
                            break;
                        case 107:
                            showToast(R.string.server_error);
                            break;
                        default:
                            showToast(R.string.login_fail);
                            break;
                    }
                } else {
                    // Only code 0 closes the activity and records the login event.
                    showToast(R.string.login_success);
                    this.finish();
                    PeanuthullApplication.sendEvent("_scanLogin_login", ScanLoginActivity.this);
                }
            } catch (JSONException e) {
                showToast(R.string.login_fail);
            }
        } else {
            showToast(R.string.login_fail);
        }
    }

    /**
     * 网络异常
     */
    final void handleError() {
        Log.i("Peanuthull", TAG + "--- isSavePage --- ERROR ");
        // Network failure clears the timeout and loading first, so the toast is the only outcome
        // and no late timeout toast follows.
        mHandler.removeMessages(TIME_OUT_WHAT);
        hideLoading();
        showToast(R.string.network_error);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes, the same as the exit view.
        finish();
    }
}
