/*
 * Hosts the app's main web page in a WebView and connects it to native screens. onCreate builds
 * the views, loads the URL_INIT address once WebViewUtils.loginClientWithToken emits, and
 * registers this activity as the application's jump-page listener. handlePageLoaded then writes
 * the token after a login, sends the theme and any pending push target into the page. Push targets
 * can come from stored PushParams, intent extras or the listener, and all of them go through
 * handlePage, which holds one back while the user is logged out. The isReceiverJs flag is cleared
 * in onResume and lets only the first guarded handler act until then, and back_url, set by the
 * page, steers the back key.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.elvetia.certification.FOSCheckResult;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.base.BaseWebViewActivity;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.launch.FOSConfiguration;
import com.brivatia.peanuthull.launch.IDCardOcrConfiguration;
import com.brivatia.peanuthull.listeners.JumpPageListener;
import com.brivatia.peanuthull.popup.SharePop;
import com.brivatia.peanuthull.utils.BuildConfig;
import com.brivatia.peanuthull.utils.FileUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.StringUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import skin.support.SkinCompatManager;

public class MainWebActivity extends BaseWebViewActivity implements JumpPageListener {

    private static final String TAG = MainWebActivity.class.getSimpleName();
    /**
     * Intent extra key for the first URL that loadWebUrl loads.
     */
    public static final String URL_INIT = "URL_INIT";
    /**
     * Request code for ScanActivity; onActivityResult also requires ScanActivity.SCAN_RESULT_CODE
     * before reading the scan.
     */
    public static final int SCAN_MAIN_WEB_REQUEST = 0;

    private WebView webView;

    /**
     * Subscription from the token login in loadWebUrl; onDestroy passes it to
     * Subscribe.cancelDisposable.
     */
    private Disposable doLoginWeb;

    /**
     * Set true in initWebView and false only when a page loads right after a login; while it is
     * true, onResume does not reload on a login.
     */
    private boolean isInitPage;

    /**
     * Back-key target set by the page through handleReturnUrl; null or empty means normal WebView
     * history, and each page start with a network resets it to null.
     */
    private String back_url;

    /**
     * Set by the first guarded handler that runs and cleared in onResume, so repeated page calls
     * before the activity returns to the front open only one screen.
     */
    private boolean isReceiverJs = false;

    /**
     * Built on first use in showExitDialog and reused afterwards.
     */
    private BaseDialog exitDialog;

    private SharePop sharePop;

    /**
     * Pending jump target, taken in initView or onNewIntent and run by handlePageLoaded, which
     * sets it to null after use.
     */
    private PushParams pushParams;

    private View ll_load_error;

    /**
     * False after handleError; the next loadComplete then keeps the error view, resets this to
     * true and only hides the loading view.
     */
    private boolean webViewSuccess = true;


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView sets the layout and starts the page load before permissions are asked and the
        // listener is registered.
        initView();
        checkPermission();
        registerJumpPageListener();
    }

    private void initView(){
        notificationSetting();
        setContentView(R.layout.activity_web);
        EventBus.getDefault().register(this);
        // The stored target is read and then removed from storage, so it is taken only once.
        pushParams = PushDeviceUtils.getPushParams(this);
        PushDeviceUtils.removePushParams(this);
        // A JUMP_PAGE extra in the launch intent replaces the stored target; JUMP_ACTION travels
        // with it and may be null.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("JUMP_PAGE"))){
            String jump_page = getIntent().getStringExtra("JUMP_PAGE");
            String jump_action = getIntent().getStringExtra("JUMP_ACTION");
            pushParams = new PushParams();
            pushParams.setJumpPage(jump_page);
            pushParams.setAction(jump_action);
        }
        sharePop = new SharePop(this, mHandler);

        ll_load_error = findViewById(R.id.ll_load_error);
        View ll_loading = findViewById(R.id.ll_loading_web);
        TextView tv_loading = findViewById(R.id.tv_loading);
        webView = findViewById(R.id.webview);
        initLoadingView(ll_loading,ll_load_error,tv_loading,webView);

        // Retry reloads the WebView's current URL only when a network is active; otherwise it only
        // shows a toast.
        findViewById(R.id.btn_reload).setOnClickListener(v -> {
            if (NetWorkUtil.hasActiveNet(MainWebActivity.this)){
                loadUrl(webView,webView.getUrl());
            }else {
                showToast(R.string.network_unconnected);
            }
        });
        setWebViewClient(webView);
        // initWebView installs its own client with webView.setWebViewClient, and a WebView keeps
        // only the last client set on it.
        initWebView();
        app.removeAllExclusive(MainWebActivity.class);
    }

    private void initWebView(){
        isInitPage = true;
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // With a network, each page start clears back_url, so a return target from one
                // page never carries over to the next; with no network the error view is shown at
                // once.
                if (NetWorkUtil.hasActiveNet(MainWebActivity.this)){
                    back_url = null;
                    showLoading();
                }else {
                    handleError();
                }
            }

            @Override
            public void onReceivedSslError( WebView view,  SslErrorHandler handler,  SslError error) {
                // The super call keeps WebViewClient's default handling, which cancels the load,
                // and the error view is shown as well.
                super.onReceivedSslError(view, handler, error);
                handleError();
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view,  String url) {
                // Returning false lets the WebView load every link in place.
                return false;
            }

        });
        loadWebUrl();
    }

    private void loadWebUrl(){
        showLoading();
        String url = getIntent().getStringExtra(URL_INIT);
        // The URL is loaded with headers only after loginClientWithToken emits; an error shows the
        // expiry dialog and no URL is loaded.
        doLoginWeb = WebViewUtils.loginClientWithToken().subscribe(s->{
            loadUrlWithHeader(webView,url);
        },throwable -> {
            WebViewUtils.showExpireDialog(MainWebActivity.this);
        });

    }

    @Override
    protected void loadComplete() {
        super.loadComplete();
        // With a network, a load that ended without an error hides the error view and shows the
        // page; after an error it only resets webViewSuccess, so the error view stays until the
        // next clean completion. Without a network the error view is shown.
        if (NetWorkUtil.hasActiveNet(this)){
            if (webViewSuccess){
                ll_load_error.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }else {
                webViewSuccess = true;
            }
            hideLoading();
        }else {
            handleError();
        }
    }

    @Override
    protected void onNewIntent( Intent intent) {
        super.onNewIntent(intent);
        // The stored target goes into pushParams for the next handlePageLoaded and is removed from
        // storage.
        pushParams = PushDeviceUtils.getPushParams(this);
        PushDeviceUtils.removePushParams(this);
        // A push target sent while this page was under another screen: the page is loaded, so it
        // runs now.
        if (!TextUtils.isEmpty(intent.getStringExtra("JUMP_PAGE"))){
            PushParams params = new PushParams();
            params.setJumpPage(intent.getStringExtra("JUMP_PAGE"));
            params.setAction(intent.getStringExtra("JUMP_ACTION"));
            handlePage(params);
        }
    }

    private void checkPermission(){
        // When BuildConfig.hasQ() is true no runtime request is made and the web package check
        // runs straight away.
        if (BuildConfig.hasQ()){
            WebPackageUtils.checkWebPackage(this);
        }else {
            long rejectTime = SPUtils.getLong("REJECT_PERMISSION",0L,getApplication());
            long nowTime = System.currentTimeMillis();
            // 10800000 ms is 3 × 60 × 60 × 1000, so the request is asked again only after more
            // than three hours since the last denial; with no denial saved, the default 0 puts the
            // difference far above that limit.
            boolean thanThreeHours = nowTime - rejectTime > 10800000L;
            if (thanThreeHours && BuildConfig.hasM()){
                AndPermission.with(this).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE","android.permission.READ_PHONE_STATE")
                        .onGranted(permissions -> {
                            //下载离线资源
                            WebPackageUtils.checkWebPackage(this);
                        }).onDenied(permissions -> {
                            // A denial records its time and still runs the package check, so the
                            // check runs whether or not permission is granted.
                            SPUtils.putLong("REJECT_PERMISSION",System.currentTimeMillis(),getApplication());
                            WebPackageUtils.checkWebPackage(this);
                        }).start();
            }else {
                WebPackageUtils.checkWebPackage(this);
            }
        }
    }


    @Override
    protected void handlePageLoaded() {
        super.handlePageLoaded();
        // After a login the one-shot flag is cleared and the token is written to the page's local
        // storage; isInitPage turns false so later logins reload the page in onResume.
        if (PeanuthullApplication.isLoginSuccess){
            PeanuthullApplication.isLoginSuccess = false;
            isInitPage = false;
            setLocalStorageToken(webView);
        }
        initWebViewSkin();
        LogUtils.i(TAG,"handlePageLoaded pushParams>>>>" + pushParams);
        // The pending jump waits until the page is loaded, because handlePage may call the page's
        // script, and is cleared so it runs once.
        if (pushParams != null && !TextUtils.isEmpty(pushParams.getJumpPage())){
            handlePage(pushParams);
            pushParams = null;
        }
        // A non-empty saved source value is sent to the page through JS_LINK_INFO on every loaded
        // page.
        String source = SPUtils.getString("source","",this);
        LogUtils.i(TAG,"handlePageLoaded linkInfo>>>>" + source);
        if (!TextUtils.isEmpty(source)){
            jsFunction(webView,JS_LINK_INFO,source);
        }
    }

    private void initWebViewSkin(){
        // Only when following the system theme, the default, is the page told light or dark;
        // otherwise nothing is sent here.
        boolean isFollowSystem = SPUtils.getBoolean("follow_system_theme",true,this);
        if (!isFollowSystem){
            return;
        }
        boolean isDarkMode = UIUtils.isDarkTheme(this);
        jsFunction(webView,isDarkMode ? JS_SKIN_DARK : JS_SKIN_LIGHT);
    }

    /**
     * Any String posted on the default EventBus reloads the page on the main thread; the text
     * itself is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadWebView( String event){
        webView.reload();
    }

    @Override
    public void jumpPage(PushParams params) {
        handlePage(params);
    }

    private void handlePage(PushParams params){
        LogUtils.i(TAG,"handlePage>>>" + params);
        String userName = SPUtils.getString("com.brivatia.login.username","",this);
        String password = SPUtils.getString("com.brivatia.login.password","",this);
        String accessToken = SPUtils.getString("access_token","",this);
        boolean isLoginOut = SPUtils.getBoolean("LOGOUT",false,getApplication());
        // While logged out (no saved account and password, no access token), the first target is
        // stored for after login and the method returns; isSavePage lets this happen only once,
        // and later calls go on to the jump.
        if (((TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) && TextUtils.isEmpty(accessToken) || isLoginOut) && !PeanuthullApplication.isSavePage){
            PeanuthullApplication.isSavePage = true;
            PushDeviceUtils.setPushParams(this,params);
            return;
        }
        // The empty check comes after the logged-out check, so a null params can still be stored
        // there.
        if (params == null || TextUtils.isEmpty(params.getJumpPage())){
            return;
        }
        String jumpPage = params.getJumpPage();
        // Two fixed targets open native screens; any other target goes to the page's script and
        // the stored copy is removed.
        if ("phmgr://qrcode".equals(jumpPage)){
            handleScanQrCode();
        }else if ("phmgr://discovery".equals(jumpPage)){
            handleAddDeviceModule();
        }else {
            jsFunction(webView,params);
            PushDeviceUtils.removePushParams(this);
        }
    }

    private void registerJumpPageListener(){
        // app is filled from getApplication when it is null, before this activity registers as the
        // listener.
        if (app == null) {
            app = (PeanuthullApplication) getApplication();
        }
        app.setOnJumpPageListener(this);
    }


    @Override
    protected void handleShare( String title, String url) {
        super.handleShare(title, url);
        showSharePopup(webView, title, url);
    }

    private void showSharePopup(WebView webView, String shareText, String shareUrl) {
        // sharePop is created in initView; it is rebuilt here only if it is null.
        if (sharePop == null) {
            sharePop = new SharePop(this, mHandler);
        }

        sharePop.showPop(webView, shareText, shareUrl);
    }

    @Override
    protected void handleShareSuccess() {
        super.handleShareSuccess();
        // Tells the page the share finished, after the base class handling.
        jsFunction(webView,JS_SHARE_SUCCESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isReceiverJs here lets the guarded handlers act again once the user is back on
        // this page.
        isReceiverJs = false;
        // A login finished elsewhere reloads the page, but only after a first page load has
        // handled a login in handlePageLoaded.
        if (!isInitPage && PeanuthullApplication.isLoginSuccess){
            webView.reload();
        }
    }

    private void handleError(){
        ll_load_error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // webViewSuccess false makes the next loadComplete keep this error view.
        webViewSuccess = false;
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
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack(){
        // Order matters: open popups close first, one per back press; only then is back_url read.
        // Empty back_url walks WebView history and asks to exit at its start; the three action
        // values exit, close the page or go to login; any other value is loaded as a URL.
        if (isSharePopupShow()){
            dismissSharePopup();
        }else if(isFeedBackPopShow()) {
            dismissFeedBackPop();
            // After the feedback or pay popup closes, the WebView is enabled again.
            webView.setEnabled(true);
        }else if(isPayPopShow()){
            dismissPayPop();
            webView.setEnabled(true);
        }else if (TextUtils.isEmpty(back_url)){
            if (webView.canGoBack()) {
                webView.goBack();
            }else {
                showExitDialog();
            }
        }else if (CLOSE_ACTION.equals(back_url)){
            showExitDialog();
        }else if (CLOSE_PAGE_ACTION.equals(back_url)){
            closePage();
        }else if (LOGIN_ACTION.equals(back_url)){
            handleLogin(null);
        }else {
            loadUrl(webView,back_url);
        }
    }

    private void showExitDialog(){
        if (exitDialog == null){
            exitDialog = new BaseDialog(this);
            exitDialog.setCommonTitle(R.string.exit_hint).setMessage(R.string.exit_message).setPositiveButton(R.string.exit, (dialog, which) -> exit());
        }
        if (exitDialog != null && !exitDialog.isShowing()){
            exitDialog.show();
        }
    }

    @Override
    protected void closePage() {
        super.closePage();
        // The return page is the URL saved under CLOSE_PAGE_URL, such as the one handleScanQrCode
        // stores, falling back to the local package file URL when missing or empty.
        String url = SPUtils.getString(CLOSE_PAGE_URL,WebPackageUtils.getSDFileUrl(this),this);
        Log.i("Peanuthull","close_page,,"+url);
        if (TextUtils.isEmpty(url)){
            url = WebPackageUtils.getSDFileUrl(this);
        }
        loadUrl(webView,url);
    }

    /**
     * 新增设备
     */
    @Override
    protected void handleAddDeviceModule() {
        super.handleAddDeviceModule();
        // Guarded by isReceiverJs, so one device screen opens per return to this page.
        if (!isReceiverJs){
            isReceiverJs = true;
            startActivity(new Intent(this,AddDeviceActivity.class));
        }
    }

    /**
     * 立即注册
     */
    @Override
    protected void handleRegister() {
        super.handleRegister();
        if (!isReceiverJs){
            isReceiverJs = true;
            Intent intent = new Intent(this,RegisterActivity.class);
            // IS_FROM_LOGIN false marks that registration starts from the main page.
            intent.putExtra(RegisterActivity.IS_FROM_LOGIN,false);
            startActivityWithAnim(intent);
        }
    }

    /**
     * 打开扫一扫页
     */
    @Override
    protected void handleScanQrCode() {
        super.handleScanQrCode();
        if (!isReceiverJs){
            isReceiverJs = true;
            // Saves the current URL so closePage can come back to it after the scan.
            SPUtils.putString(CLOSE_PAGE_URL,webView.getUrl(),this);
            startActivityForResult(new Intent(this, ScanActivity.class), SCAN_MAIN_WEB_REQUEST);
        }
    }

    /**
     * 身份证正面
     */
    @Override
    protected void handleIdCardFront() {
        super.handleIdCardFront();
        if (!isReceiverJs){
            isReceiverJs = true;
            // The output path is the same file that onActivityResult reads back when contentType
            // is IDCardFront.
            new IDCardOcrConfiguration().withActivity(MainWebActivity.this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "idCardFront").getAbsolutePath())
                    .setCameraType("IDCardFront")
                    .setScan(true)
                    .setRequestCode(REQUEST_CODE_IDCARD)
                    .start();
        }
    }

    /**
     * 身份证反面
     */
    @Override
    protected void handleIdCardBack() {
        super.handleIdCardBack();
        if (!isReceiverJs){
            isReceiverJs = true;
            // Same flow as the front side, with its own file name, which onActivityResult reads
            // back for IDCardBack.
            new IDCardOcrConfiguration().withActivity(MainWebActivity.this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "idCardBack").getAbsolutePath())
                    .setCameraType("IDCardBack")
                    .setScan(true)
                    .setRequestCode(REQUEST_CODE_IDCARD)
                    .start();
        }
    }


    /**
     * 营业执照
     */
    @Override
    protected void handleBusinessLicense() {
        super.handleBusinessLicense();
        if (!isReceiverJs){
            isReceiverJs = true;
            // General camera type without scan mode; onActivityResult reopens the file by the same
            // name under REQUEST_CODE_BUSINESS_LICENSE.
            new IDCardOcrConfiguration().withActivity(MainWebActivity.this)
                    .setOutPutFile(FileUtils.getSaveFile(this, "liscense").getAbsolutePath())
                    .setCameraType("general")
                    .setScan(false)
                    .setRequestCode(REQUEST_CODE_BUSINESS_LICENSE)
                    .start();
        }
    }
    /**
     * 活体检测
     */
    @Override
    protected void handleLivingVerify() {
        super.handleLivingVerify();
        if (!isReceiverJs){
            isReceiverJs = true;
            // REQUEST_CODE_FOS_ACTION routes the result to handleLivingVerify(result) on success
            // or to the page with code -1 on cancel.
            new FOSConfiguration().withActivity(MainWebActivity.this)
                    .setRequestCode(REQUEST_CODE_FOS_ACTION)
                    .setTimeOut(15)
                    .setActionType(4)//检测动作的类型
                    .start();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results pass the action and result strings straight to the page's script.
        if (requestCode == SCAN_MAIN_WEB_REQUEST && resultCode == ScanActivity.SCAN_RESULT_CODE) {
            String scanAction = data.getStringExtra(ScanActivity.SCAN_ACTION);
            String scanResult = data.getStringExtra(ScanActivity.SCAN_RESULT);
            jsScanFunction(webView,scanAction,scanResult);
        }
        if (requestCode == REQUEST_CODE_IDCARD && resultCode == RESULT_OK){
            if (data != null) {
                String contentType = data.getStringExtra("contentType");
                if (!TextUtils.isEmpty(contentType)) {
                    // contentType from the OCR screen picks the side; the image is reopened by its
                    // file name rather than taken from the result intent.
                    if ("IDCardFront".equals(contentType)) {
                        //身份证正面
                        recIDCard("front", true, FileUtils.getSaveFile(getApplicationContext(), "idCardFront").getAbsolutePath());
                    } else if ("IDCardBack".equals(contentType)) {
                        //身份证反面
                        recIDCard("back", false, FileUtils.getSaveFile(getApplicationContext(), "idCardBack").getAbsolutePath());
                    }

                }
            }
        }
        if (requestCode == REQUEST_CODE_FOS_ACTION){
            // Success passes the serialized check result on; a cancel tells the page with empty
            // data and code -1; other result codes are ignored.
            if (resultCode == RESULT_OK && data != null){
                //活体检测成功
                FOSCheckResult result = (FOSCheckResult) data.getSerializableExtra("action_result");
                handleLivingVerify(result);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "活体检测取消");
                jsLivingVerifyFunction(webView,JS_LIVING_VERIFY,"","-1");
            }
        }
        if (requestCode == REQUEST_CODE_BUSINESS_LICENSE && resultCode == RESULT_OK){
            //获取营业执照
            handleLicenseFile(FileUtils.getSaveFile(this, "liscense"));
        }
    }



    @Override
    protected void handleLogin(String logout_params) {
        super.handleLogin(logout_params);
        // After starting LoginActivity this activity finishes, so it is not left under the login
        // screen.
        if (!isReceiverJs){
            isReceiverJs = true;
            Intent intent = new Intent(this,LoginActivity.class);
            intent.putExtra("LOGIN",true);
            // The logout extra is added only when non-empty.
            if (!TextUtils.isEmpty(logout_params)) {
                intent.putExtra("com.brivatia.login.inetnt_logout", logout_params);
            }
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    protected void handleSessionTimeOut(String login_params) {
        super.handleSessionTimeOut(login_params);
        if (!isReceiverJs){
            isReceiverJs = true;
            Intent intent = new Intent(this,LoginActivity.class);
            intent.putExtra("LOGIN",true);
            // Same as handleLogin but under the login-params extra key.
            if (!TextUtils.isEmpty(login_params)) {
                intent.putExtra("com.brivatia.login.intent_login_params", login_params);
            }
            startActivityWithAnim(intent);
            finish();
        }
    }



    @Override
    protected void handleLogout() {
        super.handleLogout();
        if (!isReceiverJs){
            isReceiverJs = true;
            // The token is removed and LOGOUT set, which makes handlePage store the next jump
            // target instead of running it.
            SPUtils.remove("access_token",this);
            SPUtils.putBoolean("LOGOUT",true,getApplication());
            Intent intent = new Intent(this,LoginActivity.class);
            intent.putExtra("LOGIN",true);
            startActivityWithAnim(intent);
            finish();
        }
    }

    @Override
    protected void handleOpenUrl( String url) {
        super.handleOpenUrl(url);
        // Not guarded by isReceiverJs; the saved account name and password go to redirectURL along
        // with the URL.
        String userName = SPUtils.getString("com.brivatia.login.username","",this);
        String password = SPUtils.getString("com.brivatia.login.password","",this);
        WebViewUtils.redirectURL(url,this,userName,password);
    }


    @Override
    protected void handleNewNavigate( String newUrl) {
        super.handleNewNavigate(newUrl);
        if (!isReceiverJs){
            isReceiverJs = true;
            // Opens the URL in OtherWebActivity; this activity is not finished and stays
            // underneath.
            Intent intent_nav = new Intent();
            intent_nav.putExtra(OtherWebActivity.LOAD_URL, newUrl);
            intent_nav.setClass(MainWebActivity.this, OtherWebActivity.class);
            startActivityWithAnim(intent_nav);

        }
    }

    @Override
    protected void handleReturnUrl( String url) {
        super.handleReturnUrl(url);
        // Kept until the next page start with a network clears it; handleBack reads it.
        back_url = url;
    }


    @Override
    protected void handleChangeSkin(String skinName) {
        super.handleChangeSkin(skinName);
        if (TextUtils.isEmpty(skinName)){
            return;
        }
        // Only "white" restores the default theme and stores model 0; any other non-empty name
        // loads the dark skin and stores model 1. The page is not told here.
        if ("white".equals(skinName)){
            SkinCompatManager.getInstance().restoreDefaultTheme();
            SPUtils.putInt("app_theme_model",0,this);
            UIUtils.setDayModelStatusBar(this);
        }else {
            SkinCompatManager.getInstance().loadSkin("dark", 1);
            SPUtils.putInt("app_theme_model",1,this);
            UIUtils.setDarkModelStatusBar(this);
        }
    }

    @Override
    protected void handleSkinFollowSystem(String followSystem) {
        super.handleSkinFollowSystem(followSystem);
        if (TextUtils.isEmpty(followSystem)){
            return;
        }
        int mode = SPUtils.getInt("app_theme_model",0,this);
        int systemModel = UIUtils.getSystemThemeModel(this);
        // A value that converts to 1 applies the system theme; any other value reapplies the saved
        // app_theme_model. Example: "0" with saved model 1 loads dark and stores
        // follow_system_theme as false.
        int followInt = StringUtils.toInteger(followSystem);
        changeAppSkin(followInt == 1 ? systemModel : mode);
        SPUtils.putBoolean("follow_system_theme",followInt == 1,PeanuthullApplication.getApplication());
    }

    private void changeAppSkin(int mode){
        // Mode 0 is light and any other value dark; the page is told in both cases.
        if (mode == 0){
            SkinCompatManager.getInstance().restoreDefaultTheme();
            jsFunction(webView,JS_SKIN_LIGHT);
        }else {
            SkinCompatManager.getInstance().loadSkin("dark", 1);
            jsFunction(webView,JS_SKIN_DARK);
        }
    }


    private void notificationSetting(){
        // The prompt appears each time the activity is created while notifications are disabled.
        if (!isNotificationsEnabled()){
            new BaseDialog(this).setMessage(R.string.permission_notification).setPositiveButton(R.string.setting, (dialog, which) -> toSetting())
                    .setNegativeBtnText(R.string.next_notice)
                    .show();
        }
    }

    private void toSetting() {
        try {
            Intent localIntent = new Intent();
            // Opens this package's app details screen in a new task; if starting it throws, the
            // error is only logged.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(localIntent);
        } catch (Exception error) {
            LogUtils.i(TAG,"toSetting error" + error.getMessage());
        }
    }

    private boolean isNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSharePopup();
        // Cancels the token-login subscription so its callback does not load a URL after the
        // activity is gone.
        com.brivatia.peanuthull.utils.Subscribe.cancelDisposable(doLoginWeb);
        WebPackageUtils.setInterruptUnZip(false,this);
        // Matches the register call in initView.
        EventBus.getDefault().unregister(this);
    }
}
