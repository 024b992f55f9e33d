/*
 * Hosts a WebView page and carries out the native actions that the page asks for, as a base
 * activity for subclasses. Requests arrive as Message objects on mHandler, which onCreate builds.
 * The message's what code picks the action. Some actions run here, such as toasts, the pay popup,
 * downloads, calls, copying and file pickers. Others go to empty protected hooks that subclasses
 * fill in. Results go back to the page as javascript: URLs that call triggerClientEvent, and every
 * string argument passes through escapeJsString first. Payment, binding, OCR and image-encoding
 * work is held in Disposable fields and cancelled in onDestroy, and the loading and upload dialogs
 * share one timeout listener that tells them apart through isUpload.
 */
package com.brivatia.peanuthull.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.elvetia.certification.FOSCheckResult;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.bean.PayInfo;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.bean.ScanResult;
import com.brivatia.peanuthull.bean.ShareParams;
import com.brivatia.peanuthull.bean.UploadFileParams;
import com.brivatia.peanuthull.constant.WebViewConfig;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.listeners.LoginCallBack;
import com.brivatia.peanuthull.popup.SharePop;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.ui.AccountBindActivity;
import com.brivatia.peanuthull.utils.AliPayUtils;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.DownloadManager;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WeChatLoginUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;
import com.brivatia.peanuthull.utils.WechatPayUtils;
import com.brivatia.peanuthull.wrapper.PayCallBackWrapper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.yolanda.nohttp.tools.ResCompat;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewActivity extends BaseActivity implements LoadingDialog.OnTimeoutListener {

    /**
     * Action strings handed to the hooks; CLOSE_ACTION is what MSG_CLOSE_WEB_NAVIGATION passes to
     * handleReturnUrl.
     */
    protected static final String CLOSE_ACTION = "close";
    protected static final String CLOSE_PAGE_ACTION = "closePage";
    protected static final String LOGIN_ACTION = "login";
    private static final String TAG = BaseWebViewActivity.class.getSimpleName();
    /**
     * Request code for AccountBindActivity; onActivityResult reads its "nick" extra under this
     * code.
     */
    private static final int REQUEST_WEIXIN_BIND = 1010;
    private static final String JS_CLIENT_LOGIN = "client-login";
    /**
     * Event name used by setLocalStorageToken when it hands the stored login result to the page.
     */
    public static final String JS_SET_AUTH_TOKEN = "setAuthToken";
    /**
     * Event name that handleOfflineSource sends along with the local web package version.
     */
    private static final String OFFLINE_SOURCE = "offlinesource";
    public static final String JS_EVENT_BIND_DEVICE = "bind-device";
    private static final String SWIPE_ENABLE = "1";
    public static final String CLOSE_PAGE_URL = "close_page_url";
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    /**
     * First argument of triggerClientEvent for both push jumps and scan jumps, so the page tells
     * them apart only by the action argument.
     */
    public static final String JS_JUMP_PAGE = "jumpPage";
    public static final String JS_SHARE_SUCCESS = "shareSuccess";
    /**
     * Event names passed back to the page after ID card, business license and living checks; each
     * goes through escapeJsString like any other argument.
     */
    public static final String JS_ID_CARD_FRONT = "getfileidcardfront";
    public static final String JS_ID_CARD_BACK = "getfileidcardback";
    public static final String JS_BUSINESS_LICENSE = "getfileorg";
    public static final String JS_LIVING_VERIFY = "getlivingverify";
    public static final String JS_LINK_INFO = "setlinkinfo";
    /**
     * Public request codes that this class does not read; they have to stay apart from 9, 10 and
     * 1010, which onActivityResult here claims for itself.
     */
    public static final int REQUEST_CODE_IDCARD = 1;
    public static final int REQUEST_CODE_FOS_ACTION = 2;
    public static final int REQUEST_CODE_BUSINESS_LICENSE = 3;
    /**
     * Request code for the single-file chooser; its result goes to uploadMsg.
     */
    private static final int FILECHOOSER_RESULTCODE = 9;
    /**
     * Request code for the multi-file chooser on API 21 and above; its result goes to
     * mUploadMultMessage.
     */
    private static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 10;
    /**
     * Events sent from onConfigurationChanged when the system switches night mode and the
     * follow-system preference is on.
     */
    public static final String JS_SKIN_DARK = "skinSystemDark";
    public static final String JS_SKIN_LIGHT = "skinSystemLight";

    /**
     * Created in onCreate, so it is null until super.onCreate of a subclass has run;
     * setWebViewClient passes it to the WebView callbacks.
     */
    protected Handler mHandler;
    /**
     * Set by both initLoadingView and setWebViewClient; every path back into the page checks it
     * for null and then does nothing.
     */
    private WebView mWebView;
    /**
     * Each subscription is stored so that onDestroy can cancel it; a new request of the same kind
     * replaces the older reference.
     */
    private Disposable disposable, startBind, alipay, wechatPay, handleLicenseFile, handleLiving, idCardDisposable;
    private LoadingDialog loadingDialog;
    private LoadingDialog uploadDialog;
    private TextView tv_loading;
    /**
     * sn and paymentId come from the latest MSG_PAY and are read when a pay button is clicked;
     * autoCode keeps the WeChat auth code so the force-bind dialog can reuse it.
     */
    private String sn, paymentId, autoCode;
    private View loadingView, errorView, feedBackView;
    /**
     * Loaded from SPUtils at the start of each bind attempt and reused by both bind requests.
     */
    private String account, password;
    private PopupWindow ll_pop_pay, feedBackPop;
    private View popView;
    private IWXAPI api;
    /**
     * Pending file chooser callbacks; each one is answered once in onActivityResult or on failure
     * and then set to null.
     */
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> mUploadMultMessage;
    /**
     * Tells onTimeOut which dialog timed out: true after showUploadDialog, false after
     * showLoadingDialog or dismissUploadDialog.
     */
    private boolean isUpload;

    /**
     * showLoading picks one of these at random for tv_loading.
     */
    private final String[] loadingText = {"正在加载中...", "一言不合就加载...", "等就等，谁怕谁...", "嘿哔嘿哔..."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app is registered before isWXAppInstalled and openWXApp are used in the MSG_WECHAT case.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("WECHAT_APP_ID");
        // The popups are built once here; popView and feedBackView are also the anchor views that
        // the MSG_PAY and MSG_SEND_CLIENT_LOG cases pass to showAtLocation.
        initPayPopup();
        initFeedBackPopup();
        // Two dialogs with the same 30 000 ms timeout and the same listener (this); only their
        // tips differ, and onTimeOut uses isUpload to pick the message.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTimeOut(30 * 1000);
        loadingDialog.setTips(R.string.connecteing);
        loadingDialog.setOnTimeoutListener(this);
        uploadDialog = new LoadingDialog(this);
        uploadDialog.setTimeOut(30 * 1000);
        uploadDialog.setTips(R.string.uploading);
        uploadDialog.setOnTimeoutListener(this);
        // A Handler built without a Looper binds to the thread that runs onCreate, the main
        // thread, so every case below runs on the UI thread and may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each case casts msg.obj to the type it expects, so a sender must pair each what
                // code with that type or the cast throws ClassCastException.
                switch (msg.what) {
                    case WebViewConfig.MSG_RETURN_URL:
                        handleReturnUrl((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_NEW_WEB_NAVIGATE:
                        handleNewNavigate((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_LOGIN:
                        handleLogin((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_LOGOUT:
                        handleLogout();
                        break;
                    case WebViewConfig.MSG_SESSION_TIME_OUT:
                        handleSessionTimeOut((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_OPEN_URL:
                        handleOpenUrl((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_WECHAT:
                        // When WeChat is missing, only the toast is shown; no analytics event is
                        // sent.
                        if (!api.isWXAppInstalled()) {
                            showToast(R.string.install_weixin);
                            break;
                        }
                        PeanuthullApplication.sendEvent("open_weixin", BaseWebViewActivity.this);
                        api.openWXApp();
                        break;
                    case WebViewConfig.MSG_PAY:
                        PayInfo payInfo = (PayInfo) msg.obj;
                        // sn and paymentId are overwritten before the check, so a message with an
                        // empty id still replaces the values the pay buttons will read.
                        sn = payInfo.getSn();
                        paymentId = payInfo.getPayId();
                        // The popup opens only when both ids are non-empty; for example sn "A1"
                        // with an empty paymentId stores both values but shows nothing.
                        if (ll_pop_pay != null && !TextUtils.isEmpty(sn) && !TextUtils.isEmpty(paymentId)) {
                            ll_pop_pay.showAtLocation(popView, Gravity.CENTER, 0, 0);
                        }
                        break;
                    case WebViewConfig.MSG_UPGRADE:
                        try {
                            PeanuthullApplication.sendEvent("download_new_version", BaseWebViewActivity.this);
                            String url = (String) msg.obj;
                            if (!TextUtils.isEmpty(url)) {
                                DownloadManager.download(url, BaseWebViewActivity.this);
                            } else {
                                showToast(R.string.download_fail);
                            }
                        } catch (Exception e) {
                            showToast(R.string.download_fail);
                            e.printStackTrace();
                        }
                        break;
                    case WebViewConfig.MSG_CALL_TEL:
                        PeanuthullApplication.sendEvent("call_tel", BaseWebViewActivity.this);
                        String phoneNum = (String) msg.obj;
                        if (!TextUtils.isEmpty(phoneNum)) {
                            UIUtils.callPhone(phoneNum, BaseWebViewActivity.this);
                        }
                        break;
                    case WebViewConfig.MSG_MESSAGE:
                        String message = (String) msg.obj;
                        if (!TextUtils.isEmpty(message)) {
                            showToast(message);
                        }
                        break;
                    case WebViewConfig.MSG_GET_PAY_FAIL:
                        showToast(R.string.get_payinfo_error);
                        break;
                    case WebViewConfig.MSG_GET_UPGRADE_FAIL:
                        showToast(R.string.get_download_message_error);
                        break;
                    case WebViewConfig.MSG_CLOSE_PAGE:
                        closePage();
                        break;
                    case WebViewConfig.MSG_SCAN_QRCODE:
                        PeanuthullApplication.sendEvent("scan_qrode", BaseWebViewActivity.this);
                        handleScanQrCode();
                        break;
                    case WebViewConfig.MSG_REGISTER:
                        handleRegister();
                        break;
                    case WebViewConfig.MSG_SEND_CLIENT_LOG:
                        PeanuthullApplication.sendEvent("feed_back", BaseWebViewActivity.this);
                        if (feedBackPop != null) {
                            feedBackPop.showAtLocation(feedBackView, Gravity.CENTER, 0, 0);
                        }
                        break;
                    case WebViewConfig.MSG_GET_RECEIVER_TITLE:
                        handleReceiverTitle((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_COPY:
                        PeanuthullApplication.sendEvent("copy", BaseWebViewActivity.this);
                        String text = (String) msg.obj;
                        if (!TextUtils.isEmpty(text)) {
                            UIUtils.CopyClip(text, BaseWebViewActivity.this);
                        }
                        break;
                    case WebViewConfig.MSG_ADD_DEVICE_MODULE:
                        handleAddDeviceModule();
                        break;
                    // Share results come from SharePop; fail and cancel show a toast after the
                    // hook runs, while success leaves all feedback to the hook.
                    case SharePop.MSG_SHARE_SUCCESS:
                        handleShareSuccess();
                        break;
                    case SharePop.MSG_SHARE_FAIL:
                        handleShareFail();
                        showToast(R.string.share_fail);
                        break;
                    case SharePop.MSG_SHARE_CANCEL:
                        handleShareCancel();
                        showToast(R.string.share_cancel);
                        break;
                    case WebViewConfig.MSG_SHARE_URL:
                        handleShareUrl((ShareParams) msg.obj);
                        break;
                    case WebViewConfig.MSG_CLOSE_WEB_NAVIGATION:
                        // Closing the navigation reuses the return-URL hook with the CLOSE_ACTION
                        // string instead of having a hook of its own.
                        handleReturnUrl(CLOSE_ACTION);
                        break;
                    case WebViewConfig.MSG_CLOSE_WINDOW:
                        handleCloseWindow();
                        break;
                    case WebViewConfig.MSG_OPEN_GRALLY:
                        // Unchecked cast; the callback stays stored until onActivityResult answers
                        // it under FILECHOOSER_RESULTCODE.
                        uploadMsg = (ValueCallback<Uri>) msg.obj;
                        if (uploadMsg != null) {
                            uploadGallery();
                        }
                        break;
                    case WebViewConfig.MSG_OPEN_MULT_GRALLY:
                        // A multi-file callback still pending is answered with null first, so at
                        // most one is held and the page is not left waiting on it.
                        if (mUploadMultMessage != null) {
                            mUploadMultMessage.onReceiveValue(null);
                            mUploadMultMessage = null;
                        }
                        UploadFileParams uploadFileParams = (UploadFileParams) msg.obj;
                        // A chooser opens only when both the params and the callback exist;
                        // otherwise nothing is stored and the page gets no answer.
                        if (uploadFileParams != null && uploadFileParams.getFileChooserParams() != null && uploadFileParams.getFilePathCallback() != null) {
                            mUploadMultMessage = uploadFileParams.getFilePathCallback();
                            uploadGallery(uploadFileParams.getFileChooserParams());
                        }
                        break;
                    case WebViewConfig.MSG_FILE_ID_CARD_FRONT:
                        PeanuthullApplication.sendEvent("ocr_id_card_front", BaseWebViewActivity.this);
                        handleIdCardFront();
                        break;
                    case WebViewConfig.MSG_FILE_ID_CARD_BACK:
                        PeanuthullApplication.sendEvent("ocr_id_card_back", BaseWebViewActivity.this);
                        handleIdCardBack();
                        break;
                    case WebViewConfig.MSG_FILE_ORG:
                        PeanuthullApplication.sendEvent("ocr_business_license", BaseWebViewActivity.this);
                        handleBusinessLicense();
                        break;
                    case WebViewConfig.MSG_LIVING_VERIFY:
                        PeanuthullApplication.sendEvent("living_verify", BaseWebViewActivity.this);
                        handleLivingVerify();
                        break;
                    case WebViewConfig.MSG_AUTHENTICATION_SUCCESS:
                        handleAuthenticationSuccess();
                        break;
                    case WebViewConfig.MSG_WECHAT_BIND:
                        startWeChatBind((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_CHANGE_SKIN:
                        handleChangeSkin((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_SKIN_FOLLOW_SYSTEM:
                        handleSkinFollowSystem((String) msg.obj);
                        break;
                    case WebViewConfig.MSG_PAGE_LOADED:
                        handlePageLoaded();
                        break;
                    case WebViewConfig.MSG_LOAD_COMPLETE:
                        loadComplete();
                        break;
                    case WebViewConfig.MSG_OFFLINE_SOURCE:
                        handleOfflineSource();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Tells the page which offline web package version is stored on the device.
     */
    protected void handleOfflineSource() {
        jsFunction(mWebView, OFFLINE_SOURCE, WebPackageUtils.getLocalWebPackageVersion(getApplicationContext()));
    }

    /**
     * Empty hooks for MSG_LOAD_COMPLETE, skin changes and share results; subclasses override the
     * ones they need.
     */
    protected void loadComplete() {

    }

    protected void handleSkinFollowSystem(String followSystem) {

    }

    protected void handleChangeSkin(String skinName) {
    }

    private void handleShareUrl(ShareParams shareParams) {
        if (shareParams != null && !TextUtils.isEmpty(shareParams.getShareTitle()) && !TextUtils.isEmpty(shareParams.getShareUrl())) {
            handleShare(shareParams.getShareTitle(), shareParams.getShareUrl());
        } else {
            showToast(R.string.share_fail);
        }
    }

    protected void handleShareCancel() {

    }

    protected void handleShareFail() {

    }

    protected void handleShareSuccess() {

    }

    protected void handleShare(String title, String url) {

    }

    protected void handleAddDeviceModule() {

    }

    protected void handleReceiverTitle(String urlTitle) {

    }

    protected void handleRegister() {
    }

    protected void handleScanQrCode() {

    }

    protected void handleOpenUrl(String url) {

    }

    /**
     * Not reached from mHandler; only subclasses call or override it.
     */
    protected void handleRefresh(boolean refreshEnable) {

    }

    protected void handleNewNavigate(String newNavigateUrl) {

    }

    protected void handleReturnUrl(String url) {
    }

    protected void handleCloseWindow() {

    }

    protected void handleBusinessLicense() {
    }

    protected void handleIdCardFront() {
    }

    protected void handleIdCardBack() {
    }

    protected void handleLivingVerify() {
    }

    protected void handleAuthenticationSuccess() {
    }

    protected void closePage() {

    }

    /**
     * Stores the views that showLoading and hideLoading toggle; any of them may be null, since
     * each use checks first.
     */
    protected void initLoadingView(View loadingView, View errorView, TextView tv_loading, WebView webView) {
        this.loadingView = loadingView;
        this.tv_loading = tv_loading;
        this.errorView = errorView;
        this.mWebView = webView;
    }


    /**
     * By default a session timeout, a logout and a login request all end in doLogout; subclasses
     * override these to add navigation.
     */
    protected void handleSessionTimeOut(String url) {
        doLogout();
    }

    protected void handleLogout() {
        doLogout();
    }

    protected void handleLogin(String url) {
        doLogout();
    }

    /**
     * Removes the shared analytics property and unbinds this device's push registration id from
     * the current user id.
     */
    protected void doLogout() {
        SensorDataAnalytics.unRegisterCommonProperty();
        PushDeviceUtils.unBindDeviceToken(PushAgent.getInstance(this).getRegistrationId(), RefreshTokenUtils.getInstance().getUserId());
    }

    /**
     * Uses mHandler, so it must run after onCreate or the WebView callbacks get a null handler.
     */
    protected void setWebViewClient(WebView webView) {
        setWebViewClient(webView, mHandler);
    }

    private void setWebViewClient(WebView webView, Handler handler) {
        this.mWebView = webView;
        // Settings, the callback object and the chrome client all get the same handler, so every
        // page request ends up in the switch in onCreate.
        WebViewUtils.loadSetting(webView, new BaseWebViewCallBack(handler));
        SensorDataAnalytics.showSupportWebView(webView);
        webView.setWebChromeClient(new WebViewUtils.ApplyDefaultWebChromeClient(handler));
    }

    /**
     * Null-safe check used by dismissPayPop and open to subclasses, for example for back handling.
     */
    protected boolean isPayPopShow() {
        return ll_pop_pay != null && ll_pop_pay.isShowing();
    }

    protected void dismissPayPop() {
        if (isPayPopShow()) {
            ll_pop_pay.dismiss();
        }
    }

    protected boolean isFeedBackPopShow() {
        return feedBackPop != null && feedBackPop.isShowing();
    }

    protected void dismissFeedBackPop() {
        if (isFeedBackPopShow()) {
            feedBackPop.dismiss();
        }
    }

    /**
     * The click listeners read sn and paymentId when clicked, so they use the values from the
     * latest pay message (MSG_PAY).
     */
    private void initPayPopup() {
        // The layout fills the screen, and the pay choice buttons sit inside it.
        popView = LayoutInflater.from(this).inflate(R.layout.popwindow_pay_switch, null);
        ll_pop_pay = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popView.setFocusable(true);

        // The lambdas read sn and paymentId at click time, so they use whatever the latest MSG_PAY
        // stored, not the values present when the popup was built.
        popView.findViewById(R.id.rl_weixin_pay).setOnClickListener(view -> handleWeiXinPay(sn));
        popView.findViewById(R.id.rl_ali_pay).setOnClickListener(view -> handleAliPay(sn, paymentId));
        popView.findViewById(R.id.close_view).setOnClickListener(view -> {
            if (ll_pop_pay != null && ll_pop_pay.isShowing()) {
                ll_pop_pay.dismiss();
            }
        });

    }

    /**
     * The feedback popup offers the log data from getLogManager either by email or by copying it
     * to the clipboard.
     */
    private void initFeedBackPopup() {
        feedBackView = LayoutInflater.from(this).inflate(R.layout.popwindow_feedback, null);
        feedBackView.findViewById(R.id.close_pop).setOnClickListener(view -> {
            if (feedBackPop != null && feedBackPop.isShowing()) {
                feedBackPop.dismiss();
            }
        });
        feedBackView.findViewById(R.id.rl_email).setOnClickListener(view -> UIUtils.SendEmail(getLogManager().getLogData(), this));
        feedBackView.findViewById(R.id.rl_copy).setOnClickListener(view -> UIUtils.CopyClip(getLogManager().getLogData(), this));
        feedBackPop = new PopupWindow(feedBackView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        feedBackPop.setFocusable(true);
        feedBackPop.setBackgroundDrawable(ResCompat.getDrawable(R.drawable.transparent));
    }

    protected void handleAliPay(String sn, String paymentId) {
        // Without an active network only a toast is shown and no request starts.
        if (NetWorkUtil.hasActiveNet(getApplication())) {
            if (loadingDialog != null) {
                // The tips are reset because startWeChatBind changes them to the binding text on
                // the same dialog.
                loadingDialog.setTips(R.string.connecteing);
            }
            showLoadingDialog();
            alipay = AliPayUtils.preParePay(sn, paymentId, this, new PayCallBackWrapper() {
                @Override
                public void onSuccess() {
                    hideLoadingDialog();
                    PeanuthullApplication.sendEvent("alipay_success", BaseWebViewActivity.this);
                    showToast(R.string.pay_success);
                }

                @Override
                public void onError(final int errorCode) {
                    hideLoadingDialog();
                    PeanuthullApplication.sendEvent("alipay_fail", BaseWebViewActivity.this);
                    handleErrorCode(errorCode);
                }

                // The dialog is hidden once the pay API has loaded, before the result callback
                // arrives; a later hideLoadingDialog is harmless because it checks isShowing.
                @Override
                public void onLoadPayApi() {
                    super.onLoadPayApi();
                    hideLoadingDialog();
                }
            });
        } else {
            showToast(R.string.network_error);
        }
    }

    protected void handleWeiXinPay(String sn) {
        // No dialog is shown for this payment, so the hideLoadingDialog calls only act if some
        // other flow left it open.
        if (WechatPayUtils.isSupportWeiXinPay(this)) {
            wechatPay = WechatPayUtils.parparePay(sn, this, new PayCallBackWrapper() {

                @Override
                public void onSuccess() {
                    PeanuthullApplication.sendEvent("weixin_pay_success", BaseWebViewActivity.this);
                    hideLoadingDialog();
                    showToast(R.string.pay_success);
                }

                @Override
                public void onError(final int errorCode) {
                    PeanuthullApplication.sendEvent("weixin_pay_fail", BaseWebViewActivity.this);
                    hideLoadingDialog();
                    handleErrorCode(errorCode);
                }

                @Override
                public void onLoadPayApi() {
                    super.onLoadPayApi();
                    hideLoadingDialog();
                }
            });

        } else {
            showToast(R.string.current_version_no_support_wechat_pay);
        }
    }

    /**
     * Maps the pay helper's error codes to toasts: 1 pay info, 2 payment, 3 cancelled, 4 result to
     * confirm, 5 failed; for example errorCode 3 shows pay_cancel, and any other code shows
     * nothing.
     */
    private void handleErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                showToast(R.string.get_pay_info_fail);
                break;
            case 2:
                showToast(R.string.get_pay_ment_fail);
                break;
            case 3:
                showToast(R.string.pay_cancel);
                break;
            case 4:
                showToast(R.string.pay_result_confirm);
                break;
            case 5:
                showToast(R.string.pay_fail);
                break;
            default:
                break;
        }
    }

    /**
     * The WebView and error view are hidden, not removed, so hideLoading can bring the WebView
     * back without relayout.
     */
    protected void showLoading() {
        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.INVISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // nextInt(4) gives 0 to 3, so each of the four texts can be shown.
        int index = new Random().nextInt(loadingText.length);
        String text = loadingText[index];
        if (tv_loading != null) {
            tv_loading.setText(text);
        }

    }

    /**
     * After a 300 ms delay the loading view is hidden and the WebView shown; errorView is left as
     * it is, and nothing happens while mWebView is null.
     */
    protected void hideLoading() {
        if (mWebView != null) {
            mWebView.postDelayed(() -> {
                if (null != loadingView) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                mWebView.setVisibility(View.VISIBLE);
            }, 300);

        }
    }

    /**
     * Null WebViews and empty URLs are ignored; the header version adds WebViewUtils.getHeader to
     * the request.
     */
    protected void loadUrl(WebView webView, String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    protected void loadUrlWithHeader(WebView webView, String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url, WebViewUtils.getHeader());
        }
    }

    /**
     * The bind goes ahead when no account or password is saved, or when the saved account equals
     * phoneNum ignoring case; otherwise the sn_can_not_bind dialog is shown.
     */
    private void startWeChatBind(String phoneNum) {
        account = SPUtils.getString("com.brivatia.login.username", "", this);
        password = SPUtils.getString("com.brivatia.login.password", "", this);
        if (loadingDialog != null) {
            // Only the tips change here; the dialog is shown after WeChat returns an auth code.
            loadingDialog.setTips(R.string.binding);
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || account.equalsIgnoreCase(phoneNum)) {
            if (WeChatLoginUtils.isInstallWeiXin(this)) {
                WeChatLoginUtils.prepareLogin(this, new LoginCallBack() {
                    @Override
                    public void onSuccess(String weChatCode) {
                        autoCode = weChatCode;
                        showLoadingDialog();
                        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                            startWeChatWithAccount(phoneNum, weChatCode);
                        } else {
                            startWxChatLogin(weChatCode);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Only a denial and a cancel produce a toast; other error codes are
                        // silent.
                        switch (errorCode) {
                            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                showToast(R.string.user_denied_weixin_login);
                                break;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                showToast(R.string.user_cancel_weixin_login);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                showToast(R.string.install_weixin);
            }
        } else {
            showConfirmDialog(getString(R.string.sn_can_not_bind));
        }
    }

    /**
     * Hides the dialog that onSuccess just showed, and passes phoneNum as both phone_num and
     * verify_account; the result comes back under REQUEST_WEIXIN_BIND.
     */
    private void startWeChatWithAccount(String phoneNum, String weiChatCode) {
        hideLoadingDialog();
        Intent intent = new Intent(this, AccountBindActivity.class);
        intent.putExtra("account_bind", true);
        intent.putExtra("phone_num", phoneNum);
        intent.putExtra("verify_account", phoneNum);
        intent.putExtra("weichat_code", weiChatCode);
        startActivityForResult(intent, REQUEST_WEIXIN_BIND);
    }

    private void startWxChatLogin(String weichatCode) {
        // Sends the exclusive form of the bind, flag true; a successful reply must carry a nick
        // under external, or it counts as a failure.
        startBind = HttpRequestUtils.bindAccount(account, password, weichatCode, true)
                .compose(Subscribe.switchSchedulers())
                .subscribe(s -> {
                    hideLoadingDialog();
                    String nickName = getNickName(s);
                    if (!TextUtils.isEmpty(nickName)) {
                        applyWeChatBind(nickName);
                    } else {
                        showToast(R.string.bind_fail);
                    }
                }, throwable -> {
                    hideLoadingDialog();
                    // Only an ApiException with code 403 offers the forced rebind; any other error
                    // shows bind_fail.
                    if (throwable instanceof ApiException && 403 == (((ApiException) throwable).getErrorCode())) {
                        showForceDialog();
                    } else {
                        showToast(R.string.bind_fail);
                    }

                });
    }

    /**
     * The forced (not exclusive) form of startWxChatLogin's request. It is reached only from the
     * confirm button of showForceDialog.
     */
    private void startForceWeChatLogin(String weichatCode) {
        // Records the confirm choice for analytics before the request is sent.
        SensorDataAnalytics.sendSensorEvent("帐号", "微信绑定_微信改绑_确认", "确认");
        startBind = HttpRequestUtils.bindAccount(account, password, weichatCode, false)
                .compose(Subscribe.switchSchedulers())
                .subscribe(s -> {
                    hideLoadingDialog();
                    String nickName = getNickName(s);
                    if (!TextUtils.isEmpty(nickName)) {
                        applyWeChatBind(nickName);
                    } else {
                        showToast(R.string.bind_fail);
                    }
                }, throwable -> showToast(R.string.bind_fail)
                );
    }

    /**
     * The nick name is Base64 and is decoded only for the log line; the page is then reloaded.
     */
    private void applyWeChatBind(String nickName) {
        LogUtils.i(TAG, "nickName" + decodeWxName(nickName));
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    private void showForceDialog() {
        // The confirm button reuses autoCode from the last successful WeChat login, and the cancel
        // button only records an analytics event.
        BaseDialog baseDialog = new BaseDialog(this);
        baseDialog.setCommonTitle(R.string.bind_wechat_account)
                .setMessage(R.string.confirm_bind_wechat_tips)
                .setPositiveButton(R.string.confirm, (dialog, which) -> startForceWeChatLogin(autoCode))
                .setNegativeButton(R.string.cancel, (dialog, which) -> SensorDataAnalytics.sendSensorEvent("帐号", "微信绑定_微信改绑_确认", "取消")).show();
    }

    /**
     * Expects a reply of the form {"external":{"nick":...}}; bad JSON or a missing key gives "",
     * which both callers treat as a failed bind.
     */
    private String getNickName(String response) {
        String nick = "";
        try {
            JSONObject object = new JSONObject(response);
            JSONObject userObject = object.getJSONObject("external");
            nick = userObject.getString("nick");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nick;
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8.
     */
    private String decodeWxName(String encodeName) {
        byte[] decodeBytes = Base64.decode(encodeName, Base64.DEFAULT);
        return new String(decodeBytes, StandardCharsets.UTF_8);
    }

    private void showLoadingDialog() {
        // Reset before showing, so a later timeout is reported as a connection timeout.
        isUpload = false;
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
    }

    private void showUploadDialog() {
        if (uploadDialog != null && !uploadDialog.isShowing()) {
            uploadDialog.show();
        }
        // Set after show, so onTimeOut reports an upload timeout while this dialog is up.
        isUpload = true;
    }

    private void dismissUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismissLoadingDialog();
        }
        isUpload = false;
    }

    /**
     * One listener for both dialogs; isUpload holds whichever of them was used last.
     */
    @Override
    public void onTimeOut() {
        if (isUpload) {
            showToast(R.string.upload_timeout);
        } else {
            showToast(R.string.connecte_time_out);
        }
    }

    /**
     * Recognizes the image at idCardPath with the OCR SDK while the upload dialog shows;
     * idCardSide is passed through as given, and isFront picks which fields must be present.
     */
    protected void recIDCard(String idCardSide, boolean isFront, String idCardPath) {
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(idCardPath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像压缩质量（0-100）
        param.setImageQuality(30);
        // With risk detection on, a "copy" risk type is rejected as unsupported and "unknown" as a
        // recognition error; any other risk type goes on as normal.
        param.setDetectRisk(true);
        showUploadDialog();
        OCR.getInstance(this).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {
                    Log.e(TAG, "ocr身份证识别---onResult---" + result.toString());
                    if (!TextUtils.isEmpty(result.getRiskType())) {
                        String type = result.getRiskType();
                        if ("copy".equals(type)) {
                            showResInfoAndDismissLoading(R.string.unsupport_black_bitmap);
                            return;
                        } else if ("unknown".equals(type)) {
                            showResInfoAndDismissLoading(R.string.identify_Id_card_error);
                            return;
                        }
                    }
                    // The front side needs both the ID number and the name; the back side needs
                    // both the issuing authority and the sign date.
                    if (isFront) {
                        final String idCardNum = String.valueOf(result.getIdNumber());
                        final String name = result.getName().toString();
                        if (!TextUtils.isEmpty(idCardNum) && !TextUtils.isEmpty(name)) {
                            // The file is read again and turned into Base64 through
                            // UIUtils.tranImgToBase64 inside a Flowable composed with
                            // Subscribe.switchSchedulers; the result is kept in idCardDisposable
                            // so onDestroy can cancel it.
                            idCardDisposable = Flowable.just(idCardPath).map(path -> UIUtils.tranImgToBase64(path)).compose(Subscribe.switchSchedulers())
                                    .subscribe(value -> {
                                        dismissUploadDialog();
                                        if (mWebView != null) {
                                            showResInfoAndDismissLoading(R.string.upload_success);
                                            jsIdCardFrontFunction(mWebView, JS_ID_CARD_FRONT, value, idCardNum, name);
                                        } else {
                                            showResInfoAndDismissLoading(R.string.upload_fail);
                                        }
                                    }, throwable -> {
                                        showResInfoAndDismissLoading(R.string.upload_fail);
                                    });
                        } else {
                            showResInfoAndDismissLoading(R.string.identify_Id_card_error);
                        }
                    } else {
                        // Only the Base64 image reaches the page for the back side; the authority
                        // and date serve only as the check that recognition worked.
                        final String issueAuthority = String.valueOf(result.getIssueAuthority());
                        final String signDate = String.valueOf(result.getSignDate());
                        if (!TextUtils.isEmpty(issueAuthority) && !TextUtils.isEmpty(signDate)) {
                            idCardDisposable = Flowable.just(idCardPath).map(path -> UIUtils.tranImgToBase64(path)).compose(Subscribe.switchSchedulers())
                                    .subscribe(value -> {
                                        if (mWebView != null) {
                                            showResInfoAndDismissLoading(R.string.upload_success);
                                            jsIdCardBackFunction(mWebView, JS_ID_CARD_BACK, value);
                                        } else {
                                            showResInfoAndDismissLoading(R.string.upload_fail);
                                        }
                                    }, throwable -> showResInfoAndDismissLoading(R.string.upload_fail));
                        } else {
                            showResInfoAndDismissLoading(R.string.identify_Id_card_error);
                        }
                    }
                } else {
                    showResInfoAndDismissLoading(R.string.identify_Id_card_error);
                }
            }

            @Override
            public void onError(OCRError ocrError) {
                // The OCR error message is appended to the toast text.
                dismissUploadDialog();
                showToast(getString(R.string.identify_Id_card_ocr_error) + ocrError.getMessage());
            }
        });
    }

    /**
     * A null result counts as code -1; only code 0 builds an image, and every other code sends an
     * empty file with that code, for example code 5 gives file '' and code '5'.
     */
    protected void handleLivingVerify(FOSCheckResult fosCheckResult) {
        int checkCode = fosCheckResult != null ? fosCheckResult.getCode() : -1;
        // 响应code为0，生成活体检测结果图片并返回base64格式数据供H5使用
        if (checkCode == 0) {
            Log.e(TAG, "活体检测结果：" + fosCheckResult.getMsg() + "---活体检测Code：" + fosCheckResult.getCode());
            // Only the first image is used; when it is null or empty the method returns and the
            // page gets no event.
            byte[] livingImageDatas = fosCheckResult.getImages().get(0);
            if (livingImageDatas == null || livingImageDatas.length == 0) {
                return;
            }
            handleLiving = Flowable.just(livingImageDatas).
                    map(image -> UIUtils.addWaterMarkToByte(this, image)).map(imageWater -> {
                return Base64.encodeToString(imageWater, Base64.NO_WRAP).trim();
            }).compose(Subscribe.switchSchedulers())
                    .subscribe(livingImage -> {
                        jsLivingVerifyFunction(mWebView, JS_LIVING_VERIFY, livingImage, String.valueOf(checkCode));
                    }, throwable -> {
                        // If watermarking or encoding fails, the page still receives the code with
                        // an empty file.
                        jsLivingVerifyFunction(mWebView, JS_LIVING_VERIFY, "", String.valueOf(checkCode));
                    });
        } else {
            jsLivingVerifyFunction(mWebView, JS_LIVING_VERIFY, "", String.valueOf(checkCode));
        }
    }

    /**
     * Each OCR result path ends here, so the upload dialog is dismissed and isUpload reset before
     * the toast.
     */
    private void showResInfoAndDismissLoading(int resId) {
        dismissUploadDialog();
        showToast(resId);
    }

    protected void handleLicenseFile(File file) {
        /*** 初始化参数 */
        OcrRequestParams params = new OcrRequestParams();
        /*** 按照文件设置参数 设置当前的文件 */
        params.setImageFile(file);
        showUploadDialog();
        // The reply is read as JSON from getJsonRes; each field sits under words_result as an
        // object with a words string.
        OCR.getInstance(this).recognizeBusinessLicense(params, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult ocrResponseResult) {
                try {
                    JSONObject jsonObject = new JSONObject(ocrResponseResult.getJsonRes());
                    String orgNum = jsonObject.getJSONObject("words_result")
                            .getJSONObject("社会信用代码")
                            .getString("words");
                    String enterpriseName = jsonObject.getJSONObject("words_result")
                            .getJSONObject("单位名称")
                            .getString("words");
                    // When the first number field equals the marker string, the number is read
                    // from a second key instead.
                    if ("无".equals(orgNum)) {
                        orgNum = jsonObject.getJSONObject("words_result")
                                .getJSONObject("证件编号")
                                .getString("words");
                    }
                    // The license is accepted only when neither the number nor the name is empty
                    // or equal to that marker; a missing key throws JSONException and leads to the
                    // error toast below.
                    if (!"无".equals(orgNum) && !TextUtils.isEmpty(orgNum)
                            && !"无".equals(enterpriseName) && !TextUtils.isEmpty(enterpriseName)) {
                        // Copied into a final local so the lambda below can capture the number
                        // that may have been reassigned.
                        final String recOrgNum = orgNum;
                        handleLicenseFile = Flowable.just(file.getAbsolutePath()).map(path -> UIUtils.tranImgToBase64(path))
                                .compose(Subscribe.switchSchedulers())
                                .subscribe(value -> {
                                    showResInfoAndDismissLoading(R.string.upload_success);
                                    jsLicenseFunction(mWebView, JS_BUSINESS_LICENSE, value, recOrgNum, enterpriseName);
                                }, throwable -> {
                                    LogUtils.i(TAG, ">>>>" + throwable.getMessage());
                                    showResInfoAndDismissLoading(R.string.identify_business_license_error);
                                });
                    } else {
                        showResInfoAndDismissLoading(R.string.identify_business_license_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showResInfoAndDismissLoading(R.string.identify_business_license_error);
                }

            }

            @Override
            public void onError(OCRError ocrError) {
                dismissUploadDialog();
                /*** 处理OCR错误 */
                showToast(getString(R.string.identify_business_license_orc_error) + ocrError.getMessage());
            }
        });
    }


    /**
     * Waits for WebViewUtils.loginClientWithToken, then sends the stored login result as the
     * setAuthToken event; on failure the expire dialog is shown instead.
     */
    protected void setLocalStorageToken(WebView webView) {
        LogUtils.i(TAG, "setLocalStorageToken:>>>>");
        disposable = WebViewUtils.loginClientWithToken()
                .subscribe(s -> {
                    jsFunction(webView, JS_SET_AUTH_TOKEN, RefreshTokenUtils.getInstance().getLoginResult());
                }, throwable -> {
                    WebViewUtils.showExpireDialog(this);
                });
    }

    /**
     * Turns a value into text that can sit inside the quoted JS literals built below; a null value
     * becomes the text "null" through String.valueOf.
     */
    private static String escapeJsString(String value) {
        String source = String.valueOf(value);
        StringBuilder builder = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                // Backslashes and both kinds of quotes get a backslash, and newline and carriage
                // return become \n and \r, so the value keeps them as text instead of ending the
                // literal or the line.
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '<':
                case '>':
                case '%':
                case '\u2028':
                case '\u2029':
                    builder.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Calls triggerClientEvent with only the event name, for events such as the skin switches that
     * carry no data.
     */
    protected void jsFunction(WebView webView, String event) {
        if (webView != null) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "')";
            webView.loadUrl(url);
        }
    }

    /**
     * The built URL is logged even when webView is null, but it is loaded only when webView is
     * set.
     */
    protected void jsFunction(WebView webView, String event, String args) {
        String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "',['" + escapeJsString(args) + "'])";
        LogUtils.i(TAG, "jsFunction>>>" + url);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Needs both an action and a jump page; the arguments go in the order action, page under the
     * jumpPage event.
     */
    protected void jsFunction(WebView webView, PushParams pushParams) {
        if (webView != null && pushParams != null && !TextUtils.isEmpty(pushParams.getJumpPage()) && !TextUtils.isEmpty(pushParams.getAction())) {
            String url = "javascript:triggerClientEvent('" + JS_JUMP_PAGE + "',['" + escapeJsString(pushParams.getAction()) + "','" + escapeJsString(pushParams.getJumpPage()) + "'])";
            Log.i(TAG, "jsUrl>>>" + url);
            webView.loadUrl(url);
        }
    }

    /**
     * Needs the event, key and QR code type; the page receives the type first and then the key.
     */
    protected void jsFunction(WebView webView, ScanResult scanResult) {
        if (webView != null && scanResult != null && !TextUtils.isEmpty(scanResult.getJsEvent()) && !TextUtils.isEmpty(scanResult.getKey()) && !TextUtils.isEmpty(scanResult.getQrcodeType())) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(scanResult.getJsEvent()) + "',['" + escapeJsString(scanResult.getQrcodeType()) + "','" + escapeJsString(scanResult.getKey()) + "'])";
            Log.i(TAG, "jsUrl>>>" + url);
            webView.loadUrl(url);
        }
    }

    /**
     * Same jumpPage call as the push version, but fed with plain strings from a scan.
     */
    protected void jsScanFunction(WebView webView, String action, String jumpUrl) {
        if (webView != null && !TextUtils.isEmpty(jumpUrl) && !TextUtils.isEmpty(action)) {
            String url = "javascript:triggerClientEvent('" + JS_JUMP_PAGE + "',['" + escapeJsString(action) + "','" + escapeJsString(jumpUrl) + "'])";
            Log.i(TAG, "jsUrl>>>" + url);
            webView.loadUrl(url);
        }
    }

    /**
     * Sends one object literal with file, orgnum and enterprisename keys; every value is escaped
     * before being put between single quotes.
     */
    protected void jsLicenseFunction(WebView webView, String event, String base64, String orgNum, String enterpriseName) {
        if (webView != null) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "',[{file:'" + escapeJsString(base64) + "',orgnum:'" + escapeJsString(orgNum) + "',enterprisename:'" + escapeJsString(enterpriseName) + "'}])";
            webView.loadUrl(url);
        }
    }

    /**
     * Object literal with file, id_card and name keys, filled from recIDCard for the front side.
     */
    protected void jsIdCardFrontFunction(WebView webView, String event, String base64, String idCardNum, String name) {
        if (webView != null) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "',[{file:'" + escapeJsString(base64) + "',id_card:'" + escapeJsString(idCardNum) + "',name:'" + escapeJsString(name) + "'}])";
            webView.loadUrl(url);
        }
    }

    /**
     * Back-side payload carries only the Base64 image under the file key.
     */
    protected void jsIdCardBackFunction(WebView webView, String event, String base64) {
        if (webView != null) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "',[{file:'" + escapeJsString(base64) + "'}])";
            webView.loadUrl(url);
        }
    }

    /**
     * Living check payload: the Base64 image, empty on failure, plus the check code as a string.
     */
    protected void jsLivingVerifyFunction(WebView webView, String event, String base64, String livingCode) {
        if (webView != null) {
            String url = "javascript:triggerClientEvent('" + escapeJsString(event) + "',[{file:'" + escapeJsString(base64) + "',code:'" + escapeJsString(livingCode) + "'}])";
            webView.loadUrl(url);
        }
    }


    /**
     * FileChooserParams.createIntent exists only from API 21, so older devices get a toast. If no
     * activity can handle the intent, the stored callback is answered with null and cleared.
     */
    private void uploadGallery(WebChromeClient.FileChooserParams fileChooserParams) {
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            } catch (ActivityNotFoundException e) {
                mUploadMultMessage.onReceiveValue(null);
                mUploadMultMessage = null;
            }
        } else {
            showToast(R.string.not_supprot_open_gallery);
            mUploadMultMessage.onReceiveValue(null);
            mUploadMultMessage = null;
        }
    }


    /**
     * Opens a chooser for any openable content type, for the callback stored by MSG_OPEN_GRALLY;
     * the result comes back under FILECHOOSER_RESULTCODE.
     */
    private void uploadGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == uploadMsg) {
                return;
            }
            // A cancelled pick or a missing intent answers the page with null rather than leaving
            // the callback open.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            uploadMsg.onReceiveValue(result);
            // Cleared after answering so that a later result cannot call the same callback a
            // second time.
            uploadMsg = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMultMessage) {
                return;
            }
            // parseResult gives null when the result is not RESULT_OK, and the page receives that
            // null as a cancel.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            mUploadMultMessage.onReceiveValue(uris);
            mUploadMultMessage = null;
        } else if (requestCode == REQUEST_WEIXIN_BIND) {
            // The bind screen sends back the nick name only when it succeeded; without it nothing
            // happens.
            if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("nick"))) {
                applyWeChatBind(intent.getStringExtra("nick"));
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps only the night bits; for example uiMode 0x21 masked with 0x30 gives 0x20,
        // UI_MODE_NIGHT_YES, so the page gets the dark skin event.
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i(TAG, "onConfigurationChanged :" + uiMode);
        // When the user has turned off following the system theme, the method returns early and
        // setStatusBar is skipped too.
        if (!SPUtils.getBoolean("follow_system_theme", true, this)) {
            return;
        }
        // An undefined night mode matches neither branch and only refreshes the status bar.
        if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
            jsFunction(mWebView, JS_SKIN_LIGHT);
            UIUtils.setDayModelStatusBar(this);
        } else if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
            jsFunction(mWebView, JS_SKIN_DARK);
            UIUtils.setDarkModelStatusBar(this);
        }
        setStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Popups and the loading dialog are closed, and every stored subscription is cancelled so
        // no callback reaches this activity after it is gone.
        dismissFeedBackPop();
        dismissPayPop();
        hideLoadingDialog();
        Subscribe.cancelDisposable(startBind, alipay, wechatPay, disposable, handleLicenseFile, handleLiving, idCardDisposable);
    }

    protected void handlePageLoaded() {
        // 预留页面加载成功的方法。
    }

    /**
     * 旧版页面:把登录时保存的 auth_token 作为 PHMGRAUTH Cookie 写给该地址
     */
    protected void synCookies(String url) {
        // Nothing is written when no token is saved; otherwise the cookie is set for the given url
        // only.
        String authToken = SPUtils.getString("auth_token", "", this);
        if (!TextUtils.isEmpty(authToken)) {
            CookieManager.getInstance().setCookie(url, "PHMGRAUTH=" + authToken);
        }
    }


}
