/*
 * Runs a camera preview that decodes QR codes and routes each decoded string by its form. A serial
 * is either stored or returned to the caller. An owner-domain link is posted to the server, and on
 * success its login parameters go to ScanLoginActivity. An active-domain or client-login link is
 * posted and its parsed result returned to the caller. The mode comes from the SCAN_BIND_DEVICE
 * extra read in onCreate, and camera start always passes through the permission check before
 * startScanWithPermission. Every decode stops the camera and animation, so each dialog that
 * resumes scanning calls startScanWithPermission again, and network callbacks check isOnDestroy
 * before touching the UI.
 */
package com.brivatia.peanuthull;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.LoginParams;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.bean.ScanResult;
import com.brivatia.peanuthull.camera.CameraPreview;
import com.brivatia.peanuthull.camera.ScanCallback;
import com.brivatia.peanuthull.dialog.LoadingDialog;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.URL;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;
import com.yolanda.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫一扫页面
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener,
        LoadingDialog.OnTimeoutListener {
    private final static String TAG = ScanActivity.class.getSimpleName();

    /**
     * Result code returned with a parsed ScanResult extra after an active-domain or client-login
     * link; also used as the request message id in prepareLoadActiveOrLogin.
     */
    public static final int SCAN_LOGIN_RESULT = 11;
    /**
     * Result code returned with the extracted serial in bind mode; also used as the request
     * message id in prepareLoadLogin.
     */
    public static final int SCAN_SN_RESULT = 10;
    /**
     * Extra key whose value is a serial String under SCAN_SN_RESULT, or a ScanResult under
     * SCAN_LOGIN_RESULT.
     */
    public static final String SCAN_RESULT = "scan_result";
    /**
     * Boolean extra; true selects bind mode, which returns serials to the caller and also accepts
     * active-domain and client-login links in handleResult.
     */
    public static final String SCAN_BIND_DEVICE = "scan_bind_device";

    private ValueAnimator mScanAnimator;
    private CameraPreview mPreviewView;
    private LoadingDialog mLoadingDialog;
    /**
     * Read once in onCreate; selects the branch in handleResult and decides whether the login
     * dialog opens LoginActivity.
     */
    private boolean isFromBindUI;
    /**
     * Becomes true only after the preview has started once, so onResume never restarts a camera
     * that could not be opened or was denied.
     */
    private boolean isCameraCanUsed;
    /**
     * Set in onDestroy; request callbacks can arrive after the activity is gone, and they skip all
     * UI work when this is true.
     */
    private boolean isOnDestroy;

    /**
     * Extra key for the LoginParams handed to ScanLoginActivity.
     */
    public static final String SCAN_LOGIN_DATA = "scan_login_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        // Without the extra the flag stays false, which means normal (non-bind) mode.
        if (getIntent() != null) {
            isFromBindUI = getIntent().getBooleanExtra(SCAN_BIND_DEVICE, false);
        }
        initView();
    }

    /**
     * 初始化相机与初始位置
     */
    private void initView() {
        isOnDestroy = false;
        mPreviewView = findViewById(R.id.capture_preview);
        ImageView scanLine = findViewById(R.id.capture_scan_line);
        findViewById(R.id.back).setOnClickListener(this);
        mPreviewView.setScanCallback(resultCallback);
        mLoadingDialog = new LoadingDialog(this);
        // 30000 ms; when it elapses the dialog calls onTimeOut, which shows a toast and resumes
        // scanning.
        mLoadingDialog.setTimeOut(30000);
        mLoadingDialog.setOnTimeoutListener(this);
        mLoadingDialog.setTips(R.string.requesting);

        // The animator is built only once per instance; the scan line moves from 0 down to 280 dp
        // (converted by UIUtils.dp2px) minus 25 over 3 s, then back, endlessly. Both branches
        // continue with the permission flow.
        if (mScanAnimator == null) {
            mScanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY",
                    0f, UIUtils.dp2px(280, this)-25).setDuration(3000);
            mScanAnimator.setInterpolator(new LinearInterpolator());
            mScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mScanAnimator.setRepeatMode(ValueAnimator.REVERSE);
         startScanUnKnowPermission();
        } else {
          startScanUnKnowPermission();
        }
    }
    /**
     * 开始扫描功能，此处记得判断是否已经获得相机权限
     */
    private  void startScanUnKnowPermission() {
        // Below API 23 camera permission is granted at install, so only UIUtils.isCameraCanUse is
        // checked; from API 23 the runtime permission is requested, and a denial ends in the error
        // dialog, which closes the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (UIUtils.isCameraCanUse()) {
                startScanWithPermission();
            } else {
                showErrorDialog();
            }
        } else {
            AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA).onGranted(permissions -> {
                startScanWithPermission();
            }).onDenied(permissions -> {
                showErrorDialog();
            }).start();
        }
    }

    /**
     * 让相机开启预览
     */
    private  void startScanWithPermission() {
        // A false return from the preview means the camera could not be opened, and the error
        // dialog then finishes the activity; on success the flag lets onResume restart scanning
        // after a pause.
        if (mPreviewView.start()) {
            UIUtils.translucent(this);
            isCameraCanUsed = true;
            mScanAnimator.start();
        } else {
            showErrorDialog();
        }
    }

    /**
     * 停止动画与相机预览，避免资源浪费
     */
    private void stopScan() {
        // Called on pause and on every decoded result, so nothing is decoded while a dialog or
        // request is pending.
        mScanAnimator.cancel();
        mPreviewView.stop();
    }

    /**
     * The preview delivers each decoded string here.
     */
    private ScanCallback resultCallback = (s) -> handleResult(s);

    /**
     * 处理二维码扫描结果
     *
     * @param result 扫描结果
     */
    private void handleResult(String result) {
        // Tests run in a fixed order: serial format or bind domain first, then owner domain, then
        // (bind mode only) active or client-login domains. Any other non-empty string is offered
        // as a link, and an empty string counts as a failed scan.
        Log.i(TAG, "result>>>" + result);
        stopScan();
        // Normal mode: a serial found in the link is saved under ScanLoginActivity.SN_TOKEN and
        // the activity closes without a result; if none can be extracted, the scan-fail dialog
        // offers a rescan.
        if (!isFromBindUI) {
            if (UIUtils.checkFormat(result) || UIUtils.isBindDomain(result)) {
                String sn = UIUtils.getSnForUrl(result);
                if (!TextUtils.isEmpty(sn)) {
                    SPUtils.putString(ScanLoginActivity.SN_TOKEN, sn, this);
                    finish();
                } else {
                    showScanFailDialog();
                }
            } else if (UIUtils.isOwnerDomain(result)) {
                // A request is sent only when a stored login exists; otherwise prepareCheckLogin
                // has already shown the login dialog, and scanning stays stopped.
                if (prepareCheckLogin()) {
                    prepareLoadLogin(result);
                }
            } else if (!TextUtils.isEmpty(result)) {
                showLegalDialog(result);
            } else {
                showScanFailDialog();
            }
        } else {
            // Bind mode returns the serial to the caller instead of storing it, and requires a
            // login first.
            if (UIUtils.checkFormat(result) || UIUtils.isBindDomain(result)) {
                if(prepareCheckLogin()){
                  prepareBindSN(result);
                }
            } else if (UIUtils.isOwnerDomain(result)) {
                if (prepareCheckLogin()) {
                    prepareLoadLogin(result);
                }
            } else if (UIUtils.isActiveDomian(result)
                    || UIUtils.isLoginClientDomain(result)) {
                if (prepareCheckLogin()) {
                    prepareLoadActiveOrLogin(result);
                }
            } else if (!TextUtils.isEmpty(result)) {
                showLegalDialog(result);
            } else {
                showScanFailDialog();
            }
        }
    }

    private void showLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismissLoadingDialog();
        }
    }

    /**
     * The serial is cut out of the link by UIUtils.regexFormat using the current prefix domain,
     * then returned with SCAN_SN_RESULT.
     */
    private void prepareBindSN(String url) {
        String sn = UIUtils.regexFormat(url, URL.getPrefixDomain());
        Intent intent = new Intent();
        intent.putExtra(SCAN_RESULT, sn);
        setResult(SCAN_SN_RESULT, intent);
        finish();
    }

    private void prepareLoadActiveOrLogin(String url) {
        // Offline, no request or loading dialog is started; the confirm dialog resumes scanning
        // when dismissed.
        if (NetWorkUtil.hasActiveNet(this)) {
            showLoading();
            RequestBean<String> requestBean = new RequestBean<>();
            requestBean.setRequestMethod(RequestMethod.POST).setMessageWhat(SCAN_LOGIN_RESULT).setUrl(url);
            NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
                @Override
                public void onSucceedResult(String result) {
                    parseActivityResult(result, url);
                }

                @Override
                public void onFailResult(ApiException e) {
                    // On a failed request the confirm dialog reports the error and restarts
                    // scanning once the user confirms.
                    if (!isOnDestroy) {
                        showDialogConfirm(getString(R.string.get_qrcode_info_error));
                        dismissLoading();
                    }
                }
            });
        } else {
            showDialogConfirm(getString(R.string.network_error));
        }
    }

    private void parseActivityResult(String result, String url) {
        // Only a non-empty response on a live activity is processed; the loading dialog is closed
        // before parsing so every outcome below starts without it.
        if (!TextUtils.isEmpty(result)) {
            if (!isOnDestroy) {
                dismissLoading();
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Code 0 means success: key, jsevent and qrcodetype are copied from data into
                    // a ScanResult and returned with SCAN_LOGIN_RESULT. A missing field throws
                    // JSONException and leads to the generic error dialog, which resumes scanning.
                    if (resultJson.getInt("code") == 0) {
                        JSONObject dataObject = resultJson.getJSONObject("data");
                        ScanResult scanResult = new ScanResult();
                        scanResult.setKey(dataObject.getString("key"));
                        scanResult.setJsEvent(dataObject.getString("jsevent"));
                        scanResult.setQrcodeType(dataObject.getString("qrcodetype"));
                        Intent intent = new Intent();
                        intent.putExtra(SCAN_RESULT, scanResult);
                        setResult(SCAN_LOGIN_RESULT, intent);
                        finish();
                    } else {
                        // For a non-zero code the message depends on the scanned link: an
                        // active-domain link gets the missing-activation text, a client-login link
                        // gets the expired-code text.
                        if (UIUtils.isActiveDomian(url)) {
                            showDialogConfirm(getString(R.string.missing_device_activation_info));
                        } else {
                            showDialogConfirm(getString(R.string.qrcode_express));
                        }
                    }
                } catch (JSONException e) {
                    showDialogConfirm(getString(R.string.get_qrcode_info_error));
                }
            }
        }
    }

    private void prepareLoadLogin(String url) {
        if (NetWorkUtil.hasActiveNet(this)) {
            showLoading();
            RequestBean<String> requestBean = new RequestBean<>();
            // Same request flow as prepareLoadActiveOrLogin, but the response is read as login
            // redirect data and leads to ScanLoginActivity instead of a result.
            requestBean.setMessageWhat(SCAN_SN_RESULT).setUrl(url).setRequestMethod(RequestMethod.POST);
            NoHttpRequestUtils.NoHttpRequest(requestBean, new OnHttpResultListener() {
                @Override
                public void onSucceedResult(String result) {
                    parseLoginResult(result);
                }

                @Override
                public void onFailResult(ApiException e) {
                    if (!isOnDestroy) {
                        showDialogConfirm(getString(R.string.get_qrcode_info_error));
                        dismissLoading();
                    }

                }
            });

        } else {
            showDialogConfirm(getString(R.string.network_error));
        }
    }

    private void parseLoginResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            if (!isOnDestroy) {
                dismissLoading();
                try {
                    JSONObject loginJson = new JSONObject(result);
                    // Proceeds only if code is 0 and redirect, key and from are all non-empty;
                    // every other case, including bad JSON, shows a dialog offering a rescan or
                    // closing the scanner.
                    if (loginJson.getInt("code") == 0) {
                        JSONObject loginData = loginJson.getJSONObject("data");
                        String redirectUrl = loginData.getString("redirect");
                        String key = loginData.getString("key");
                        String from = loginData.getString("from");
                        if (TextUtils.isEmpty(redirectUrl) || TextUtils.isEmpty(key)
                                || TextUtils.isEmpty(from)) {
                            showReLoadScan();
                        } else {
                            toLogin(redirectUrl, key, from);
                        }
                    } else {//code 非 0 的情况下没有错误信息，直接提示重新扫码
                        showReLoadScan();
                    }
                } catch (JSONException e) {
                    showReLoadScan();

                }
            }
        }
    }

    /**
     * The three values travel to ScanLoginActivity under SCAN_LOGIN_DATA, and this activity
     * finishes so that back does not return to the scanner.
     */
    private void toLogin(String redirectUrl, String key, String from) {
        LoginParams loginParams = new LoginParams();
        loginParams.setRedirectUrl(redirectUrl);
        loginParams.setFrom(from);
        loginParams.setKey(key);
        Intent loginIntent = new Intent(this, ScanLoginActivity.class);
        loginIntent.putExtra(SCAN_LOGIN_DATA, loginParams);
        startActivity(loginIntent);
        finish();
    }

    /**
     * 确认是否已经登录了
     * @return 已登录返回 true，否则弹出登录提示并返回 false
     */
    private boolean prepareCheckLogin() {
        // Counts as logged in if stored account, password and auth token are all non-empty, or
        // otherwise if an access token is stored. Example: account and password set, auth_token
        // empty, access_token set gives true; all four empty shows the login dialog and gives
        // false.
        String account = SPUtils.getString("com.brivatia.login.username", "", this);
        String pwd = SPUtils.getString("com.brivatia.login.password", "", this);
        String authtoken = SPUtils.getString("auth_token", "",
                this);
        String accesstoken = SPUtils.getString("access_token", "", this);
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(authtoken)) {
            return true;
        } else if (!TextUtils.isEmpty(accesstoken)) {
            return true;
        } else {
            showLoginDialog();
            return false;
        }
    }

    /**
     * Scanning was stopped when the code was read, so confirming restarts the preview and
     * animation.
     */
    protected void showDialogConfirm(String info) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage(info)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    dialog.dismiss();
                    startScanWithPermission();
                }).show();
    }

    /**
     * 无法获取相机权限或者相机不可操作，提示框
     */
    private void showErrorDialog() {
        // Not cancelable, so the only way out is the button, which finishes the activity.
        new AlertDialog.Builder(this).setTitle(R.string.camera_failure)
                .setMessage(R.string.camera_hint).setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish()).show();
    }

    private void showLoginDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.logout)
                .setMessage(R.string.login_limit)
                .setPositiveButton(R.string.login_immediately, (dialog, which) -> {
                    // Only bind mode opens LoginActivity from here; in normal mode the button just
                    // closes the scanner.
                    if (isFromBindUI) {
                        startActivity(new Intent(ScanActivity.this,
                                LoginActivity.class));
                        finish();
                    } else {
                        finish();
                    }
                }).show();
    }

    private void showReLoadScan() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.login_fail))
                .setMessage(getString(R.string.login_fail_tips))
                .setPositiveButton(getString(R.string.rescan), (dialog, which) -> startScanWithPermission())
                .setNegativeButton(getString(R.string.cancel_login), (dialog, which) -> finish()).show();
    }

    private void showScanFailDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.scan_fail)
                .setMessage(getString(R.string.scan_fail_tips))
                .setPositiveButton(R.string.rescan, (dialog, which) -> startScanWithPermission())
                .setNegativeButton(R.string.back, (dialog, which) -> finish()).show();
    }

    private void showLegalDialog(String link) {
        // Opening the link uses UIUtils.redirect's boolean: true finishes this activity, false
        // shows the legal_url message and then resumes scanning; cancel resumes scanning directly.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.link_error_message) + "\n" + link)
                .setPositiveButton(getString(R.string.open_link), (dialog, which) -> {
                    if (UIUtils.redirect(link, ScanActivity.this)) {
                        finish();
                    } else {
                        showDialogConfirm(getString(R.string.legal_url));
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> startScanWithPermission()).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Stops before super.onPause so the camera is not held while the activity is in the
        // background.
        stopScan();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only if the camera worked before; the first start always goes through the
        // permission flow in initView.
        if (isCameraCanUsed) {
            startScanWithPermission();
        }
        MobclickAgent.onResume(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read by request callbacks that may still arrive after destruction.
        isOnDestroy = true;
    }

    @Override
    public void onTimeOut() {
        // Called by LoadingDialog after 30 s; scanning resumes, though a late response can still
        // reach the parse methods.
        showToast(R.string.request_time_out);
        startScanWithPermission();
    }
}
