/*
 * Opens the default camera, previews it on a SurfaceHolder turned for portrait and registers
 * itself for frames. Each frame becomes an upright grey bitmap for ML Kit. A frame that arrives
 * while a scan is running is dropped, and the completion listener clears the busy flag.
 * startPreview also stores the view size that focus maps taps from. reset stops frames until
 * startPreview runs again; release also frees the camera and closes the scanner.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.brivatia.common.utils.LogUtils;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.Collections;

import callback.ScanCallback;

/**
 * The back camera (android.hardware.Camera) previewing in portrait, each frame turned upright and
 * read by ML Kit's barcode scanner one at a time. Frames that hold codes go to the callback with
 * the upright frame.
 */
public class CameraScanner implements Camera.PreviewCallback {
    private final ScanCallback scanCallback;
    public BarcodeScanner detector;
    public Camera camera;
    private int viewWidth;
    private int viewHeight;
    private boolean previewing;
    /**
     * Set before a scan and cleared on completion, whether it succeeded or failed, so frames never
     * queue behind the scanner.
     */
    private boolean detecting;

    public CameraScanner(Activity activity, ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        detector = BarcodeScanning.getClient();
    }

    public void startPreview(SurfaceHolder holder, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            LogUtils.e("CameraScanner", "start preview failure for " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!previewing || detecting) {
            return;
        }
        detecting = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = toUprightBitmap(data, size.width, size.height);
        detector.process(InputImage.fromBitmap(frame, 0))
                .addOnSuccessListener(barcodes -> {
                    // Checked again because reset may have run while the scan was in flight.
                    if (previewing && !barcodes.isEmpty()) {
                        scanCallback.onBarcodesDetected(barcodes, frame);
                    }
                })
                .addOnCompleteListener(task -> detecting = false);
    }

    /**
     * The NV21 frame's luminance plane turned a quarter clockwise, as a grey bitmap.
     */
    private Bitmap toUprightBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[x + y * width] & 0xff;
                // Source (x, y) goes to row x, column height-1-y of a height-wide image. Example:
                // in a 640x480 frame, the top-left pixel (0,0) lands at row 0, column 479, the
                // top-right corner.
                pixels[x * height + height - 1 - y] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        // Width and height swap: a 640x480 frame yields a 480x640 bitmap.
        return Bitmap.createBitmap(pixels, height, width, Bitmap.Config.ARGB_8888);
    }

    /**
     * Steps the zoom one notch in or out with the pinch.
     */
    public void zoom(float scale) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Any scale above 1 zooms in one step and anything else zooms out one step, however
            // far the pinch went; the result is clamped to 0..max zoom.
            int zoom = parameters.getZoom() + (scale > 1 ? 1 : -1);
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    /**
     * Focuses on the tapped point of the preview view.
     */
    public void focus(float x, float y) {
        if (camera == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // the sensor is turned a quarter from the portrait view; its area runs -1000..1000
            int sensorX = (int) (y / viewHeight * 2000 - 1000);
            int sensorY = (int) (1000 - x / viewWidth * 2000);
            // A 200-unit square around the point, clipped to the sensor range, so it shrinks near
            // an edge.
            Rect area = new Rect(Math.max(sensorX - 100, -1000), Math.max(sensorY - 100, -1000),
                    Math.min(sensorX + 100, 1000), Math.min(sensorY + 100, 1000));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        // Autofocus runs again even when focus areas are not supported, then without a chosen
        // area.
        camera.cancelAutoFocus();
        camera.autoFocus(null);
    }

    /**
     * Stops the preview and the frames; startPreview starts them again.
     */
    public void reset() {
        previewing = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        reset();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // After this the scanner is closed, so the instance cannot detect again.
        detector.close();
    }
}
