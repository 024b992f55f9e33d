/*
 * Wraps a native library that discovers devices on the local network and configures them: IP,
 * Wi-Fi, password, reset and network test. One process-wide instance creates the native object on
 * first use. Each public request forwards to a native method and returns at once, while the
 * jniCallback methods repackage results as Message objects posted to a main-looper handler. That
 * handler's dispatchMessage switches on the message code and calls the matching on method, which
 * forwards to a registered listener, so every listener call happens on the main thread. Each kind
 * of result has a single listener slot, and setting a new listener replaces the old one.
 */
package com.brivatia.peanuthull.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivatia.peanuthull.bean.NetWorkResult;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.bean.WifiStateInfo;
import com.brivatia.peanuthull.stick.Stick;

public class StickManager {
    protected long mJniObject;

    /**
     * Message codes for MsgHandler. Each callback removes pending messages with its own code
     * before posting, so these codes must stay distinct.
     */
    private static final int MSG_WHAT_SET_WIFI = 1;
    private static final int MSG_WHAT_SCAN_WIFI = 2;
    private static final int MSG_WHAT_TEST_NET_WORK = 3;
    private static final int MSG_WHAT_DISCOVERY = 4;
    private static final int MSG_WHAT_SET_IP = 5;
    private static final int MSG_WHAT_RESET = 6;
    private static final int MSG_WHAT_CHANGE_PWD = 7;
    private static final int MSG_WHAT_GET_STATUS = 8;
    private static final int MSG_WHAT_VERIFY_PWD = 9;

    /**
     * Built on the main looper, so results posted from any thread are delivered on the UI thread.
     */
    private Handler mMainHandler = new MsgHandler(Looper.getMainLooper());

    private static volatile StickManager stickManager = null;

    /**
     * Double-checked locking: volatile makes the fully constructed instance visible to other
     * threads, and the lock ensures the constructor, and so nativeCreateJNIObj, runs once.
     */
    public static StickManager getInstance() {
        if (stickManager == null) {
            synchronized (StickManager.class) {
                if (stickManager == null) {
                    stickManager = new StickManager();
                }
            }
        }
        return stickManager;
    }

    /**
     * Filters for discoverKvm are model codes joined by '|'; DISCOVER_FILTER_ALL is the union of
     * the other three.
     */
    public static final String DISCOVER_FILTER_PHSTICK = "ph|phb";
    public static final String DISCOVER_FILTER_KVM = "kvm|ka2";
    public static final String DISCOVER_FILTER_SLSTICK = "sl";
    public static final String DISCOVER_FILTER_ALL = "ph|phb|kvm|ka2|sl";

    private StickManager() {
        // Only reachable through getInstance, so the native object is created together with the
        // single instance.
        CreateJNIObj();
    }

    @Override
    public void finalize() {
        DestroyJNIObj();
    }

    static {
        // The library loads when the class is initialised, which happens before the constructor
        // calls nativeCreateJNIObj.
        try {
            System.loadLibrary("kvmdiscover");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private native boolean nativeCreateJNIObj();

    private void CreateJNIObj() {
        nativeCreateJNIObj();
    }

    private native void nativeDestroyJNIObj();

    private void DestroyJNIObj() {
        nativeDestroyJNIObj();
    }

    private native void nativeDiscoverKvm(String model);

    /**
     * 发现在线的Stick设备
     *
     * @param model 需要发现设备的类型，例如指定为只发现KVM设备:DISCOVER_FILTER_KVM="kvm|ka2",
     *              指定只发现PH Stick设备:DISCOVER_FILTER_PHSTICK="ph|phb",
     *              指定只发现SL Stick设备:DISCOVER_FILTER_SLSTICK="sl"
     */
    public void discoverKvm(String model) {
        // Returns immediately. Results arrive through jniCallbackKvmDiscover, and the listener
        // then receives the list read by getAllStick.
        nativeDiscoverKvm(model);
    }

    private native Stick[] nativeGetAllStick();

    /**
     * 获取所有已发现的设备
     *
     * @return Stick对象数组
     */
    public Stick[] getAllStick() {
        // Reads the devices the native side holds at the moment of the call; onDiscovery calls it
        // on the main thread for each discovery message.
        return nativeGetAllStick();
    }

    private native void nativeKvmSetIP(String serial, int isdhcp, String ip, String netmask, String gateway, String
            dns1, String dns2);

    /**
     * 设置设备IP
     *
     * @param serial      Stick序列号
     * @param isdhcp      IP获取方式，1:自动获取，0手动设置
     * @param ip          IP地址
     * @param netmask     子网掩码
     * @param gateway     默认网关
     * @param nameserver1 一级DNS
     * @param nameserver2 二级DNS
     */
    public void setIP(String serial, int isdhcp, String ip, String netmask, String gateway,
                      String nameserver1, String nameserver2) {
        // nameserver1 and nameserver2 map to the native dns1 and dns2, and every field is passed
        // as given whatever isdhcp is. The result comes back through jniCallbackKvmSetIP to
        // OnSetIpListener.
        nativeKvmSetIP(serial, isdhcp, ip, netmask, gateway, nameserver1, nameserver2);
    }

    private native void nativeKvmReset(String serial, String password);

    /**
     * Returns at once; the outcome is posted as an MSG_WHAT_RESET message.
     */
    public void reset(String serial, String password) {
        nativeKvmReset(serial, password);
    }

    private native void nativeKvmGetState(String serial);

    public void getState(String serial) {
        // The result reaches OnGetStatusListener through jniCallbackKvmGetState.
        nativeKvmGetState(serial);
    }

    private native void nativeKvmVerifyPwd(String serial, String password);

    /**
     * 校验Stick密码
     *
     * @param serial   设备序列号
     * @param password 校验密码
     */
    public void verifyPwd(String serial, String password) {
        // Returns at once; the outcome is posted as an MSG_WHAT_VERIFY_PWD message.
        nativeKvmVerifyPwd(serial, password);
    }

    private native void nativeKvmChangePwd(String serial, String oldpwd, String newpwd);

    /**
     * 修改Stick密码
     *
     * @param serial      设备序列号
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    public void changePwd(String serial, String oldPassword, String newPassword) {
        // Passes both passwords to the native layer in one call; the outcome is posted as an
        // MSG_WHAT_CHANGE_PWD message.
        nativeKvmChangePwd(serial, oldPassword, newPassword);
    }

    private native void nativeKvmTestNetwork(String serial);

    /**
     * 检测Stick局域网和互联网连接状态
     *
     * @param serial 设备序列号
     */
    public void testNetwork(String serial) {
        // LAN and internet status come back as separate values in jniCallbackKvmTestNetwork.
        nativeKvmTestNetwork(serial);
    }

    private native void nativeKvmScanWifi(String serial);

    /**
     * 扫描Stick局域网内Wifi
     *
     * @param serial 设备序列号
     */
    public void scanWifi(String serial) {
        // Only a status comes back, through onScanWifiListener; the networks themselves are read
        // with getAllWifiInfo(serial).
        nativeKvmScanWifi(serial);
    }

    private native void nativeKvmSetWifi(String serial, String ssid, String apMac, int encryption, String password);

    /**
     * 设置Stick连接的Wi-Fi.
     *
     * @param serial     设备序列号
     * @param ssid       Wi-Fi ssid
     * @param apMac      Wi-Fi 的 MAC 地址,为空时按 ssid 连接
     * @param encryption 加密方式
     * @param password   连接密码
     */
    public void setWifi(String serial, String ssid, String apMac, int encryption, String password) {
        nativeKvmSetWifi(serial, ssid, apMac, encryption, password);
    }

    private native WiFiInfo[] nativeGetAllWifiInfo(String serial);

    /**
     * 获取指定序列号Stick扫描到的所有Wi-Fi
     */
    public WiFiInfo[] getAllWifiInfo(String serial) {
        // A synchronous native read keyed by serial, unlike the asynchronous request methods
        // above.
        return nativeGetAllWifiInfo(serial);
    }

    private native WifiStateInfo nativeGetCurrentWifiInfo(String serial);

    /**
     * 获取当前连接的Wi-Fi
     */
    public WifiStateInfo getCurrentWifiInfo(String serial){
        // Also synchronous; returns the Wi-Fi state the native layer holds for that serial.
        return nativeGetCurrentWifiInfo(serial);
    }


    /**
     * Unlike the other callbacks, this one sends the count boxed in obj. The device array itself
     * is fetched later, on the main thread, in onDiscovery.
     */
    protected void jniCallbackKvmDiscover(int count) {
        System.out.println("jniCallbackDiscover, count=" + count);
        // Any undelivered discovery message is dropped first, so a burst of callbacks collapses to
        // the latest count. For example, counts 3 then 4 that arrive before the main thread runs
        // deliver only 4.
        mMainHandler.removeMessages(MSG_WHAT_DISCOVERY);
        Message.obtain(mMainHandler, MSG_WHAT_DISCOVERY, Integer.valueOf(count)).sendToTarget();
    }

    private void jniCallbackKvmSetIP(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmSetIP, result=" + retcode);
        mMainHandler.removeMessages(MSG_WHAT_SET_IP);
        // retcode travels in arg1, errcode in arg2 and the serial in obj; MsgHandler unpacks them
        // in that order.
        Message.obtain(mMainHandler, MSG_WHAT_SET_IP, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmReset(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmReset, result=" + retcode);

        mMainHandler.removeMessages(MSG_WHAT_RESET);
        Message.obtain(mMainHandler, MSG_WHAT_RESET, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmGetState(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmGetState, result=" + retcode);

        mMainHandler.removeMessages(MSG_WHAT_GET_STATUS);
        Message.obtain(mMainHandler, MSG_WHAT_GET_STATUS, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmChangePwd(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmChangePwd, result=" + retcode);

        mMainHandler.removeMessages(MSG_WHAT_CHANGE_PWD);
        Message.obtain(mMainHandler, MSG_WHAT_CHANGE_PWD, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmVerifyPwd(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmVerifyPwd, result=" + retcode);

        mMainHandler.removeMessages(MSG_WHAT_VERIFY_PWD);
        Message.obtain(mMainHandler, MSG_WHAT_VERIFY_PWD, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmTestNetwork(String serial, int lanstatus, int netstatus, int errcode) {
        System.out.println("jnionKvmTestNetwork, lanstatus=" + lanstatus + ", netstatus=" + netstatus);

        mMainHandler.removeMessages(MSG_WHAT_TEST_NET_WORK);
        // Four values don't fit into arg1, arg2 and obj, so they are bundled in a NetWorkResult,
        // with the serial stored as its index.
        NetWorkResult result = new NetWorkResult();
        result.setIndex(serial);
        result.setLanstatus(lanstatus);
        result.setNetstatus(netstatus);
        result.setErrorcode(errcode);
        Message.obtain(mMainHandler, MSG_WHAT_TEST_NET_WORK, result).sendToTarget();
    }

    private void jniCallbackKvmScanWifi(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmScanWifi, result=" + retcode);

        mMainHandler.removeMessages(MSG_WHAT_SCAN_WIFI);
        Message.obtain(mMainHandler, MSG_WHAT_SCAN_WIFI, retcode, errcode, serial).sendToTarget();
    }

    private void jniCallbackKvmSetWifi(String serial, int retcode, int errcode) {
        System.out.println("jnionKvmSetWifi, result=" + retcode + "errorCode >>>" + errcode);

        mMainHandler.removeMessages(MSG_WHAT_SET_WIFI);
        Message.obtain(mMainHandler, MSG_WHAT_SET_WIFI, retcode, errcode, serial).sendToTarget();
    }

    private void onDiscovery(Integer count) {
        // The array comes from a fresh native read when the message is dispatched, not from the
        // callback itself.
        Stick[] array = getAllStick();
        if (stickDiscoverListener != null) {
            stickDiscoverListener.onStickDiscover(array, count);
        }
    }

    /**
     * 发现设备监听器
     */
    public interface OnStickDiscoverListener {
        public void onStickDiscover(Stick[] sticks, int count);
    }

    /**
     * A single listener slot; calling the setter again replaces the previous listener, and null
     * stops delivery.
     */
    private OnStickDiscoverListener stickDiscoverListener;

    /**
     * 设置设备发现监听器
     */
    public void setOnStickDiscoverListener(OnStickDiscoverListener stickDiscoverListener) {
        this.stickDiscoverListener = stickDiscoverListener;
    }

    private void onSetIP(String serial, int retcode, int errcode) {
        if (setIpListener != null) {
            setIpListener.onSetIp(serial, retcode, errcode);
        }
    }

    /**
     * 设置IP监听器
     */
    public interface OnSetIpListener {
        public void onSetIp(String serial, int retcode, int errcode);
    }

    private OnSetIpListener setIpListener;

    /**
     * 设置设置Stick IP的监听器
     */
    public void setOnSetIpListener(OnSetIpListener setIpListener) {
        this.setIpListener = setIpListener;
    }

    private void onReset(String serial, int retcode, int errcode) {

    }

    private void onGetState(String serial, int retcode, int errcode) {
        if (getStatusListener != null) {
            getStatusListener.onGetStatus(serial, retcode, errcode);
        }
    }

    public interface OnGetStatusListener {
        public void onGetStatus(String serial, int retcode, int errcode);
    }

    private OnGetStatusListener getStatusListener;

    public void setOnGetStatusListener(OnGetStatusListener getStatusListener) {
        this.getStatusListener = getStatusListener;
    }

    private void onVerifyPwd(String serial, int retcode, int errcode) {

    }

    private void onChangePwd(String serial, int retcode, int errcode) {

    }

    private void onTestNetwork(String serial,
                               int lanstatus,
                               int netstatus,
                               int errcode) {

    }

    public interface onScanWifiListener {
        public void onScanWifi(String serial, int retcode, int errcode);
    }

    private onScanWifiListener scanWifiListener;

    /**
     * 设置扫描Wi-Fi监听器
     *
     * @param scanWifiListener 扫描Wi-Fi监听器
     */
    public void setOnScanWifiListener(onScanWifiListener scanWifiListener) {
        this.scanWifiListener = scanWifiListener;
    }


    public interface onSetWifiListener {
        public void onSetWifi(String serial, int retcode, int errcode);
    }

    private onSetWifiListener setWifiListener;

    /**
     * 连接Wi-Fi监听器
     *
     * @param setWifiListener 连接Wi-Fi监听器
     */
    public void setOnSetWifiListener(onSetWifiListener setWifiListener) {
        this.setWifiListener = setWifiListener;
    }

    /**
     * Wi-Fi scan and set results reach a listener only if one is registered by the time the
     * message is dispatched; otherwise they are dropped.
     */
    private void onScanWifi(String serial, int retcode, int errcode) {
        if (scanWifiListener != null) {
            scanWifiListener.onScanWifi(serial, retcode, errcode);
        }
    }

    private void onSetWifi(String serial, int retcode, int errcode) {
        if (setWifiListener != null) {
            setWifiListener.onSetWifi(serial, retcode, errcode);
        }
    }

    // 消息转分发处理
    class MsgHandler extends Handler {

        MsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_DISCOVERY:
                    onDiscovery((Integer) msg.obj);
                    break;

                case MSG_WHAT_SET_IP:
                    // 设置IP信息
                    onSetIP((String) msg.obj, msg.arg1, msg.arg2);
                    break;

                case MSG_WHAT_SCAN_WIFI:
                    // 扫描Wi-Fi信息
                    onScanWifi((String) msg.obj, msg.arg1, msg.arg2);

                    break;
                case MSG_WHAT_SET_WIFI:
                    // 设置Wi-Fi信息
                    onSetWifi((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_WHAT_TEST_NET_WORK:
                    NetWorkResult result = (NetWorkResult) msg.obj;
                    onTestNetwork(result.getIndex(), result.getLanstatus(), result.getNetstatus(),
                            result.getErrorcode());
                    break;
                case MSG_WHAT_RESET:
                    onReset((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_WHAT_CHANGE_PWD:
                    onChangePwd((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_WHAT_VERIFY_PWD:
                    onVerifyPwd((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_WHAT_GET_STATUS:
                    onGetState((String) msg.obj, msg.arg1, msg.arg2);
                    break;
            }
        }
    }
}
