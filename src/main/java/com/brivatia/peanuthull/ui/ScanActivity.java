/*
 * Scans QR and Code 39 codes with a continuous decoder and returns the classified text to the
 * caller. Camera permission is checked once, 200 ms after the first resume. After permission is
 * granted, later resumes restart scanning directly. A decoded text stops the scanner and is routed
 * by its form. Device, login-client and activation codes need a stored login and end the activity
 * with SCAN_RESULT_CODE, an action string and the text. Any other text offers to open it as a link
 * or to rescan.
 */
package com.brivatia.peanuthull.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.camera.CameraUserCallBack;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.utils.CameraUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ScanActivity.class.getSimpleName();
    public static final String SCAN_RESULT = "scan_result";
    public static final String SCAN_ACTION = "scan_action";
    /**
     * One result code for every outcome. Callers tell the outcomes apart by the SCAN_ACTION extra.
     */
    public static final int SCAN_RESULT_CODE = 11;
    private DecoratedBarcodeView barcodeView;
    private ValueAnimator mScanAnimator;
    private Handler mHandler;
    /**
     * True until the first startScan call. It makes the delayed permission check run only once.
     */
    private boolean isPrepareLoadCamera;
    /**
     * Set to true only after permission succeeds. If permission is denied it stays false, and
     * later resumes do not start the camera.
     */
    private boolean isCameraCanUsed;

    private final BarcodeCallback resultCallback = new BarcodeCallback() {

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            String message = result.getText();
            // A result without text is ignored and decoding goes on.
            if (message == null) {
                return;
            }
            barcodeView.setStatusText(message);
            // Scanning is paused before handling, so no new results arrive while a dialog is open
            // or the activity is finishing.
            stopScan();
            handleResult(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        initView();
    }

    private void initView() {
        SensorDataAnalytics.sendSensorEvent("扫一扫", "扫一扫_界面");
        isPrepareLoadCamera = true;
        barcodeView = findViewById(R.id.barcode_scanner);
        ImageView mCaptureScanLine = findViewById(R.id.capture_scan_line);
        findViewById(R.id.back).setOnClickListener(this);

        // Only these two formats are decoded. Other barcode types are never reported.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.decodeContinuous(resultCallback);

        if (mScanAnimator == null) {
            // Built once. It moves the scan line from 0 to the px value of 280 dp minus 25 over 3
            // s, reversing forever.
            mScanAnimator = ObjectAnimator.ofFloat(mCaptureScanLine, "translationY", 0, UIUtils.dp2px(280, this) - 25).setDuration(3000L);
            mScanAnimator.setInterpolator(new LinearInterpolator());
            mScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mScanAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void startScan() {
        if (isPrepareLoadCamera) {
            // The first call defers the permission check by 200 ms on the main thread.
            // isCameraCanUsed is still false then, so the second branch does not also run.
            mHandler.postDelayed(this::startScanUnKnowPermission, 200L);
        }
        if (isCameraCanUsed) {
            startScanWithPermission();
        }
        isPrepareLoadCamera = false;
    }

    private void startScanUnKnowPermission() {
        CameraUtils.CameraUserPermission(this, new CameraUserCallBack() {

            @Override
            public void onSuccess() {
                startScanWithPermission();
            }

            @Override
            public void onError() {
                // On denial, both buttons of the error dialog close the screen.
                showErrorDialog();
            }
        });
    }

    private void startScanWithPermission() {
        isCameraCanUsed = true;
        mScanAnimator.start();
        barcodeView.resume();
    }

    private void stopScan() {
        // Also used by onPause and handleResult, so it may run while scanning is already stopped.
        // Both calls are null-guarded.
        if (mScanAnimator != null) {
            mScanAnimator.cancel();
        }
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    private void handleResult(String resultString) {
        Log.i(TAG, "result>>>" + resultString);
        stopScan();
        // Routing order matters. Device formats and bind domains are checked first, then owner or
        // login-client domains, then activation domains. Other non-empty text gets the link
        // dialog; empty text gets the scan-fail dialog.
        if (UIUtils.checkFormat(resultString) || UIUtils.isBindDomain(resultString)) {
            if (prepareCheckLogin()) {
                prepareBindSN(resultString);
            }
        } else {
            if (UIUtils.isOwnerDomain(resultString) || UIUtils.isLoginClientDomain(resultString)) {
                if (prepareCheckLogin()) {
                    prepareLoadLogin(resultString);
                }
            } else if (UIUtils.isActiveDomian(resultString) || UIUtils.isLoginClientDomain(resultString)) {
                if (prepareCheckLogin()) {
                    prepareLoadActive(resultString);
                }
            } else {
                if (!TextUtils.isEmpty(resultString)) {
                    showLegalDialog(resultString);
                } else {
                    showScanFailDialog();
                }
            }
        }
    }

    /**
     * The three prepare methods differ only in the action string: "bind-device",
     * "device-activation" or "client-login".
     */
    private void prepareBindSN(String resultString) {
        Intent data = new Intent();
        data.putExtra(SCAN_RESULT, resultString);
        data.putExtra(SCAN_ACTION, "bind-device");
        setResult(SCAN_RESULT_CODE, data);
        finish();
    }

    private void prepareLoadActive(String resultString) {
        Intent data = new Intent();
        data.putExtra(SCAN_ACTION, "device-activation");
        data.putExtra(SCAN_RESULT, resultString);
        setResult(SCAN_RESULT_CODE, data);
        finish();
    }

    private void prepareLoadLogin(String resultString) {
        Intent data = new Intent();
        data.putExtra(SCAN_ACTION, "client-login");
        data.putExtra(SCAN_RESULT, resultString);
        setResult(SCAN_RESULT_CODE, data);
        finish();
    }

    /**
     * Counts as logged in when both stored username and password are non-empty, or else when an
     * access token is stored. If not, the login dialog's button finishes without a result, and
     * scanning stays stopped.
     */
    private boolean prepareCheckLogin() {
        String username = SPUtils.getString("com.brivatia.login.username", "", this);
        String passWord = SPUtils.getString("com.brivatia.login.password", "", this);
        String accessToken = SPUtils.getString("access_token", "", this);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passWord)) {
            return true;
        } else if (!TextUtils.isEmpty(accessToken)) {
            return true;
        } else {
            showLoginDialog();
            return false;
        }
    }

    protected void showDialogConfirm(String message) {
        new BaseDialog(this)
                .setCommonTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(R.string.confirm,
                        (dialog, which) -> startScanWithPermission())
                .show();
    }

    private void showErrorDialog() {
        new BaseDialog(this)
                .setCommonTitle(R.string.camera_failure)
                .setMessage(R.string.camera_hint)
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                .show();
    }

    private void showLoginDialog() {
        new BaseDialog(this)
                .setCommonTitle(R.string.logout)
                .setMessage(R.string.login_limit)
                .setPositiveButton(R.string.login_immediately, (dialog, which) -> finish())
                .show();
    }

    private void showScanFailDialog() {
        new BaseDialog(this)
                .setCommonTitle(R.string.scan_fail)
                .setMessage(getString(R.string.scan_fail_tips))
                .setPositiveButton(R.string.rescan, (dialog, which) -> startScanWithPermission())
                .setNegativeButton(R.string.back, (dialog, which) -> finish())
                .show();
    }

    private void showLegalDialog(String result) {
        new BaseDialog(this)
                .setCommonTitle(R.string.app_name)
                .setMessage(getString(R.string.link_error_message) + "\n" + result)
                .setPositiveButton(R.string.open_link, (dialog, which) -> {
                    // If redirect succeeds the activity finishes. Otherwise a message is shown,
                    // and its confirm button resumes scanning.
                    if (UIUtils.redirect(result, this)) {
                        finish();
                    } else {
                        showDialogConfirm(getString(R.string.legal_url));
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> startScanWithPermission())
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void onPause() {
        // The camera and the animation are stopped before the superclass pause runs. They restart
        // from onResume through startScan.
        stopScan();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        startScan();
    }

}
