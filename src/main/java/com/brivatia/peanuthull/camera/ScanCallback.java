/*
 * Receives only the decoded text, and CameraPreview may call it repeatedly.
 */
package com.brivatia.peanuthull.camera;

/**
 * 二维码扫描结果回调
 */
public interface ScanCallback {
    void onScanResult(String result);
}
