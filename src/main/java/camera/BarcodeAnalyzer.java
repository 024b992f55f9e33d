/*
 * Binds CameraX's back camera to the context's lifecycle, with a preview in the given PreviewView
 * and a keep-only-latest analysis use case, then feeds each analysed frame, turned upright, to ML
 * Kit's barcode scanner. startAnalyze must come first: it attaches this analyzer on a
 * single-thread executor and, on the first call only, fetches the camera provider and binds on the
 * main thread. stopAnalyze detaches the analyzer and clears the analyzing flag, so scans still in
 * flight report nothing. The context must also be a LifecycleOwner, since binding casts it to one.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.brivatia.common.utils.LogUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import listener.BarcodeListener;

/**
 * CameraX: the back camera shown in the PreviewView, bound to the context's lifecycle, and its
 * frames, turned upright, read by ML Kit's barcode scanner while analysing. Frames that hold codes
 * go to the listener with the upright frame.
 */
public class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    private final Context context;
    private final PreviewView previewView;
    private final BarcodeListener listener;
    public BarcodeScanner detector;
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * While analyze is busy, only the newest frame is kept, so slow scans drop frames instead of
     * queuing them.
     */
    private final ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
    private ProcessCameraProvider cameraProvider;
    /**
     * Set by startAnalyze and cleared by stopAnalyze; the scanner's success callback reads it, and
     * that callback may run after stopAnalyze.
     */
    private boolean analyzing;

    public BarcodeAnalyzer(Context context, PreviewView previewView, BarcodeListener listener) {
        this.context = context;
        this.previewView = previewView;
        this.listener = listener;
        detector = BarcodeScanning.getClient();
    }

    public void startAnalyze() {
        analyzing = true;
        analysis.setAnalyzer(executor, this);
        // Only the first start binds; later starts reuse the bound camera and just reattach the
        // analyzer.
        if (cameraProvider == null) {
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
            future.addListener(() -> bindCamera(future), ContextCompat.getMainExecutor(context));
        }
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> future) {
        try {
            cameraProvider = future.get();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // Clears any use cases this provider bound before, so the preview and the analysis are
            // the only ones bound.
            cameraProvider.unbindAll();
            // A context that is not a LifecycleOwner throws ClassCastException here, which the
            // catch below only logs.
            cameraProvider.bindToLifecycle((LifecycleOwner) context, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            LogUtils.e("BarcodeAnalyzer", "bind camera failure for " + e.getMessage());
        }
    }

    public void stopAnalyze() {
        analyzing = false;
        analysis.clearAnalyzer();
    }

    @Override
    public void analyze(ImageProxy image) {
        Bitmap frame = image.toBitmap();
        int degrees = image.getImageInfo().getRotationDegrees();
        // The frame is closed as soon as it is copied to a bitmap, so CameraX can deliver the next
        // one while detection runs.
        image.close();
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Example: a 640x480 frame with 90 degrees becomes a 480x640 upright bitmap.
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }
        // An effectively final copy for the lambda; the scanner is told rotation 0 because the
        // bitmap is already upright.
        Bitmap upright = frame;
        detector.process(InputImage.fromBitmap(upright, 0)).addOnSuccessListener(barcodes -> {
            if (analyzing && !barcodes.isEmpty()) {
                listener.onBarcodesDetected(barcodes, upright);
            }
        });
    }
}
