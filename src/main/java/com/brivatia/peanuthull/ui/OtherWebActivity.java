/*
 * Hosts a web page in a WebView and answers the page's bridge requests by opening native screens.
 * onCreate reads the URL extra and builds the views, then setWebListener installs the client and
 * calls loadWebUrl, which runs a token login first and only then loads the page with headers.
 * Three fields carry state between callbacks: back_url, set by the page, steers the back button;
 * webViewSuccess switches between the page and an error panel; isReceiverJs lets only one
 * bridge-triggered screen open until the activity resumes. Results from the scanner, OCR and
 * liveness screens come back through onActivityResult and are passed to the page.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvetia.certification.FOSCheckResult;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseWebViewActivity;
import com.brivatia.peanuthull.launch.FOSConfiguration;
import com.brivatia.peanuthull.launch.IDCardOcrConfiguration;
import com.brivatia.peanuthull.popup.SharePop;
import com.brivatia.peanuthull.utils.FileUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class OtherWebActivity extends BaseWebViewActivity implements View.OnClickListener {

    /**
     * Intent extra key. Its string value becomes url, which loadWebUrl loads and handleBack uses
     * as the start of the history.
     */
    public static final String LOAD_URL = "load_url";
    /**
     * Request code for ScanActivity. onActivityResult matches it together with
     * ScanActivity.SCAN_RESULT_CODE.
     */
    public static final int OTHER_WEB_SCAN = 10;
    private static final String TAG = OtherWebActivity.class.getSimpleName();

    /**
     * Set in initView. onResume reloads the page only while this is false and the application
     * reports a successful login.
     */
    private boolean isInitPage = false;
    /**
     * Guard for the bridge handlers. The first request sets it, and later requests are ignored
     * until onResume clears it. This stops repeated page calls from opening duplicate screens.
     */
    private boolean isReceiverJs = false;
    /**
     * Becomes false when the error panel is shown. loadComplete then leaves the panel visible once
     * and resets the flag for the next load.
     */
    private boolean webViewSuccess = true;
    private String url;
    /**
     * Back target sent by the page through handleReturnUrl. It can be a URL or one of the
     * CLOSE_ACTION, CLOSE_PAGE_ACTION and LOGIN_ACTION markers, and it is cleared whenever a new
     * page starts while the network is up.
     */
    private String back_url;
    private TextView tv_web_title;
    private View ll_load_error;
    private WebView webView;
    private SharePop sharePop;
    /**
     * Subscription of the token login. onDestroy cancels it so the callback cannot load into a
     * destroyed WebView.
     */
    private Disposable doLoginWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(LOAD_URL);
        setContentView(R.layout.activity_other_web);
        initView();
        setWebListener();
    }

    private void initView() {
        isInitPage = true;
        sharePop = new SharePop(this, mHandler);
        tv_web_title = findViewById(R.id.tv_web_title);
        ll_load_error = findViewById(R.id.ll_other_web_error);
        View loadingView = findViewById(R.id.ll_loading_web);
        TextView textView = findViewById(R.id.tv_loading);
        webView = findViewById(R.id.m_web_view);
        initLoadingView(loadingView, ll_load_error, textView, webView);
        setWebViewClient(webView);
        findViewById(R.id.btn_other_web_reload).setOnClickListener(this);
        findViewById(R.id.iv_web_back).setOnClickListener(this);
        findViewById(R.id.iv_web_close).setOnClickListener(this);
    }

    /**
     * Needs initView to have run first, because these callbacks and loadWebUrl use webView and
     * ll_load_error.
     */
    private void setWebListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clearing back_url here means a return target only applies to the page that set
                // it.
                if (NetWorkUtil.hasActiveNet(OtherWebActivity.this)) {
                    back_url = null;
                    showLoading();
                } else {
                    showError();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                showError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }
        });
        loadWebUrl();
    }

    private void loadWebUrl() {
        showLoading();
        // loadUrlWithHeader runs only after loginClientWithToken emits. On error the expiry dialog
        // is shown and no page is loaded.
        doLoginWeb = WebViewUtils.loginClientWithToken()
                .subscribe(s -> loadUrlWithHeader(webView, url),
                        throwable -> WebViewUtils.showExpireDialog(OtherWebActivity.this));
    }

    @Override
    protected void loadComplete() {
        super.loadComplete();
        // Example: a load fails, so showError sets webViewSuccess to false. This completion then
        // only hides the spinner and resets the flag, so the error panel stays up. The next
        // successful load shows the page again.
        if (NetWorkUtil.hasActiveNet(this)) {
            hideLoading();
            if (webViewSuccess) {
                ll_load_error.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            } else {
                webViewSuccess = true;
            }
        } else {
            showError();
        }
    }

    /**
     * Keeps webViewSuccess in step with the visible panel, so loadComplete does not uncover a
     * failed page.
     */
    private void showError() {
        ll_load_error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        webViewSuccess = false;
    }

    @Override
    protected void handleShare(String title, String shareUrl) {
        super.handleShare(title, shareUrl);
        showSharePopup(webView, title, shareUrl);
    }

    /**
     * Recreates the popup if it is missing, so sharing also works after sharePop has been cleared.
     */
    private void showSharePopup(WebView view, String title, String shareUrl) {
        if (sharePop == null) {
            sharePop = new SharePop(this, mHandler);
        }
        sharePop.showPop(view, title, shareUrl);
    }

    private boolean isSharePopupShow() {
        return sharePop != null && sharePop.isShowing();
    }

    private void dismissSharePopup() {
        if (isSharePopupShow()) {
            sharePop.dismiss();
        }
    }

    @Override
    protected void handleShareSuccess() {
        super.handleShareSuccess();
        // Tells the page that sharing finished, so it can react in script.
        jsFunction(webView, JS_SHARE_SUCCESS);
    }

    @Override
    public void onClick(View view) {
        // Both reload buttons load the WebView's current URL, not the URL it was opened with, so
        // reloading stays on the page being viewed.
        int viewId = view.getId();
        if (viewId == R.id.iv_web_back) {
            onBackPressed();
        } else if (viewId == R.id.iv_web_close) {
            finishWithAnim();
        } else if (viewId == R.id.btn_reload) {
            loadUrl(webView, webView.getUrl());
        } else if (viewId == R.id.btn_other_web_reload) {
            if (NetWorkUtil.hasActiveNet(this)) {
                loadUrl(webView, webView.getUrl());
            } else {
                showToast(R.string.network_unconnected);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Precedence: open popups are closed first, one per press. The feedback and pay popups also
     * re-enable the WebView. Only when nothing is open does navigation happen.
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
                // With no page-supplied target, WebViewUtils.canGoBack decides from the history
                // and the start url whether to step back; otherwise the activity closes.
                if (WebViewUtils.canGoBack(webView, url, url)) {
                    webView.goBack();
                } else {
                    finishWithAnim();
                }
            } else {
                // A page-supplied target is either a marker for close, close-page or login, or any
                // other value, which is loaded as a URL.
                if (CLOSE_ACTION.equals(back_url)) {
                    finishWithAnim();
                } else if (CLOSE_PAGE_ACTION.equals(back_url)) {
                    closePage();
                } else if (LOGIN_ACTION.equals(back_url)) {
                    handleLogin(null);
                } else {
                    loadUrl(webView, back_url);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the bridge guard after returning from a screen opened by a handler, so the page
        // can trigger the next one.
        isReceiverJs = false;
        if (!isInitPage && PeanuthullApplication.isLoginSuccess) {
            webView.reload();
        }
    }

    @Override
    protected void closePage() {
        super.closePage();
        // Reads the URL that handleScanQrCode saved. The empty default means nothing is loaded
        // when no URL was stored.
        String url = SPUtils.getString(CLOSE_PAGE_URL, "", this);
        Log.i("Peanuthull", "close_page,," + url);
        if (!TextUtils.isEmpty(url)) {
            loadUrl(webView, url);
        }
    }

    @Override
    protected void handleCloseWindow() {
        super.handleCloseWindow();
        finishWithAnim();
    }

    @Override
    protected void handleReceiverTitle(String title) {
        super.handleReceiverTitle(title);
        if (tv_web_title != null) {
            tv_web_title.setText(title);
        }
    }

    @Override
    protected void handleRegister() {
        super.handleRegister();
        // The first call opens registration and sets the guard. Repeated calls before onResume are
        // ignored.
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN, false);
            startActivityWithAnim(intent);
        }
    }

    @Override
    protected void handleAddDeviceModule() {
        super.handleAddDeviceModule();
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void handleScanQrCode() {
        super.handleScanQrCode();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Saves the current page, so closePage can return to it after scanning.
            SPUtils.putString(CLOSE_PAGE_URL, webView.getUrl(), this);
            Intent intent = new Intent(this, ScanActivity.class);
            startActivityForResult(intent, OTHER_WEB_SCAN);
        }
    }

    @Override
    protected void handleIdCardFront() {
        super.handleIdCardFront();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // The output file name must match the one onActivityResult reads for "IDCardFront",
            // because the result carries only the content type, not the path.
            new IDCardOcrConfiguration().withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "idCardFront").getAbsolutePath())
                    .setCameraType("IDCardFront")
                    .setScan(true)
                    .setRequestCode(REQUEST_CODE_IDCARD).start();
        }
    }

    @Override
    protected void handleIdCardBack() {
        super.handleIdCardBack();
        if (!isReceiverJs) {
            isReceiverJs = true;
            new IDCardOcrConfiguration().withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "idCardBack").getAbsolutePath())
                    .setCameraType("IDCardBack")
                    .setScan(true)
                    .setRequestCode(REQUEST_CODE_IDCARD).start();
        }
    }

    @Override
    protected void handleBusinessLicense() {
        super.handleBusinessLicense();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Uses the file name "liscense", which the business-licence branch of onActivityResult
            // reads back; both must change together.
            new IDCardOcrConfiguration().withActivity(this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "liscense").getAbsolutePath())
                    .setCameraType("general")
                    .setScan(false)
                    .setRequestCode(REQUEST_CODE_BUSINESS_LICENSE).start();
        }
    }

    @Override
    protected void handleLivingVerify() {
        super.handleLivingVerify();
        if (!isReceiverJs) {
            isReceiverJs = true;
            new FOSConfiguration().withActivity(this)
                    .setRequestCode(REQUEST_CODE_FOS_ACTION)
                    .setTimeOut(15)
                    .setActionType(4)
                    .start();
        }
    }

    @Override
    protected void handleAuthenticationSuccess() {
        super.handleAuthenticationSuccess();
        // Posts only while the guard is clear, and unlike the other handlers it never sets the
        // guard, so repeated calls each post "reload".
        if (!isReceiverJs) {
            EventBus.getDefault().post("reload");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result is forwarded to the page as an action type and a result string.
        if (requestCode == OTHER_WEB_SCAN && resultCode == ScanActivity.SCAN_RESULT_CODE) {
            String type = data.getStringExtra(ScanActivity.SCAN_ACTION);
            String result = data.getStringExtra(ScanActivity.SCAN_RESULT);
            jsScanFunction(webView, type, result);
        } else if (requestCode == REQUEST_CODE_IDCARD) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String contentType = data.getStringExtra("contentType");
                    if (!TextUtils.isEmpty(contentType)) {
                        if ("IDCardFront".equals(contentType)) {
                            // The content type returned by the OCR screen selects the side. Front
                            // passes true, back passes false, and each reads its own saved file.
                            recIDCard("front", true, FileUtils.getSaveFile(getApplicationContext(), "idCardFront").getAbsolutePath());
                        } else if ("IDCardBack".equals(contentType)) {
                            recIDCard("back", false, FileUtils.getSaveFile(getApplicationContext(), "idCardBack").getAbsolutePath());
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_FOS_ACTION) {
            if (resultCode == RESULT_OK && data != null) {
                handleLivingVerify((FOSCheckResult) data.getSerializableExtra("action_result"));
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "活体检测取消");
                // Cancelling the liveness check still answers the page, with an empty result and
                // the code "-1", so the page is not left waiting.
                jsLivingVerifyFunction(webView, JS_LIVING_VERIFY, "", "-1");
            }
        } else if (requestCode == REQUEST_CODE_BUSINESS_LICENSE && resultCode == RESULT_OK) {
            // Hands over the file written by the capture started in handleBusinessLicense.
            handleLicenseFile(FileUtils.getSaveFile(this, "liscense"));
        }
    }

    @Override
    protected void handleLogin(String usrname) {
        super.handleLogin(usrname);
        if (!isReceiverJs) {
            // Opens login and finishes this activity, so after signing in the user does not come
            // back to this page.
            isReceiverJs = true;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(usrname)) {
                intent.putExtra("com.brivatia.login.inetnt_logout", usrname);
            }
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    protected void handleSessionTimeOut(String interceptor_params) {
        super.handleSessionTimeOut(interceptor_params);
        if (!isReceiverJs) {
            isReceiverJs = true;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(interceptor_params)) {
                intent.putExtra("com.brivatia.login.intent_login_params", interceptor_params);
            }
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    protected void handleLogout() {
        super.handleLogout();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Clears the stored access token and sets the LOGOUT flag before showing login, so the
            // next login screen starts signed out.
            SPUtils.remove("access_token", this);
            SPUtils.putBoolean("LOGOUT", true, getApplication());
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN", true);
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    protected void handleNewNavigate(String url) {
        super.handleNewNavigate(url);
        UIUtils.redirect(url, this);
    }

    @Override
    protected void handleOpenUrl(String url) {
        super.handleOpenUrl(url);
        // Passes the stored username and password to redirectURL; an empty string means that value
        // was not saved.
        String userName = SPUtils.getString("com.brivatia.login.username", "", this);
        String password = SPUtils.getString("com.brivatia.login.password", "", this);
        WebViewUtils.redirectURL(url, this, userName, password);
    }

    @Override
    protected void handleReturnUrl(String url) {
        super.handleReturnUrl(url);
        back_url = url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending token login and closes the share popup, so neither outlives the
        // activity.
        Subscribe.cancelDisposable(doLoginWeb);
        dismissSharePopup();
    }
}
