/*
 * Lists the accounts under which the device whose serial came in the intent can be activated. A
 * paged list is fetched through HttpRequestUtils.getSubAccount: a refresh reloads page 1, and
 * load-more moves forward until maxPage. Tapping an account shows a loading dialog and calls
 * initDevice. Its response picks either a plain success dialog or one with a reward, and closing
 * that dialog stores "init_success" and finishes. "Other account" opens a separate login screen
 * and passes the serial along.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.adapter.SubAccountAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.SubAccount;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：选择需要激活的设备所在的账号（子账号）列表
 * 1、添加设备，调用初始化设备，弹出初始化成功Dialog
 * 2、点击完成后，保存本地设备添加成功
 */

public class DeviceActivationActivity extends BaseActivity implements View.OnClickListener, SubAccountAdapter.OnItemClickListener, LoadingDialog.OnTimeoutListener {

    private static final String TAG = "DeviceActivation";
    /**
     * Intent extra key for the device serial. It is read here and also forwarded to
     * LoginOtherAccountActivity.
     */
    public static final String SN_CODE = "sn_code";
    private XRecyclerView xRecyclerView;
    private String sn;
    private SubAccountAdapter mSubAccountAdapter;
    /**
     * currentPage counts from 1. maxPage comes from the totalPage of the latest successful
     * response.
     */
    private int maxPage, currentPage;
    /**
     * The same list backs the adapter. Page 1 replaces its contents and later pages append to it.
     */
    private ArrayList<SubAccount.DataBean> datas;
    private Disposable getSubList;
    private Disposable initDevice;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_activation);
        initView();
    }

    private void initView() {

        // Kept unchanged and sent with every initDevice request.
        sn = getIntent().getStringExtra(SN_CODE);
        Log.i(TAG, "sn >>>" + sn);
        String activation_device_hint = getString(R.string.activation_device_hint);
        SpannableString spannableString = new SpannableString(activation_device_hint);
        // Theme model 0 picks the light color; any other value picks the dark color.
        int app_theme_color = UIUtils.getAppThemeModel(this) == 0 ? getResources().getColor(R.color.text_color_22) : getResources().getColor(R.color.text_color_22_dark);
        // Colors the first 10 characters of the hint. With SPAN_EXCLUSIVE_INCLUSIVE, text inserted
        // at the span's end is colored too.
        spannableString.setSpan(new ForegroundColorSpan(app_theme_color), 0, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView tv_check_account = findViewById(R.id.tv_check_account);
        tv_check_account.setText(spannableString);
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
        loadingDialog = new LoadingDialog(this);
        // After 30000 ms without dismissal, the dialog calls onTimeOut.
        loadingDialog.setTimeOut(30000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.initing);

        xRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh always restarts at page 1.
                currentPage = 1;
                getSubAccount(currentPage);
            }

            @Override
            public void onLoadMore() {
                // Load-more only asks for the next page while pages remain. For example, with
                // currentPage 2 and maxPage 3 it requests page 3; at page 3 it requests nothing.
                if (currentPage < maxPage) {
                    currentPage++;
                    getSubAccount(currentPage);
                }
            }
        });
        // Starts the first load by triggering onRefresh, which fetches page 1.
        xRecyclerView.refresh();
        findViewById(R.id.iv_device_activation_back).setOnClickListener(this);
        findViewById(R.id.other_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device_activation_back:
                finish();
                break;
            case R.id.other_account:
                SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_选择帐号", "其他帐号");
                Intent intent = new Intent(this, LoginOtherAccountActivity.class);
                intent.putExtra(SN_CODE, sn);
                startActivity(intent);
                break;
        }
    }

    /**
     * 显示加载条，用于下一步操作
     */
    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 关闭加载条
     */
    private void dismissDialog() {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * 获取子账号列表
     */
    private void getSubAccount(int currentPage) {
        // The currentPage parameter shadows the field. The lambdas use this.currentPage when they
        // roll the field back.
        getSubList = HttpRequestUtils.getSubAccount(currentPage).compose(Subscribe.switchSchedulers()).subscribe(response -> {
            LogUtils.i(TAG, "response>>> " + response);
            SubAccount subAccount = new Gson().fromJson(response, SubAccount.class);
            if (subAccount != null && subAccount.getData() != null) {
                List<SubAccount.DataBean> data = subAccount.getData();
                // maxPage is updated even when the returned page is empty.
                maxPage = subAccount.getTotalPage();
                if (data != null && data.size() > 0) {
                    if (currentPage == 1) {
                        datas.clear();
                    }
                    datas.addAll(data);
                    mSubAccountAdapter.setData(datas);
                }
                // Load-more is turned off once the loaded page equals maxPage, so page 3 of 3
                // disables it.
                xRecyclerView.setLoadingMoreEnabled(currentPage == maxPage ? false : true);

            } else {
                // Moving the field back one page lets the next load-more ask for the same page
                // again. A failed refresh leaves the field at 0.
                this.currentPage--;
                showToast(R.string.load_fail);
            }
            // Both calls are made so whichever indicator, refresh or load-more, is active gets
            // stopped.
            xRecyclerView.loadMoreComplete();
            xRecyclerView.refreshComplete();
        }, throwable -> {
            LogUtils.i(TAG, throwable.getMessage());
            this.currentPage--;
            xRecyclerView.loadMoreComplete();
            xRecyclerView.refreshComplete();
            showToast(R.string.load_fail);

        });
    }

    @Override
    public void onItemClickListener(View view, String account, String userid) {
        // The loading dialog is shown before the request and dismissed in both the success and
        // error callbacks.
        showLoadingDialog();
        initDevice(account, userid);
    }

    /**
     * 将选中到自账号列表信息添加设备到服务器后弹出提示dialog
     */
    private void initDevice(String account, String userid) {
        SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_选择帐号", "当前帐号");
        PeanuthullApplication.sendEvent("device_activation", this);
        initDevice = HttpRequestUtils.initDevice(sn, account, userid, "").compose(Subscribe.switchSchedulers()).subscribe(response -> {
            Log.i(TAG, "response >>>" + response);
            dismissDialog();
            final String reward = getString(R.string.getcoupon);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // true gives the reward dialog and false gives the plain one. A missing key or
                // non-JSON body throws JSONException, which falls back to the plain dialog.
                if (jsonObject.getBoolean("grantcoupon"))
                    showInitSuccessDialog(reward);
                else
                    showInitSuccessDialog();
            } catch (JSONException e) {
                showInitSuccessDialog();
            }
        }, throwable -> {
            Log.i(TAG, "throwable >>>" + throwable.getMessage());
            dismissDialog();
            handleInitError();
        });
    }

    /**
     * 初始化失败提示
     */
    private void handleInitError() {
        showToast(R.string.init_fail);
        // A second dismiss is skipped by the isShowing check in dismissDialog.
        dismissDialog();
    }

    /**
     * 添加成功的dialog
     */
    private void showInitSuccessDialog() {
        new BaseDialog(this)
                .setCommonTitle(getString(R.string.device_activation))
                .setMessage(R.string.init_success)
                .setPositiveButton(R.string.compelte,
                        (dialog, which) -> {
                            // The success flag is stored only when the complete button is tapped,
                            // and the screen then finishes.
                            SPUtils.putBoolean("init_success", true, this);
                            finish();
                        }).show();
    }

    /**
     * 添加成功并获得奖励的dialog
     */
    private void showInitSuccessDialog(String reward) {
        // In this variant the title is the success text and the message is the reward string.
        new BaseDialog(this)
                .setCommonTitle(getString(R.string.init_success))
                .setMessage(reward)
                .setPositiveButton(R.string.compelte, (dialog, which) -> {
                    SPUtils.putBoolean("init_success", true, this);
                    finish();
                }).show();
    }

    @Override
    public void onTimeOut() {
        // Reports the same failure text as a failed request, and cancels the request so no
        // success dialog follows.
        Subscribe.cancelDisposable(initDevice);
        showToast(R.string.init_fail);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either disposable may be null if its request was never started.
        Subscribe.cancelDisposable(initDevice, getSubList);
    }
}
