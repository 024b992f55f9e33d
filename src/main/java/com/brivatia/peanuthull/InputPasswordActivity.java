/*
 * Asks for the password of the Wi-Fi network chosen earlier, sends it to the StickManager
 * singleton with the stick's index, and reacts to the set-wifi callback. The stick and the network
 * info are read from intent extras in onCreate. A result of 0 keeps waiting and 1 counts as
 * success, while any other value is a failure. On success, SetNetworkActivity is closed and this
 * screen either just finishes, if the stick is already initialised, or opens
 * DeviceActivationActivity with its serial.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;

public class InputPasswordActivity extends BaseActivity implements View.OnClickListener,
        LoadingDialog.OnTimeoutListener {

    private EditText et_password;
    private ImageView iv_clear;
    private Stick stick;
    private WiFiInfo wifiInfo;
    private LoadingDialog loadingDialog;

    /**
     * Set in onDestroy, which also takes this screen's listener off the StickManager singleton.
     */
    private boolean cancelRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_password);
        cancelRequest = false;
        stick = (Stick) getIntent().getSerializableExtra(AddDeviceActivity.STICK_INFO);
        wifiInfo = getIntent().getParcelableExtra(SetNetworkActivity.WIFI_INFO);
        initView();
    }

    private void initView() {
        ImageView iv_back = findViewById(R.id.iv_input_pwd_back);
        TextView tv_wifi_name = findViewById(R.id.tv_input_wifi_name);
        et_password = findViewById(R.id.et_wifi_password);
        iv_clear = findViewById(R.id.iv_input_wifi_pwd_delete);
        Button btn_ok = findViewById(R.id.btn_input_pwd_ok);

        // The literal "%s" in the resource is replaced with the SSID by plain string replacement,
        // not by formatting.
        tv_wifi_name.setText(getString(R.string.add_wifi_name).replace("%s", wifiInfo.getSsid()));

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(getString(R.string.connecteing));
        // 45 seconds, in milliseconds.
        loadingDialog.setTimeOut(45 * 1000);

        iv_back.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        addTextWatcher();

        // Set on a singleton, so it replaces any listener another screen left there until
        // onDestroy clears it.
        StickManager.getInstance().setOnSetWifiListener(new StickManager.onSetWifiListener() {
            @Override
            public void onSetWifi(String SN, int index, int result) {
               // Results arriving after onDestroy are dropped even if StickManager still holds
               // this listener.
               if (!cancelRequest){
                   switch (result){
                       // 0 is treated as still in progress: the loading dialog stays up.
                       case 0:
                           break;
                       case 1:
                           hideLoading();
                           showToast(R.string.connected_success);
                           handleStick();
                           break;
                       default://配网失败
                           showToast(R.string.connected_fail);
                           hideLoading();
                           break;
                   }
               }
            }
        });
    }

    /**
     * With a null stick nothing happens and the screen stays open.
     */
    private void handleStick() {
        if (stick != null) {
            if (stick.isInit()) {
                removeActivity();
                finish();
            } else {
                removeActivity();
                Intent intent = new Intent();
                intent.putExtra(DeviceActivationActivity.SN_CODE, stick.getSn());
                intent.setClass(InputPasswordActivity.this, DeviceActivationActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void removeActivity() {
        // Fetches the application lazily when the inherited app field has not been set.
        if (app == null) {
            app = (PeanuthullApplication) getApplication();
        }
        app.removeActivity(SetNetworkActivity.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_input_pwd_back:
                finish();
                break;
            case R.id.iv_input_wifi_pwd_delete:
                et_password.setText("");
                break;
            case R.id.btn_input_pwd_ok:
                PeanuthullApplication.sendEvent("input_wifi_pwd", this);
                String password = et_password.getText().toString();
                // An empty password is rejected with a toast and nothing is sent to the stick.
                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.input_password);
                } else {
                    showLoading();
                    //连接wifi
                    StickManager.getInstance().setWifi(stick.getIndex(), wifiInfo.getSsid(),
                            wifiInfo.getMacAddress(), 1, password);
                }
                break;
        }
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

    private void addTextWatcher() {
        et_password.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE, so the field keeps its width as the icon hides and
                // shows.
                iv_clear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onTimeOut() {
        showToast(R.string.connected_time_out);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the listener is removed, so a callback already under way still
        // sees it and does nothing.
        cancelRequest=true;
        StickManager.getInstance().setOnSetWifiListener(null);
    }
}
