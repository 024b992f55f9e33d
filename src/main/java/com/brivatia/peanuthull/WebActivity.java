/*
 * Hosts the app's main web page in a scrolling WebView and lets that page drive native features
 * through JavaScript prompt() calls. onCreate registers a push broadcast receiver, builds the
 * views and popups, wires the WebView clients and payment listeners, loads the URL_INIT address
 * and then checks permissions. Prompts from the page's own origin are decoded in onJsPrompt and
 * mostly posted to mHandler, which runs login, logout, payment, download, navigation and dialog
 * actions on the main thread. A stored auth token is attached as a header, a cookie and a
 * localStorage entry, but only for pages sharing the origin of the first URL. Payment runs as a
 * chain: the page's order info, a method popup, server requests, then the WeChat or Alipay SDK,
 * whose results come back through mHandler or WXPayEntryActivity.
 */
package com.brivatia.peanuthull;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.igexin.sdk.PushManager;
import com.brivatia.peanuthull.alipay.PayResult;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.dialog.ExitDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.utils.DownloadHelper;
import com.brivatia.peanuthull.utils.MD5;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.UserAgentStringRequest;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.view.SwipeRefreshLayoutZ;
import com.brivatia.peanuthull.view.WebView4Scroll;
import com.brivatia.peanuthull.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so pull-to-refresh calls onRefresh, and OnClickListener for the
 * feedback popup's buttons, which initView points at this activity.
 */
public class WebActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private final static String TAG = WebActivity.class.getSimpleName();
    /**
     * Tags the Alipay result message posted from the worker thread in aliPay; mHandler matches it
     * with the literal case 1, so the two must stay equal.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int REQUEST_PERMISSION = 0;


    /**
     * msg.what codes for mHandler. Each must be unique because handleMessage picks the action from
     * msg.what alone; ON_JS_TO_GET_PAYINFO uses 2 because 1 is already SDK_PAY_FLAG.
     */
    private static final int GET_JS_INFO_ERROR = 3;
    private static final int ON_JS_LOGOUT = 4;
    private static final int ON_JS_SESSTIMEOUT = 5;
    private static final int ON_JS_OPEN_WX = 6;
    private static final int ON_JS_TO_GET_UPDATE_INFO = 7;
    private static final int ON_JS_TOAST = 8;
    private static final int ON_JS_LOGIN = 9;
    private static final int ON_JS_TO_GET_PAYINFO = 2;
    private static final int CALL_TEL = 10;
    private static final int OPEN_URL = 11;
    private static final int SCAN_QRCODE = 12;
    private static final int CLOSE_PAGE = 13;
    private static final int FEED_BACK = 14;
    private static final int COPY = 15;
    private static final int ADD_DEVICE = 16;
    private static final int ON_JS_LOAD_URL = 17;

    /**
     * Argument of the setRefresh prompt that turns pull-to-refresh on; any other non-empty
     * argument turns it off.
     */
    private static final String SWIPE_ENABLE = "1";

    /**
     * Preference key removed when the page sends the logout prompt, together with clearing all
     * WebView cookies.
     */
    public static final String SP_COOKIE = "com.brivatia.webview.cookie";


    /**
     * Order number and payment id from the page's orderinfo or params prompt; they are only
     * assigned when both are non-empty, and they feed the later WeChat and Alipay requests.
     */
    private String payid;
    private String sn;
    private SwipeRefreshLayoutZ swipeRefreshLayout;
    private WebView4Scroll webView;
    private PopupWindow feedBack_view;
    private Button btn_reload;
    private CookieManager cookieManager;
    private ExitDialog exitDialog;
    private LinearLayout ll_loading_web;
    private TextView tv_loading;
    private AnimationDrawable animationDrawable;
    /**
     * Loading captions; showLoading picks one at random on each page start.
     */
    private String[] loadingText = new String[]{"正在加载中...", "一言不合就加载...", "等就等，谁怕谁...", "嘿哧嘿哧..."};
    private View view;
    private PopupWindow ll_pop_pay;
    private RelativeLayout rl_weixin_pay;
    private RelativeLayout rl_ali_pay;
    private LinearLayout close_view;
    private IWXAPI api;
    /**
     * Back-key target set by the setreturnurl prompt and cleared in onPageStarted, so a page must
     * set it again after every navigation; onKeyDown treats the words close, closePage and login
     * as commands and anything else as a URL.
     */
    private String back_url;

    public static final String LOGIN = "LOGIN";//登录标记
    public static final String LOGOUT = "LOGOUT";//登出标记
    /**
     * Alipay return address from the get-config response; toGetSign sends it as return_url and
     * mHandler loads it after a successful payment.
     */
    private String returnurl;
    private PushShowUrlReceiver receiver;
    /**
     * Preference key for the page that closePage returns to; the scanQrcode prompt stores the
     * current page URL under it.
     */
    public final static String CLOSE_PAGE_URL = "close_page_url";
    /**
     * First page address from the URL_INIT extra, assigned in setListener; isOwnOrigin compares
     * every other URL against it.
     */
    private String url;
    private LinearLayout ll_load_error;
    public static final String APP_CACHE_DIRNAME = "app_cache";
    /**
     * Shared by both payment flows; created in initView and recreated on demand if it is ever
     * null.
     */
    private LoadingDialog loadingDialog;

    /**
     * Cleared by onReceivedError and set back by onPageFinished, letting the finish callback tell
     * a failed load from a good one.
     */
    private boolean webViewSuccess = true;
    /**
     * Content view of the payment method popup, also passed as the anchor when that popup is
     * shown.
     */
    private View popView;

    /**
     * Created without a Looper argument during activity construction, so messages run on the main
     * thread; the prompt callbacks and the Alipay worker thread post here so the work happens
     * after the posting callback returns.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case 1:
                    // Alipay result string from aliPay's worker thread; PayResult pulls out the
                    // status code, and only the success branch moves the page to returnurl.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(WebActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        PeanuthullApplication.sendEvent("alipay_success", WebActivity.this);
                        // returnurl stays null if get-config never answered with code 100 in this
                        // activity, in which case the current page is left as it is.
                        if (returnurl != null) {
                            loadUrl(webView, returnurl);
                        }
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(WebActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            PeanuthullApplication.sendEvent("alipay_fail", WebActivity.this);
                            Toast.makeText(WebActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case ON_JS_TO_GET_PAYINFO:
                    // sn and payid were stored by onJsPrompt before this message was sent; the
                    // popup only lets the user choose the payment method.
                    ll_pop_pay.showAtLocation(popView, Gravity.CENTER, 0, 0);
                    break;
                case GET_JS_INFO_ERROR:
                    Toast.makeText(WebActivity.this, "获取JS信息出错", Toast.LENGTH_SHORT).show();
                    break;
                case ON_JS_LOGOUT:
                    // Drops the stored token, marks the logout for the login screen, wipes the
                    // page's whole localStorage and opens LoginActivity; cookies were already
                    // cleared in onJsPrompt before this message was posted.
                    SPUtils.remove("auth_token", WebActivity.this);
                    SPUtils.putBoolean(LOGOUT, true, WebActivity.this.getApplication());
                    clearLocalStorageToken(webView);
                    intent = new Intent(WebActivity.this, LoginActivity.class);
                    intent.putExtra(LOGIN, true);
                    startActivity(intent);
                    break;
                case ON_JS_LOGIN:
                    // Reached from the login prompt with an account value, or from the back key
                    // through sendEmptyMessage; msg.obj is then null and no account extra is
                    // added.
                    SPUtils.remove("auth_token", WebActivity.this);
                    intent = new Intent(WebActivity.this, LoginActivity.class);
                    intent.putExtra(LOGIN, true);
                    String account = (String) msg.obj;
                    if (!TextUtils.isEmpty(account)) {
                        intent.putExtra("com.brivatia.login.inetnt_logout", account);
                    }
                    startActivity(intent);
                    break;
                case ON_JS_SESSTIMEOUT:
                    // Decoded prompt value, handed to LoginActivity unchanged when non-empty.
                    String params = (String) msg.obj;
                    Log.i("Peanuthull", "ON_JS_SESSTIMEOUT:" + params);
                    intent = new Intent(WebActivity.this, LoginActivity.class);
                    intent.putExtra(LOGIN, true);
                    if (!TextUtils.isEmpty(params)) {
                        intent.putExtra("com.brivatia.login.intent_login_params", params);
                    }
                    startActivity(intent);
                    break;
                case ON_JS_OPEN_WX:
                    // Uses the api created and registered in initView.
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(WebActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                    } else {
                        PeanuthullApplication.sendEvent("open_weixin", WebActivity.this);
                        api.openWXApp();
                    }
                    break;
                case ON_JS_TO_GET_UPDATE_INFO:
                    try {
                        PeanuthullApplication.sendEvent("download_new_version", WebActivity.this);
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> jsInfo = (HashMap<String, String>) msg.obj;

                        String url = URLDecoder.decode(jsInfo.get("downloadurl"), "utf-8");
                        DownloadHelper downloadHelper = new DownloadHelper(WebActivity.this, url);
                        downloadHelper.start();
                        Toast.makeText(WebActivity.this, "正在下载...", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(WebActivity.this, "获取下载信息失败,可能未被授予存储权限", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case ON_JS_TOAST:
                    String jsMessage = (String) msg.obj;
                    showToast(jsMessage);
                    break;
                case CALL_TEL:
                    PeanuthullApplication.sendEvent("call_tel", WebActivity.this);
                    String tel = (String) msg.obj;
                    // Empty numbers are ignored; this value reaches here without URL decoding,
                    // unlike most other prompt arguments.
                    if (!TextUtils.isEmpty(tel))
                        UIUtils.callPhone(tel, WebActivity.this);
                    break;
                case OPEN_URL:
                    // Opens the address in OtherWebActivity instead of this WebView, so this page
                    // and its history stay in place behind it.
                    Intent openUrlIntent = new Intent();
                    openUrlIntent.putExtra(OtherWebActivity.LOAD_URL, (String) msg.obj);
                    openUrlIntent.setClass(WebActivity.this, OtherWebActivity.class);
                    startActivity(openUrlIntent);
                    break;
                case SCAN_QRCODE:
                    PeanuthullApplication.sendEvent("scan_qrode", WebActivity.this);
                    Intent scanIntent = new Intent(WebActivity.this, ScanActivity.class);
                    // The CLOSE_PAGE_URL saved by the scanQrcode prompt lets a later closePage
                    // return to the page that started the scan.
                    scanIntent.putExtra(ScanActivity.SCAN_BIND_DEVICE, true);
                    startActivity(scanIntent);
                    break;
                case CLOSE_PAGE:
                    // Falls back to the built-in home address both when nothing is stored and when
                    // the stored value is empty.
                    String close_page_url = SPUtils.getString(CLOSE_PAGE_URL, "https://home.example/", WebActivity.this);
                    Log.i("Peanuthull", "close_pageL,," + close_page_url);
                    if (TextUtils.isEmpty(close_page_url)) {
                        close_page_url = "https://home.example/";
                    }
                    loadUrl(webView, close_page_url);
                    break;
                case FEED_BACK:
                    PeanuthullApplication.sendEvent("feed_back", WebActivity.this);
                    // The popup is built in initView, so the null check only matters before that
                    // has run.
                    if (feedBack_view != null)
                        feedBack_view.showAtLocation(view, Gravity.CENTER, 0, 0);
                    break;
                case COPY:
                    PeanuthullApplication.sendEvent("copy", WebActivity.this);
                    String copy = (String) msg.obj;
                    if (!TextUtils.isEmpty(copy)) {
                        UIUtils.CopyClip(copy, WebActivity.this);
                    }
                    break;
                case ADD_DEVICE:
                    PeanuthullApplication.sendEvent("add_device", WebActivity.this);
                    startActivity(new Intent(WebActivity.this, AddDeviceActivity.class));
                    break;
                case ON_JS_LOAD_URL:
                    // Loads in this WebView through loadUrl, so the auth header is added only for
                    // own-origin addresses and an empty value is ignored there.
                    String open_url = (String) msg.obj;
                    loadUrl(webView, open_url);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Single entry point for page loads. It returns at once for a null view or empty URL, such as
     * a push broadcast arriving before initView. With a stored token and a URL on the first page's
     * origin, the token goes out in a PHMGRAUTH header; any other URL is loaded without headers,
     * so this path never sends the token elsewhere.
     */
    private void loadUrl(WebView webView, String url) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        String authToken = SPUtils.getString("auth_token", "", WebActivity.this);
        // Logs only whether the token is present, never its value.
        Log.e(TAG, "UserAgent:: AUTH_TOKEN________: " + (TextUtils.isEmpty(authToken) ? "empty" : "set"));
        if (!TextUtils.isEmpty(authToken) && isOwnOrigin(url)) {
            Map<String, String> header = new HashMap<>();
            header.put("PHMGRAUTH", authToken);
            webView.loadUrl(url, header);
        } else
            webView.loadUrl(url);
    }

    /**
     * 与本页打开时的地址(URL_INIT)同源:协议、主机、端口都相同。登录信息与网页接口只给这一来源的页面
     */
    private boolean isOwnOrigin(String pageUrl) {
        // The reference is the url field, assigned from URL_INIT in setListener just before the
        // first load.
        return UIUtils.isSameOrigin(url, pageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered first so pushes are caught early, which loadUrl tolerates
        // while the WebView is still null; initView must precede setListener, which attaches
        // listeners to the views it creates and loads the first page; permissions come last
        // because push start-up and the web package check wait on them.
        super.onCreate(savedInstanceState);
        registerReceiver();
        initView();
        setListener();
        checkPermission();
    }

    @Override
    public void onClick(View v) {
        // Handles only the three feedback popup buttons wired in initView; copy and email both
        // take their text from getLogManager().getLogData().
        switch (v.getId()) {
            case R.id.close_pop:
                if (feedBack_view != null && feedBack_view.isShowing()) {
                    feedBack_view.dismiss();
                }
                break;
            case R.id.rl_copy:
                UIUtils.CopyClip(getLogManager().getLogData(), WebActivity.this);
                break;
            case R.id.rl_email:
                UIUtils.SendEmail(getLogManager().getLogData(), WebActivity.this);
                break;
        }
    }

    /////   推送广播
    public class PushShowUrlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loads the pushed address under the same own-origin token rule as any other load,
            // then brings this task to the front when the app is in the background so the page is
            // seen.
            String url = intent.getStringExtra("URL_INIT");
            loadUrl(webView, url);

            if (!UIUtils.isAppOnForeground(WebActivity.this)) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null)
                    am.moveTaskToFront(getTaskId(), 0);
            }
        }
    }

    /**
     * Paired with unregisterReceiver in onDestroy, which is why the instance is kept in the
     * receiver field.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_PUSH_INFO);
        receiver = new PushShowUrlReceiver();
        // 签名级权限:只收本应用(StaticReceiver)发出的推送广播,其他应用发来的不收
        registerReceiver(receiver, intentFilter, "com.brivatia.peanuthull.permission.PUSH_INFO", null);
    }

    /**
     * Called in both permission outcomes, so push starts even when permissions are denied.
     */
    private void initPush() {
        try {
            PushManager.getInstance().initialize(this, null);
        } catch (Exception e) {
            // 避免推送初始化失败导致程序崩溃
            e.printStackTrace();
        }
    }

    private void checkPermission() {
        PackageManager pkgManager = getPackageManager();
        boolean sdCardWritePermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean phoneStatePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // && binds tighter than ||, so permissions are requested when storage writing is missing
        // on Android M or later, or when phone state is missing on any version; otherwise push and
        // the web package check start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sdCardWritePermission || !phoneStatePermission) {
            requestPermission();
        } else {
            initPush();
            checkH5();
        }
    }

    private void requestPermission() {
        // The order matters: onRequestPermissionsResult reads grantResults[0] as storage and
        // grantResults[1] as phone state.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
    }

    /**
     * Builds every view and popup used later; it must run before setListener and before any
     * handler message touches these fields.
     */
    private void initView() {
        setContentView(R.layout.activity_web);
        api = WXAPIFactory.createWXAPI(this, null);
        // Registers with the WeChat SDK so openWXApp and sendReq in the handler and pay flow can
        // reach WeChat.
        api.registerApp("YOUR_WX_APP_ID");
        ll_load_error = findViewById(R.id.ll_load_error);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff0042"), Color.parseColor("#00b1ff"), Color.parseColor("#ffb600"));
        // The pull-to-refresh spinner stops 92 dp down, converted to pixels by UIUtils.dp2px.
        swipeRefreshLayout.setProgressViewEndTarget(false, UIUtils.dp2px(92, this));
        webView = findViewById(R.id.webview);
        UIUtils.initWebViewSetting(webView, this);
        btn_reload = findViewById(R.id.btn_reload);
        cookieManager = CookieManager.getInstance();
        // From Lollipop the WebView needs third-party cookies enabled explicitly; older versions
        // only use the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else
            cookieManager.setAcceptCookie(true);
        ImageView iv_loading_web = findViewById(R.id.iv_loading_web);
        ll_loading_web = findViewById(R.id.ll_loading_web);
        // Frame animation started in showLoading and stopped in hideLoading.
        animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_anim);
        iv_loading_web.setBackgroundDrawable(animationDrawable);

        exitDialog = new ExitDialog(this);
        exitDialog.setOnConfirmButtonClickListener(new ExitDialog.OnConfirmButtonClickListener() {
            @Override
            public void OnConfirmButtonClick() {
                // On confirm, all WebView cookies and the PHMGRAUTH preference are removed before
                // exit() is called.
                cookieManager.removeAllCookie();
                SPUtils.remove("PHMGRAUTH", WebActivity.this);
                exit();
            }
        });

        tv_loading = findViewById(R.id.tv_loading);
        popView = getLayoutInflater().inflate(R.layout
                .popwindow_pay_switch, null);
        rl_weixin_pay = popView.findViewById(R.id.rl_weixin_pay);
        rl_ali_pay = popView.findViewById(R.id.rl_ali_pay);
        close_view = popView.findViewById(R.id.close_view);

        view = LayoutInflater.from(this).inflate(R.layout.popwindow_feedback, null);
        view.findViewById(R.id.close_pop).setOnClickListener(this);
        view.findViewById(R.id.rl_email).setOnClickListener(this);
        view.findViewById(R.id.rl_copy).setOnClickListener(this);
        // Full-screen and focusable, so it takes input, including the back key, while it is shown.
        feedBack_view = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        feedBack_view.setFocusable(true);
        feedBack_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));

        ll_pop_pay = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_pop_pay.setFocusable(true);
        ll_pop_pay.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        loadingDialog = new LoadingDialog(this);

    }


    /**
     * Creates the api lazily if initView has not, then compares the WeChat API level reported by
     * the SDK against the fixed minimum.
     */
    public boolean isSupportWeiXinPay(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, null);
        }
        // 微信支付所需的最低微信 SDK 版本
        return api.getWXAppSupportAPI() >= 570425345;

    }


    /**
     * Attaches scroll, reload, payment and WebView callbacks, then reads the first URL and loads
     * it, so this must run after initView.
     */
    private void setListener() {
        webView.setOnScrollChangedCallback(new WebView4Scroll.OnScrollChangedCallback() {
            public void onScroll(int l, int t) {
                // Pull-to-refresh is only allowed while the page sits at the very top (t == 0), so
                // a downward swipe anywhere else scrolls the page instead.
                if (t == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever the WebView last had, through loadUrl so the own-origin header
                // rule still applies.
                loadUrl(webView, webView.getUrl());
            }
        });

        rl_weixin_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                             //微信支付
                if (isSupportWeiXinPay(WebActivity.this)) {
                    // Passes the sn from the last orderinfo or params prompt.
                    weXinPay(sn);
                } else {
                    Toast.makeText(WebActivity.this, "请先安装微信或当前微信版本不支持微信支付", Toast.LENGTH_SHORT).show();
                }
            }
        });
        close_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_pop_pay.isShowing()) {
                    ll_pop_pay.dismiss();
                }
            }
        });

        // Static listener on WXPayEntryActivity; the WeChat result code arrives there and
        // handleWxResult turns it into an event and a toast.
        WXPayEntryActivity.setOnPayResultListener(new WXPayEntryActivity.OnPayResultListener() {
            @Override
            public void OnPayResult(int result) {
                handleWxResult(result);

            }
        });
        rl_ali_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First step of the Alipay chain: POST to get-config, read datas.returnurl on code
                // 100, then toGetSign requests the signed order. Every failure path shows
                // get_payinfo_error and closes the loading dialog.
                dismissPayDialog();  //关闭弹出框
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(WebActivity.this);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }

                UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.POST,
                        "https://hsk-api-v2.example/pay.example/api/get-config", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            Log.i("Peanuthull", TAG + " ---PreAliPay :---  onResponse  : " + s);
                            JSONObject jsonObject = new JSONObject(s);
                            int code = jsonObject.getInt("code");
                            if (100 == code) {
                                JSONObject jsonDatas = jsonObject.getJSONObject("datas");
                                returnurl = jsonDatas.getString("returnurl");
                                toGetSign();

                            } else {
                                // 预支付信息错误
                                showToast(getString(R.string.get_payinfo_error));
                                dismissDialog();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.get_payinfo_error));
                            dismissDialog();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("Peanuthull", TAG + " ---PreAliPay :---  VolleyError  : " + volleyError.getMessage()
                                + " \n url :https://hsk-api-v2.example/pay.example/api/get-config");
                        showToast(getString(R.string.get_payinfo_error));
                        dismissDialog();
                    }
                }, WebActivity.this) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // The form is signed with key = MD5(account + time + salt): for account
                        // user1 and time string T the hashed text is user1, then T, then the salt
                        // constant, and account and time are sent alongside it.
                        String account = SPUtils.getString("com.brivatia.login.username", "", WebActivity.this);
                        String time = System.currentTimeMillis() + "";
                        String key = MD5.getMd5(account + time + "YOUR_PAY_SIGN_SALT");
                        Map<String, String> params = new HashMap<>();
                        params.put("account", account);
                        params.put("time", time);
                        params.put("key", key);
                        params.put("gateway", "aliPay");
                        // A failed version lookup only leaves the version field out; the request
                        // still goes ahead.
                        try {
                            params.put("version", UIUtils.getVersionName(WebActivity.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        params.put("clientid", "1");
                        return params;
                    }
                };
                app.getRequestQueue().add(request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // 支持js的confirm弹窗命令
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView the dialog is handled here; the dialog cannot
                // be cancelled, so result is always completed through confirm or cancel, which the
                // page's confirm() waits on.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .show();
                return true;
            }

            // 支持js的alert弹窗命令
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Same pattern as onJsConfirm, with one button that completes the page's alert().
                new AlertDialog.Builder(view.getContext())
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i("Peanuthull", TAG + "------ onJsPrompt-----\n message:" + message + "  defaultValue :" + defaultValue);
                if (!isOwnOrigin(url)) {
                    result.cancel();
                    return true;
                }
                switch (message) {
                    case "login":
                        // Decodes only a non-empty value, then UIUtils.getJsPromptValue extracts
                        // the account field for the login screen.
                        String loginValue = !TextUtils.isEmpty(defaultValue) ? UIUtils.decodeURL(defaultValue) : defaultValue;
                        Message msg = Message.obtain(mHandler);
                        msg.what = ON_JS_LOGIN;
                        msg.obj = UIUtils.getJsPromptValue(loginValue, "account");
                        msg.sendToTarget();
                        break;
                    case "logout":
                        // Cookies and the cookie preference are cleared here, immediately; the
                        // rest of logout runs when the handler gets ON_JS_LOGOUT.
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        SPUtils.remove(SP_COOKIE, WebActivity.this);
                        mHandler.sendEmptyMessage(ON_JS_LOGOUT);
                        break;
                    case "sesstimeout":
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        Message msgTimerOut = Message.obtain(mHandler);
                        msgTimerOut.what = ON_JS_SESSTIMEOUT;
                        msgTimerOut.obj = defaultValue;
                        msgTimerOut.sendToTarget();
                        break;
                    case "wechat":
                        mHandler.sendEmptyMessage(ON_JS_OPEN_WX);
                        break;
                    case "orderinfo":
                    case "params":
                        HashMap<String, String> jsPromptParams = UIUtils.formatJsPromptValue(defaultValue);
                        // Both sn and paymentid must be non-empty; otherwise nothing is stored and
                        // the payment popup stays closed.
                        if (jsPromptParams != null && !TextUtils.isEmpty(jsPromptParams.get("sn")) && !TextUtils.isEmpty(jsPromptParams.get("paymentid"))) {
                            sn = jsPromptParams.get("sn");
                            payid = jsPromptParams.get("paymentid");
                            mHandler.sendEmptyMessage(ON_JS_TO_GET_PAYINFO);
                        } else {
                            UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                        }
                        break;
                    case "softwareupgrade":
                        HashMap<String, String> jsToGetUpdateInfo = UIUtils.formatJsPromptValue(defaultValue);
                        Message msgDownLoad = Message.obtain(mHandler);
                        // A null map means the argument could not be parsed and only a toast is
                        // shown; the obtained Message is then never sent.
                        if (jsToGetUpdateInfo == null) {
                            UIUtils.showSingleToast(R.string.get_download_message_error, WebActivity.this);
                        } else {
                            msgDownLoad.what = ON_JS_TO_GET_UPDATE_INFO;
                            msgDownLoad.obj = jsToGetUpdateInfo;
                            msgDownLoad.sendToTarget();
                        }
                        break;
                    case "message":
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        Message toast = Message.obtain(mHandler);
                        toast.what = ON_JS_TOAST;
                        toast.obj = defaultValue;
                        toast.sendToTarget();
                        break;
                    case "setreturnurl":
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        // Stored directly instead of posted, since it only affects the next back
                        // key; onPageStarted clears it.
                        back_url = defaultValue;
                        break;
                    case "calltel":
                        //拨打电话
                        Message msgTell = Message.obtain(mHandler);
                        msgTell.what = CALL_TEL;
                        msgTell.obj = defaultValue;
                        msgTell.sendToTarget();
                        break;
                    case "openurl":
                        // Decoded here so OtherWebActivity receives a plain address.
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        Message msgUrl = Message.obtain(mHandler);
                        msgUrl.what = OPEN_URL;
                        msgUrl.obj = defaultValue;
                        msgUrl.sendToTarget();
                        break;
                    case "newWebNavigation":
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        Message navigationMsg = Message.obtain(mHandler);
                        navigationMsg.what = ON_JS_LOAD_URL;
                        navigationMsg.obj = defaultValue;
                        navigationMsg.sendToTarget();
                        break;
                    case "scanQrcode":
                        // Saves the current page before scanning so closePage can return to it.
                        SPUtils.putString(CLOSE_PAGE_URL, webView.getUrl(), WebActivity.this);
                        mHandler.sendEmptyMessage(SCAN_QRCODE);
                        break;
                    case "closePage":
                        mHandler.sendEmptyMessage(CLOSE_PAGE);
                        break;
                    case "sendClientLog":
                        mHandler.sendEmptyMessage(FEED_BACK);
                        break;
                    case "copy":
                        defaultValue = UIUtils.decodeURL(defaultValue);
                        Message msgCopy = Message.obtain(mHandler);
                        msgCopy.what = COPY;
                        msgCopy.obj = defaultValue;
                        msgCopy.sendToTarget();
                        break;
                    case "setRefresh":
                        // An empty argument leaves the current state; the setting lasts only until
                        // the next scroll to or away from the top, or the next page start, since
                        // both change it.
                        if (!TextUtils.isEmpty(defaultValue) && swipeRefreshLayout != null) {
                            if (defaultValue.equals(SWIPE_ENABLE))
                                swipeRefreshLayout.setEnabled(true);
                            else
                                swipeRefreshLayout.setEnabled(false);
                        }
                        break;
                    case "addDeviceModule":
                        mHandler.sendEmptyMessage(ADD_DEVICE);
                        break;
                }
                // Also reached for unknown commands, which are otherwise ignored.
                result.cancel();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Routes every link the page follows through synCookies and loadUrl, so own-origin
                // pages get the token cookie and header; returning true stops the WebView from
                // loading the same URL a second time on its own.
                synCookies(url);
                loadUrl(webView, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets per-page state: the back target is cleared, pull-to-refresh re-enabled
                // and the loading panel shown.
                back_url = null;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(true);
                }
                WebActivity.this.showLoading();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebActivity.this.hideLoading();
                // After an error the flag is only reset for the next load, so the error panel set
                // by onReceivedError is not hidden here.
                if (webViewSuccess) {
                    ll_load_error.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    webViewSuccess = true;
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Copies the token into the page's localStorage once the page exists, again only
                // for own-origin pages.
                String authToken = SPUtils.getString("auth_token", "", WebActivity.this);
                if (!TextUtils.isEmpty(authToken) && isOwnOrigin(url)) {
                    setLocalStorageToken(webView, authToken);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ll_load_error.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
                webViewSuccess = false;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Always resends the form data when a POST page is reloaded, without asking the
                // user.
                resend.sendToTarget();
            }
        });
        // Assigned before synCookies and loadUrl because both compare origins against this field.
        url = getIntent().getStringExtra("URL_INIT");
        Log.i(TAG, "url:>>>>>>>>" + url);
        synCookies(url);
        loadUrl(webView, url);
    }


    /**
     * Writes the token as a PHMGRAUTH cookie for own-origin URLs before they load, alongside the
     * header added by loadUrl; both logs only say whether a cookie exists.
     */
    private void synCookies(String url) {
        String cookie = cookieManager.getCookie(url);
        Log.i(TAG, "cookie :---- before " + (TextUtils.isEmpty(cookie) ? "null " : "set"));
        String authToken = SPUtils.getString("auth_token", "", this);
        if (!TextUtils.isEmpty(authToken) && isOwnOrigin(url)) {
            cookieManager.setCookie(url, "PHMGRAUTH=" + authToken);
        }
        Log.i(TAG, "cookie :---- after" + (TextUtils.isEmpty(cookieManager.getCookie(url)) ? "null" : "set"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. Order: close the feedback popup, then the pay popup;
        // otherwise follow back_url: empty uses WebView history and shows the exit dialog at the
        // first page, close shows the exit dialog, closePage and login post the matching handler
        // messages, and any other value is loaded as a URL.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (feedBack_view != null && feedBack_view.isShowing()) {
                feedBack_view.dismiss();
                webView.setEnabled(true);
            } else if (ll_pop_pay != null && ll_pop_pay.isShowing()) {
                ll_pop_pay.dismiss();
                webView.setEnabled(true);
            } else if (TextUtils.isEmpty(back_url)) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else
                    exitDialog.show();
            } else if ("close".equals(back_url)) {
                exitDialog.show();
            } else if ("closePage".equals(back_url)) {
                mHandler.sendEmptyMessage(CLOSE_PAGE);
            } else if ("login".equals(back_url)) {
                mHandler.sendEmptyMessage(ON_JS_LOGIN);
            } else {
                loadUrl(webView, back_url);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


    /**
     * Runs PayTask.pay off the main thread and hands the result string to mHandler as
     * SDK_PAY_FLAG, where case 1 reads it on the main thread.
     */
    public void aliPay(String payInfo) {

        // Copy captured by the Runnable below.
        final String payInfo2 = payInfo;

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(WebActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo2, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * Null-checked so it can run from any request callback as well as from onPause and onDestroy.
     */
    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }

    private void dismissPayDialog() {
        if (ll_pop_pay != null && ll_pop_pay.isShowing()) {
            ll_pop_pay.dismiss();
        }
    }


    /**
     * Second Alipay step, run after get-config succeeded. It needs the stored account and
     * password, sends the password's MD5 with sn, payid and return_url as query parameters, and
     * passes datas.parameter to aliPay only when code is 100 and message is SUCCESS.
     */
    private void toGetSign() {
        String account = SPUtils.getString("com.brivatia.login.username", "", WebActivity.this);
        String password = SPUtils.getString("com.brivatia.login.password", "", WebActivity.this);  //获取帐号密码
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            password = MD5.getMd5(password);
            String params = "&return_url=" + returnurl;
            String urlSign = "https://hsk-api-v2.example/pay.example/api/aliPay?account=" + account + "&password=" + password + "&sn=" + sn + "&paymentid=" + payid + params;
            Log.i("Peanuthull", TAG + " ---getPayInfo :---  getRequestURL  : sn=" + sn + "&paymentid=" + payid);
            UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, urlSign, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Log.i("Peanuthull", TAG + " ---getPayInfo :---  onResponse  : " + s);
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 100 && message.equals("SUCCESS")) {
                            JSONObject jsonObjectDatas = jsonObject.getJSONObject("datas");
                            String parameter = jsonObjectDatas.getString("parameter");
                            aliPay(parameter);
                        } else {
                            dismissDialog();
                            UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                        }
                    } catch (JSONException e) {
                        dismissDialog();
                        UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                    Log.i("Peanuthull", TAG + " ---getPayInfo :--- VolleyError  : " + volleyError.getMessage());
                    dismissDialog();
                }
            }, this);
            app.getRequestQueue().add(request);

        } else {
            // Without stored credentials the chain stops here and the user is asked to log in.
            dismissDialog();
            showToast(getString(R.string.login_prepare));   //请先登录

        }
    }


    /**
     * Closes the method popup first. With stored credentials it asks the server for a WeChat order
     * for sn, copies the returned fields into a PayReq with the fixed package value Sign=WXPay and
     * hands it to the SDK; the outcome returns through WXPayEntryActivity to handleWxResult.
     */
    public void weXinPay(String sn) {
        String account = SPUtils.getString("com.brivatia.login.username", "", this);
        String password = SPUtils.getString("com.brivatia.login.password", "", this);

        dismissPayDialog();

        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            UIUtils.showSingleToast(R.string.get_pay_info, WebActivity.this);
            password = MD5.getMd5(password);
            String url4weixin = "https://hsk-api-v2.example/pay.example/api/weixin?account=" + account + "&password=" + password + "&sn=" + sn;

            UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, url4weixin, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Log.i("Peanuthull", TAG + " ---WeChatPay :--- response : " + s);
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject jsonDatas = jsonObject.getJSONObject("datas");
                        if (jsonDatas == null || jsonDatas.get("return_code") == null || !jsonDatas.get("return_code").equals("SUCCESS")) { //获取微信订单信息异常
                            UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                            dismissDialog();
                        } else {
                            PayReq req = new PayReq();
                            req.appId = jsonDatas.getString("appid");
                            req.partnerId = jsonDatas.getString("mch_id");
                            req.prepayId = jsonDatas.getString("prepay_id");
                            req.nonceStr = jsonDatas.getString("nonce_str");
                            req.timeStamp = jsonDatas.getString("timestamp");
                            req.packageValue = "Sign=WXPay";
                            req.sign = jsonDatas.getString("paysign");
                            // The loading dialog stays open on this path; onPause closes it when
                            // another app takes the foreground.
                            api.sendReq(req);

                        }
                    } catch (JSONException e) {
                        UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                        dismissDialog();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    UIUtils.showSingleToast(R.string.get_payinfo_error, WebActivity.this);
                    dismissDialog();
                }
            }, this);
            app.getRequestQueue().add(request);
        } else {
            Toast.makeText(WebActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the loading dialog and pay popup here means neither is left over the page when
        // the user comes back from a payment app.
        dismissDialog();
        dismissPayDialog();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        dismissPayDialog();
        // Clears session cookies when the activity ends, then unregisters the receiver registered
        // in onCreate.
        cookieManager.removeSessionCookie();
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both permissions must be granted for the web package check; push starts either way.
        // Length 2 matches the two permissions requested in requestPermission.
        if (requestCode == REQUEST_PERMISSION && grantResults != null) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] ==
                    PackageManager.PERMISSION_GRANTED) {
                initPush();
                checkH5();
            } else {
                initPush();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    @Override
    public void onRefresh() {
        // onPageFinished stops the refresh spinner once the reload completes.
        webView.reload();
    }

    private void showLoading() {
        // Hides the page and the error panel while loading; hideLoading in onPageFinished shows
        // the WebView again.
        webView.setVisibility(View.INVISIBLE);
        ll_load_error.setVisibility(View.INVISIBLE);
        ll_loading_web.setVisibility(View.VISIBLE);
        // nextInt(4) yields 0 to 3, one index per caption.
        int i = new Random().nextInt(loadingText.length);
        String text = loadingText[i];
        tv_loading.setText(text);
        animationDrawable.start();
    }

    private void hideLoading() {
        ll_loading_web.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        animationDrawable.stop();
    }

    /**
     * Maps the code from WXPayEntryActivity: 0 shows pay_success, -2 shows pay_cancel, and -1 or
     * any other value shows pay_fail; every non-zero code is sent as the weixin_pay_fail event.
     */
    private void handleWxResult(int result) {
        switch (result) {
            case 0:
                PeanuthullApplication.sendEvent("weixin_pay_success", this);
                showToast(R.string.pay_success);
                break;
            case -1:
                PeanuthullApplication.sendEvent("weixin_pay_fail", this);
                showToast(R.string.pay_fail);
                break;
            case -2:
                PeanuthullApplication.sendEvent("weixin_pay_fail", this);
                showToast(R.string.pay_cancel);
                break;
            default:
                PeanuthullApplication.sendEvent("weixin_pay_fail", this);
                showToast(R.string.pay_fail);
                break;
        }
    }

    /**
     * Stores the token under phmgrauth-token in the current page's localStorage. From KitKat
     * evaluateJavascript runs the statement directly; older versions load it as a javascript: URL
     * wrapped in a function.
     */
    private void setLocalStorageToken(WebView4Scroll webView, String token) {
        // 以 JS 字符串字面量形式写入，防止 token 中的引号破坏脚本
        String quotedToken = JSONObject.quote(token);
        String js = "window.localStorage.setItem('phmgrauth-token'," + quotedToken + ");";
        String jsUrl = "javascript:(function(){ var localStorage = window.localStorage; localStorage.setItem('phmgrauth-token'," + quotedToken
                + ")})()";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i(TAG, "js make finish:" + s);
                }
            });
        } else
            webView.loadUrl(jsUrl);
    }

    /**
     * Clears the whole localStorage of the current page, not only the token key.
     */
    private void clearLocalStorageToken(WebView4Scroll webView) {
        String js = "window.localStorage.clear();";
        String jsUrl = "javascript:(function(){ var localStorage = window.localStorage; localStorage.clear()})()";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else
            webView.loadUrl(jsUrl);
    }

    /**
     * Runs only once both permissions are granted, from checkPermission or
     * onRequestPermissionsResult.
     */
    private void checkH5() {
        WebPackageUtils.checkWebPackage(this);
    }

}
