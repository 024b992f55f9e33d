/*
 * Lists the signed-in user's sub-accounts page by page, and when one is tapped posts the device
 * serial with that account to a device-init endpoint. The serial arrives as an intent extra under
 * SN_CODE and is passed on unchanged if the user picks another account instead. A pull-to-refresh
 * asks for page 1, and load-more advances one page while below maxPage; each successful response
 * overwrites both page fields. A successful init shows a non-cancelable dialog, chosen by the
 * response's getenjoy and getcoupon flags, whose button stores INIT_SUCCESS and closes the screen,
 * while any failure shows a toast.
 */
package com.brivatia.peanuthull;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.brivatia.peanuthull.adapter.SubAccountAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.bean.SubAccount;
import com.brivatia.peanuthull.bean.SubAccountPage;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.yolanda.nohttp.RequestMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivationActivity extends BaseActivity implements View.OnClickListener,
        SubAccountAdapter.OnItemClickListener, LoadingDialog.OnTimeoutListener {

    private static final String TAG = "DeviceActivation";
    /**
     * Extra key for the serial: read here, passed to LoginOtherAccountActivity, and used by
     * InputPasswordActivity to start this screen.
     */
    public static final String SN_CODE = "sn_code";


    private XRecyclerView xRecyclerView;
    /**
     * The one list the adapter shows; it is cleared or appended in place and then handed back to
     * the adapter.
     */
    private ArrayList<SubAccount.DataBean> datas;
    /**
     * Page last requested, replaced by the server's page number once a response arrives.
     */
    private int currentPage;
    /**
     * Page count from the last successful response; it stays 0 before that, so load-more requests
     * nothing.
     */
    private int maxPage;
    private String sn;
    private SubAccountAdapter mSubAccountAdapter;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_activation);
        initView();
    }

    private void initView() {
        // If the extra is missing, sn stays null and is still sent as the "sn" parameter.
        sn = getIntent().getStringExtra(SN_CODE);
        Log.i(TAG, "sn >>>" + sn);
        ImageView iv_back = findViewById(R.id.iv_device_activation_back);
        TextView tv_other_account = findViewById(R.id.tv_other_account);
        xRecyclerView = findViewById(R.id.lv_account_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        xRecyclerView.setLayoutManager(linearLayoutManager);
        xRecyclerView.setLoadingMoreProgressStyle(9);
        xRecyclerView.setRefreshProgressStyle(9);
        datas = new ArrayList<>();
        mSubAccountAdapter = new SubAccountAdapter(datas, this);
        mSubAccountAdapter.setOnItemClickListener(this);
        xRecyclerView.setAdapter(mSubAccountAdapter);
        //默认30秒超时
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTimeOut(30 * 1000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.initing);

        xRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Every refresh restarts at page 1, which on success empties datas before filling
                // it.
                currentPage = 1;
                getSubAccount(currentPage);
            }

            @Override
            public void onLoadMore() {
                // With currentPage 2 and maxPage 3, page 3 is requested; at 3 of 3 nothing is
                // sent.
                if (currentPage < maxPage) {
                    currentPage++;
                    getSubAccount(currentPage);
                }
            }
        });
        // Starts the first load through onRefresh as soon as the screen opens.
        xRecyclerView.refresh();

        iv_back.setOnClickListener(this);
        tv_other_account.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_device_activation_back:
                finish();
                break;
            case R.id.tv_other_account:
                //记录事件
                SensorDataAnalytics.sendSensorEvent("\u6dfb\u52a0\u8bbe\u5907",
                        "\u6dfb\u52a0\u8bbe\u5907_\u9009\u62e9\u5e10\u53f7", "\u5176\u4ed6\u5e10\u53f7");
                Intent intent = new Intent(this, LoginOtherAccountActivity.class);
                intent.putExtra(SN_CODE, sn);
                startActivity(intent);
                break;
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * The parameter shadows the field, so the callbacks write the field through
     * DeviceActivationActivity.this and read the requested page through the parameter.
     */
    private void getSubAccount(final int currentPage) {
        String url = "https://hsk-api-v2.example/b.vendor.example/mapi/account/sub-account?page=" + currentPage;
        RequestBean<String> bean = new RequestBean<>();
        bean.setMessageWhat(31).setUrl(url);
        NoHttpRequestUtils.NoHttpRequest(bean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String result) {
                Log.i(TAG, "response>>> " + result);
                SubAccountPage subAccount = new Gson().fromJson(result, SubAccountPage.class);
                if (subAccount == null || subAccount.getData() == null || subAccount.getData().getList() == null) {
                    // Steps the field back so the page counter undoes the increment made by
                    // onLoadMore.
                    DeviceActivationActivity.this.currentPage--;
                    showToast(R.string.load_fail);
                } else {
                    DeviceActivationActivity.this.currentPage = subAccount.getData().getPage();
                    List<SubAccount.DataBean> list = subAccount.getData().getList();
                    maxPage = subAccount.getData().getPagecount();
                    if (list != null && list.size() > 0) {
                        // Uses the requested page: page 1 replaces the list and any later page is
                        // appended, so a refresh never leaves stale rows. An empty page leaves
                        // datas as it was.
                        if (currentPage != 1) {
                            datas.addAll(list);
                        } else {
                            datas.clear();
                            datas.addAll(list);
                        }
                        mSubAccountAdapter.setData(datas);
                    }
                    // For example, page 3 of a pagecount of 3 turns load-more off.
                    xRecyclerView.setLoadingMoreEnabled(currentPage != maxPage);
                }
                // Both completion calls run on every outcome, so whichever indicator started is
                // stopped.
                xRecyclerView.loadMoreComplete();
                xRecyclerView.refreshComplete();
            }

            @Override
            public void onFailResult(ApiException apiException) {
                // Same rollback as an unreadable response, so the page can be asked for again.
                DeviceActivationActivity.this.currentPage--;
                xRecyclerView.loadMoreComplete();
                xRecyclerView.refreshComplete();
                showToast(R.string.load_fail);
            }
        });
    }

    @Override
    public void onItemClickListener(View view, String account, String userid) {
        // The loading dialog stays up until the init response arrives or its 30-second timeout
        // fires.
        showLoadingDialog();
        initDevice(account);
    }

    private void initDevice(String account) {
        //记录事件
        SensorDataAnalytics.sendSensorEvent("\u6dfb\u52a0\u8bbe\u5907",
                "\u6dfb\u52a0\u8bbe\u5907_\u9009\u62e9\u5e10\u53f7", "\u5f53\u524d\u5e10\u53f7");
        PeanuthullApplication.sendEvent("device_activation", this);
        // Posted as sn and account; the sn is the one this screen was opened with.
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("account", account);

        RequestBean<String> bean = new RequestBean<>();
        bean.setUrl("https://hsk-api-v2.example/b.vendor.example/mapi/device/init")
                .setMessageWhat(32).setParams(params)
                .setRequestMethod(RequestMethod.POST);
        NoHttpRequestUtils.NoHttpRequest(bean, new OnHttpResultListener() {
            @Override
            public void onSucceedResult(String result) {
                Log.i(TAG, "response >>>" + result);
                // Dismissed before parsing, so the dialog is gone whichever dialog or toast
                // follows.
                dismissDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    String enjoyMessage = getString(R.string.getenjoy);
                    String couponMessage = getString(R.string.getcoupon);
                    String initMesg = getString(R.string.init_message);
                    if (success) {
                        // Each key is looked for in the raw text before it is read, so a missing
                        // field leaves its flag false instead of throwing.
                        if (result.contains("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            boolean getenjoy = false;
                            boolean getcoupon = false;
                            if (result.contains("getenjoy")) {
                                getenjoy = data.getBoolean("getenjoy");
                            }
                            if (result.contains("getcoupon")) {
                                getcoupon = data.getBoolean("getcoupon");
                            }
                            // Both flags give init_message, coupon alone gives getcoupon, enjoy
                            // alone gives getenjoy, and neither gives the plain success dialog.
                            if (getcoupon && getenjoy) {
                                showInitSuccessDialog(initMesg);
                            } else if (getcoupon) {
                                showInitSuccessDialog(couponMessage);
                            } else if (getenjoy) {
                                showInitSuccessDialog(enjoyMessage);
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
            public void onFailResult(ApiException apiException) {
                handleInitError();
            }
        });
    }

    private void handleInitError() {
        showToast(R.string.init_fail);
        dismissDialog();
    }

    /**
     * Its title is device_activation and its message is init_success. Because it is not
     * cancelable, only the button closes it, which stores INIT_SUCCESS as true through SPUtils
     * before finishing.
     */
    private void showInitSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_activation))
                .setMessage(R.string.init_success)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.compelte), (dialog, which) -> {
                    SPUtils.putBoolean(AddDeviceActivity.INIT_SUCCESS, true, this);
                    finish();
                })
                .show();
    }

    /**
     * Same as the plain dialog, but titled init_success and showing the given reward message.
     */
    private void showInitSuccessDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.init_success))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.compelte), (dialog, which) -> {
                    SPUtils.putBoolean(AddDeviceActivity.INIT_SUCCESS, true, this);
                    finish();
                })
                .show();
    }

    @Override
    public void onTimeOut() {
        showToast(R.string.init_fail);
    }
}
