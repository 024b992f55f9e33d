package com.brivatia.peanuthull.scanqr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivatia.peanuthull.R;
import com.brivatia.scanqr.ui.Camera2Activity;
import com.brivatia.scanqr.ui.CameraScanFragment;
import com.brivatia.scanqr.ui.HWScanActivity;
import com.brivatia.scanqr.ui.MLScanCameraXFragment;
import com.brivatia.scanqr.ui.MLScanFragment;
import com.brivatia.scanqr.ui.ScanActivity;
import com.brivatia.scanqr.ui.ScanFragment;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import manager.ScanManager;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each scanner fed camera frames that hold two QR codes (drawn by zxing's QRCodeWriter), through its
 * own decode path: what reaches ScanManager's listener, and the tappable overlay for several codes.
 * ML Kit's detector is native Android code that cannot run here; the ML scanners get a detector that
 * reads the same image with zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    private static final String A = "https://a.example/device/1";
    private static final String B = "https://b.example/device/2";
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        ScanManager.getInstance().setScanResultListener(results::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // what the manifest's MlKitInitProvider does at a device's start (Robolectric creates
        // providers only on first use, and ML Kit's context outlives one test's application)
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }

    /** A white NV21 frame with a QR code of each text, one above the other. */
    private static byte[] frame(int width, int height, String... texts) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xff);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 120, 120);
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 120; x++) {
                    if (code.get(x, y)) {
                        nv21[(80 + 170 * i + y) * width + 170 + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static Bitmap grey(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (nv21[i] & 0xff) * 0x010101;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Stands in for ML Kit's native detector: reads the input bitmap's codes with zxing. */
    private static BarcodeScanner zxingDetector() {
        return (BarcodeScanner) Proxy.newProxyInstance(BarcodeScanner.class.getClassLoader(),
                new Class[]{BarcodeScanner.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("process")) return null;
                    Bitmap bitmap = ((InputImage) args[0]).getBitmapInternal();
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    List<Barcode> barcodes = new ArrayList<>();
                    try {
                        for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(
                                new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))))) {
                            barcodes.add(barcode(result));
                        }
                    } catch (NotFoundException ignored) {
                    }
                    return Tasks.forResult(barcodes);
                });
    }

    private static Barcode barcode(Result result) {
        Rect box = new Rect((int) result.getResultPoints()[0].getX(), (int) result.getResultPoints()[0].getY(), 0, 0);
        box.right = box.left;
        box.bottom = box.top;
        for (ResultPoint point : result.getResultPoints()) {
            box.union((int) point.getX(), (int) point.getY());
        }
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class[]{BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDisplayValue":
                        case "getRawValue":
                            return result.getText();
                        case "getBoundingBox":
                            return box;
                        case "getFormat":
                            return Barcode.FORMAT_QR_CODE;
                        case "getValueType":
                            return Barcode.TYPE_URL;
                        default:
                            return null;
                    }
                }));
    }

    /** The scanners' constructors are private and they take their arguments from a bundle. */
    private static <T extends Fragment> T show(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T fragment = constructor.newInstance();
        Bundle arguments = new Bundle();
        arguments.putBoolean("NEED_CLOSE_PAGE_KEY", true);
        fragment.setArguments(arguments);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idleFor(100);
        return fragment;
    }

    /** Taps every code marker of the overlay (the views with a click listener) and returns what was handed on. */
    private HashSet<String> tapMarkers(ViewGroup overlay) {
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i).hasOnClickListeners()) {
                overlay.getChildAt(i).performClick();
            }
        }
        return new HashSet<>(results);
    }

    private static void surfaceCreated(View surfaceView) {
        SurfaceHolder holder = shadowOf((android.view.SurfaceView) surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((android.view.SurfaceView) surfaceView).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void scanScreenKeepsTheFrameWithMostCodesAndHandsOnTheTappedOne() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        idleFor(100);
        MLScanCameraXFragment scanner = (MLScanCameraXFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        scanner.analyzer.detector = zxingDetector();
        Bitmap one = grey(frame(640, 480, A), 640, 480);
        Bitmap two = grey(frame(640, 480, A, B), 640, 480);
        for (Bitmap frame : Arrays.asList(one, two, one, one, one, one)) {
            scanner.analyzer.analyze(imageProxy(frame));
            idleFor(50);
        }
        // the kept frame frozen on screen with a marker per code; nothing handed on before a tap
        assertEquals(3, scanner.container.getChildCount());
        assertTrue(results.isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(A, B)), tapMarkers(scanner.container));
        assertTrue(!activity.isFinishing());
    }

    private static ImageProxy imageProxy(Bitmap bitmap) {
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class[]{ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getRotationDegrees") ? 0 : null);
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class[]{ImageProxy.class},
                (proxy, method, args) -> method.getName().equals("toBitmap") ? bitmap
                        : method.getName().equals("getImageInfo") ? info : null);
    }

    @Test
    public void mlScannerHandsOnASingleCodeAndClosesThePage() throws Exception {
        MLScanFragment scanner = show(MLScanFragment.class);
        surfaceCreated(scanner.cameraView);
        scanner.scanner.detector = zxingDetector();
        Camera camera = scanner.scanner.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 6; i++) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, A));
            idleFor(50);
        }
        assertEquals(Arrays.asList(A), results);
        assertTrue(scanner.getActivity().isFinishing());
    }

    @Test
    public void mlScannerShowsMarkersForSeveralCodes() throws Exception {
        MLScanFragment scanner = show(MLScanFragment.class);
        surfaceCreated(scanner.cameraView);
        scanner.scanner.detector = zxingDetector();
        Camera camera = scanner.scanner.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 6; i++) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, A, B));
            idleFor(50);
        }
        assertEquals(3, scanner.container.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList(A, B)), tapMarkers(scanner.container));
    }

    @Test
    public void camera2ScannerDecodesAFrameAndMarksItsCodes() throws Exception {
        ScanFragment scanner = show(ScanFragment.class);
        waitFor(() -> scanner.emitter != null);
        // the size prepareImageReader picks when the camera opens (there is no camera here)
        scanner.previewSize = new Size(640, 480);
        byte[] frame = frame(640, 480, A, B);
        scanner.emitter.onNext(new model.ImageFrame(image(frame, 640, 480)));
        waitFor(() -> scanner.container.getChildCount() > 0);
        assertTrue(scanner.scanStopped);
        assertEquals(3, scanner.container.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList(A, B)), tapMarkers(scanner.container));
    }

    /** A camera image whose plane 0 is the frame's luminance. */
    private static Image image(byte[] frame, int width, int height) {
        ByteBuffer luminance = ByteBuffer.wrap(frame, 0, width * height);
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return luminance; }
        };
        return new Image() {
            @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };
    }

    @Test
    public void hmsScannerDecodesAPreviewFrameAndMarksItsCodes() throws Exception {
        CameraScanFragment scanner = show(CameraScanFragment.class);
        surfaceCreated(scanner.getView().findViewById(com.brivatia.scanqr.R.id.tv_camera));
        Camera camera = scanner.cameraManager.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, A, B));
        waitFor(() -> scanner.container.getChildCount() > 0);
        assertEquals(3, scanner.container.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList(A, B)), tapMarkers(scanner.container));
    }

    @Test
    public void camera2DemoMarksEveryCodeOfAFrame() throws Exception {
        Camera2Activity activity = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        byte[] frame = frame(640, 480, A, B);
        activity.decodeYuv(Arrays.copyOf(frame, 640 * 480), 640, 480);
        assertEquals(2, activity.codeHintView.mResults.size());
        assertTrue(activity.resultFound);
    }

    @Test
    public void hmsScanScreenOpensNoScanKitAndShowsAReturnedResult() {
        HWScanActivity activity = Robolectric.buildActivity(HWScanActivity.class).setup().get();
        activity.findViewById(com.brivatia.scanqr.R.id.tv_scan).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan(A, new Rect())));
        assertEquals(A, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
