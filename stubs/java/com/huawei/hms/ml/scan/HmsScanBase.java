package com.huawei.hms.ml.scan;

/**
 * Stand-in for Huawei Scan Kit's barcode format flags.
 */
public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int CODE128_SCAN_TYPE = 1 << 1;
    public static final int CODE93_SCAN_TYPE = 1 << 2;
    public static final int CODE39_SCAN_TYPE = 1 << 3;
}
