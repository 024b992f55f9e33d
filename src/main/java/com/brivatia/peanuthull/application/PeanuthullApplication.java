/*
 * Application subclass that sets up the HTTP client, the SDKs and the skin library on creation,
 * then acts as a shared hub that the rest of the app reaches through the static getApplication().
 * Callers register activities with addActivity, and the last entry is treated as the top activity,
 * which push routing and isMainWebActivity consult. Push clicks flow from the callback in initPush
 * through handleJumpPage to handlePageReceiver. That method hands a PushParams to the registered
 * JumpPageListener, starts MainWebActivity, or stores the params with PushDeviceUtils for later.
 * The static mAPI host, read from a system property, is substituted into request URLs by
 * replaceApi, which the Volley queue also uses as its URL rewriter.
 */
package com.brivatia.peanuthull.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.mob.MobSDK;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.listeners.JumpPageListener;
import com.brivatia.peanuthull.listeners.JumpUrlListener;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.brivatia.peanuthull.ui.MainWebActivity;
import com.brivatia.peanuthull.utils.ContextHolder;
import com.brivatia.peanuthull.utils.JSONUtils;
import com.brivatia.peanuthull.utils.LogManager;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.TruckMessageUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;
import com.brivatia.upush.UPushCallBack;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.yolanda.nohttp.NoHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import skin.support.SkinCompatManager;
import skin.support.app.SkinAppCompatViewInflater;

public class PeanuthullApplication extends Application {

    private static final String TAG = PeanuthullApplication.class.getSimpleName();

    private static final String MESSAGE_ACTION = "message";
    private static final String MESSAGE_NATIVE = "native";
    private static final String TYPE = "type";
    private static final String URL = "url";
    /**
     * Host override for server addresses; null or empty keeps the default host. replaceApi
     * rewrites it in place with UIUtils.formatApi on every call, and exit() clears it.
     */
    private static String mAPI;
    /**
     * Insertion order defines the stack: the last element is what getTopActivity returns and what
     * push routing treats as on top.
     */
    private List<Activity> activityList = new ArrayList<>();
    /**
     * Assigned in onCreate, so getApplication() returns null before that point.
     */
    private static PeanuthullApplication application = null;
    /**
     * Reset to false by handlePageReceiver at the start of each push-driven navigation.
     */
    public static boolean isSavePage = false;
    public static boolean isLoginSuccess = false;
    private JumpPageListener jumpPageListener;
    private LogManager mLogManager;
    private int uiNightMode;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes in them can be loaded by
        // the setup that follows.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any setup runs, because initSensorAnalytics reads the instance through
        // getApplication() and would otherwise get null.
        application = this;
        // 初始化Context
        ContextHolder.initContext(this);
        // 服务器地址设置,如 127.0.0.1:8443,未设置时使用默认地址
        setApi(System.getProperty("peanuthull.api"));
        //准备初始化
        prepareInit();
    }

    private void prepareInit() {
        // 初始化网络请求
        initNoHttp();
        // 初始化sdk
        initSDK();
        // 初始化换肤库
        initSkin();
    }

    private void initNoHttp() {
        // NoHttp最基本的初始化
        NoHttp.initialize(this);
        // 设置全局连接超时时间，单位毫秒。
        NoHttp.setDefaultConnectTimeout(30 * 1000);
        // 设置全局服务器响应超时时间，单位毫秒。
        NoHttp.setDefaultReadTimeout(30 * 1000);
        //是否开启debug模式
        NoHttpRequestUtils.setDebug(false);
    }

    private void initSkin() {
        //支持代码里setContentView
        SkinCompatManager.withoutActivity(this)
                .addInflater(new SkinAppCompatViewInflater())
                .loadSkin();
    }

    public void initSDK() {
        // Stored privacy-policy consent flag, false by default, so on a first launch push,
        // analytics, MobSDK and the WebView data suffix stay uninitialized; TruckMessageUtils is
        // set up in both cases and receives the flag.
        boolean isInit = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, this);
        TruckMessageUtils.initTruckMessage(this, isInit);
        if (isInit) {
            initPush();
            initSensorAnalytics();
            //初始化mobSDK
            MobSDK.init(this);
            //隐私政策
            MobSDK.submitPolicyGrantResult(true, null);
            WebViewUtils.setDataSuffix(this);
        }
    }


    private void initSensorAnalytics() {
        //初始化sensors sdk
        SensorDataAnalytics.initAnalytics(getApplication());
    }

    public void initPush() {
        // Notification clicks go to handleJumpPage, and each device token from a successful
        // registration is forwarded to the server through PushDeviceUtils; a registration failure
        // is ignored.
        PushDeviceUtils.initUmengService(this, new UPushCallBack() {

            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage, UmengNotificationClickHandler handler) {
                handleJumpPage(uMessage);
            }

            @Override
            public void onSuccess(String deviceToken) {
                PushDeviceUtils.sendMessageToService(deviceToken);
            }

            @Override
            public void onFailure(String result, String description) {

            }
        });
    }

    /**
     * Reads url and type from the message's custom JSON text. A missing type defaults to offline,
     * and nothing happens unless url is non-empty. The contains check is a plain substring test,
     * so it only skips payloads without the text url anywhere. Example: custom {"url":"/a"} yields
     * action offline and jump page /a.
     */
    public void handleJumpPage(UMessage uMessage) {
        if (uMessage != null) {
            String custom = uMessage.custom;
            if (custom.contains(URL)) {
                Log.i(TAG, "custom>>>" + custom + "extra>>>" + uMessage.extra);
                String url = JSONUtils.parseJsonString(custom, URL);
                String type = JSONUtils.parseJsonString(custom, TYPE);
                if (TextUtils.isEmpty(type)) {
                    type = "offline";
                }
                PushParams pushParams = new PushParams();
                pushParams.setJumpPage(url);
                pushParams.setAction(type);
                if (!TextUtils.isEmpty(url)) {
                    handlePageReceiver(pushParams);
                }
            }
        }
    }

    /**
     * If the app is in the background, it is first brought forward with launchApp. When
     * MainWebActivity is on top, the listener handles the params in place. When another tracked
     * activity is on top, a new MainWebActivity is started. With no tracked activity, the params
     * are stored through PushDeviceUtils.
     */
    private void handlePageReceiver(PushParams pushParams) {
        isSavePage = false;
        if (!UIUtils.isAppOnForeground(getApplication())) {
            PushDeviceUtils.launchApp(getTopActivity(),this);
        }

        if (getApplication().isMainWebActivity()) {
            handlePage(pushParams);
        } else {
            if (getTopActivity() != null) {
                jumpWebMainActivity(pushParams);
            } else {
                PushDeviceUtils.setPushParams(getContext(), pushParams);
            }
        }
    }

    /**
     * 处理跳转消息并保存来源参数
     */
    public void handleLinkMessage(String action, HashMap<String, String> extra) {
        // Stores a target through PushDeviceUtils instead of navigating. /main needs both the type
        // and message entries of extra to be non-empty, /qrcode and /discovery map to fixed native
        // pages, and any other action stores nothing. When extra is non-null it is saved as JSON
        // under source, even for an unrecognized action.
        if (!TextUtils.isEmpty(action)) {
            PushParams pushParams = new PushParams();
            if ("/main".equals(action) && extra != null) {
                String type = extra.get(TYPE);
                String url = extra.get(MESSAGE_ACTION);
                LogUtils.i(TAG, "url>>>> " + url + "  action>>>" + type);
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(url)) {
                    pushParams.setAction(type);
                    pushParams.setJumpPage(url);
                    PushDeviceUtils.setPushParams(getContext(), pushParams);
                }
            } else if ("/qrcode".equals(action)) {
                pushParams.setAction(MESSAGE_NATIVE);
                pushParams.setJumpPage("phmgr://qrcode");
                PushDeviceUtils.setPushParams(getContext(), pushParams);
            } else if ("/discovery".equals(action)) {
                pushParams.setAction(MESSAGE_NATIVE);
                pushParams.setJumpPage("phmgr://discovery");
                PushDeviceUtils.setPushParams(getContext(), pushParams);
            }
            if (extra != null) {
                SPUtils.putString("source", JSONUtils.generationMapToJSON(extra), this);
            }
        }
    }

    /**
     * NEW_TASK is needed because startActivity runs on the Application context rather than an
     * activity. URL_INIT comes from WebPackageUtils.getSDFileUrl, and JUMP_ACTION and JUMP_PAGE
     * carry the push target.
     */
    private void jumpWebMainActivity(PushParams pushParams) {
        Intent intent = new Intent(getApplication(), MainWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("URL_INIT", WebPackageUtils.getSDFileUrl(getApplication()));
        intent.putExtra("JUMP_ACTION", pushParams.getAction());
        intent.putExtra("JUMP_PAGE", pushParams.getJumpPage());
        startActivity(intent);
    }

    /**
     * Drops the params when no listener is registered.
     */
    public void handlePage(PushParams params) {
        if (jumpPageListener != null) {
            jumpPageListener.jumpPage(params);
        }
    }

    public void setOnJumpPageListener(JumpPageListener jumpPageListener) {
        this.jumpPageListener = jumpPageListener;
    }

    /**
     * 友盟事件统计
     */
    public static void sendEvent(String pageName, Context context) {
        MobclickAgent.onEvent(context, pageName);
    }

    /**
     * 友盟设置别名
     */
    public static void setUmengAlias(String alias, Context context) {
        Log.i(TAG, "set umeng alias userid: " + alias);
        // The alias type here must match the one in removeUmengAlias so that deletion targets the
        // same alias; the result is only logged.
        PushAgent.getInstance(context).addAlias(alias, "oray_userid", (isSuccess, message) -> LogUtils.i(TAG, "userid" + alias + "success" + isSuccess + "s" + message));
    }

    /**
     * 删除别名
     */
    public static void removeUmengAlias(String userid, Context context) {
        PushAgent.getInstance(context).deleteAlias(userid, "oray_userid", (isSuccess, message) -> LogUtils.i(TAG, "delete userid" + userid + "success" + isSuccess + "s" + message));
    }

    public boolean isMainWebActivity() {
        Activity activity = getTopActivity();
        // Compares the exact class, so a subclass of MainWebActivity on top does not count.
        return activity != null && activity.getClass().equals(MainWebActivity.class);
    }

    public void addActivity(Activity activity) {
        if (activityList == null) {
            activityList = new ArrayList<>();
        }
        activityList.add(activity);
    }

    /**
     * Finishes and unregisters only the first (earliest added) matching instance. The break right
     * after clearActivity also stops the loop from continuing over a list it has just modified.
     */
    public void removeActivity(Class<? extends BaseActivity> aClass) {
        if (activityList != null && activityList.size() > 0) {
            for (Activity activity : activityList) {
                if (activity.getClass().equals(aClass)) {
                    clearActivity(activity);
                    break;
                }
            }
        }
    }

    /**
     * 移除除了指定类以外的activity
     */
    public void removeAllExclusive(Class<? extends BaseActivity> aClass) {
        // Closes every tracked activity except instances of the given class. The victims are first
        // collected into a separate list, because clearActivity removes from activityList and
        // removing during the loop over it would throw ConcurrentModificationException. Null
        // entries are never added to that list, so they stay, and any exception is only logged.
        if (activityList != null && activityList.size() > 0) {
            try {
                List<Activity> others = new ArrayList<>();
                for (Activity activity : activityList) {
                    if (activity != null && !activity.getClass().equals(aClass)) {
                        others.add(activity);
                    }
                }
                if (others.size() > 0) {
                    for (Activity activity : others) {
                        if (activity != null) {
                            LogUtils.i(TAG, "removeExclusive Activity>>>>" + String.valueOf(activity.getClass()));
                        }
                        clearActivity(activity);
                    }
                }
            } catch (Exception e) {
                LogUtils.i(TAG, "removeExclusive exception >>>" + e.getMessage());
            }
        }
    }

    /**
     * Unregisters before finishing, so getTopActivity stops returning this activity as soon as it
     * starts finishing.
     */
    public void clearActivity(Activity activity) {
        removeActivity(activity);
        if (activity != null) {
            activity.finish();
        }
    }

    public void removeActivity(Activity activity) {
        if (activityList != null) {
            activityList.remove(activity);
        }
    }

    public Activity getTopActivity() {
        if (activityList != null && activityList.size() > 0) {
            // Most recently added activity that is still registered; this depends on callers
            // keeping addActivity and removeActivity in step with the lifecycle.
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }

    public int getStackCount() {
        return activityList != null ? activityList.size() : 0;
    }

    public static PeanuthullApplication getApplication() {
        return application;
    }

    /**
     * 注册神策通用属性
     */
    public static void sendRegisterCommonProperty(String userid) {
        SensorDataAnalytics.sendRegisterCommonProperty(userid);
    }

    /**
     * 外部跳转实际服务器
     */
    public static void setApi(String api) {
        mAPI = api;
    }

    public static String replaceApi(String platformAddress) {
        mAPI = UIUtils.formatApi(mAPI);
        if (!TextUtils.isEmpty(mAPI) && !mAPI.equals("hsk-api-v2.example")) {
            return platformAddress.replace("hsk-api-v2.example", mAPI);
        }
        return platformAddress;
    }

    /**
     * 获取LogManager的实例
     *
     * @return mLogManager
     */
    public LogManager getLogManager() {
        // Created and its log thread started on the first call only; later calls reuse the same
        // running instance.
        if (mLogManager == null) {
            mLogManager = new LogManager();
            mLogManager.startLogThread();
        }
        return mLogManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // uiNightMode starts at 0, which equals UI_MODE_NIGHT_UNDEFINED, so the first real day or
        // night value always gets past the check below.
        int currentMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // 相同模式下不做处理
        if (currentMode == uiNightMode) {
            return;
        }
        uiNightMode = currentMode;
        // The new mode is recorded before this preference check, so a later change back to the
        // same mode is ignored even if following the system was off this time. The preference
        // defaults to true.
        boolean isFollowSystem = SPUtils.getBoolean("follow_system_theme", true, this);
        if (!isFollowSystem) {
            return;
        }
        // 切换为日间模式
        if (uiNightMode == Configuration.UI_MODE_NIGHT_NO) {
            SkinCompatManager.getInstance().restoreDefaultTheme();
        }
        //切换为夜间模式
        else if (uiNightMode == Configuration.UI_MODE_NIGHT_YES) {
            SkinCompatManager.getInstance().loadSkin("dark", 1);
        }
    }

    /**
     * 退出登录
     */
    public void exit() {
        // Clears the host override, the pending push params and the saved page address. It then
        // finishes each tracked activity and ends the process with System.exit(0), so code after a
        // call to exit() does not run.
        mAPI = null;
        PushDeviceUtils.removePushParams(this);
        // 退出登录去掉保存的页面地址
        SPUtils.remove("close_page_url", this);
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }

    public Context getContext() {
        return this;
    }

    /**
     * 旧版页面的状态:登录后各页面需重新载入
     */
    public static boolean isLoadingWebView = false;
    public static boolean isLoadingMainWeb = false;
    public static boolean isLoadingOtherWeb = false;
    public static boolean isBackLoading = false;
    private JumpUrlListener jumpUrlListener;
    private RequestQueue requestQueue;

    /**
     * 旧版页面的调用名,同 setUmengAlias
     */
    public static void setAlias(String alias, Context context) {
        setUmengAlias(alias, context);
    }

    public void setOnJumpUrlListener(JumpUrlListener jumpUrlListener) {
        this.jumpUrlListener = jumpUrlListener;
    }

    /**
     * 旧版页面的 Volley 请求队列:地址同样经 replaceApi 改写,证书同 NoHttp 的请求
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The method reference is Volley's URL rewriter, so each request URL passes through
            // replaceApi before connecting. The socket factory comes from the same default
            // SSLContext that SSLContextUtil provides. The queue is built on the first call and
            // reused afterwards.
            requestQueue = Volley.newRequestQueue(this, new HurlStack(PeanuthullApplication::replaceApi,
                    SSLContextUtil.getDefaultSSLContext().getSocketFactory()));
        }
        return requestQueue;
    }
}
