/*
 * Opens the OCR camera screen once an OCR access token is ready. Callers chain withActivity,
 * request code, content type, output file path and scan flag, then call start. start asks the OCR
 * singleton for a token by license. Only when that asynchronous callback succeeds does it set up
 * the local quality model and launch CameraActivity for a result. If getting the token fails, the
 * error is only logged and no screen opens, so the caller's onActivityResult is never reached.
 */
package com.brivatia.peanuthull.launch;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.baidu.ocr.ui.camera.CameraNativeHelper;

public class IDCardOcrConfiguration {

    private Activity mActivity;
    private static final String TAG = IDCardOcrConfiguration.class.getSimpleName();
    // 应用的AK SK
    private static final String AK_VALUE = "";
    private static final String SK_VALUE = "";

    private int mRequestCode;
    private String mType;
    /**
     * When true, native quality control is switched on in the launch intent and set to manual
     * mode. It does not decide whether initCameraNativeHelper runs.
     */
    private boolean isScan = false;
    /**
     * Passed unchanged as outputFilePath; it stays null if setOutPutFile is never called.
     */
    private String mOutPutFile;

    public IDCardOcrConfiguration withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public IDCardOcrConfiguration setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public IDCardOcrConfiguration setCameraType(String type) {
        mType = type;
        return this;
    }

    public IDCardOcrConfiguration setOutPutFile(String outPutFile) {
        mOutPutFile = outPutFile;
        return this;
    }

    public IDCardOcrConfiguration setScan(boolean scan) {
        isScan = scan;
        return this;
    }

    public void start() {
        // The token callback and every intent use mActivity, so it must be set before start.
        if (mActivity == null) {
            throw new RuntimeException("You must pass Activity by withActivity method");
        }
        initAccessTokenWithLicense();
    }


    private void initAccessTokenWithLicense() {
        OCR.getInstance(mActivity).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                Log.e(TAG, "onResult---");
                // Runs on every successful token, whatever isScan is, so model setup is requested
                // before CameraActivity opens.
                initCameraNativeHelper();
                Intent intent = new Intent(mActivity, CameraActivity.class);
                intent.putExtra("outputFilePath", mOutPutFile);
                if (isScan) {
                    intent.putExtra("nativeEnable", true);
                    // 设置了之后CameraActivity中不再自动初始化和释放模型
                    // 请手动使用CameraNativeHelper初始化和释放模型
                    intent.putExtra("nativeEnableManual", true);
                }
                // contentType stays null if setCameraType is never called.
                intent.putExtra("contentType", mType);
                // This runs inside the token callback, so the screen opens only after the token
                // arrives, which may be after start has returned.
                mActivity.startActivityForResult(intent, mRequestCode);
            }

            @Override
            public void onError(OCRError error) {
                Log.e(TAG, "License方式获取token失败：" + error.getMessage());
            }
        }, mActivity);
    }

    private void initAccessTokenWithAkSk() {
        OCR.getInstance(mActivity).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                Log.e(TAG, "onResult---");
                initCameraNativeHelper();
                Intent intent = new Intent(mActivity, CameraActivity.class);
                intent.putExtra("outputFilePath", mOutPutFile);
                if (isScan) {
                    intent.putExtra("nativeEnable", true);
                    // 设置了之后CameraActivity中不再自动初始化和释放模型
                    // 请手动使用CameraNativeHelper初始化和释放模型
                    intent.putExtra("nativeEnableManual", true);
                }
                intent.putExtra("contentType", mType);
                mActivity.startActivityForResult(intent, mRequestCode);
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                Log.e(TAG, "AK，SK方式获取token失败：" + error.getMessage());
            }
        }, mActivity, AK_VALUE, SK_VALUE);
    }


    /**
     * 初始化本地质量控制模型
     */
    private void initCameraNativeHelper() {
        CameraNativeHelper.init(mActivity, OCR.getInstance(mActivity).getLicense(),
                new CameraNativeHelper.CameraNativeInitCallback() {
                    @Override
                    public void onError(int errorCode, Throwable e) {
                        String msg;
                        // Known codes get a fixed message, and any other code is logged as its
                        // number. Nothing in this callback stops or delays the camera launch.
                        switch (errorCode) {
                            case 10:
                                msg = "加载so失败，请确保apk中存在ui部分的so";
                                break;
                            case 11:
                                msg = "授权本地质量控制token获取失败";
                                break;
                            case 12:
                                msg = "本地质量控制";
                                break;
                            default:
                                msg = String.valueOf(errorCode);
                        }
                        Log.e(TAG, "本地质量控制出错：" + msg);
                    }
                });

    }
}
