/*
 * Collects a Wi-Fi password for the network passed in by intent and asks the StickManager
 * singleton to set that network on the stick passed alongside it. onCreate reads both extras, then
 * initView wires the buttons and registers a result listener on the singleton. The OK button shows
 * a loading dialog and calls setWifi, and the listener reports the outcome through errcode. On
 * success handleStick closes the network-setup screen and either finishes or moves on to
 * activation for an uninitialised stick. The cancelRequest flag and the listener cleared in
 * onDestroy keep late callbacks from acting on a destroyed screen.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.view.EditTextView;

/**
 * wifi 设置界面
 */
public class InputPasswordActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener{
    private TextView tv_wifi_name;
    private WiFiInfo wifiInfo;
    private LoadingDialog loadingDialog;
    /**
     * Read from the intent as a Serializable; onClick dereferences it for its index, while
     * handleStick checks it for null.
     */
    private Stick stick;
    private EditTextView et_password;
    /**
     * Current visibility of the password field; flipped after each UIUtils call so the next tap
     * toggles the other way.
     */
    private boolean isShowPassword;
    private ImageButton ivShowPwd;
    private static final int SEND_MESSAGE = 0;
    private static final int CONNECT_SUCCESS = 1;
    /**
     * Set in onDestroy so that a setWifi result arriving after the screen is gone is ignored.
     */
    private boolean cancelRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_password);
        cancelRequest = false;
        stick = (Stick) getIntent().getSerializableExtra("stick_info");
        wifiInfo = getIntent().getParcelableExtra("wifo_info");
        initView();
    }


    private void initView() {
        tv_wifi_name = findViewById(R.id.tv_input_wifi_name);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.input_pwd);
        et_password = findViewById(R.id.et_wifi_password);
        Button btn_ok = findViewById(R.id.btn_input_pwd_ok);
        ivShowPwd = findViewById(R.id.iv_show_password);
        // The localized template's %s placeholder is replaced directly with the SSID rather than
        // passed through string formatting.
        tv_wifi_name.setText(getString(R.string.add_wifi_name).replace("%s", wifiInfo.getSsid()));
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(getString(R.string.connecteing));
        // 45000 ms: if no result hides the dialog before then, onTimeOut shows the time-out toast.
        loadingDialog.setTimeOut(45000);
        
        findViewById(R.id.fl_back).setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        ivShowPwd.setOnClickListener(this);

        // Set on the singleton, so it replaces any earlier listener and stays registered until
        // onDestroy clears it.
        StickManager.getInstance().setOnSetWifiListener((serial, retcode, errcode) -> {
            if (cancelRequest) {
                return;
            }
            // errcode 0 leaves the dialog up and waits for a later callback, 1 is success, and
            // every other value counts as failure.
            switch (errcode) {
                case 0:
                    break;
                default:
                    showToast(R.string.connected_fail);
                    hideLoading();
                    break;
                case 1:
                    hideLoading();
                    showToast(R.string.connected_success);
                    handleStick();
                    break;
            }
        });
    }


    /**
     * Only acts when a stick was passed in. SetNetworkActivity is removed from the application's
     * list first; an initialised stick then just finishes, otherwise its serial number is sent on
     * to DeviceActivationActivity.
     */
    private void handleStick() {
        if(stick != null) {
            if(stick.isInit()) {
                removeActivity();
                finish();
            } else {
                removeActivity();
                Intent intent = new Intent();
                intent.putExtra("sn_code", stick.getSn());
                intent.setClass(InputPasswordActivity.this, DeviceActivationActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void removeActivity() {
        // Fetches the application object when the inherited app field is still unset, so removal
        // works regardless of initialisation order.
        if (app == null) {
            app = (PeanuthullApplication) getApplication();
        }
        app.removeActivity(SetNetworkActivity.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_back:
                onBackPressed();
                break;
            case R.id.btn_input_pwd_ok:
                PeanuthullApplication.sendEvent("input_wifi_pwd", this);
                String password = getEditText(et_password);
                // An empty password is rejected before any request is sent.
                if(TextUtils.isEmpty(password)) {
                    showToast(R.string.input_password);
                } else {
                    showLoading();
                    StickManager.getInstance().setWifi(stick.getIndex(), wifiInfo.getSsid(), wifiInfo.getMacAddress(), 1,password);
                }
                break;
            case R.id.iv_show_password:
                // UIUtils receives the state before the toggle, so it works from the current
                // visibility.
                UIUtils.isShowPassword(isShowPassword, et_password, ivShowPwd);
                isShowPassword = !isShowPassword;
                break;
            default:
                break;
        }
    }

    private void showLoading() {
        // Guards against a second show when OK is tapped while a request is still pending.
        if(loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    @Override
    public void onTimeOut() {
        showToast(R.string.connected_time_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest = true;
        // The singleton would otherwise keep this screen through its listener.
        StickManager.getInstance().setOnSetWifiListener(null);
    }
}
