/*
 * Lists nearby sticks whose product is "ph" or "phb", checks each one's status with the server,
 * and takes the user to network setup or a bind step. StickManager discovery calls back into
 * onStickDiscover, which filters the results into mData and then starts checkStatus. That request
 * copies the server flags onto each stick, drops sticks the server did not report, sorts the list
 * and posts to mHandler to refresh the adapter. A tap on a row picks a path from those flags.
 * Binding goes through addManageDevice, which the loading dialog's timeout and onDestroy can
 * cancel.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.adapter.DeviceAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.StickStatus;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.DeviceNoInitDialog;
import com.brivatia.peanuthull.dialog.InputPasswordDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.EmptyUtils;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, StickManager.OnStickDiscoverListener, LoadingDialog.OnTimeoutListener {
    private static final String TAG = "AddDeviceActivity";
    /**
     * Preference key that onResume reads and then removes, so a true value triggers exactly one
     * rescan.
     */
    public static final String INIT_SUCCESS = "init_success";
    /**
     * Product codes that discovery asks for as "ph|phb"; onStickDiscover keeps only sticks whose
     * product equals one of them exactly.
     */
    private static final String PH_DEVICE = "ph";
    private static final String PHB_DEVICE = "phb";
    /**
     * Separator between serial numbers in the single string sent to the status request.
     */
    private static final String FILTER_SPLIT = ",";
    public static final String STICK_INFO = "stick_info";
    private ListView mLvDevice;
    private DeviceAdapter mAdapter;
    private RotateAnimation mRotateAnimation;

    /**
     * Backing list of the adapter; onStickDiscover refills it and the status callback updates,
     * removes and sorts its entries before the handler refreshes the list view.
     */
    private ArrayList<Stick> mData;
    private StickManager stickManager;
    private final int MSG_HAVE_STICK = 1;
    private final int MSG_NO_STICK = 0;
    /**
     * Subscription of the status request; kept so onDestroy can cancel it.
     */
    private Disposable checkStatus;
    private InputPasswordDialog inputDialog;
    private TextView tvScan;
    private ImageView ivLoading;
    private DeviceNoInitDialog mNoInitDialog;
    private Disposable manageDevice;
    private LoadingDialog loadingDialog;

    /**
     * UI updates after a scan are sent here as messages; both cases refresh the list and stop the
     * spinner, and only MSG_NO_STICK also shows the scan-failure toast.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NO_STICK:
                    hideLoading();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    showToast(R.string.scan_fail);
                    break;
                case MSG_HAVE_STICK:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    hideLoading();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initView();
        initData();
    }

    private void initView() {
        SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_界面");
        ivLoading = findViewById(R.id.iv_loading);
        tvScan = findViewById(R.id.tv_scan);
        // Spins the loading icon around its own centre, one turn every 2500 ms, repeating until
        // hideLoading clears it.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(2500);
        mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        mRotateAnimation.setFillAfter(true);
        ImageView ivDeviceRefresh = findViewById(R.id.iv_device_refresh);
        mLvDevice = findViewById(R.id.lv_device);
        loadingDialog = new LoadingDialog(AddDeviceActivity.this);
        loadingDialog.setTips(R.string.binding);
        // The binding dialog gives up after 30000 ms and calls onTimeOut, which cancels the bind
        // request and shows a toast.
        loadingDialog.setTimeOut(30000);
        loadingDialog.setOnTimeoutListener(this);
        findViewById(R.id.fl_back).setOnClickListener(this);
        ivDeviceRefresh.setOnClickListener(this);
        mLvDevice.setOnItemClickListener(this);

    }

    /**
     * The adapter is created over mData before discovery starts, so every later change to mData
     * only needs notifyDataSetChanged.
     */
    private void initData() {
        showLoading();
        mData = new ArrayList<>();
        mAdapter = new DeviceAdapter(mData, this);
        mLvDevice.setAdapter(mAdapter);
        stickManager = StickManager.getInstance();
        stickManager.discoverKvm(PH_DEVICE + "|" + PHB_DEVICE);
        stickManager.setOnStickDiscoverListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                onBackPressed();
                break;
            case R.id.iv_device_refresh:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the listener, list and adapter set up in initData; only the spinner and the discovery
     * call are repeated.
     */
    private void refresh() {
        showLoading();
        stickManager.discoverKvm(PH_DEVICE + "|" + PHB_DEVICE);
    }

    @Override
    public void onStickDiscover(Stick[] sticks, int count) {
        // A null or empty result clears the old list, and the handler then shows a count of 0 and
        // the scan-failure toast.
        if (sticks == null || sticks.length <= 0) {
            mData.clear();
            mHandler.sendEmptyMessage(MSG_NO_STICK);
            return;
        }
        mData.clear();
        StringBuilder filterSb = new StringBuilder();
        for (Stick stick : sticks) {
            // Sticks of other products are skipped, so they never reach the list or the status
            // request.
            if (stick.getProduct().equals(PH_DEVICE) || stick.getProduct().equals(PHB_DEVICE)) {
                filterSb.append(stick.getSn());
                filterSb.append(FILTER_SPLIT);
                mData.add(stick);
                Log.i(TAG, "url:" + stick.toString());
            }
        }
        // The builder is still empty when no stick had a matching product.
        if (TextUtils.isEmpty(filterSb.toString()) || filterSb.length() <= 0) {
            mHandler.sendEmptyMessage(MSG_NO_STICK);
            return;
        }
        // Drops the trailing separator: serials "A1" and "B2" build "A1,B2," and become "A1,B2".
        checkStatus(filterSb.substring(0, filterSb.length() - 1));
    }

    /**
     * Sends the comma-joined serials to the server and merges the returned flags into mData on the
     * scheduler chosen by Subscribe.switchSchedulers.
     */
    private void checkStatus(String result) {
        Observable<String> status = HttpRequestUtils.getStickStatus(result);
        checkStatus = status.compose(Subscribe.switchSchedulers())
                .subscribe(result1 -> {
                    LogUtils.i(TAG, result1);
                    try {
                        JSONArray jsonArray = new JSONArray(result1);
                        Map<String, StickStatus> map = new HashMap<>();
                        // Each array entry becomes a StickStatus keyed by its "sn"; the
                        // "ismanager" field is stored as the owner flag.
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            String sn = JSONUtils.parseJsonString(jsonObject, "sn");
                            boolean isinit = JSONUtils.parseJsonBoolean(jsonObject, "isinit");
                            boolean isbind = JSONUtils.parseJsonBoolean(jsonObject, "isbind");
                            boolean isowner = JSONUtils.parseJsonBoolean(jsonObject, "ismanager");
                            boolean ismgr = JSONUtils.parseJsonBoolean(jsonObject, "ismgr");
                            // An entry without a serial cannot be matched to a stick, so it is
                            // ignored.
                            if (TextUtils.isEmpty(sn)) {
                                continue;
                            }
                            StickStatus stickStatus = new StickStatus();
                            stickStatus.setInit(isinit);
                            stickStatus.setBind(isbind);
                            stickStatus.setOwner(isowner);
                            stickStatus.setMgr(ismgr);
                            map.put(sn, stickStatus);
                        }
                        // The iterator's remove is used so sticks missing from the map can be
                        // dropped while walking the list; only sticks the server knows stay
                        // visible.
                        Iterator<Stick> iterator = mData.iterator();
                        while (iterator.hasNext()) {
                            Stick stick = iterator.next();
                            StickStatus stickStatus = map.get(stick.getSn());
                            if (stickStatus != null) {
                                stick.setInit(stickStatus.isInit());
                                stick.setBind(stickStatus.isBind());
                                stick.setOwner(stickStatus.isOwner());
                                stick.setMgr(stickStatus.isMgr());
                                stick.setManager(stickStatus.isManager());
                            } else {
                                iterator.remove();
                            }
                        }
                        // Uninitialised sticks sort before initialised ones, then by serial:
                        // initialised "A1" and uninitialised "B2" end up as B2, A1.
                        Collections.sort(mData, (stick1, stick2) -> {
                            if (stick1.isInit() && !stick2.isInit()) {
                                return 1;
                            }
                            if (!stick1.isInit() && stick2.isInit()) {
                                return -1;
                            }
                            return stick1.getSn().compareTo(stick2.getSn());
                        });
                        // The list change is shown through the handler, which refreshes the
                        // adapter and the scan count.
                        Message message = Message.obtain(mHandler);
                        message.what = MSG_HAVE_STICK;
                        message.sendToTarget();
                    } catch (JSONException e) {
                        hideLoading();
                        showToast(R.string.get_status_fail);
                        e.printStackTrace();
                    }
                }, throwable -> {
                    LogUtils.e(TAG, throwable.getMessage());
                    hideLoading();
                    showToast(R.string.connect_server_error);
                });
    }

    /**
     * Picks the next step from the tapped stick's flags: an owner goes straight to network setup,
     * and the other cases open one of three bind dialogs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean isBind = mData.get(position).isBind();
        boolean isOwner = mData.get(position).isOwner();
        boolean isInit = mData.get(position).isInit();
        boolean isMgr = mData.get(position).isMgr();
        // For an uninitialised stick, only one flagged as both mgr and owner skips the bind
        // prompt; every other case offers the bind with the fixed password.
        if (!isInit) {
            /*请直接绑定*/
            if (!isMgr) {
                /*管理员绑定*/
                showNoInitDialog(mData.get(position));
            } else if (!isOwner) {
                showNoInitDialog(mData.get(position));
            } else {
                start2NetworkActivity(mData.get(position));
            }
            return;
        }
        // An initialised stick without the mgr flag asks for a password in the no-bind dialog.
        if (!isMgr) {
            PeanuthullApplication.sendEvent("show_no_bind_dialog", this);
            showNoBindDialog(mData.get(position));
            return;
        }
        // An initialised stick with both mgr and owner flags needs no binding.
        if (isOwner) {
            start2NetworkActivity(mData.get(position));
            return;
        }
        // The remaining case, initialised with mgr but not owner, is a rebind that asks for the
        // device password.
        SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_激活设备", "改绑");
        PeanuthullApplication.sendEvent("show_input_device_pwd_dialog", this);
        showInputPasswordDialog(mData.get(position));
    }

    /**
     * The tapped Stick goes to SetNetworkActivity as the STICK_INFO extra.
     */
    private void start2NetworkActivity(Stick stick) {
        Intent intent = new Intent();
        intent.putExtra(STICK_INFO, stick);
        intent.setClass(this, SetNetworkActivity.class);
        startActivity(intent);
    }

    /**
     * The show and hide guards keep repeated calls from stacking or dismissing the binding dialog
     * twice.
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
     * The binding dialog stays up until the request succeeds, fails or times out; the subscription
     * is kept so onTimeOut and onDestroy can cancel it.
     */
    private void addManageDevice(Stick stick, String password) {
        showLoadingDialog();
        Observable<String> manage =
                HttpRequestUtils.addManageDevice(stick.getSn(), password);
        manageDevice = manage.compose(Subscribe.switchSchedulers()).subscribe(result -> {
            hideLoadingDialog();
            start2NetworkActivity(stick);
        }, throwable -> applyBindFail(throwable));

    }

    /**
     * An ApiException carries a JSON error body; its "error" value decides whether the toast says
     * the password was wrong or the bind failed, and any other throwable counts as a bind failure.
     */
    private void applyBindFail(Throwable throwable) {
        hideLoadingDialog();
        if (throwable instanceof ApiException) {
            String errorMsg = ((ApiException) throwable).getErrorMsg();
            String error = JSONUtils.parseJsonString(errorMsg, "error");
            if ("invalid/playload".equals(error) || "authorization/password_wrong".equals(error)) {
                showToast(R.string.password_error);
            } else {
                showToast(R.string.bind_fail);
            }
        } else {
            showToast(R.string.bind_fail);
        }
    }

    /**
     * 未绑定对话框
     */
    private void showNoBindDialog(Stick stick) {
        // One dialog instance is reused for every tap.
        if (mNoInitDialog == null) {
            mNoInitDialog = new DeviceNoInitDialog(AddDeviceActivity.this);
        }
        // The listener is set again on every call so the confirm button binds the stick just
        // tapped, not the one from an earlier tap.
        mNoInitDialog.setOnConfirmButtonClickListener(password -> {
            mNoInitDialog.dismiss();
            addManageDevice(stick, password);
        });
        // Clears the text typed in an earlier attempt before the dialog is shown again.
        mNoInitDialog.clearPassword();
        if (!mNoInitDialog.isShowing()) {
            mNoInitDialog.show();
        }
    }

    /**
     * 未初始化对话框
     */
    private void showNoInitDialog(Stick stick) {
        // A new dialog is built each time; confirming binds with the fixed password "admin" and
        // asks the user for nothing.
        new BaseDialog(this).setCommonTitle(getString(R.string.no_bind_dialog_hint_title))
                .setMessage(R.string.no_bind_dialog_hint)
                .setPositiveButton(R.string.confirm, (dialog, which) ->
                        addManageDevice(stick, "admin")).show();
    }

    /**
     * 输入密码对话框
     */
    private void showInputPasswordDialog(Stick stick) {
        // Reused like the no-bind dialog, with the listener set again so it uses this call's
        // stick.
        if (inputDialog == null) {
            inputDialog = new InputPasswordDialog(AddDeviceActivity.this);
        }
        inputDialog.setOnConfirmButtonClickListener(password -> {
            inputDialog.dismiss();
            addManageDevice(stick, password);
        });
        inputDialog.clearPassword();
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        tvScan.setText(R.string.device_scanning);
        if (ivLoading != null) {
            ivLoading.setVisibility(View.VISIBLE);
            ivLoading.startAnimation(mRotateAnimation);
        }
    }

    /**
     * 隐藏加载动画
     */
    private void hideLoading() {
        // The completion text shows how many sticks are listed, 0 when mData is null or empty.
        int nums = 0;
        if (!EmptyUtils.isEmpty(mData)) {
            nums = mData.size();
        }
        tvScan.setText(getString(R.string.scan_complete, String.valueOf(nums)));
        if (ivLoading != null) {
            ivLoading.setVisibility(View.GONE);
            ivLoading.clearAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is removed right after it is read, so returning to this screen later does not
        // rescan again unless the flag is set again.
        boolean initSuccess = SPUtils.getBoolean(INIT_SUCCESS, false, AddDeviceActivity.this);
        SPUtils.remove(INIT_SUCCESS, this);
        if (initSuccess) {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The loading dialog calls this when its 30000 ms limit runs out; cancelling the request keeps
     * a late success from opening network setup after the failure toast.
     */
    @Override
    public void onTimeOut() {
        Subscribe.cancelDisposable(manageDevice);
        showToast(R.string.bind_fail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending status and bind requests so their callbacks do not run against a
        // destroyed activity, and lets go of the discovery listener, which is this screen.
        Subscribe.cancelDisposable(manageDevice, checkStatus);
        stickManager.setOnStickDiscoverListener(null);
    }
}
