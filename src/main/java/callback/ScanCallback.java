/*
 * Receives the barcodes CameraScanner reads from one upright preview frame, together with that
 * frame's grey bitmap.
 */
package callback;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * The codes camera.CameraScanner found in a frame, with that frame; the codes' boxes are in the
 * frame's pixels.
 */
public interface ScanCallback {
    void onBarcodesDetected(List<Barcode> barcodes, Bitmap bitmap);
}
