/*
 * Scans for nearby devices through the StickManager singleton, asks the server for each found
 * device's status, lists the devices, and sends a tapped device either to network setup or to
 * binding. Discovery results arrive in onStickDiscover. It keeps only "ph" and "phb" products in
 * mData and passes their serial numbers to checkStatus. The status reply fills each Stick's flags,
 * and mHandler then refreshes the list and the header image. mData is shared by the adapter, the
 * handler and the click handler, so a list position indexes that Stick. A successful bind stores
 * the INIT_SUCCESS flag, which onResume reads to rescan when the user returns.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.peanuthull.adapter.DeviceAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.dialog.InputPasswordDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索添加设备
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        StickManager.OnStickDiscoverListener, LoadingDialog.OnTimeoutListener {

    /**
     * Intent extra key under which a Stick is handed to SetNetworkActivity; AddWifiActivity reads
     * its Stick with the same key.
     */
    public static final String STICK_INFO = "stick_info";
    /**
     * Preference key set to true after a successful bind; onResume reads it and then removes it,
     * so one bind leads to one rescan.
     */
    public static final String INIT_SUCCESS = "init_success";

    private static final String TAG = "AddDeviceActivity";
    /**
     * Message codes for mHandler: 1 once server status has been applied to mData, 0 when no
     * matching device was found.
     */
    private final int MSG_HAVE_STICK = 1;
    private final int MSG_NO_STICK = 0;


    private ListView lv_device;
    private ArrayList<Stick> mData;
    private DeviceAdapter mAdapter;
    private ImageView iv_loading;
    private AnimationDrawable animationDrawable;
    private StickManager stickManager;
    private LoadingDialog loadingDialog;
    private ImageView iv_device_type;

    private LinearLayout ll_root;
    private InputPasswordDialog inputDialog;


    /**
     * The handler takes messages posted from the discovery and network callbacks, so that list and
     * image updates run on the thread that created the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HAVE_STICK:

                    // The header image follows the first listed device: "ph" picks the plain
                    // picture, while any other product (such as "phb") or a null first entry picks
                    // the pro picture.
                    if (mData != null && mData.get(0) != null) {
                        if (mData.get(0).getProduct().equals("ph")) {
                            iv_device_type.setBackgroundResource(R.drawable.peanut_big);
                        } else {
                            iv_device_type.setBackgroundResource(R.drawable.peanut_pro_big);
                        }
                    } else {
                        iv_device_type.setBackgroundResource(R.drawable.peanut_pro_big);
                    }

                    // The adapter was built on mData itself, so after mData is changed in place a
                    // notify is enough to redraw the list.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    hideLoading();
                    break;
                // Reached when discovery returns nothing or no "ph"/"phb" device. mData has
                // already been cleared in that case, so the refresh shows an empty list.
                case MSG_NO_STICK:
                    hideLoading();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    showToast(R.string.scan_fail);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // initView must run first because initData uses lv_device and showLoading uses the views
        // found there.
        initView();
        initData();
    }


    private void initView() {
        ll_root = findViewById(R.id.ll_add_device_root);
        iv_device_type = findViewById(R.id.iv_device_type);
        iv_loading = findViewById(R.id.iv_add_device_loading);

        TextView tv_cancel = findViewById(R.id.tv_device_cancel);
        ImageView iv_refresh = findViewById(R.id.iv_device_refresh);
        lv_device = findViewById(R.id.lv_device);
        // The same animation is shown on iv_loading; showLoading and hideLoading start and stop it
        // while swapping visibility with ll_root.
        animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_anim);
        iv_loading.setBackgroundDrawable(animationDrawable);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(R.string.binding);
        // This is the binding spinner, which is separate from the scan animation. When it times
        // out, onTimeOut only shows the bind-fail toast.
        loadingDialog.setTimeOut(30000);
        loadingDialog.setOnTimeoutListener(this);
        tv_cancel.setOnClickListener(this);
        iv_refresh.setOnClickListener(this);
        lv_device.setOnItemClickListener(this);
    }

    private void initData() {
        showLoading();
        // The list and its adapter are created before the discovery listener is registered, so any
        // callback finds a non-null mData to fill.
        mData = new ArrayList<>();
        mAdapter = new DeviceAdapter(mData, this);
        lv_device.setAdapter(mAdapter);
        stickManager = StickManager.getInstance();
        // The "ph|phb" filter is passed to discovery, but onStickDiscover still filters the
        // results again by product.
        stickManager.discoverKvm("ph|phb");
        stickManager.setOnStickDiscoverListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_device_cancel:
                finish();
                break;
            case R.id.iv_device_refresh:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Rescans with the same filter. Results come back through onStickDiscover, which replaces the
     * contents of mData.
     */
    private void refresh() {
        showLoading();
        SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_扫描");
        stickManager.discoverKvm("ph|phb");
    }

    /**
     * 发现设备回调
     */
    @Override
    public void onStickDiscover(Stick[] kvms, int code) {
        // A non-empty result replaces the list contents; sns collects each kept serial number
        // followed by a comma.
        if (kvms != null && kvms.length > 0) {
            mData.clear();
            StringBuilder sns = new StringBuilder();
            for (Stick stick : kvms) {
                String product = stick.getProduct();
                if (product.equals("ph") || product.equals("phb")) {
                    sns.append(stick.getSn());
                    sns.append(",");
                    mData.add(stick);
                    Log.i(TAG, "url:" + stick.toString());
                }
            }
            // No device passed the product filter, so there is nothing to send to the server.
            if (TextUtils.isEmpty(sns.toString()) || sns.length() <= 0) {
                mHandler.sendEmptyMessage(MSG_NO_STICK);
            } else {
                // Drops the trailing comma. For example, serials A and B build "A,B," and the
                // request sends "A,B".
                checkStatus(sns.substring(0, sns.length() - 1));
            }

        } else {
            mData.clear();
            mHandler.sendEmptyMessage(MSG_NO_STICK);
        }
    }

    /**
     * 根据获取的sn号获取设别的状态  isinit 是否激活   isbind是否已绑定
     *
     * @param sns sn号
     */
    private void checkStatus(String sns) {
        // Posts the joined serials under "sns". The reply's data object must hold one status
        // object per serial, keyed by that serial, containing the five booleans read below. A
        // non-zero code, a JSON error or a network failure hides the scan animation and shows a
        // toast without posting to mHandler.
        RequestBean<String> requestBean = new RequestBean<>();
        Map<String, String> params = new HashMap<>();
        params.put("sns", sns);
        requestBean.setUrl("https://hsk-api-v2.example/api.vendor.example/mapi/device/check-status").setParams(params).setRequestMethod(RequestMethod.POST).setMessageWhat(33);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                Log.i(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        for (int i = 0; i < mData.size(); i++) {
                            // getJSONObject throws JSONException if a serial is absent from data.
                            // Control then goes to the catch below, and the remaining devices are
                            // left without updated flags.
                            JSONObject deviceStatus = data.getJSONObject(mData.get(i).getSn());
                            boolean isinit = deviceStatus.getBoolean("isinit");
                            boolean isbind = deviceStatus.getBoolean("isbind");
                            boolean exists = deviceStatus.getBoolean("exists");
                            boolean isowner = deviceStatus.getBoolean("isowner");
                            boolean ischilddevice = deviceStatus.getBoolean("ischilddevice");


                            mData.get(i).setInit(isinit);
                            mData.get(i).setBind(isbind);
                            // DeviceAdapter shows bound or unbound from the mgr flag.
                            mData.get(i).setMgr(isbind);
                            mData.get(i).setExists(exists);
                            mData.get(i).setOwner(isowner);
                            mData.get(i).setChildDevice(ischilddevice);

                            // 未激活的设备排到最前
                            if (!isinit) {
                                mData.add(0, mData.remove(i));
                            }


                        }

                        // Message.obtain(mHandler) takes a pooled message already targeted at
                        // mHandler, so sendToTarget delivers MSG_HAVE_STICK there.
                        Message message = Message.obtain(mHandler);
                        message.what = MSG_HAVE_STICK;
                        message.sendToTarget();
                    } else {
                        showToast(R.string.get_status_fail);
                        hideLoading();
                    }
                } catch (JSONException e) {
                    hideLoading();
                    showToast(R.string.get_status_fail);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailResult(ApiException e) {
                hideLoading();
                showToast(R.string.connect_server_error);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Routing by flags: a device that is not initialized goes to network setup, and so does
        // one bound to this user (isowner). A device bound to someone else asks for the device
        // password before binding. An unbound device asks for confirmation and then binds without
        // a password.
        boolean isbind = mData.get(position).isBind();
        boolean isowner = mData.get(position).isOwner();
        if (!mData.get(position).isInit()) {
            Intent i = new Intent();
            i.putExtra(STICK_INFO, mData.get(position));
            i.setClass(AddDeviceActivity.this, SetNetworkActivity.class);
            startActivity(i);
            SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_激活设备", "激活");
        } else {
            if (isbind) {
                if (isowner) {
                    Intent i = new Intent();
                    i.putExtra(STICK_INFO, mData.get(position));
                    i.setClass(AddDeviceActivity.this, SetNetworkActivity.class);
                    startActivity(i);
                } else {
                    SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_激活设备", "改绑");
                    PeanuthullApplication.sendEvent("show_input_device_pwd_dialog", AddDeviceActivity.this);
                    showInputPasswordDialog(mData.get(position));
                }
            } else {
                PeanuthullApplication.sendEvent("show_no_bind_dialog", AddDeviceActivity.this);
                showNoBindDialog(mData.get(position));
            }
        }
    }

    /**
     * The isShowing checks make repeated calls harmless: the dialog is neither shown twice nor
     * dismissed twice.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * 设备绑定
     *
     * @param stick 设备对象
     */
    private void bindDevice(final Stick stick, String pwd) {
        // The password is optional. An empty one, as sent by the no-bind dialog, sends only "sn";
        // a non-empty one is passed through MD5.getMd5 and sent under "password".
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", stick.getSn());
        if (!TextUtils.isEmpty(pwd)) {
            params.put("password", MD5.getMd5(pwd));
        }
        // The dialog is shown before the request. Every result path dismisses it, either directly
        // through hideLoadingDialog or through applyBindFail.
        showLoadingDialog();
        RequestBean<String> requestBean = new RequestBean<>();
        requestBean.setMessageWhat(35).setRequestMethod(RequestMethod.POST).setUrl("https://hsk-api-v2.example/api.vendor.example/mapi/device/bind").setParams(params);
        NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String response) {
                Log.i(TAG, "response>>>" + response);
                hideLoadingDialog();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Marks the flag for onResume, so coming back from setup rescans the
                        // devices and shows their updated status.
                        SPUtils.putBoolean(INIT_SUCCESS, true, AddDeviceActivity.this);
                        Intent i = new Intent();
                        i.putExtra(STICK_INFO, stick);
                        i.setClass(AddDeviceActivity.this, SetNetworkActivity.class);
                        startActivity(i);
                    } else {
                        applyBindFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    applyBindFail();
                }
            }

            @Override
            public void onFailResult(ApiException e) {
                applyBindFail();
            }
        });
    }

    /**
     * Shared by three cases: a non-zero reply code, an unparsable reply and a network failure.
     */
    private void applyBindFail() {
        showToast(R.string.bind_fail);
        hideLoadingDialog();
    }

    /**
     * 显示未绑定对话框
     */
    private void showNoBindDialog(final Stick stick) {
        // The dialog cannot be dismissed by back or an outside touch, so the user must choose
        // confirm, which binds with an empty password, or cancel.
        new AlertDialog.Builder(AddDeviceActivity.this)
                .setTitle(getString(R.string.no_bind_dialog_hint_title))
                .setMessage(R.string.no_bind_dialog_hint)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bindDevice(stick, "");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * One dialog instance is reused. Each call replaces the confirm listener so that it binds the
     * Stick just tapped, and clears the previous password.
     */
    private void showInputPasswordDialog(final Stick stick) {
        if (inputDialog == null) {
            inputDialog = new InputPasswordDialog(this);
        }
        inputDialog.setOnConfirmButtonClickListener(s -> {
            inputDialog.dismiss();
            bindDevice(stick, s);
        });
        inputDialog.clearPassword();
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }

    }

    /**
     * Hides the whole content root during a scan, so the list cannot be tapped while mData is
     * being replaced.
     */
    private void showLoading() {
        ll_root.setVisibility(View.INVISIBLE);
        iv_loading.setVisibility(View.VISIBLE);
        animationDrawable.start();
    }

    private void hideLoading() {
        ll_root.setVisibility(View.VISIBLE);
        iv_loading.setVisibility(View.INVISIBLE);
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read and then removed, so it triggers a single refresh.
        boolean init_success = SPUtils.getBoolean(INIT_SUCCESS, false, this);
        SPUtils.remove(INIT_SUCCESS, this);
        if (init_success) {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks this activity from the singleton so discovery results no longer reach it once it
        // is destroyed.
        stickManager.setOnStickDiscoverListener(null);
    }

    @Override
    public void onTimeOut() {
        // Only shows the failure toast; the bind request callbacks are not cancelled here.
        showToast(R.string.bind_fail);

    }

}
