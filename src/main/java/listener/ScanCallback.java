/*
 * onPreviewSize comes before any onScanResult, so a receiver can size its overlay before placing
 * HMS scan results on it.
 */
package listener;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * What camera.CameraHandler reports: the camera's preview size, then the codes found in a frame.
 */
public interface ScanCallback {
    void onPreviewSize(int previewWidth, int previewHeight);

    void onScanResult(HmsScan[] scanResults);
}
