/*
 * Hosts a WebView that loads the URL from the LOAD_URL extra and answers the page's bridge
 * callbacks inherited from BaseWebViewActivity. The WebViewClient installed in setWebListener
 * sends every navigation back through loadUrl, syncs cookies only for links with the same origin
 * as the start URL, and switches between the loading, error and page views based on network state.
 * Bridge callbacks open login, register, scan, ID-card, licence and liveness screens, and
 * isReceiverJs lets only one of them start until onResume clears it. Their results come back
 * through onActivityResult and are handed to the page as JavaScript calls, while back navigation
 * follows a return URL the page can set through handleReturnUrl.
 */
package com.brivatia.peanuthull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.elvetia.certification.FOSCheckResult;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseWebViewActivity;
import com.brivatia.peanuthull.bean.ScanResult;
import com.brivatia.peanuthull.launch.FOSConfiguration;
import com.brivatia.peanuthull.launch.IDCardOcrConfiguration;
import com.brivatia.peanuthull.listeners.JumpUrlListener;
import com.brivatia.peanuthull.popup.SharePop;
import com.brivatia.peanuthull.utils.FileUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 跳转其他url 界面
 *
 */

public class OtherWebActivity extends BaseWebViewActivity implements View.OnClickListener, JumpUrlListener {

    public static final String LOAD_URL = "load_url";
    public static final String OTHER_JUMP_URL = "other_jump_url";
    /**
     * Request code for the scan screen; onActivityResult tells it apart from the literal codes 1,
     * 2 and 3 used for the OCR and liveness screens, so it must not equal any of them.
     */
    public static final int OTHER_WEB_SCAN = 10;
    private static final String TAG=OtherWebActivity.class.getSimpleName();
    private String url;
    private WebView webView;
    private View ll_load_error;
    /**
     * Set to false by showError during a load. onPageFinished then keeps the error panel up and
     * sets it back to true, so the next load that completes shows the page again.
     */
    private boolean webViewSuccess = true;
    private TextView tv_web_title;
    private SharePop sharePop;
    /**
     * Back target chosen by the page. Null or empty means plain WebView history, and the values
     * close, closePage and login get special handling in handleBack; any other value is loaded as
     * a URL.
     */
    private String back_url;
    /**
     * One-shot latch that each launching bridge handler sets, so a command the page fires
     * repeatedly starts only one activity; onResume clears it when the user comes back.
     */
    private boolean isReceiverJs=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the views are built because setWebListener loads this URL and also uses it
        // as the reference origin for cookie syncing.
        url = getIntent().getStringExtra(LOAD_URL);
        setContentView(R.layout.activity_other_web);
        initView();
        setWebListener();
    }

    private void initView() {
        sharePop = new SharePop(this);
        ImageView iv_web_back = findViewById(R.id.iv_web_back);
        ImageView iv_web_close = findViewById(R.id.iv_web_close);
        tv_web_title = findViewById(R.id.tv_web_title);
        ll_load_error = findViewById(R.id.ll_other_web_error);
        View ll_loading_web = findViewById(R.id.ll_loading_web);
        TextView tv_loading = findViewById(R.id.tv_loading);
        webView = findViewById(R.id.m_web_view);
        initLoadingView(ll_loading_web, ll_load_error, tv_loading, webView);
        setWebViewClient(webView);
        findViewById(R.id.btn_other_web_reload).setOnClickListener(this);
        iv_web_back.setOnClickListener(this);
        iv_web_close.setOnClickListener(this);
        // The base class may already have set app; it is filled here only when it is still null,
        // so this activity can register as the listener that receives jumpUrl calls.
        if(app==null) {
            app = (PeanuthullApplication) getApplication();
        }
        app.setOnJumpUrlListener(this);
    }

    private void setWebListener() {
        // Replaces the client that setWebViewClient(webView) installed in initView, so these
        // callbacks are the ones in effect for every load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 登录 cookie 只随与本页打开地址同源的链接,链到别的站点时不带
                if (UIUtils.isSameOrigin(OtherWebActivity.this.url, url)) {
                    synCookies(url);
                }
                // Returning true stops the WebView from navigating on its own, so clicked links
                // also go through loadUrl and the cookie check above.
                loadUrl(webView,url);
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clearing back_url on each new page while online keeps a return URL set by one
                // page from changing the back behaviour of the next.
                if (NetWorkUtil.hasActiveNet(OtherWebActivity.this)) {
                    back_url=null;
                    showLoading();
                } else {
                    showError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG,"OnPageFinished>>>>"+url);
                if (NetWorkUtil.hasActiveNet(OtherWebActivity.this)) {
                    hideLoading();
                    // Example: the first load fails and showError sets the flag to false, so this
                    // callback keeps the error panel and resets the flag; a reload that then
                    // finishes online hides the panel and shows the page.
                    if (webViewSuccess) {
                        ll_load_error.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    } else {
                        webViewSuccess =true;
                    }
                } else {
                    showError();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient implementation cancels the request on a certificate
                // error, and the error panel replaces the page.
                super.onReceivedSslError(view, handler, error);
                showError();
            }
        });
        // Initial load of the intent URL, done after the client is attached so that its callbacks
        // cover this load too.
        synCookies(url);
        loadUrl(webView, url);
    }

    private void showError() {
        ll_load_error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        webViewSuccess = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_other_web_reload:
                if (NetWorkUtil.hasActiveNet(OtherWebActivity.this)) {
                    // Reloads webView.getUrl(), the WebView's current URL, not the original intent
                    // URL; the btn_reload case below does the same without checking the network.
                    loadUrl(webView,webView.getUrl());
                } else {
                    showToast(R.string.network_unconnected);
                }
                break;
            case R.id.iv_web_back:
                onBackPressed();
                break;
            case R.id.iv_web_close:
                finish();
                break;
            case R.id.btn_reload:
                loadUrl(webView,webView.getUrl());
                break;
        }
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
     * Opens the share popup anchored on the WebView and passes the base class's mHandler to it;
     * handleShareSuccess later calls the page's shareSuccess function.
     */
    @Override
    protected void handleShare(String title, String content) {
        super.handleShare(title, content);
        showSharePopup(webView, title, content);
    }

    private void showSharePopup(WebView webView, String title, String content) {
        if (sharePop == null) {
            sharePop = new SharePop(this);
        }
        sharePop.showPop(webView, title, content, mHandler);
    }

    @Override
    protected void handleShareSuccess() {
        super.handleShareSuccess();
        jsFunction(webView, "shareSuccess");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so leaving the screen goes only through
        // handleBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Open popups are closed first, and the feedback and pay cases also re-enable the WebView.
     * Only then does back_url decide. Empty means history, or finish when there is none; closePage
     * loads the URL saved under close_page_url; login starts the login screen; any other value is
     * loaded. Example: after the page sets back_url to closePage, back returns to the page that
     * started the last scan.
     */
    private void handleBack() {
        if (isSharePopupShow()) {
            dismissSharePopup();
        }else if(isFeedBackPopShow()){
            dismissFeedBackPop();
            webView.setEnabled(true);
        }else if(isPayPopShow()){
            dismissPayPop();
            webView.setEnabled(true);
        } else if (TextUtils.isEmpty(back_url)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if ("close".equals(back_url)) {
            finish();
        } else if ("closePage".equals(back_url)) {
            closePage();
        } else if ("login".equals(back_url)) {
            handleLogin(null);
        } else {
            loadUrl(webView, back_url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the latch so the page can launch another screen after the user returns. The
        // static isLoadingOtherWeb flag is set outside this class; when it is set, the page
        // reloads once and the flag is cleared.
        isReceiverJs=false;
        if(PeanuthullApplication.isLoadingOtherWeb){
            webView.reload();
        }
        PeanuthullApplication.isLoadingOtherWeb =false;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void closePage() {
        super.closePage();
        // handleScanQrCode stores this key before it starts scanning. When the stored value is
        // empty, nothing is loaded.
        String close_page_url= SPUtils.getString("close_page_url","",this);
        Log.i("Peanuthull","close_page,,"+close_page_url);
        if(!TextUtils.isEmpty(close_page_url)){
            loadUrl(webView,close_page_url);
        }

    }

    @Override
    protected void handleCloseWindow() {
        super.handleCloseWindow();
        finish();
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
        if(!isReceiverJs) {
            isReceiverJs=true;
            Intent intent = new Intent(this, com.brivatia.peanuthull.RegisterActivity.class);
            // IS_FROM_LOGIN is false because the registration screen is opened from a web page,
            // not from the login screen.
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN, false);
            startActivity(intent);
        }
    }

    @Override
    protected void handleRefresh(boolean refreshEnable) {
        super.handleRefresh(refreshEnable);
    }

    @Override
    protected void handleAddDeviceModule() {
        super.handleAddDeviceModule();
        if(!isReceiverJs) {
            isReceiverJs=true;
            startActivity(new Intent(this, AddDeviceActivity.class));
        }
    }

    @Override
    protected void handleScanQrCode() {
        super.handleScanQrCode();
        if(!isReceiverJs) {
            isReceiverJs=true;
            // Saves the current page so that closePage can return to it after the scan.
            SPUtils.putString("close_page_url",webView.getUrl(),this);
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra(ScanActivity.SCAN_BIND_DEVICE, true);
            startActivityForResult(intent, OTHER_WEB_SCAN);
        }
    }

    @Override
    protected void handleIdCardFront() {
        super.handleIdCardFront();
        if(!isReceiverJs) {
            isReceiverJs=true;
            // Front and back both use request code 1, and onActivityResult reads the returned
            // contentType to pick the side. The file name given here has to match the name it
            // passes to getSaveFile when it reads the image back.
            new IDCardOcrConfiguration().withActivity(OtherWebActivity.this)
                    .setOutPutFile(com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this, "idCardFront").getAbsolutePath())
                    .setCameraType("IDCardFront")
                    .setScan(true).setRequestCode(1)
                    .start();
        }
    }

    @Override
    protected void handleIdCardBack() {
        super.handleIdCardBack();
        if(!isReceiverJs) {
            isReceiverJs=true;
            new IDCardOcrConfiguration().withActivity(OtherWebActivity.this)
                    .setOutPutFile(com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this, "idCardBack").getAbsolutePath())
                    .setCameraType("IDCardBack")
                    .setScan(true).setRequestCode(1)
                    .start();
        }
    }

    @Override
    protected void handleBusinessLicense() {
        super.handleBusinessLicense();
        if(!isReceiverJs) {
            isReceiverJs=true;
            // The licence uses the general camera type without scan mode and request code 3. The
            // image is saved under liscense, and onActivityResult reads back that exact name.
            new IDCardOcrConfiguration().withActivity(OtherWebActivity.this)
                    .setOutPutFile(com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this, "liscense").getAbsolutePath())
                    .setCameraType("general")
                    .setScan(false).setRequestCode(3)
                    .start();
        }
    }

    @Override
    protected void handleLivingVerify() {
        super.handleLivingVerify();
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Liveness check with request code 2; its result comes back in onActivityResult as a
            // FOSCheckResult under action_result.
            new FOSConfiguration().withActivity(OtherWebActivity.this).setRequestCode(2).setTimeOut(15).setActionType(4).start();
        }
    }

    @Override
    protected void handleAuthenticationSuccess() {
        super.handleAuthenticationSuccess();
        if(!isReceiverJs) {
            // Broadcasts the string reload on the default EventBus to any subscribers; it is
            // skipped while the latch is set.
            EventBus.getDefault().post("reload");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A serial-number scan returns a URL that is loaded into the WebView, and a login scan
        // returns a ScanResult that is passed to the page.
        if (requestCode == OTHER_WEB_SCAN && resultCode == ScanActivity.SCAN_SN_RESULT) {
            String result = data.getStringExtra(ScanActivity.SCAN_RESULT);
            loadUrl(webView, result);

        }else if(requestCode == OTHER_WEB_SCAN && resultCode == ScanActivity.SCAN_LOGIN_RESULT){
            ScanResult result = data.getParcelableExtra(ScanActivity.SCAN_RESULT);
            jsFunction(webView, result);
        }else if(requestCode==1 && resultCode==Activity.RESULT_OK){
            // Both ID sides are sent to recIDCard with the image path rebuilt from the same file
            // names used when launching. An empty or unknown contentType does nothing.
            if(data!=null) {
                String contentType= data.getStringExtra("contentType");
                if (!TextUtils.isEmpty(contentType)) {
                    if ("IDCardFront".equals(contentType)) {
                        // 身份证正面
                        recIDCard("front",true,com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this.getApplicationContext(), "idCardFront").getAbsolutePath());
                    } else if ("IDCardBack".equals(contentType)) {
                        //身份证反面
                        recIDCard("back",false,com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this.getApplicationContext(), "idCardBack").getAbsolutePath());
                    }
                }
            }
        }else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {//活体检测成功
                FOSCheckResult bean = (FOSCheckResult ) data.getSerializableExtra("action_result");
                int code = bean.getCode();
                Log.e(TAG, "活体检测结果：" + bean.getMsg()+"---活体检测Code："+bean.getCode());

                // Code 0 is a pass. The first image is watermarked and Base64-encoded without line
                // breaks before it goes to getlivingverify together with the code. If that image
                // is empty, the method returns without notifying the page. A failure sends an
                // empty image with the returned code, and a cancel sends -1.
                if (code == 0) {//活体验证通过
                    byte[] livingByte=bean.getImages().get(0);
                    if (livingByte==null||livingByte.length==0){
                        return;
                    }
                    String base64= Base64.encodeToString(UIUtils.addWaterMarkToByte(this,livingByte), Base64.NO_WRAP);
                    base64=base64.trim();
                    jsLivingVerifyFunction(webView, "getlivingverify", base64, String.valueOf(code));
                } else {//活体验证失败
                    jsLivingVerifyFunction(webView, "getlivingverify",  "",String.valueOf(code));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e(TAG, "活体检测取消");
                jsLivingVerifyFunction(webView, "getlivingverify", "",String.valueOf(-1));

            }
        }else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            final File licenseFile = com.brivatia.peanuthull.utils.FileUtils.getSaveFile(OtherWebActivity.this, "liscense");
            OcrRequestParams params = new OcrRequestParams();
            params.setImageFile(licenseFile);
            // The OCR result arrives through a callback. The credit-code and name fields are read
            // from words_result; if the credit code is the placeholder 无, the certificate-number
            // field is used instead. The page receives the image as Base64 plus the code and name
            // only when both are non-empty and not 无. A missing field throws and ends in the same
            // error toast.
            OCR.getInstance(this).recognizeBusinessLicense(params, new OnResultListener<OcrResponseResult>() {
                @Override
                public void onResult(OcrResponseResult result) {
                    try {
                        JSONObject jsonObject= new JSONObject(result.getJsonRes());
                        String code= jsonObject.getJSONObject("words_result").getJSONObject("社会信用代码").
                                getString("words");
                        String name=jsonObject.getJSONObject("words_result").getJSONObject("单位名称").
                                getString("words");
                        if("无".equals(code)){
                            code= jsonObject.getJSONObject("words_result").getJSONObject("证件编号").
                                    getString("words");
                        }
                        if(!"无".equals(code)&&!TextUtils.isEmpty(code)&&!"无".equals(name)&&!TextUtils.isEmpty(name)) {
                            jsLicenseFunction(OtherWebActivity.this.webView, "getfileorg", UIUtils.tranImgToBase64(licenseFile.getAbsolutePath()), code, name);
                        }else{
                            showToast(R.string.identify_business_license_error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.identify_business_license_error);
                    }
                }

                @Override
                public void onError(OCRError error) {
                    showToast(getString(R.string.identify_business_license_failed)+error.getMessage());
                }
            });
        }


    }

    @Override
    protected void handleLogin(String msg) {
        super.handleLogin(msg);
        if(!isReceiverJs) {
            isReceiverJs=true;
            // Clears the stored auth_token before opening login. A non-empty msg is passed along
            // as an extra under the key shown.
            SPUtils.remove("auth_token",this);
            Intent intent = new Intent(this, com.brivatia.peanuthull.LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(msg)) {
                intent.putExtra("com.brivatia.login.inetnt_logout", msg);
            }
            startActivity(intent);
        }

    }

    @Override
    protected void handleSessionTimeOut(String params) {
        super.handleSessionTimeOut(params);
        if (!isReceiverJs) {
            isReceiverJs = true;
            // Unlike handleLogout, a session timeout keeps the stored tokens and only forwards the
            // page's params to the login screen.
            Intent intent = new Intent(this, com.brivatia.peanuthull.LoginActivity.class);
            intent.putExtra("LOGIN", true);
            if (!TextUtils.isEmpty(params)) {
                intent.putExtra("com.brivatia.login.intent_login_params", params);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void handleLogout() {
        super.handleLogout();
        if(!isReceiverJs) {
            isReceiverJs=true;
            //移除access_token
            SPUtils.remove("access_token", this);
            //移除auth_token
            SPUtils.remove("auth_token", this);
            // Besides removing both tokens, stores the LOGOUT flag through the application context
            // before the login screen opens.
            SPUtils.putBoolean("LOGOUT", true, getApplication());
            Intent intent = new Intent(this, com.brivatia.peanuthull.LoginActivity.class);
            intent.putExtra("LOGIN", true);
            startActivity(intent);
        }
    }

    @Override
    protected void handleNewNavigate(String url) {
        super.handleNewNavigate(url);
        UIUtils.redirect(url,this);
    }

    @Override
    protected void handleOpenUrl(String url) {
        super.handleOpenUrl(url);
        String username=SPUtils.getString("com.brivatia.login.username","",this);
        String password=SPUtils.getString("com.brivatia.login.password","",this);
        // The URL is rewritten by WebViewUtils.prepareLogin only when both a username and a
        // password are stored and UIUtils.isLoginClientSite accepts it; otherwise it is redirected
        // unchanged.
        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password)&& UIUtils.isLoginClientSite(url)){
            url= WebViewUtils.prepareLogin(username,password, url);
            UIUtils.redirect(url,this);
        }else{
            UIUtils.redirect(url, this);
        }
    }

    @Override
    public void jumpUrl(String url) {
        // Called by the application after initView registers this activity, and loads the given
        // URL into this activity's WebView.
        loadUrl(webView,url);
    }

    @Override
    protected void handleReturnUrl(String url) {
        super.handleReturnUrl(url);
        // The stored value controls the next back press in handleBack until the next page start
        // that happens while online clears it.
        back_url = url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the share popup so it is not left showing once the activity is destroyed.
        dismissSharePopup();
    }
}
