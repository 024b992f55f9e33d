/*
 * Collects an account and password for a device whose serial number comes from the launching
 * intent, posts them with the password's MD5 digest to a device-init endpoint, and reports the
 * result. Every click is routed through onClick. The OK button checks both fields, shows the
 * loading dialog, and then calls initDevice. The request callback closes the dialog and shows
 * either a success dialog, chosen from flags in the response, or a failure toast. Confirming
 * success saves a persisted flag, removes the activation screen, and closes this one.
 */
package com.brivatia.peanuthull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.yolanda.nohttp.RequestMethod;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOtherAccountActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener {

    private static final String TAG = LoginOtherAccountActivity.class.getSimpleName();
    private ImageView iv_back;
    private EditText et_account;
    private EditText et_password;
    private ImageView iv_account_delete;
    private ImageView iv_password_delete;
    private ImageButton ib_show_password;
    private Button btn_ok;
    /**
     * Passed to UIUtils.isShowPassword before it is flipped, so the helper always receives the
     * state from before the current tap.
     */
    private boolean isShowPassword = false;
    /**
     * Serial number read from the intent extra keyed by DeviceActivationActivity.SN_CODE and sent
     * as the "sn" parameter; it is null if that extra was absent.
     */
    private String sn;
    /**
     * Created once in initView; the show and dismiss helpers both check isShowing, so repeated
     * calls to either do nothing extra.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_other_account);
        // initView has to run after setContentView, because every findViewById it makes looks in
        // this layout.
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        sn = intent.getStringExtra(DeviceActivationActivity.SN_CODE);
        iv_back = findViewById(R.id.iv_login_other_back);
        et_account = findViewById(R.id.et_login_other_account);
        et_password = findViewById(R.id.et_login_other_password);
        iv_account_delete = findViewById(R.id.iv_login_other_account_delete);
        iv_password_delete = findViewById(R.id.iv_login_other_password_delete);
        ib_show_password = findViewById(R.id.iv_login_other_show_password);
        btn_ok = findViewById(R.id.btn_login_other_ok);
        iv_back.setOnClickListener(this);
        iv_account_delete.setOnClickListener(this);
        iv_password_delete.setOnClickListener(this);
        ib_show_password.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        // The value is 30 * 1000 = 30000; when it expires, the listener set next calls onTimeOut.
        loadingDialog.setTimeOut(30 * 1000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.initing);
        // Watchers are attached only after the clear icons have been looked up, because each
        // watcher toggles one of them.
        setTextWatcher();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_other_back:
                onBackPressed();
                break;
            case R.id.iv_login_other_account_delete:
                et_account.setText("");
                break;
            case R.id.iv_login_other_password_delete:
                et_password.setText("");
                break;
            case R.id.iv_login_other_show_password:
                UIUtils.isShowPassword(isShowPassword, et_password, ib_show_password);
                isShowPassword = !isShowPassword;
                break;
            case R.id.btn_login_other_ok:
                // The event is sent on every tap, including taps that the empty-field checks below
                // then reject.
                PeanuthullApplication.sendEvent("device_activation_other_account", this);
                String account = et_account.getText().toString();
                String password = et_password.getText().toString();
                // The account is checked first, so with both fields empty only the account hint
                // appears; nothing is trimmed, so input made only of spaces passes.
                if (TextUtils.isEmpty(account)) {
                    showToast(R.string.no_account_hint);
                } else if (TextUtils.isEmpty(password)) {
                    showToast(R.string.no_password_hint);
                } else {
                    // The loading dialog appears before the request starts and is closed by the
                    // callbacks, so it covers the whole call.
                    showLoadingDialog();
                    initDevice(account, password);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with a plain finish(); the back icon reaches this
        // same method.
        finish();
    }

    /**
     * 初始化失败
     */
    private void handleInitError() {
        // Shared by three paths: success false, a JSON error, and a transport failure.
        // dismissDialog is guarded, so calling it after the dialog has already closed has no
        // effect.
        showToast(R.string.init_fail);
        dismissDialog();
    }

    /**
     * 初始化设备
     */
    private void initDevice(String account, String password) {
        // Only the MD5 digest is put into params; the plain password is not sent.
        String md5Password = MD5.getMd5(password);
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("account", account);
        params.put("password", md5Password);
        RequestBean<String> mRequestBean = new RequestBean<>();
        mRequestBean.setRequestMethod(RequestMethod.POST)
                .setUrl("https://hsk-api-v2.example/b.vendor.example/mapi/device/init")
                .setParams(params)
                .setMessageWhat(30);
        NoHttpRequestUtils.NoHttpRequest(mRequestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                Log.i(TAG, "response >>>" + response);
                // The dialog is closed before parsing, so it goes away even when parsing then
                // throws.
                dismissDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when "success" is missing, and the catch
                    // below then reports an init failure.
                    boolean isSuccess = jsonObject.getBoolean("success");
                    boolean isGetCoupon = false;
                    boolean isGetEnjoy = false;
                    String getEnjoyStr = getString(R.string.getenjoy);
                    String getCouponStr = getString(R.string.getcoupon);
                    String initMessage = getString(R.string.init_message);
                    if (isSuccess) {
                        // These are substring tests on the raw text, not key lookups. If "data"
                        // appears only inside some other value, getJSONObject throws and the catch
                        // reports failure. The same happens when "getenjoy" or "getcoupon" appears
                        // outside the data object.
                        if (response.contains("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (response.contains("getenjoy")) {
                                isGetEnjoy = data.getBoolean("getenjoy");
                            }
                            if (response.contains("getcoupon")) {
                                isGetCoupon = data.getBoolean("getcoupon");
                            }
                            // Example: getcoupon true with getenjoy false shows the coupon text,
                            // and both true shows the combined init message. If both are false or
                            // absent, the plain success dialog is shown.
                            if (isGetCoupon && isGetEnjoy) {
                                showInitSuccessDialog(initMessage);
                            } else if (isGetCoupon) {
                                showInitSuccessDialog(getCouponStr);
                            } else if (isGetEnjoy) {
                                showInitSuccessDialog(getEnjoyStr);
                            } else {
                                showInitSuccessDialog();
                            }
                        } else {
                            showInitSuccessDialog();
                        }
                    } else {
                        handleInitError();
                    }
                } catch (JSONException e) {
                    handleInitError();
                }
            }

            @Override
            public void onFailResult(ApiException exception) {
                handleInitError();
            }
        });
    }

    /**
     * 显示加载框
     */
    private void showLoadingDialog() {
        // Showing only when not already visible keeps a second OK tap from calling show again on
        // an open dialog.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 取消加载框
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * 账号和密码输入框监听
     */
    private void setTextWatcher() {
        et_account.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout while the field
                // is empty.
                iv_account_delete.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        et_password.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the account field: the password clear icon is visible only while
                // the password field holds text.
                iv_password_delete.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * 加载超时
     */
    @Override
    public void onTimeOut() {
        // Only shows the failure toast; the request and its callbacks are not touched here, so a
        // late response is still handled.
        showToast(R.string.init_fail);
    }

    /**
     * 显示初始化成功
     */
    private void showInitSuccessDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Not cancelable, so the positive button is the only way to close it, and that button is
        // where the success flag is written.
        builder.setTitle(getString(R.string.device_activation))
                .setMessage(R.string.init_success)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.compelte), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves INIT_SUCCESS as true under the key defined in AddDeviceActivity,
                        // then fills the inherited app field if it is still null before using it.
                        SPUtils.putBoolean(AddDeviceActivity.INIT_SUCCESS, true, LoginOtherAccountActivity.this);
                        if (null == app) {
                            app = (PeanuthullApplication) getApplication();
                        }
                        // Drops the activation screen from the application's tracked activities
                        // before this activity finishes.
                        app.removeActivity(DeviceActivationActivity.class);
                        finish();
                    }
                }).show();
    }

    /**
     * 初始化成功
     */
    private void showInitSuccessDialog(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Behaves the same as the no-argument variant when confirmed; it differs only in using
        // init_success as the title and the passed text as the message.
        builder.setTitle(getString(R.string.init_success))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.compelte), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SPUtils.putBoolean(AddDeviceActivity.INIT_SUCCESS, true, LoginOtherAccountActivity.this);
                        if (null == app) {
                            app = (PeanuthullApplication) getApplication();
                        }
                        app.removeActivity(DeviceActivationActivity.class);
                        finish();
                    }
                }).show();
    }


}
