/*
 * Decodes preview frames from CameraManager's legacy camera with the HMS scan kit, limited to QR,
 * Code 128, Code 93 and Code 39. The constructor reports the preview size and registers itself for
 * frames, so the camera must already be open. A frame that arrives while a decode is running is
 * skipped. The decode runs on the "decode" HandlerThread and posts its result back to the main
 * thread, which clears the busy flag. stop unregisters the callback, marks the handler stopped and
 * quits the thread.
 */
package camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;

import listener.ScanCallback;

/**
 * Takes the open camera's preview frames one at a time, decodes each with the scan kit on a
 * worker thread, and reports the frames that hold codes on the main thread. Sizes and code borders
 * are in the camera's (landscape) frame.
 */
public class CameraHandler implements Camera.PreviewCallback {
    private final ScanCallback scanCallback;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
            .setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE, HmsScanBase.CODE128_SCAN_TYPE,
                    HmsScanBase.CODE93_SCAN_TYPE, HmsScanBase.CODE39_SCAN_TYPE)
            .create();
    /**
     * Set when a frame is handed off and cleared by the posted main-thread result, so only one
     * frame is decoded at a time.
     */
    private boolean decoding;
    private boolean stopped;

    public CameraHandler(ScanCallback scanCallback, CameraManager cameraManager) {
        this.scanCallback = scanCallback;
        this.cameraManager = cameraManager;
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();
        scanCallback.onPreviewSize(size.width, size.height);
        cameraManager.getCamera().setPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoding || stopped) {
            return;
        }
        decoding = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The byte array goes to the worker as is; only its first width*height bytes, the
        // luminance plane, are read.
        decodeHandler.post(() -> decode(data, size.width, size.height));
    }

    private void decode(byte[] data, int width, int height) {
        // the NV21 frame's luminance plane as a grey bitmap
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xff;
            // Example: a Y byte of 0x80 gives the opaque grey 0xff808080.
            pixels[i] = 0xff000000 | y << 16 | y << 8 | y;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        HmsScan[] results = ScanUtil.decodeWithBitmap(cameraManager.getActivity(), bitmap, options);
        mainHandler.post(() -> {
            decoding = false;
            // Results that arrive after stop are dropped, and so are empty or null ones.
            if (!stopped && results != null && results.length > 0) {
                scanCallback.onScanResult(results);
            }
        });
    }

    public void stop() {
        stopped = true;
        if (cameraManager.getCamera() != null) {
            cameraManager.getCamera().setPreviewCallback(null);
        }
        decodeThread.quit();
    }
}
