package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;

/**
 * Stand-in for the Baidu OCR SDK. Its licence server can't be reached, so it refuses: both ways
 * of getting an access token report onError, there is no licence, and without a token every
 * recognition reports onError too. Answers arrive on the main thread.
 */
public class OCR {
    public static final int ERROR_LICENSE_REFUSED = 110;
    public static final int ERROR_NO_ACCESS_TOKEN = 111;
    private static OCR sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized OCR getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OCR();
        }
        return sInstance;
    }

    /**
     * Like every call below, this ends in onError posted to the main thread. The Baidu OCR SDK
     * instead contacts its server and, once the licence or key is accepted, reports onResult.
     */
    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        fail(listener, ERROR_LICENSE_REFUSED, "licence refused: the OCR licence server is not available");
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        fail(listener, ERROR_LICENSE_REFUSED, "API key refused: the OCR licence server is not available");
    }

    /**
     * No licence was granted, so there is none.
     */
    public String getLicense() {
        return null;
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        fail(listener, ERROR_NO_ACCESS_TOKEN, "no access token");
    }

    public void recognizeBusinessLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        fail(listener, ERROR_NO_ACCESS_TOKEN, "no access token");
    }

    private void fail(OnResultListener<?> listener, int code, String message) {
        if (listener != null) {
            mHandler.post(() -> listener.onError(new OCRError(code, message)));
        }
    }
}
