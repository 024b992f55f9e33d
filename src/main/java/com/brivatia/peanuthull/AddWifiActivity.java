/*
 * Collects a Wi-Fi name and an optional password for the Stick received under
 * AddDeviceActivity.STICK_INFO, and asks the StickManager singleton to send them to that device by
 * its index. The reply comes through the set-Wi-Fi listener registered in initView. Code 1 returns
 * the chosen WiFiInfo to the caller with SetNetworkActivity.RESULT_CODE and closes the screen,
 * code 0 is ignored, and any other code reports failure. The checkbox sets the encryption field,
 * which decides whether a password is required and sent.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;

/**
 * 给设备配置网络
 */
public class AddWifiActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnTimeoutListener, CompoundButton.OnCheckedChangeListener {
    private Stick stick;
    private EditText et_add;
    private ImageView iv_clear;
    private LoadingDialog loadingDialog;
    private EditText et_pwd_wifi;
    /**
     * Mirrors the password checkbox. It starts false, so an open network is assumed until the box
     * is checked.
     */
    private boolean encryption;
    private ImageView iv_add_pwd_delete;
    private View pwd_layout;
    /**
     * The set-Wi-Fi listener sits on the StickManager singleton; onDestroy sets this flag to ignore
     * late results and takes the listener off.
     */
    private boolean cancelRequest;
    private WiFiInfo wifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wifi);
        stick = (Stick) getIntent().getSerializableExtra(AddDeviceActivity.STICK_INFO);
        cancelRequest = false;
        initView();
    }

    private void initView() {
        ImageView iv_back = findViewById(R.id.iv_login_other_back);
        et_add = findViewById(R.id.et_add_wifi);
        iv_clear = findViewById(R.id.iv_add_fifi_delete);
        iv_add_pwd_delete = findViewById(R.id.iv_add_pwd_delete);
        Button btn_ok = findViewById(R.id.btn_add_wifi_ok);
        et_pwd_wifi = findViewById(R.id.et_pwd_wifi);
        AppCompatCheckBox checkBox = findViewById(R.id.checkPwd);
        checkBox.setOnCheckedChangeListener(this);
        pwd_layout = findViewById(R.id.pwd_layout);
        addTextWatcher();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(getString(R.string.connecteing));
        // Connection spinner. When it times out, onTimeOut only shows a toast; the listener stays
        // registered, so a late result code can still close the screen.
        loadingDialog.setTimeOut(45000);
        iv_back.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        iv_add_pwd_delete.setOnClickListener(this);

        StickManager.getInstance().setOnSetWifiListener(new StickManager.onSetWifiListener() {
            @Override
            public void onSetWifi(String sn, int index, int code) {
                if (!cancelRequest) {
                    switch (code) {
                        // Code 0 leaves the spinner running; only code 1 or some other code ends
                        // the wait.
                        case 0:

                            break;
                        case 1:
                            hideLoading();
                            showToast(R.string.connected_success);
                            Intent i = new Intent();
                            // wifiInfo was filled when OK was pressed, and it is what the calling
                            // screen receives.
                            i.putExtra(SetNetworkActivity.WIFI_INFO, wifiInfo);
                            setResult(SetNetworkActivity.RESULT_CODE, i);
                            finish();
                            break;
                        default:
                            showToast(R.string.connected_fail);
                            hideLoading();
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_other_back:
                finish();
                break;
            case R.id.iv_add_fifi_delete:
                et_add.setText("");
                break;
            case R.id.iv_add_pwd_delete:
                et_pwd_wifi.setText("");
                break;

            case R.id.btn_add_wifi_ok:
                PeanuthullApplication.sendEvent("add_wifi", this);
                String wifi = et_add.getText().toString();
                String pwd = et_pwd_wifi.getText().toString();
                // A new WiFiInfo is created on every press, even when validation then fails. It is
                // filled only on the paths that actually send a request.
                wifiInfo = new WiFiInfo();
                if (TextUtils.isEmpty(wifi)) {
                    showToast(R.string.input_wifi_hint);
                } else {
                    if (encryption) {
                        if (!TextUtils.isEmpty(pwd)) {
                            wifiInfo.setSsid(wifi);
                            wifiInfo.setEncryption(true);
                            showLoading();
                            // Encrypted network: sends mode 1 with the typed password. The open
                            // branch below sends mode 0 with an empty password. Both pass an empty
                            // third argument.
                            StickManager.getInstance().setWifi(stick.getIndex(), wifi, "", 1, pwd);
                        } else {
                            showToast(R.string.input_wifi_pwd);
                        }
                    } else {
                        wifiInfo.setSsid(wifi);
                        wifiInfo.setEncryption(false);
                        showLoading();
                        StickManager.getInstance().setWifi(stick.getIndex(), wifi, "", 0, "");
                    }
                }
                break;
            default:
                break;
        }
    }

    private void addTextWatcher() {

        // Each clear icon is visible only while its field contains text.
        et_pwd_wifi.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iv_add_pwd_delete.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        et_add.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iv_clear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        encryption = isChecked;
        if (isChecked) {
            pwd_layout.setVisibility(View.VISIBLE);
        } else {
            // Unchecking wipes the password, so a hidden old value does not remain in the field.
            et_pwd_wifi.setText("");
            pwd_layout.setVisibility(View.GONE);
        }
    }

    /**
     * The isShowing checks keep repeated show and hide calls from stacking or dismissing twice.
     */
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
    public void onTimeOut() {
        showToast(R.string.connected_time_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest = true;
        StickManager.getInstance().setOnSetWifiListener(null);
    }
}
