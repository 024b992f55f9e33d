package com.huawei.hms.hmsscankit;

import android.app.Activity;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * Stand-in for Huawei Scan Kit's entry point. There is no scan kit (HMS Core) here, so startScan
 * opens nothing and returns an error code; no result comes back.
 */
public class ScanUtil {
    private static final int ERROR_NO_SCAN_KIT = -1;

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        return ERROR_NO_SCAN_KIT;
    }
}
