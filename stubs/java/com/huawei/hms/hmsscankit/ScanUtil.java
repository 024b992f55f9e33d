package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Huawei Scan Kit's entry point. There is no scan kit (HMS Core) here, so startScan
 * opens nothing and returns an error code; no result comes back. decodeWithBitmap reads the
 * bitmap's codes of the asked formats with zxing instead, each with the bounds of its points as
 * border; none found gives an empty array.
 */
public class ScanUtil {
    private static final int ERROR_NO_SCAN_KIT = -1;

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        return ERROR_NO_SCAN_KIT;
    }

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((options.mode & HmsScanBase.QRCODE_SCAN_TYPE) != 0) formats.add(BarcodeFormat.QR_CODE);
        if ((options.mode & HmsScanBase.CODE128_SCAN_TYPE) != 0) formats.add(BarcodeFormat.CODE_128);
        if ((options.mode & HmsScanBase.CODE93_SCAN_TYPE) != 0) formats.add(BarcodeFormat.CODE_93);
        if ((options.mode & HmsScanBase.CODE39_SCAN_TYPE) != 0) formats.add(BarcodeFormat.CODE_39);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
        HmsScan[] scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            Rect border = null;
            // zxing's result points are the finder-pattern centres of a QR code and two points on
            // one scan row of a linear code, so this border is tighter than Scan Kit's rectangle
            // around the whole code and has no height for the linear formats.
            for (ResultPoint point : results[i].getResultPoints()) {
                int x = (int) point.getX();
                int y = (int) point.getY();
                if (border == null) {
                    border = new Rect(x, y, x, y);
                } else {
                    border.union(x, y);
                }
            }
            scans[i] = new HmsScan(results[i].getText(), border);
        }
        return scans;
    }
}
