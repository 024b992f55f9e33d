/*
 * Shows a screen that sets a device's network, either wired (DHCP or static IP) or Wi-Fi (scan,
 * pick a network, connect). The device arrives as a Stick in the launching intent, and every
 * request goes through the StickManager singleton, whose callbacks this activity implements. Once
 * an IP setting is accepted, the screen polls the device state every 2 seconds until it reports 0,
 * with a 30-second handler timeout. The flags cancelLoading and cancelRequest stop late callbacks
 * from acting. When setup succeeds, an initialized device closes the screen and any other device
 * opens the activation screen.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.adapter.NetworkAdapter;
import com.brivatia.peanuthull.adapter.WifiAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.bean.WifiStateInfo;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.EmptyUtils;
import com.brivatia.peanuthull.utils.KeyboardUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.view.EditIpView;
import com.brivatia.peanuthull.view.NoScrollViewPager;
import com.brivatia.peanuthull.wrapper.PageChangeWrapper;
import com.yolanda.nohttp.tools.ResCompat;

import java.util.ArrayList;
import java.util.List;

public class SetNetworkActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, StickManager.OnGetStatusListener, StickManager.OnSetIpListener, LoadingDialog.OnTimeoutListener {

    /**
     * onActivityResult only handles a result when the request code equals REQUEST_CODE and the
     * result code equals RESULT_CODE.
     */
    public static final int RESULT_CODE = 0x02;
    public static final int REQUEST_CODE = 0x01;
    private static final String TAG = "SetNetworkActivity";
    /**
     * Sent 30 seconds after the device accepts an IP setting; if it is still queued when it fires,
     * polling stops and a failure toast appears.
     */
    private static final int MSG_SEND_TIME_OUT = 0x0a;
    /**
     * Compared with stick_info.getDhcp() to choose which wired mode is selected when the screen
     * opens.
     */
    private static final String USE_DHCP = "1";
    private EditIpView ev_ip;
    private EditIpView ev_subnet_mask;
    private EditIpView ev_gateway;
    private EditIpView ev_dns;
    private Button btn_ok;
    private RelativeLayout rl_auto_dhcp;
    private StickManager stickManager;
    /**
     * 设备产品类型
     */
    private String stick_type;
    private LoadingDialog loadingDialog;
    private Handler mHandler;
    /**
     * 刷新
     */
    private static final int MSG_SEND_TEST_NETWORK = 2;
    /**
     * The delay in milliseconds between one state poll and the next while waiting for the device
     * to apply its network settings.
     */
    private static final int TIME_NETWORK_DELAY = 2000;
    /**
     * The extra key for the chosen WiFiInfo, both when the password screen is started and when its
     * result is read back.
     */
    public static final String WIFI_INFO = "wifo_info";
    private Stick stick_info;
    /**
     * 加载类型
     */
    private int mLoadType;
    /**
     * 0 没有错误  1:完成  2: 发送失败  3请求失败  4:请求超时 5: 接收超时  6: 需要密码 255未知错误
     */
    private static final int ERROR_SEND_COMPLETE = 0x00;
    private static final int ERROR_PROCESS_COMPLETE = 0x01;
    /**
     * The callbacks only match SEND_COMPLETE and PROCESS_COMPLETE by name; every other code, these
     * included, falls through to a default failure branch.
     */
    private static final int ERROR_SEND_FAILED = 0x02;
    private static final int ERROR_PROCESS_FAILD = 0x03;
    private static final int ERROR_PROCESS_TIMEOUT = 0x04;
    private static final int ERROR_RECV_TIMEOUT = 0x05;
    private static final int ERROR_NEED_PASSWORD = 0x06;
    private static final int ERROR_INVALID_PASSWORD = 0x07;
    private static final int ERROR_UNKNOWN = 0xFF;
    /**
     * 是否取消刷新
     */
    private boolean cancelLoading;
    /**
     * 取消请求标记
     */
    private boolean cancelRequest;
    /**
     * The MAC of the network the device is on now, set only in setWifiNetWorkInfo; it marks that
     * row as checked and lets a tap on it skip reconnecting.
     */
    private String currentWifiMac;
    private ImageView iv_auto_check;
    private ImageView iv_static_check;
    private String ip;
    private String subnet_mask;
    private String gateway;
    private String dns;

    private WifiAdapter wifiAdapter;
    /**
     * After a scan it holds the current network first and the other networks after it, in the
     * order the device returned them.
     */
    private ArrayList<WiFiInfo> wifiData;

    private WiFiInfo currentWifiInfo;

    private NoScrollViewPager viewPager;

    private View wifiNetLine;
    private TextView tvWifiNet;
    private View llWifiNet;
    private View wiredNetLine;
    private TextView tvWiredNet;
    private View llWiredNet;
    private View view_wired;
    private View view_wifi;
    private ImageView iv_right_view;
    private ListView wifiList;

    private static final int STATIC = 0;
    private static final int DHCP = 1;
    /**
     * Starts at DHCP (1) and is passed unchanged to setIP as the mode, so the device receives 0
     * for static and 1 for DHCP.
     */
    private int mIpWayType = 1;

    /**
     * Shorter than the loading dialog's 45-second timeout; it only guards the wired state-polling
     * loop.
     */
    private static final int SET_NET_WORK_TIME_OUT = 30 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the main looper with two messages: the periodic state poll and the 30-second
        // give-up timer.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SEND_TEST_NETWORK:
                        // Queries the state again; the reply comes to onGetStatus, which may
                        // schedule this message again, and that forms the polling loop.
                        StickManager.getInstance().getState(stick_info.getIndex());
                        break;

                    case MSG_SEND_TIME_OUT:
                        showToast(R.string.set_net_work_fail);
                        // Marks loading as cancelled so that a late onGetStatus only resets the
                        // button instead of reporting success.
                        cancelLoading = true;
                        hideButtonLoading();
                        mHandler.removeMessages(MSG_SEND_TEST_NETWORK);
                        break;
                }
            }
        };
        cancelRequest = false;
        setContentView(R.layout.activity_set_network);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The intent must carry a Stick under "stick_info", because the next line and most later
        // methods dereference it.
        stick_info = (Stick) getIntent().getSerializableExtra("stick_info");
        stick_type = stick_info.getProduct();
        stickManager = StickManager.getInstance();
        initView();
    }

    private void initView() {

        llWiredNet = findViewById(R.id.ll_wired_net);
        tvWiredNet = findViewById(R.id.tv_wired_net);
        wiredNetLine = findViewById(R.id.line_wired_net);

        llWifiNet = findViewById(R.id.ll_wifi_net);
        tvWifiNet = findViewById(R.id.tv_wifi_net);
        wifiNetLine = findViewById(R.id.line_wifi_net);

        View tabView = findViewById(R.id.tabView);
        viewPager = findViewById(R.id.vp_network);
        // The tab bar is hidden only when the product type is exactly "ph"; a null type keeps it
        // visible.
        tabView.setVisibility((stick_type != null && stick_type.equals("ph")) ? View.GONE : View.VISIBLE);
        ArrayList<View> list = new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();
        // Index 0 is the wired page and index 1 is the Wi-Fi page; switchNetType and the tab click
        // handlers rely on this order.
        view_wired = inflater.inflate(R.layout.layout_wired, null);
        view_wifi = inflater.inflate(R.layout.layout_wifi, null);
        list.add(view_wired);
        list.add(view_wifi);
        NetworkAdapter adapter = new NetworkAdapter(list);
        viewPager.setAdapter(adapter);

        loadingDialog = new LoadingDialog(this);
        // A 45-second dialog timeout; when it runs out, onTimeOut chooses its message from
        // mLoadType.
        loadingDialog.setTimeOut(45 * 1000);
        loadingDialog.setOnTimeoutListener(this);
        loadingDialog.setTips(R.string.loading);

        // Both pages must be inflated before these run, because they look up their views inside
        // view_wired and view_wifi.
        initWiredView();
        initWifiView();
        findViewById(R.id.fl_back).setOnClickListener(this);
        setOtherListener();
        stickManager.setOnGetStatusListener(this);
        stickManager.setOnSetIpListener(this);
    }

    private void initWiredView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.network_set);

        rl_auto_dhcp = view_wired.findViewById(R.id.rl_auto_dhcp);
        RelativeLayout rl_static_ip = view_wired.findViewById(R.id.rl_static_ip);

        iv_auto_check = view_wired.findViewById(R.id.iv_auto_check);
        iv_static_check = view_wired.findViewById(R.id.iv_static_check);

        ev_ip = view_wired.findViewById(R.id.ev_ip);
        ev_subnet_mask = view_wired.findViewById(R.id.ev_subnet_mask);
        ev_gateway = view_wired.findViewById(R.id.ev_gateway);
        ev_dns = view_wired.findViewById(R.id.ev_dns);
        btn_ok = view_wired.findViewById(R.id.btn_set_net_ok);

        rl_auto_dhcp.setOnClickListener(this);
        rl_static_ip.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        // Fills the four fields with the device's stored values in read-only form; checkStaticIp
        // makes them editable later.
        ev_ip.setNoInputIp(stick_info.getIp());
        ev_subnet_mask.setNoInputIp(stick_info.getMask());
        ev_gateway.setNoInputIp(stick_info.getGateway());
        ev_dns.setNoInputIp(stick_info.getDns());
        // Only the exact string "1" selects DHCP; any other value, null included, starts in static
        // mode.
        if (USE_DHCP.equals(stick_info.getDhcp())) {
            checkAutoDhcp();
        } else {
            checkStaticIp();
        }
    }

    private void initWifiView() {
        view_wifi.findViewById(R.id.ll_connect_wifi).setOnClickListener(this);
        iv_right_view = view_wifi.findViewById(R.id.iv_right_view);
        view_wifi.findViewById(R.id.iv_device_refresh).setOnClickListener(this);
        wifiList = view_wifi.findViewById(R.id.lv_wifi_list);
        wifiList.setOnItemClickListener(this);
        setStickManagerListener();
    }

    private void setCurrentWifiInfo(WifiStateInfo wifistate) {
        // A null state or an empty SSID leaves the current selection and currentWifiMac unchanged.
        if (wifistate != null && !TextUtils.isEmpty(wifistate.getSsid())) {
            setWifiNetWorkInfo(wifistate.getSsid(), String.valueOf(wifistate.getSingal()), wifistate.getMacAddress());
        }
    }

    private void setStickManagerListener() {
        // Callbacks are ignored once cancelRequest is set. For any callback that arrives before
        // then, the dialog is dismissed, including the SEND_COMPLETE one, and a completed scan
        // with zero networks leaves the list as it was.
        StickManager.onScanWifiListener onScanWifiListener = (sn, count, result) -> {
            if (!cancelRequest) {
                switch (result) {
                    case ERROR_SEND_COMPLETE:
                        break;

                    case ERROR_PROCESS_COMPLETE:
                        if (count != 0) {
                            doScanWifiResult();
                        }
                        break;
                    default:
                        showToast(R.string.scan_fail);
                        break;
                }
                hideLoading();
            }
        };
        StickManager.onSetWifiListener onSetWifiListener = (sn, ssidhex, result) -> {
            if (!cancelRequest) {
                switch (result) {
                    case ERROR_SEND_COMPLETE:
                        break;

                    case ERROR_PROCESS_COMPLETE:
                        showToast(R.string.connected_success);
                        // Relies on currentWifiInfo, which onItemClick set just before it sent the
                        // connect request.
                        setWifiNetWorkInfo(currentWifiInfo.getSsid(), String.valueOf((currentWifiInfo.getSingallevel()
                        )), currentWifiInfo.getMacAddress());
                        hideLoading();
                        // An uninitialized device now goes to activation; an initialized one stays
                        // on this screen.
                        handleInitStick();
                        break;
                    default:
                        showToast(R.string.connected_fail);
                        hideLoading();
                        break;
                }
            }
        };
        stickManager.setOnScanWifiListener(onScanWifiListener);
        stickManager.setOnSetWifiListener(onSetWifiListener);
    }

    private void doScanWifiResult() {
        WifiStateInfo wifistate = stickManager.getCurrentWifiInfo(stick_info.getIndex());
        // This must run before the loop below, because it updates currentWifiMac, which the loop
        // uses to pick the connected entry.
        setCurrentWifiInfo(wifistate);
        WiFiInfo[] allInfo = stickManager.getAllWifiInfo(stick_info.getIndex());
        // The same list object is reused so the stored data stays a single instance, but a new
        // adapter is still built for it further down.
        if (wifiData == null) {
            wifiData = new ArrayList<>();
        } else {
            wifiData.clear();
        }
        if (allInfo != null && allInfo.length > 0) {
            List<WiFiInfo> otherWifiList = new ArrayList<>();
            for (WiFiInfo wiFiInfo : allInfo) {
                String ssid = wiFiInfo.getSsid().trim();
                // Entries whose trimmed SSID is empty or longer than 25 characters are dropped
                // before conversion. For example, a 30-character raw SSID never appears in the
                // list.
                if (!TextUtils.isEmpty(ssid) && ssid.length() <= 25) {
                    ssid = UIUtils.parseHexData(ssid);
                    wiFiInfo.setSsid(ssid);
                    // A matching MAC puts the entry straight into wifiData, checked, and every
                    // other entry is held back so that the connected network comes first.
                    if (wiFiInfo.getMacAddress().equals(currentWifiMac)) {
                        wiFiInfo.setChecked(true);
                        wifiData.add(wiFiInfo);
                    } else {
                        otherWifiList.add(wiFiInfo);
                    }
                }
            }
            if (!EmptyUtils.isEmpty(wifiData)) {
                // The other networks go in at index 1, behind the first matched entry; if nothing
                // matched, the list is just the others.
                wifiData.addAll(1, otherWifiList);
            } else {
                wifiData.addAll(otherWifiList);
            }

            wifiAdapter = new WifiAdapter(wifiData, this);
            wifiList.setAdapter(wifiAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_back) {
            // Dispatches by view id; an id that matches none of these does nothing.
            onBackPressed();
        } else if (id == R.id.rl_auto_dhcp) {
            checkAutoDhcp();
        } else if (id == R.id.rl_static_ip) {
            checkStaticIp();
        } else if (id == R.id.btn_set_net_ok) {
            PeanuthullApplication.sendEvent("set_network", this);
            // The button is disabled before setIp runs, so more taps are ignored until
            // hideButtonLoading enables it again.
            if (NetWorkUtil.hasActiveNet(this)) {
                showButtonLoading();
                setIp();
            } else {
                showToast(R.string.network_unconnected);
            }
        } else if (id == R.id.iv_device_refresh) {
            scanWifi();
        } else if (id == R.id.ll_connect_wifi) {
            // The row only acts while the arrow icon is visible.
            if (iv_right_view != null && iv_right_view.getVisibility() == View.VISIBLE) {
                handleInitStick();
            }
        }
    }

    private void scanWifi() {
        PeanuthullApplication.sendEvent("scan_wifi", this);
        // The scan is posted, so showScanWifiLoading below runs first and the dialog is up before
        // the request is sent.
        mHandler.post(() -> {
            if (stickManager != null) {
                stickManager.scanWifi(stick_info.getIndex());
            }
        });
        showScanWifiLoading();
    }

    private void showScanWifiLoading() {
        // 1 marks a scan and 0 marks a connect, so onTimeOut can show the matching failure
        // message.
        mLoadType = 1;
        // Checking isShowing keeps a second scan or connect from calling show on a dialog that is
        // already open.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }


    private void showWifiLoading() {
        mLoadType = 0;
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    private void setWifiNetWorkInfo(String ssid, String signal, String mac) {
        // Scanned SSIDs were already converted in doScanWifiResult, so the given SSID is converted
        // the same way before the two are compared.
        ssid = UIUtils.parseHexData(ssid);
        if (!EmptyUtils.isEmpty(wifiData)) {
            // Every check is cleared first and then only the first row with an equal SSID is
            // checked, so at most one row is marked; an empty SSID leaves none marked.
            for (WiFiInfo wiFiInfo : wifiData) {
                wiFiInfo.setChecked(false);
            }
            for (WiFiInfo wiFiInfo : wifiData) {
                if (!TextUtils.isEmpty(ssid) && ssid.equals(wiFiInfo.getSsid())) {
                    wiFiInfo.setChecked(true);
                    break;
                }
            }
            if (wifiAdapter != null) {
                wifiAdapter.notifyDataSetChanged();
            }
        }
        // Set even when the list is empty, so a later scan can still find the connected network by
        // its MAC.
        currentWifiMac = mac;
    }

    @Override
    public void onSetIp(String serial, int retcode, int errcode) {
        if (!cancelRequest) {
            switch (errcode) {
                case ERROR_SEND_COMPLETE:
                    break;

                case ERROR_PROCESS_COMPLETE:
                    // Cleared so that onGetStatus can report success; a timeout or a destroy sets
                    // it again.
                    cancelLoading = false;
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_TIME_OUT, SET_NET_WORK_TIME_OUT);
                    stick_info.setIp(ip);
                    stick_info.setMask(subnet_mask);
                    stick_info.setGateway(gateway);
                    stick_info.setDns(dns);
                    StickManager.getInstance().getState(stick_info.getIndex());
                    break;

                default:
                    showToast(R.string.ip_set_fail);
                    hideButtonLoading();
                    break;
            }

        }
    }

    /**
     * Called after the network is set: an initialized device closes the screen, and any other
     * device goes to activation.
     */
    private void handleStick() {
        if (stick_info != null) {
            if (stick_info.isInit()) {
                finish();
            } else {
                handleInitStick();
            }
        }
    }

    /**
     * Opens activation with the device's serial and closes this screen; for an initialized device
     * it does nothing.
     */
    private void handleInitStick() {
        if (stick_info != null) {
            if (!stick_info.isInit()) {
                Intent intent = new Intent();
                intent.putExtra("sn_code", stick_info.getSn());
                intent.setClass(this, DeviceActivationActivity.class);
                startActivity(intent);
                finish();
            }
        }

    }

    @Override
    public void onGetStatus(String serial, int ipType, int result) {
        if (!cancelRequest) {
            if (!cancelLoading) {
                if (ipType == ERROR_SEND_COMPLETE) {
                    hideButtonLoading();
                    showToast(R.string.set_net_work_success);
                    SPUtils.putBoolean("init_success", true, this);
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_SEND_TIME_OUT);
                    }
                    handleStick();
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_SEND_TEST_NETWORK, TIME_NETWORK_DELAY);
                    }
                }
            } else {
                // After a timeout, a state reply that arrives late only enables the button again.
                hideButtonLoading();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PeanuthullApplication.sendEvent("connected_wifi", this);
        // The position is used directly as an index into wifiData, the list the current adapter
        // was built from.
        currentWifiInfo = wifiData.get(position);
        // Tapping the network the device is already on skips the connect request and goes straight
        // to the activation check.
        if (currentWifiInfo.getMacAddress().equals(currentWifiMac)) {
            handleInitStick();
            return;
        }

        // Encrypted networks open the password screen with the device and the chosen network; open
        // networks are connected from here with an empty password.
        if (currentWifiInfo.getEncryption()) {
            Intent intent = new Intent(this, InputPasswordActivity.class);
            intent.putExtra("stick_info", stick_info);
            intent.putExtra(WIFI_INFO, currentWifiInfo);
            startActivity(intent);
        } else {
            // The password screen takes the set-Wi-Fi listener over, so it is set again here.
            setStickManagerListener();
            stickManager.setWifi(stick_info.getIndex(), currentWifiInfo.getSsid(), currentWifiInfo.getMacAddress(), 0,
                    "");
            // Sets mLoadType to 0, so a dialog timeout is reported as a connect failure.
            showWifiLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            // Expects a non-null result intent; the connected state changes only when the returned
            // network has both an SSID and a MAC.
            WiFiInfo wiFiInfo = data.getParcelableExtra(WIFI_INFO);
            if (wiFiInfo != null && !TextUtils.isEmpty(wiFiInfo.getSsid()) && !TextUtils.isEmpty(wiFiInfo
                    .getMacAddress())) {
                setWifiNetWorkInfo(wiFiInfo.getSsid(), String.valueOf(wiFiInfo.getSingallevel()), wiFiInfo
                        .getMacAddress());
            }
        }
    }

    private void setOtherListener() {
        llWiredNet.setOnClickListener(v -> {
            // The wired tab shows page 0; the Wi-Fi tab shows page 1 and starts a scan only while
            // no scan results have been loaded.
            viewPager.setCurrentItem(0, true);
            switchNetType(0);
            SensorDataAnalytics.sendSensorEvent("添加设备" , "添加设备_网络设置_确认" , "有线网络");
        });
        llWifiNet.setOnClickListener(v -> {
            switchNetType(1);
            viewPager.setCurrentItem(1, true);
            if (EmptyUtils.isEmpty(wifiData)) {
                scanWifi();
            }
            SensorDataAnalytics.sendSensorEvent("添加设备" , "添加设备_网络设置_确认" , "无线网络");
        });
        // Keeps the tab styling in step when the page changes by any means other than the tab
        // clicks.
        viewPager.addOnPageChangeListener(new PageChangeWrapper() {
            @Override
            public void onPageSelected(int position) {
                switchNetType(position);
            }
        });
    }

    private void switchNetType(int position) {
        // Position 0 highlights the wired tab and any other value highlights Wi-Fi; a theme model
        // of 0 picks the light colours and any other value picks the dark ones.
        if (position == 0) {
            tvWiredNet.setTextColor(UIUtils.getAppThemeModel(this) == 0 ?
                    getResources()
                            .getColor(R.color.text_color_22) :
                    getResources().getColor(R.color.text_color_22_dark)
                    );
            tvWiredNet.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            wiredNetLine.setVisibility(View.VISIBLE);
            wifiNetLine.setVisibility(View.INVISIBLE);
            tvWifiNet.setTextColor(UIUtils.getAppThemeModel(this) == 0 ?
                    getResources()
                            .getColor(R.color.text_color_66) :
                    getResources().getColor(R.color.text_color_66_dark)
            );
            tvWifiNet.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else {
            tvWiredNet.setTextColor(UIUtils.getAppThemeModel(this) == 0 ?
                    getResources()
                            .getColor(R.color.text_color_66) :
                    getResources().getColor(R.color.text_color_66_dark)
            );
            tvWiredNet.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            wiredNetLine.setVisibility(View.INVISIBLE);
            wifiNetLine.setVisibility(View.VISIBLE);
            tvWifiNet.setTextColor(UIUtils.getAppThemeModel(this) == 0 ?
                    getResources()
                            .getColor(R.color.text_color_22) :
                    getResources().getColor(R.color.text_color_22_dark)
            );
            tvWifiNet.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    /**
     * Selects DHCP, puts the stored device values back into the fields as read-only text, and
     * hides the keyboard.
     */
    private void checkAutoDhcp() {
        PeanuthullApplication.sendEvent("choose_dhcp", this);
        mIpWayType = DHCP;
        iv_auto_check.setBackground(ResCompat.getDrawable(R.drawable.check_autologin));
        iv_static_check.setBackground(ResCompat.getDrawable(R.drawable.uncheck_autologin));
        ev_ip.setNoInputIp(stick_info.getIp());
        ev_subnet_mask.setNoInputIp(stick_info.getMask());
        ev_gateway.setNoInputIp(stick_info.getGateway());
        ev_dns.setNoInputIp(stick_info.getDns());
        KeyboardUtils.hideSoftInput(rl_auto_dhcp);
    }

    /**
     * Selects static mode and makes all four fields editable.
     */
    private void checkStaticIp() {
        PeanuthullApplication.sendEvent("choose_static", this);
        mIpWayType = STATIC;
        iv_auto_check.setBackground(ResCompat.getDrawable(R.drawable.uncheck_autologin));
        iv_static_check.setBackground(ResCompat.getDrawable(R.drawable.check_autologin));
        ev_ip.setInputIp();
        ev_subnet_mask.setInputIp();
        ev_gateway.setInputIp();
        ev_dns.setInputIp();
        //光标定在第一个输入框最后面
        ev_ip.textDetailClick();
    }

    private void setIp() {
        // Records which mode was confirmed before any input is validated.
        SensorDataAnalytics.sendSensorEvent("添加设备" , "添加设备_网络设置_确认" , mIpWayType == STATIC ? "静态IP" : "自动DHCP");
        PeanuthullApplication.sendEvent("set_ip", this);
        // In static mode, each field still in edit mode is committed first, so that getDetailIp
        // returns what was typed.
        if (mIpWayType == STATIC) {
            if (ev_ip.isLLEditShow()) {
                ev_ip.clickActionDown();
            }
            if (ev_dns.isLLEditShow()) {
                ev_dns.clickActionDown();
            }
            if (ev_gateway.isLLEditShow()) {
                ev_gateway.clickActionDown();
            }
            if (ev_subnet_mask.isLLEditShow()) {
                ev_subnet_mask.clickActionDown();
            }
        }
        ip = ev_ip.getDetailIp();
        subnet_mask = ev_subnet_mask.getDetailIp();
        gateway = ev_gateway.getDetailIp();
        dns = ev_dns.getDetailIp();

        // Fields are checked in the order IP, mask, gateway, DNS; the first empty one shows its
        // hint and enables the button again. DHCP skips these checks and sends whatever the fields
        // hold.
        if (TextUtils.isEmpty(ip) && mIpWayType == STATIC) {
            showToast(R.string.input_ip_hint);
            hideButtonLoading();

        } else if (TextUtils.isEmpty(subnet_mask) && mIpWayType == STATIC) {
            showToast(R.string.input_mask_hint);
            hideButtonLoading();
        } else if (TextUtils.isEmpty(gateway) && mIpWayType == STATIC) {
            showToast(R.string.input_gateway_hint);
            hideButtonLoading();
        } else if (TextUtils.isEmpty(dns) && mIpWayType == STATIC) {
            showToast(R.string.input_dns_hint);
            hideButtonLoading();
        } else {
            // The result comes back through onSetIp; the button stays disabled until then.
            stickManager.setIP(stick_info.getIndex(), mIpWayType, ip, subnet_mask, gateway, dns, "");
        }
    }

    /**
     * Shows a busy label and blocks taps while a set-IP request is in progress.
     */
    private void showButtonLoading() {
        if (btn_ok != null) {
            btn_ok.setEnabled(false);
            btn_ok.setClickable(false);
            btn_ok.setText(R.string.network_setting);
        }
    }

    /**
     * Restores the confirm label and lets the button be tapped again.
     */
    private void hideButtonLoading() {
        if (btn_ok != null) {
            btn_ok.setEnabled(true);
            btn_ok.setClickable(true);
            btn_ok.setText(R.string.confirm);
        }
    }

    @Override
    public void onTimeOut() {
        if (mLoadType == 1) {
            showToast(R.string.scan_fail);
        } else if (mLoadType == 0) {
            showToast(R.string.connected_fail);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are set so that callbacks still arriving from the StickManager singleton are
        // ignored, and all queued messages are removed so that no poll or timeout runs after
        // destroy.
        cancelLoading = true;
        cancelRequest = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
