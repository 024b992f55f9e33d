/*
 * Lets the user change a stick's network settings, either wired (DHCP or a static IP) or Wi-Fi
 * (scan, then connect). onCreate reads the Stick from the intent, and initView builds a two-page
 * pager and registers this screen's callbacks on the shared StickManager singleton. For wired
 * settings, the Confirm button calls setIp, which sends the request through StickManager.setIP.
 * The result comes back in onSetIp, and the code then polls getState through mHandler every 2 s
 * until onGetStatus reports deviceType 0 or a 30 s timeout message fires. For Wi-Fi, a background
 * scan fills the list in onScanWifi, and tapping an entry either connects directly or opens the
 * password screen. The cancelRequest and cancelLoading flags are shared by all callbacks so they
 * can drop results that arrive late.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.brivatia.peanuthull.adapter.NetworkAdapter;
import com.brivatia.peanuthull.adapter.WifiAdapter;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.bean.WifiStateInfo;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.KeyboardUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.view.EditIpView;
import com.brivatia.peanuthull.view.NoScrollViewPager;
import com.brivatia.peanuthull.view.TabsView;
import com.brivatia.peanuthull.wrapper.PageChangeWrapper;

import java.util.ArrayList;

/**
 * Registers itself in initView as the status and set-IP listener of the shared StickManager, so
 * those callbacks arrive here for as long as the registration stands.
 */
public class SetNetworkActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		StickManager.OnGetStatusListener, StickManager.OnSetIpListener, LoadingDialog.OnTimeoutListener {

	private static final String TAG = "SetNetworkActivity";
	private ImageView iv_back;
	private TabsView tabsView;

	private RelativeLayout rl_auto_dhcp, rl_static_ip;
	private ImageView iv_auto_check, iv_static_check;
	private TextView tv_net_type, tv_manual_add;
	private EditIpView ev_ip, ev_subnet_mask, ev_gateway, ev_dns;
	private Button btn_ok;
	private ArrayList<WiFiInfo> wifiData;
	private ImageView iv_wifi_check, iv_wifi_signal_level, iv_right_view;
	private ListView wifiList;
	private NoScrollViewPager viewPager;
	private View view_wired, view_wifi;
	private View ll_connect_wifi;
	private Stick stick_info;
	private WiFiInfo currentWifiInfo;
	private String currentWifiMac;
	private StickManager.onSetWifiListener setWifiListener;
	private StickManager.onScanWifiListener scanWifiListener;
	private StickManager stickManager;
	private TextView tv_wifi_name;
	private LoadingDialog loadingDialog;
	private NetworkAdapter networkAdapter;
	private WifiAdapter wifiAdapter;
	private Handler mHandler;
	/**
	 * Set true by the timeout message and by onDestroy, and reset to false in onSetIp once the
	 * stick accepts the IP. While it is true, onGetStatus only restores the button and stops the
	 * polling loop.
	 */
	private boolean cancelLoading;
	/**
	 * Cleared in onCreate and set in onDestroy. Every StickManager callback here returns at once
	 * when it is set, so results arriving after the screen is gone touch no views.
	 */
	private boolean cancelRequest;
	private String stick_type;
	/**
	 * Compared with stick_info.getDhcp() to pick the initial radio choice. Any other value,
	 * including null, selects static IP.
	 */
	private static final String USE_DHCP = "1";
	/**
	 * Handler message codes. The first re-queries status and the second ends the wait for a
	 * network change.
	 */
	private static final int MSG_SEND_TEST_NETWORK = 2;
	private static final int MSG_SEND_TIME_OUT = 10;

	/**
	 * 设置ip方式：0:静态ip 1:自动dhcp
	 */
	private int ipMode = 1;
	private ArrayList<View> layoutList;

	/**
	 * 1 while scanning and 0 while connecting to Wi-Fi. onTimeOut picks its toast from it. The
	 * value is 0 before any load starts.
	 */
	private int mLoadType;

	/**
	 * Result codes compared in the callbacks. Only 0 and 1 are matched by name, and every other
	 * value falls into each callback's failure branch.
	 */
	private static final int ERROR_PROCESS_COMPLETE = 1;
	private static final int ERROR_PROCESS_FAILED = 3;
	private static final int ERROR_SEND_COMPLETE = 0;
	private static final int ERROR_SEND_FAILED = 2;
	private static final int ERROR_PROCESS_TIMEOUT = 4;
	private static final int ERROR_RECV_TIMEOUT = 5;
	private static final int ERROR_NEED_PASSWORD = 6;
	private static final int ERROR_INVALID_PASSWORD = 7;
	private static final int ERROR_UNKNOWN = 255;

	/**
	 * Captured from the edit fields in setIp and written back into stick_info only after onSetIp
	 * reports the process is complete.
	 */
	private String ip;
	private String subnet_mask;
	private String gateway;
	private String dns;

	/**
	 * onActivityResult acts only when both this request code and this result code match.
	 */
	public static final int REQUEST_CODE = 1;
	public static final int RESULT_CODE = 2;
	public static final String WIFI_INFO = "wifo_info";
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MSG_SEND_TEST_NETWORK asks for the stick's status again, and the result returns through
		// onGetStatus. MSG_SEND_TIME_OUT gives up on the wait.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SEND_TEST_NETWORK:
					StickManager.getInstance().getState(stick_info.getIndex());
					break;
				case MSG_SEND_TIME_OUT:
					showToast(R.string.set_net_work_fail);
					// Makes any later onGetStatus skip the success path and stop rescheduling
					// after the failure toast has been shown.
					cancelLoading = true;
					hideButtonLoading();
					// Drops a queued status poll so the loop ends here.
					mHandler.removeMessages(MSG_SEND_TEST_NETWORK);
					break;
				default:
					break;
				}
			};
		};
		cancelRequest = false;
		setContentView(R.layout.activity_old_set_network);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The extra must be present, because the next line dereferences it and a missing Stick
		// fails in onCreate.
		stick_info = (Stick) getIntent().getSerializableExtra(AddDeviceActivity.STICK_INFO);
		stick_type = stick_info.getProduct();
		stickManager = StickManager.getInstance();
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		iv_back = findViewById(R.id.iv_set_network_back);
		tabsView = findViewById(R.id.tabView);
		tabsView.setTabs(R.string.wired_net,R.string.wifi_net);

		viewPager = findViewById(R.id.vp_network);
		
		// For product "ph" the tab strip is hidden. The tab click handler is the code here that
		// calls setCurrentItem, so the pager stays on its first page, the wired view.
		if (stick_type != null && stick_type.equals("ph")) {
			tabsView.setVisibility(View.GONE);
		} else {
			tabsView.setVisibility(View.VISIBLE);
		}

		layoutList = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		view_wired = inflater.inflate(R.layout.layout_wired, null);
		view_wifi = inflater.inflate(R.layout.layout_wifi, null);

		// Order matters: index 0 is the wired page and index 1 the Wi-Fi page, matching tab
		// positions 0 and 1 used by the tab click handler.
		layoutList.add(view_wired);
		layoutList.add(view_wifi);

		networkAdapter = new NetworkAdapter(layoutList);
		viewPager.setAdapter(networkAdapter);

		loadingDialog = new LoadingDialog(this);
		// A 45 s limit on the dialog. When it expires, onTimeOut reports a scan or connect
		// failure.
		loadingDialog.setTimeOut(45 * 1000);
		loadingDialog.setOnTimeoutListener(this);
		loadingDialog.setTips(R.string.loading);

		initWiredView();
		initWifiView();
		iv_back.setOnClickListener(this);
		setOtherListener();
		stickManager.setOnGetStatusListener(this);
		stickManager.setOnSetIpListener(this);
	}

	private void initWiredView() {
		rl_auto_dhcp = view_wired.findViewById(R.id.rl_auto_dhcp);
		rl_static_ip = view_wired.findViewById(R.id.rl_static_ip);
		iv_auto_check = view_wired.findViewById(R.id.iv_auto_check);
		iv_static_check = view_wired.findViewById(R.id.iv_static_check);

		tv_net_type = view_wired.findViewById(R.id.tv_net_type);
		ev_ip = view_wired.findViewById(R.id.ev_ip);
		ev_subnet_mask = view_wired.findViewById(R.id.ev_subnet_mask);
		ev_gateway = view_wired.findViewById(R.id.ev_gateway);
		ev_dns = view_wired.findViewById(R.id.ev_dns);
		btn_ok = view_wired.findViewById(R.id.btn_set_net_ok);

		rl_auto_dhcp.setOnClickListener(this);
		rl_static_ip.setOnClickListener(this);
		btn_ok.setOnClickListener(this);

		// Fills the fields with the stick's current values in read-only form. checkStaticIp below
		// may switch them to editable.
		ev_ip.setNoInputIp(stick_info.getIp());
		ev_subnet_mask.setNoInputIp(stick_info.getMask());
		ev_gateway.setNoInputIp(stick_info.getGateway());
		ev_dns.setNoInputIp(stick_info.getDns());

		if (USE_DHCP.equals(stick_info.getDhcp())) {
			checkAutoDhcp();
		} else {
			checkStaticIp();
		}
	}

	private void initWifiView() {
		ll_connect_wifi = view_wifi.findViewById(R.id.ll_connect_wifi);
		ll_connect_wifi.setOnClickListener(this);
		iv_wifi_check = view_wifi.findViewById(R.id.iv_wifi_check);
		iv_right_view = view_wifi.findViewById(R.id.iv_right_view);
		iv_wifi_signal_level = view_wifi.findViewById(R.id.iv_wifi_signal_level);
		View ivDeviceRefresh = view_wifi.findViewById(R.id.iv_device_refresh);
		ivDeviceRefresh.setOnClickListener(this);
		tv_wifi_name = view_wifi.findViewById(R.id.tv_wifi_name);
		wifiList = view_wifi.findViewById(R.id.lv_wifi_list);
		wifiList.setOnItemClickListener(this);
		setStickManagerListener();
	}

	private void setCurrentWifiInfo(WifiStateInfo wifiStateInfo) {
		// A null state or an empty SSID shows the not-connected state and hides the signal and
		// arrow icons. Arrow visibility is what the ll_connect_wifi click checks.
		if (null == wifiStateInfo || TextUtils.isEmpty(wifiStateInfo.getSsid())){
			iv_wifi_check.setBackgroundResource(R.drawable.kvm_wifi_unconnected);
			tv_wifi_name.setText(R.string.wifi_no_connected);
			iv_wifi_signal_level.setVisibility(View.GONE);
			iv_right_view.setVisibility(View.GONE);
		} else {
			setWifiNetWorkInfo(wifiStateInfo.getSsid(),String.valueOf(wifiStateInfo.getSingal()), wifiStateInfo.getMacAddress());
		}
	}

	private void setStickManagerListener() {
		scanWifiListener = new StickManager.onScanWifiListener() {
			@Override
			public void onScanWifi(String deviceMac, int deviceType, int result) {
				if (cancelRequest) {
					return;
				}

				switch (result) {
				case ERROR_SEND_COMPLETE:
					break;
				case ERROR_PROCESS_COMPLETE:
					// Results are read only when deviceType is not 0. With 0 the list is left as
					// it was, but hideLoading still runs.
					if (deviceType != 0) {
						WifiStateInfo wifiStateInfo = stickManager.getCurrentWifiInfo(stick_info.getIndex());
						setCurrentWifiInfo(wifiStateInfo);
						WiFiInfo[] scanWifi = stickManager.getAllWifiInfo(stick_info.getIndex());

						// The same list object is reused and cleared, so stale entries never
						// survive a new scan.
						if(wifiData == null){
							wifiData = new ArrayList<>();
						}else{
							wifiData.clear();
						}
						// An empty or null scan leaves wifiData cleared, and the list is told so. The
						// break still reaches hideLoading.
						if (scanWifi == null || scanWifi.length <= 0) {
							if (wifiAdapter != null) {
								wifiAdapter.notifyDataSetChanged();
							}
							break;
						}
						// Skips the currently connected network, which is shown separately at the
						// top, and any trimmed SSID that is empty or longer than 25 characters.
						// For example, a 26-character name is dropped. The length is checked
						// before parseHexData converts the name.
						for (WiFiInfo wiFiInfo : scanWifi) {
							String ssid = wiFiInfo.getSsid().trim();
							if( wiFiInfo.getMacAddress().equals(currentWifiMac)){
								continue;
							}
							if(TextUtils.isEmpty(ssid) || ssid.length() > 25){ //进行长度判断，大于长度wifi名字不显示
								continue;
							}
							wiFiInfo.setSsid(UIUtils.parseHexData(ssid));
							wifiData.add(wiFiInfo);
						}
						// A new adapter is built after each successful scan, bound to wifiData,
						// and onItemClick indexes into that same list.
						wifiAdapter = new WifiAdapter(wifiData, SetNetworkActivity.this);
						wifiList.setAdapter(wifiAdapter);
					}
					break;
				default:
					showToast(R.string.scan_fail);
					break;
				}
				// Reached by every branch except the early cancelRequest return, so the dialog
				// closes after success, failure and empty scans alike.
				hideLoading();
			}
		};

		setWifiListener = new StickManager.onSetWifiListener() {
			@Override
			public void onSetWifi(String deviceMac, int deviceType, int result) {
				if (cancelRequest) {
					return;
				}
				switch (result) {
				case ERROR_SEND_COMPLETE:
					break;
				case ERROR_PROCESS_COMPLETE:
					showToast(R.string.connected_success);
					// Relies on currentWifiInfo set by onItemClick before the connect request was
					// sent.
					setWifiNetWorkInfo(currentWifiInfo.getSsid(),
							String.valueOf(currentWifiInfo.getSingallevel()), currentWifiInfo.getMacAddress());
					hideLoading();
					// Moves on to activation only when the stick is not yet initialised. Otherwise
					// the screen stays open.
					handleInitStick();
					break;
				default:
					showToast(R.string.connected_fail);
					hideLoading();
					break;
				}
			}
		};
		stickManager.setOnScanWifiListener(scanWifiListener);
		stickManager.setOnSetWifiListener(setWifiListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_set_network_back:
			finish();
			break;
		case R.id.rl_auto_dhcp:
			checkAutoDhcp();
			break;
		case R.id.rl_static_ip:
			checkStaticIp();
			break;
		case R.id.btn_set_net_ok:
			PeanuthullApplication.sendEvent("set_network",this);
			if (!NetWorkUtil.hasActiveNet(this)) {
				showToast(R.string.network_unconnected);
				return;
			}
			showButtonLoading();
			setIp();
			break;
		case R.id.iv_device_refresh:
			scanWifi();
			break;
		case R.id.ll_connect_wifi:
			// A visible arrow means setWifiNetWorkInfo has shown a connected network, so the tap
			// proceeds to activation.
			if (null != iv_right_view && iv_right_view.getVisibility() == View.VISIBLE) {
				handleInitStick();
			}
			break;
		default:
			break;
		}

	}

	private void scanWifi() {
		PeanuthullApplication.sendEvent("scan_wifi",SetNetworkActivity.this);
		// The scan request runs on its own thread while the loading dialog is shown at once on the
		// UI thread. Results come back through scanWifiListener.
		new Thread() {
			public void run() {
				super.run();
				if (stickManager != null) {
					stickManager.scanWifi(stick_info.getIndex());
				}
			};
		}.start();
		showScanWifiLoading();
	}

	private void showScanWifiLoading() {
		mLoadType = 1;
		// mLoadType is updated even when the dialog is already showing, so the timeout toast
		// follows the latest action.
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
		if (null != loadingDialog) {
			loadingDialog.dismissLoadingDialog();
		}
	}

	/**
	 * Besides updating the header, records currentWifiMac. The scan filter and onItemClick use it
	 * to recognise the connected network.
	 */
	private void setWifiNetWorkInfo(String ssid, String signal, String macAddress) {
		iv_wifi_check.setVisibility(View.VISIBLE);
		iv_wifi_check.setBackgroundResource(R.drawable.dhcp_check);
		tv_wifi_name.setText(UIUtils.parseHexData(ssid));
		iv_wifi_signal_level.setVisibility(View.VISIBLE);
		iv_wifi_signal_level.setImageLevel(UIUtils.getWifiLevel(signal));
		iv_right_view.setVisibility(View.VISIBLE);
		currentWifiMac = macAddress;
	}

	@Override
	public void onSetIp(String deviceMac, int deviceType, int result) {
		if (cancelRequest) {
			return;
		}
		switch (result) {
		case ERROR_SEND_COMPLETE:
			break;
		case ERROR_PROCESS_COMPLETE:
			cancelLoading = false;
			// Arms the 30 s overall deadline, then sends the first status query. onGetStatus
			// reschedules the following ones.
			mHandler.sendEmptyMessageDelayed(MSG_SEND_TIME_OUT, 30*1000);
			// The stick's stored settings change only after the device confirms, so a failed
			// request leaves the DHCP-mode display unchanged.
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

	/**
	 * An initialised stick simply closes this screen, and an uninitialised one goes on to
	 * activation.
	 */
	private void handleStick() {
		if (null == stick_info) {
			return;
		}
		if (stick_info.isInit()) {
			finish();
		} else {
			handleInitStick();
		}
	}

	private void handleInitStick() {
		// Does nothing for a missing or already initialised stick. Otherwise it opens
		// DeviceActivationActivity with the serial number and closes this screen.
		if (null == stick_info || stick_info.isInit()) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(DeviceActivationActivity.SN_CODE, stick_info.getSn());
		intent.setClass(this, DeviceActivationActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onGetStatus(String deviceMac, int deviceType, int result) {
		if (cancelRequest) {
			return;
		}
		// deviceType 0 is taken as success: the button is restored, the success flag is stored,
		// the deadline is cancelled and handleStick runs. Any other value polls again in 2 s. For
		// example, non-zero replies at 0 s, 2 s, 4 s and so on continue until the 30 s message
		// sets cancelLoading, after which the next reply only re-enables the button.
		if (!cancelLoading) {
			if (deviceType == 0) {
				hideButtonLoading();
				showToast(R.string.set_net_work_success);
				SPUtils.putBoolean(AddDeviceActivity.INIT_SUCCESS, true,this);
				if (mHandler != null) {
					mHandler.removeMessages(MSG_SEND_TIME_OUT);
				}
				handleStick();
			} else if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(MSG_SEND_TEST_NETWORK, 2*1000);
			}
		} else {
			hideButtonLoading();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PeanuthullApplication.sendEvent("connected_wifi",SetNetworkActivity.this);
		// The position indexes wifiData, the list the current adapter was built from.
		currentWifiInfo = wifiData.get(position);
		if( currentWifiInfo.getMacAddress().equals(currentWifiMac)){
			handleInitStick();
		}else if (currentWifiInfo.getEncryption()) {
			Intent mIntent = new Intent(this, InputPasswordActivity.class);
			mIntent.putExtra(AddDeviceActivity.STICK_INFO, stick_info);
			mIntent.putExtra(WIFI_INFO, currentWifiInfo);
			startActivity(mIntent);
		} else {
			// The password screen may have taken the shared set-Wi-Fi listener meanwhile.
			stickManager.setOnSetWifiListener(setWifiListener);
			// An open network is joined with 0 and an empty password. The result arrives in
			// setWifiListener.
			stickManager.setWifi(stick_info.getIndex(), currentWifiInfo.getSsid(), currentWifiInfo.getMacAddress(), 0, "");
			showWifiLoading();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE && resultCode == RESULT_CODE){
			// Only applied when the returned network has both an SSID and a MAC, so partial data
			// leaves the header unchanged.
			WiFiInfo wifiInfo = data.getParcelableExtra(WIFI_INFO);
			if(null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getSsid()) && !TextUtils.isEmpty(wifiInfo.getMacAddress()))
				setWifiNetWorkInfo(wifiInfo.getSsid(),String.valueOf(wifiInfo.getSingallevel()), wifiInfo.getMacAddress());
		}
	}

	private void setOtherListener() {
		tabsView.setOnTabsItemClickListener((t, position) -> {
			tabsView.setCurrentTab(position, true);
			viewPager.setCurrentItem(position, true);
			SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_网络设置_切换网络", position == 0 ? "有线网络":"无线网络");
			// A click on either tab starts a scan only while there are no results yet, whether the
			// list is null or empty.
			if (null == wifiData || wifiData.size() == 0) {
				scanWifi();
			}
		});

		// Keeps the tab highlight in step when the pager page changes by other means.
		viewPager.addOnPageChangeListener(new PageChangeWrapper() {
			@Override
			public void onPageSelected(int position) {
				tabsView.setCurrentTab(position, true);
			}
		});
	}

	private void checkAutoDhcp() {
		PeanuthullApplication.sendEvent("choose_dhcp",SetNetworkActivity.this);
		ipMode = 1;
		iv_auto_check.setVisibility(View.VISIBLE);
		iv_static_check.setVisibility(View.INVISIBLE);
		// DHCP mode shows the stick's stored values as read-only text.
		ev_ip.setNoInputIp(stick_info.getIp());
		ev_subnet_mask.setNoInputIp(stick_info.getMask());
		ev_gateway.setNoInputIp(stick_info.getGateway());
		ev_dns.setNoInputIp(stick_info.getDns());
		KeyboardUtils.hideSoftInput(rl_auto_dhcp);
	}

	private void checkStaticIp() {
		PeanuthullApplication.sendEvent("choose_static",SetNetworkActivity.this);
		ipMode = 0;
		iv_auto_check.setVisibility(View.INVISIBLE);
		iv_static_check.setVisibility(View.VISIBLE);
		ev_ip.setInputIp();
		ev_subnet_mask.setInputIp();
		ev_gateway.setInputIp();
		ev_dns.setInputIp();
		ev_ip.textDetailClick();
	}

	private void setIp() {
		SensorDataAnalytics.sendSensorEvent("添加设备", "添加设备_网络设置_确认", (ipMode == 0 ? "静态IP":"自动DHCP"));
		PeanuthullApplication.sendEvent("set_ip",SetNetworkActivity.this);
		// Only in static mode is clickActionDown called on each field whose edit row is showing,
		// before its value is read.
		if (ipMode == 0) {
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
		// The first empty value is reported and the button is re-enabled. In DHCP mode the stored
		// stick values are read as well, so an empty stored value also blocks the request.
		if (TextUtils.isEmpty(ip)) {
			showToast(R.string.input_ip_hint);
			hideButtonLoading();
		} else if (TextUtils.isEmpty(subnet_mask)) {
			showToast(R.string.input_mask_hint);
			hideButtonLoading();
		} else if (TextUtils.isEmpty(gateway)) {
			showToast(R.string.input_gateway_hint);
			hideButtonLoading();
		} else if (TextUtils.isEmpty(dns)) {
			showToast(R.string.input_dns_hint);
			hideButtonLoading();
		} else {
			// ipMode goes to the stick as is: 0 means static, 1 means DHCP.
			stickManager.setIP(stick_info.getIndex(), ipMode, ip, subnet_mask, gateway, dns, "");
		}
	}

	/**
	 * Disables the button while a request is pending. hideButtonLoading undoes this on every
	 * failure, timeout and success path.
	 */
	private void showButtonLoading() {
		if (null != btn_ok) {
			btn_ok.setEnabled(false);
			btn_ok.setClickable(false);
			btn_ok.setText(R.string.network_setting);
		}
	}

	private void hideButtonLoading() {
		if (null != btn_ok) {
			btn_ok.setEnabled(true);
			btn_ok.setClickable(true);
			btn_ok.setText(R.string.confirm);
		}
	}

	@Override
	public void onTimeOut() {
		// Any mLoadType other than 0 or 1 gives no toast.
		if (mLoadType == 1) {
			showToast(R.string.scan_fail);
		} else if (mLoadType == 0) {
			showToast(R.string.connected_fail);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both flags make late StickManager callbacks return without effect, and the pending
		// deadline message is removed.
		cancelLoading = true;
		cancelRequest = true;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_SEND_TIME_OUT);
		}
	}
}
