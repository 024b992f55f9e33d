/*
 * Wraps BarcodeView: setScanCallback reduces each decoded result to its text, start checks that a
 * camera can be used before resuming, and stop pauses the preview.
 */
package com.brivatia.peanuthull.camera;

import android.content.Context;
import android.util.AttributeSet;

import com.brivatia.peanuthull.utils.UIUtils;
import com.journeyapps.barcodescanner.BarcodeView;

/**
 * 二维码扫描页布局 activity_qr_scan 中的预览区(旧版扫描页使用):相机预览并连续解码
 */
public class CameraPreview extends BarcodeView {

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanCallback(ScanCallback callback) {
        // decodeContinuous keeps decoding after each hit, so the callback can fire many times for
        // the same code; callback must not be null.
        decodeContinuous(result -> callback.onScanResult(result.getText()));
    }

    /**
     * 打开相机预览,没有相机时返回 false
     */
    public boolean start() {
        if (!UIUtils.isCameraCanUse()) {
            return false;
        }
        resume();
        return true;
    }

    public void stop() {
        pause();
    }
}
