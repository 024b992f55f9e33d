/*
 * Hosts the main WebView page and links it to native screens. JavaScript calls from the page
 * arrive through the overridden handle* hooks, which open login, registration, QR scanning,
 * ID-card and business-license capture, liveness checks or other web screens. Their results come
 * back through onActivityResult and are handed to the page with jsFunction-style calls. A pending
 * target page, taken from the intent or shared preferences in initView or from a push via
 * jumpPage, is sent to the page after a load finishes. The isReceiverJs flag lets only one native
 * screen start between resumes, and the page-set back_url steers the back key.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.elvetia.certification.FOSCheckResult;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseWebViewActivity;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.bean.ScanResult;
import com.brivatia.peanuthull.dialog.ExitDialog;
import com.brivatia.peanuthull.launch.FOSConfiguration;
import com.brivatia.peanuthull.launch.IDCardOcrConfiguration;
import com.brivatia.peanuthull.listeners.JumpPageListener;
import com.brivatia.peanuthull.popup.SharePop;
import com.brivatia.peanuthull.utils.FileUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainWebActivity extends BaseWebViewActivity implements JumpPageListener {

    static final String TAG = MainWebActivity.class.getSimpleName();

    public static final String JUMP_PAGE = "JUMP_PAGE";
    public static final String LOAD_MAIN_WEB = "LOAD_MAIN_WEB";
    public static final String URL_INIT = "URL_INIT";
    /**
     * Request code for the scanner. The other launches use the plain codes 1 (both ID-card sides,
     * told apart by the returned "contentType"), 2 (liveness) and 3 (business license).
     */
    public static final int SCAN_MAIN_WEB_REQUEST = 0;

    /**
     * Page name waiting to be sent to the web page's jumpPage function. It is set to "" once it
     * has been sent, so it is delivered only once.
     */
    String page;

    View ll_load_error;
    WebView webView;

    private SharePop sharePop;

    /**
     * Set to false by handleError. The next finished load only sets it back to true without
     * showing the WebView, so the error view stays up until a later load finishes.
     */
    boolean webViewSuccess = true;
    /**
     * Back target declared by the page through handleReturnUrl. It is reset on each page start
     * when the network is up. "close", "closePage" and "login" are commands, and any other value
     * is loaded as a URL.
     */
    String back_url;
    /**
     * Stops repeated JavaScript calls from starting the same native screen more than once. It is
     * reset only in onResume, so one launch is allowed per return to this screen.
     */
    private boolean isReceiverJs = false;
    private ExitDialog exitDialog;

    /**
     * True when the intent asks for the stored token to be injected. It is cleared after the first
     * injection so that the reload that injection causes does not inject again.
     */
    boolean isLoadWebURL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before registerReceiver, because a push reaching jumpPage uses
        // webView, and webView is assigned in initView.
        initView();
        checkPermission();
        registerReceiver();
    }

    private void initView() {
        setContentView(R.layout.activity_web);
        EventBus.getDefault().register(this);
        // The stored page is removed as soon as it is read, so it is used only once. A non-empty
        // JUMP_PAGE intent extra then replaces it.
        page = SPUtils.getString("JUMP_PAGE", "",this);
        Log.i(TAG,"page>>>>" + page);
        SPUtils.remove("JUMP_PAGE", this);
        if (getIntent() != null) {
            isLoadWebURL = getIntent().getBooleanExtra(LOAD_MAIN_WEB, false);
        }

        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra(JUMP_PAGE))) {
            page = getIntent().getStringExtra(JUMP_PAGE);
        }
        sharePop = new SharePop(this);
        ll_load_error = findViewById(R.id.ll_load_error);
        View ll_loading_web = findViewById(R.id.ll_loading_web);
        TextView tv_loading = findViewById(R.id.tv_loading);
        webView = findViewById(R.id.webview);
        initLoadingView(ll_loading_web, ll_load_error, tv_loading, webView);
        // Retry reloads the WebView's current URL only when the network is up. Otherwise it shows
        // a toast and leaves the error view visible.
        findViewById(R.id.btn_reload).setOnClickListener(v -> {
            if (NetWorkUtil.hasActiveNet(MainWebActivity.this)) {
                loadUrl(webView, webView.getUrl());
            } else {
                showToast(R.string.network_unconnected);
            }
        });
        setWebViewClient(webView);
        initExitDialog();
        initWebView();
    }

    /**
     * With no stored username or password, or with the LOGOUT flag set, the first page seen in
     * this process is kept under JUMP_PAGE so the next initView can use it after login. Example:
     * with the username empty and isSavePage false, page "a" is stored and the flag is set. A
     * later call with page "b" then takes the else branch and removes the stored key.
     */
    final void handlePage(String page) {
        String username = SPUtils.getString("com.brivatia.login.username", "", this);
        String password = SPUtils.getString("com.brivatia.login.password", "", this);
        boolean isLogout = SPUtils.getBoolean("LOGOUT", false, getApplication());
        if ((TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || isLogout) && !PeanuthullApplication.isSavePage) {
            PeanuthullApplication.isSavePage = true;
            SPUtils.putString("JUMP_PAGE", page, this);
        } else {
            SPUtils.remove("JUMP_PAGE", this);
        }
    }

    @Override
    public void jumpPage(PushParams params) {
        // Called through the application listener when a push arrives. The page is recorded for
        // login and forwarded to the web page at once, even if no page has finished loading yet.
        String page = params.getJumpPage();
        handlePage(page);
        jsFunction(webView, "jumpPage", page);
    }

    private void registerReceiver() {
        // Fills the base class field app on first use, then registers this activity so pushes can
        // reach jumpPage.
        if (app == null) {
            app = (PeanuthullApplication) getApplication();
        }
        app.setOnJumpPageListener(this);
    }

    private void checkPermission() {
        // Only once storage and phone-state permissions are granted is the local web package
        // checked. If they are denied, nothing happens.
        AndPermission.with(this).runtime().
                permission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE").
                onGranted(permissions -> WebPackageUtils.checkWebPackage(MainWebActivity.this))
                .onDenied(permissions -> {

                }).start();
    }

    @Override
    protected void handleShare(String shareUrl, String shareContent) {
        super.handleShare(shareUrl, shareContent);
        showSharePopup(webView, shareUrl, shareContent);
    }

    /**
     * The popup is recreated if it was cleared, then shown over the WebView with the base class
     * handler so the share result can come back as handleShareSuccess.
     */
    private void showSharePopup(WebView webView, String shareUrl, String shareContent) {
        if (null == sharePop) {
            sharePop = new SharePop(this);
        }
        sharePop.showPop(webView, shareUrl, shareContent, mHandler);
    }

    @Override
    protected void handleShareSuccess() {
        super.handleShareSuccess();
        // Lets the page know the share went through by calling its shareSuccess function.
        jsFunction(webView, "shareSuccess");
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 登录 cookie 只随与本页打开地址同源的链接,链到别的站点时不带
                if (UIUtils.isSameOrigin(getIntent().getStringExtra(URL_INIT), url)) {
                    // Every link is loaded through loadUrl, and the method returns true, so the
                    // WebView never follows a link by itself.
                    synCookies(url);
                }
                loadUrl(webView, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // With a network, back_url is cleared because each new page must declare its own
                // back target. Without one, the error view is shown at once.
                if (NetWorkUtil.hasActiveNet(MainWebActivity.this)) {
                    back_url = null;
                    showLoading();
                } else {
                    handleError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "OnPageFinished>>>>" + url);
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                if (NetWorkUtil.hasActiveNet(MainWebActivity.this)) {

                    String token = SPUtils.getString("auth_token", "",MainWebActivity.this);
                    if (!TextUtils.isEmpty(token)) {
                        // The token is injected 500 ms after load, and only on the first load of a
                        // launch made with LOAD_MAIN_WEB. setLocalCurrentStorageToken reloads the
                        // page, so clearing isLoadWebURL is what keeps this from looping. If the
                        // token is empty, the flag is never cleared.
                        webView.postDelayed(() -> {
                            if (isLoadWebURL) {
                                setLocalStorageToken(webView,token);
                                isLoadWebURL = false;
                            } 
                        }, 500);
                    }
                    hideLoading();
                    if (webViewSuccess) {
                        ll_load_error.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    } else {
                        webViewSuccess = true;
                    }
                    // After a 50 ms delay, a pending page is sent to the web page and cleared.
                    // With no pending page, any stored external jump URL is opened instead.
                    webView.postDelayed(() -> {
                        Log.i(TAG, "postDelayed page>>>>" + page);
                        if (!TextUtils.isEmpty(page)) {
                            handlePage(page);
                            jsFunction(webView, "jumpPage",page);
                            page = "";
                        } else {
                            handleJumpUrl();
                        }
                    },50);
                } else {
                    handleError();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                handleError();
            }
        });
        // Cookies are synced for the starting URL before the first load, so that request already
        // carries them.
        String initUrl = getIntent().getStringExtra(URL_INIT);
        synCookies(initUrl);
        loadUrl(webView, initUrl);
    }


    /**
     * Reads "other_jump_url" and removes it at once, so it is opened only once. It is opened in
     * OtherWebActivity through handleNewNavigate and is therefore subject to the isReceiverJs
     * guard.
     */
    final void handleJumpUrl() {
        String jumpUrl = SPUtils.getString("other_jump_url", "", webView.getContext());
        SPUtils.remove("other_jump_url", this);
        if (!TextUtils.isEmpty(jumpUrl)) {
            handleNewNavigate(jumpUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the application flag asks for it, the token is injected again. Otherwise, after a
        // return flagged by isBackLoading, the page's jumpPage function is called with no page.
        // All the flags are then reset, and clearing isReceiverJs here lets native screens open
        // again.
        if (PeanuthullApplication.isLoadingMainWeb) {
            PeanuthullApplication.isLoadingMainWeb = false;
            String token = SPUtils.getString("auth_token", "", this);
            setLocalStorageToken(webView,token);
        } else if (PeanuthullApplication.isBackLoading) {
            jsFunction(webView, "jumpPage");
        }
        isReceiverJs = false;
        PeanuthullApplication.isBackLoading = false;
        PeanuthullApplication.isLoadingOtherWeb = false;
    }

    /**
     * Above API 23, the token is written straight into localStorage and the page is reloaded. On
     * API 23 and below, the page's setAuthToken function is used instead. An empty token does
     * nothing on either path.
     */
    protected void setLocalStorageToken(WebView view, String token) {
        Log.i(TAG,"Token>>>>" + token);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            setLocalCurrentStorageToken(view,token);
        } else {
            if (!TextUtils.isEmpty(token)) {
                jsFunction(view, "setAuthToken", token);
            }
        }
    }

    protected void setLocalCurrentStorageToken(WebView view, String token) {
        if (!TextUtils.isEmpty(token) && view != null) {
            String script = "window.localStorage.setItem('phmgrauth-token','" + token + "');";
            view.evaluateJavascript(script, null);
            // The reload makes the page start again with the new token in place. It also fires
            // onPageFinished again.
            view.reload();
        }
    }

    protected void clearCurrentLocalStorageToken(WebView view) {
        String script = "window.localStorage.removeItem('phmgrauth-token');";
        view.evaluateJavascript(script, null);
    }

    /**
     * Clears the token both through the page's own function and by direct localStorage removal.
     */
    protected void clearLocalStorageToken(WebView view) {
        jsFunction(view, "clearAuthToken");
        clearCurrentLocalStorageToken(view);
    }

    /**
     * Swaps to the error view and marks the load as failed for the next onPageFinished.
     */
    final void handleError() {
        ll_load_error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webViewSuccess = false;
    }

    private void initExitDialog() {
        exitDialog = new ExitDialog(this);
        exitDialog.setOnConfirmButtonClickListener(() -> {
            // All cookies are removed before the activity exits.
            CookieManager.getInstance().removeAllCookie();
            exit();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed here, and handleBack decides what it does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isSharePopupShow() {
        return sharePop != null && sharePop.isShowing();
    }

    private void dismissSharePopup() {
        if (isSharePopupShow()) {
            sharePop.dismiss();
        }
    }

    /**
     * Open popups are closed first, in the order share, feedback, pay, with the WebView enabled
     * again after the last two. Only then does back navigate. Example: with back_url "closePage",
     * closePage loads the URL saved before scanning.
     */
    private void handleBack() {
        if (isSharePopupShow()) {
            dismissSharePopup();
        } else if (isFeedBackPopShow()) {
            dismissFeedBackPop();
            webView.setEnabled(true);
        } else if (isPayPopShow()) {
            dismissPayPop();
            webView.setEnabled(true);
        } else {
            if (TextUtils.isEmpty(back_url)) {
                // With no page-declared target, back uses the WebView history. When the history
                // runs out, the exit dialog is shown.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    exitDialog.show();
                }
            } else {
                if ("close".equals(back_url)) {
                    exitDialog.show();
                } else if ("closePage".equals(back_url)) {
                    closePage();
                } else if ("login".equals(back_url)) {
                    // Opens login with no message, still subject to the isReceiverJs guard.
                    handleLogin(null);
                } else {
                    loadUrl(webView, back_url);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void closePage() {
        super.closePage();
        // handleScanQrCode saves close_page_url. The local package URL is the default, and a
        // stored empty value also falls back to it.
        String url = SPUtils.getString("close_page_url", WebPackageUtils.getSDFileUrl(this), this);
        Log.i("Peanuthull", "close_page,," + url);
        url = TextUtils.isEmpty(url) ? WebPackageUtils.getSDFileUrl(this) : url;
        loadUrl(webView, url);
    }

    @Override
    protected void handleRefresh(boolean shouldRefresh) {
        // Only passes the call to the base class and adds nothing of its own.
        super.handleRefresh(shouldRefresh);
    }

    @Override
    protected void handleAddDeviceModule() {
        super.handleAddDeviceModule();
        // The guard lets only the first such call start the add-device screen until the next
        // onResume.
        if (!isReceiverJs) {
            isReceiverJs = true;
            startActivity(new Intent(this, AddDeviceActivity.class));
        }
    }

    @Override
    protected void handleRegister() {
        super.handleRegister();
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN, false);
            startActivity(intent);
        }
    }

    @Override
    protected void handleScanQrCode() {
        super.handleScanQrCode();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Saves the current URL so closePage can come back here after scanning.
            SPUtils.putString("close_page_url", webView.getUrl(), this);
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra(ScanActivity.SCAN_BIND_DEVICE, true);
            startActivityForResult(intent, SCAN_MAIN_WEB_REQUEST);
        }
    }

    @Override
    protected void handleIdCardFront() {
        super.handleIdCardFront();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Starts capture of the front of the ID card to a fixed file. onActivityResult reads
            // that same file path again when "contentType" is IDCardFront.
            new IDCardOcrConfiguration()
                    .withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(MainWebActivity.this, "idCardFront").getAbsolutePath())
                    .setCameraType("IDCardFront")
                    .setScan(true)
                    .setRequestCode(1)
                    .start();
        }
    }

    @Override
    protected void handleIdCardBack() {
        super.handleIdCardBack();
        if (!isReceiverJs) {
            isReceiverJs = true;
            new IDCardOcrConfiguration()
                    .withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(MainWebActivity.this, "idCardBack").getAbsolutePath())
                    .setCameraType("IDCardBack")
                    .setScan(true)
                    .setRequestCode(1)
                    .start();
        }
    }

    @Override
    protected void handleBusinessLicense() {
        super.handleBusinessLicense();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Uses request code 3 without scan mode. The "liscense" file name must match the one
            // read in onActivityResult.
            new IDCardOcrConfiguration()
                    .withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(MainWebActivity.this, "liscense").getAbsolutePath())
                    .setCameraType("general")
                    .setScan(false)
                    .setRequestCode(3)
                    .start();
        }
    }

    @Override
    protected void handleLivingVerify() {
        super.handleLivingVerify();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Starts the liveness check under request code 2. The timeout of 15 and action type 4
            // are passed on unchanged.
            new FOSConfiguration()
                    .withActivity(this)
                    .setRequestCode(2)
                    .setTimeOut(15)
                    .setActionType(4)
                    .start();
        }
    }

    /**
     * Receives any String event posted on EventBus, on the main thread. The argument is not used,
     * and each event injects the stored token again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadWebView(String userName) {
        String token = SPUtils.getString("auth_token", "", this);
        setLocalStorageToken(webView,token);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A serial-number scan result is loaded as a URL 50 ms later. A login scan result is
        // passed to the page as a ScanResult.
        if (requestCode == SCAN_MAIN_WEB_REQUEST && resultCode == ScanActivity.SCAN_SN_RESULT) {
            String result = data.getStringExtra(ScanActivity.SCAN_RESULT);
            if (!TextUtils.isEmpty(result)) {
                if (webView != null) {
                    webView.postDelayed(() -> loadUrl(webView, result),50);
                }
            }
        } else if (requestCode == SCAN_MAIN_WEB_REQUEST && resultCode == ScanActivity.SCAN_LOGIN_RESULT) {
            ScanResult bindResult = data.getParcelableExtra(ScanActivity.SCAN_RESULT);
            jsFunction(webView, bindResult);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                String resultType = data.getStringExtra("contentType");
                if (!TextUtils.isEmpty(resultType)) {
                    if ("IDCardFront".equals(resultType)) {
                        // Recognises the saved front image. The boolean passed differs only
                        // between the front and back sides.
                        recIDCard("front", true, FileUtils.getSaveFile(getApplicationContext(), "idCardFront").getAbsolutePath());
                    } else if ("IDCardBack".equals(resultType)) {
                        recIDCard("back", false, FileUtils.getSaveFile(getApplicationContext(), "idCardBack").getAbsolutePath());
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {// 正常返回结果
                // Code 0 means success. The first image is watermarked and Base64-encoded without
                // line breaks, then sent with the code. An empty image returns without telling the
                // page. Any other code sends an empty image. Cancel sends code "-1".
                FOSCheckResult foscheckResult = (FOSCheckResult) data.getSerializableExtra("action_result");
                int code = foscheckResult.getCode(); // 返回码，0表示检测成功
                Log.e(TAG, "活体检测结果：" + foscheckResult.getMsg() + "---活体检测Code：" + code);
                if (code == 0) {
                    byte[] livingByte = foscheckResult.getImages().get(0); // 返回的检测图片
                    if (livingByte == null || livingByte.length == 0) {
                        return;
                    }
                    jsLivingVerifyFunction(webView, "getlivingverify", Base64.encodeToString(UIUtils.addWaterMarkToByte(this, livingByte), Base64.NO_WRAP).trim(), String.valueOf(code));
                } else {
                    // 检测失败
                    jsLivingVerifyFunction(webView, "getlivingverify", "", String.valueOf(code));
                }
            } else if (resultCode == RESULT_CANCELED) {// 取消，直接返回
                Log.e(TAG, "活体检测取消");
                jsLivingVerifyFunction(webView, "getlivingverify", "", "-1");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Reads the image saved under "liscense" and sends it for business-license
            // recognition. Both callbacks refer back to this activity.
            File licenseFile = FileUtils.getSaveFile(MainWebActivity.this, "liscense");
            OcrRequestParams params = new OcrRequestParams();
            params.setImageFile(licenseFile);
            OCR.getInstance(MainWebActivity.this).recognizeBusinessLicense(params, new OnResultListener<OcrResponseResult>() {
                @Override
                public void onResult(OcrResponseResult result) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(result.getJsonRes());
                        // Takes the credit code and company name from words_result. JSON parse
                        // failures are only printed, so the page gets no reply in that case.
                        String creditCode = object.getJSONObject("words_result").getJSONObject("社会信用代码")
                                .getString("words");
                        String name = object.getJSONObject("words_result").getJSONObject("单位名称")
                                .getString("words");
                        if ("无".equals(creditCode)) {
                            // When the credit code field holds "无", the certificate number field
                            // is used in its place.
                            creditCode = object.getJSONObject("words_result").getJSONObject("证件编号").getString("words");
                        }
                        if ("无".equals(creditCode) || TextUtils.isEmpty(creditCode) || "无".equals(name) || TextUtils.isEmpty(name)) {
                            showToast(R.string.identify_business_license_error);
                        } else {
                            // Only when both values are present is the page sent the Base64 image,
                            // the code and the name through getfileorg.
                            jsLicenseFunction(webView, "getfileorg", UIUtils.tranImgToBase64(licenseFile.getAbsolutePath()), creditCode, name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(OCRError error) {
                    showToast(getString(R.string.identify_business_license_failed) + error.getMessage());
                }
            });
        }
    }

    @Override
    protected void handleLogin(String msg) {
        super.handleLogin(msg);
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(msg)) {
                intent.putExtra("com.brivatia.login.inetnt_logout", msg);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void handleSessionTimeOut(String msg) {
        super.handleSessionTimeOut(msg);
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(msg)) {
                intent.putExtra("com.brivatia.login.intent_login_params", msg);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void handleLogout() {
        super.handleLogout();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Removes both tokens and sets LOGOUT, which makes handlePage keep pending pages. It
            // then clears the page token, reloads the page and opens login.
            SPUtils.remove("auth_token", this);
            SPUtils.remove("access_token", this);
            SPUtils.putBoolean("LOGOUT", true, getApplication());
            clearLocalStorageToken(webView);
            if (webView != null) {
                webView.reload();
            }
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            startActivity(intent);
        }
    }

    @Override
    protected void handleOpenUrl(String url) {
        super.handleOpenUrl(url);
        String username = SPUtils.getString("com.brivatia.login.username", "", this);
        String password = SPUtils.getString("com.brivatia.login.password", "", this);

        // Stored credentials are built into the URL only for URLs that isLoginClientSite accepts.
        // Any other URL is redirected unchanged. This hook has no isReceiverJs guard.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || !UIUtils.isLoginClientSite(url)) {
            UIUtils.redirect(url, this);
        } else {
            String loginUrl = WebViewUtils.prepareLogin(username, password, url);
            UIUtils.redirect(loginUrl, this);
        }
    }

    @Override
    protected void handleNewNavigate(String url) {
        super.handleNewNavigate(url);
        if (!isReceiverJs) {
            // Opens the URL in OtherWebActivity, once per resume.
            isReceiverJs = true;
            Intent intent = new Intent();
            intent.putExtra(OtherWebActivity.LOAD_URL, url);
            intent.setClass(this, OtherWebActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void handleReturnUrl(String url) {
        super.handleReturnUrl(url);
        // Saves the page's back target for handleBack. It is kept until the next page start clears
        // it.
        back_url = url;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the share popup so it does not outlive the activity. It also resets the
        // unzip-interrupt flag and unregisters from EventBus, matching the register call in
        // initView.
        dismissSharePopup();
        WebPackageUtils.setInterruptUnZip(false, this);
        EventBus.getDefault().unregister(this);
    }
}
