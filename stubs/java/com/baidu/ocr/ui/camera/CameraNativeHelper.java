package com.baidu.ocr.ui.camera;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the Baidu OCR camera's local quality-control model. Without a licence it reports
 * error 11 (no model token); with one it reports 10, as the model's native library is not part
 * of this build.
 */
public class CameraNativeHelper {

    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        if (TextUtils.isEmpty(license)) {
            callback.onError(11, new IllegalStateException("no OCR licence"));
        } else {
            callback.onError(10, new UnsatisfiedLinkError("OCR camera model library not available"));
        }
    }
}
