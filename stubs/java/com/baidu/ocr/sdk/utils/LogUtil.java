package com.baidu.ocr.sdk.utils;

import android.util.Log;

/**
 * Stand-in for Baidu OCR's logger: android.util.Log.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
