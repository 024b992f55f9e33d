/*
 * Feeds each QR scanner of the app frames built in memory and checks what ScanManager's listener
 * receives, how markers for several codes hand on the tapped one, and how the camera2 demo picks
 * its preview size and triggers focus. frame paints QR codes into the luma plane of an NV21
 * buffer, and the helpers turn it into what each path takes: CameraX ImageProxy objects, Camera1
 * preview callbacks, camera2 Image planes or raw YUV. zxingDetector replaces the ML detector
 * through a dynamic proxy, so decoding runs on the JVM. The results list registered in listen is
 * the one state every check reads, so it must still be empty when markers are tapped.
 */
package com.brivatia.peanuthull.scanqr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View.MeasureSpec;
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
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import manager.ScanManager;
import model.ImageFrame;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each scanner fed camera frames holding QR codes (drawn by zxing's QRCodeWriter) through its own
 * decode path: what reaches ScanManager's listener, and the tappable markers for several codes.
 * ML Kit's detector is native Android code that cannot run here: the ML scanners get a detector
 * that reads the same image with zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    /**
     * Two distinct texts for the codes; BOTH is what tapping every marker of a two-code frame must
     * yield, whatever the marker order.
     */
    private static final String A = "https://a.example/device/1";
    private static final String B = "https://b.example/device/2";
    private static final HashSet<String> BOTH = new HashSet<>(Arrays.asList(A, B));
    /**
     * Filled in arrival order by ScanManager's listener; JUnit builds a new test object per
     * method, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // ScanManager is a singleton, so the listener is set again before each test to write into
        // this test's list and not a previous one's.
        ScanManager.getInstance().setScanResultListener(results::add);
        // Scanners that check the camera permission would otherwise not open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // what the manifest's MlKitInitProvider does when a device starts the app (Robolectric
        // creates providers only on first use, and ML Kit's context outlives one test's app)
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }

    /** A white NV21 frame with a QR code of each text, one above the other. */
    private static byte[] frame(int width, int height, String... texts) throws Exception {
        // NV21 holds a full-size Y plane followed by VU pairs at quarter resolution, so the total
        // is 1.5 bytes per pixel: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Every luma byte starts white.
        Arrays.fill(nv21, 0, width * height, (byte) 0xff);
        // 0x80 is zero chroma, so the whole frame is grey-scale and only the luma carries the
        // codes.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        for (int i = 0; i < texts.length; i++) {
            // The writer scales the code, quiet zone included, to a 120x120 module matrix, one
            // entry per luma pixel.
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 120, 120);
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 120; x++) {
                    // Code i has its top-left corner at x 170 and y 80 + 170 * i, and its dark
                    // modules set luma to 0: the first code covers rows 80 to 199 and the second
                    // rows 250 to 369, inside a 480-row frame.
                    if (code.get(x, y)) nv21[(80 + 170 * i + y) * width + 170 + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** Stands in for ML Kit's native detector: reads the input bitmap's codes with zxing. */
    private static BarcodeScanner zxingDetector() {
        // Only process is answered; every other BarcodeScanner method returns null.
        return (BarcodeScanner) Proxy.newProxyInstance(BarcodeScanner.class.getClassLoader(), new Class[]{BarcodeScanner.class}, (p, method, args) -> {
            if (!method.getName().equals("process")) return null;
            // Reads the pixels from the image's bitmap, so the scanners under test must build
            // their InputImage from a Bitmap.
            Bitmap bitmap = ((InputImage) args[0]).getBitmapInternal();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            List<Barcode> barcodes = new ArrayList<>();
            try {
                // GenericMultipleBarcodeReader repeats the search on parts of the image, so both
                // codes of one frame are found; HybridBinarizer turns luminance into black and
                // white.
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))))) {
                    Rect box = new Rect();
                    for (ResultPoint point : result.getResultPoints()) {
                        // The box is seeded with the first point as a 1x1 rectangle because an
                        // empty Rect starts at (0, 0), and union would then stretch it to the
                        // origin: a code at (170, 80) would get a box from (0, 0).
                        if (box.isEmpty()) box.set((int) point.getX(), (int) point.getY(), (int) point.getX() + 1, (int) point.getY() + 1);
                        // Grows the box to cover each finder point, so it spans the code's
                        // corners.
                        box.union((int) point.getX(), (int) point.getY());
                    }
                    // Each Barcode is backed by a BarcodeSource proxy: the box, the QR format, the
                    // URL type, and the decoded text for every getter whose name ends in Value;
                    // anything else returns null.
                    barcodes.add(new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class[]{BarcodeSource.class},
                            (q, m, a) -> m.getName().equals("getBoundingBox") ? box : m.getName().equals("getFormat") ? Barcode.FORMAT_QR_CODE
                                    : m.getName().equals("getValueType") ? Barcode.TYPE_URL : m.getName().endsWith("Value") ? result.getText() : null)));
                }
            } catch (NotFoundException ignored) {
            }
            // The task is already complete, so the scanner's success listener runs without a
            // background detector.
            return Tasks.forResult(barcodes);
        });
    }

    /** A scanner in a screen of its own; the scanners read needClosePage from their arguments. */
    private static <T extends Fragment> T show(Class<T> type) throws Exception {
        // setup takes the host through create, start and resume before the fragment is added.
        return show(type, Robolectric.buildActivity(FragmentActivity.class).setup());
    }

    private static <T extends Fragment> T show(Class<T> type, ActivityController<FragmentActivity> host) throws Exception {
        T fragment = type.getConstructor().newInstance();
        Bundle arguments = new Bundle();
        // With this argument set, a scanner that hands on a single code also finishes its host, as
        // mlScannerHandsOnASingleCodeAndClosesThePage checks.
        arguments.putBoolean("NEED_CLOSE_PAGE_KEY", true);
        fragment.setArguments(arguments);
        // commitNow adds the fragment synchronously, so its view exists when show returns;
        // android.R.id.content is the host's root content frame.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Lets work the fragment posted while starting run before the test goes on.
        idleFor(100);
        return fragment;
    }

    private static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks while handling
        // surfaceCreated cannot disturb the loop; the fake holder never fires this callback by
        // itself.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Taps every code marker of the overlay (its views with a click listener): what was handed on. */
    private HashSet<String> tapMarkers(ViewGroup overlay) {
        // Three children means exactly two markers, so both codes were found in one frame.
        assertEquals(3, overlay.getChildCount()); // the frame or a dimming layer, then one marker per code
        // With several codes nothing is handed on until a marker is tapped.
        assertTrue(results.isEmpty());
        for (int i = 0; i < overlay.getChildCount(); i++) {
            // Only markers have click listeners, so the frame or dimming child is skipped.
            if (overlay.getChildAt(i).hasOnClickListeners()) overlay.getChildAt(i).performClick();
        }
        // A set, so the check ignores marker order.
        return new HashSet<>(results);
    }

    /**
     * Of six frames the one with two codes wins: the container freezes it with two markers, a tap
     * hands on one code, and six frames of B afterwards hand on B as a second result.
     */
    @Test
    public void scanScreenKeepsTheFrameWithMostCodesHandsOnTheTappedOneAndScansAgain() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        idleFor(100);
        MLScanCameraXFragment scanner = (MLScanCameraXFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        scanner.analyzer.detector = zxingDetector();
        analyze(scanner, new String[]{A}, new String[]{A, B}, new String[]{B}, new String[]{A}, new String[]{A}, new String[]{A});
        assertEquals(3, scanner.container.getChildCount()); // the frozen frame and a marker per code
        // Child 0 is the frozen frame, so child 1 is the first marker; which code it holds depends
        // on marker order, hence the containsAll check.
        scanner.container.getChildAt(1).performClick();
        assertTrue(BOTH.containsAll(results));
        assertEquals(1, results.size());
        // Without NEED_CLOSE_PAGE_KEY the scan screen stays open after a tap, so it can scan
        // again.
        assertFalse(activity.isFinishing());

        String[] b = {B};
        analyze(scanner, b, b, b, b, b, b);
        // The first result is kept and B is added, showing scanning resumed after the tap.
        assertEquals(Arrays.asList(results.get(0), B), results);
    }

    /**
     * Pausing the screen must stop the scan line, and after resuming a code is read again.
     */
    @Test
    public void scanScreenStopsItsScanLineWhilePausedAndReadsACodeAgainAfter() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        idleFor(100);
        MLScanCameraXFragment scanner = (MLScanCameraXFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        scanner.analyzer.detector = zxingDetector();
        // the scan line sweeping (under Robolectric an animation ends at its next frame, so it is
        // started again right before the pause)
        scanner.resumeScanning();
        controller.pause();
        // Checked right after pause, while the animation started just before would still be
        // running.
        assertFalse(scanner.scanLineAnimator.isRunning());
        controller.resume();
        idleFor(100);
        String[] a = {A};
        // Exactly one result shows that six frames of the same code are handed on once.
        analyze(scanner, a, a, a, a, a, a);
        assertEquals(Arrays.asList(A), results);
    }

    /** CameraX frames, one per set of codes, handed to the scanner's analyzer. */
    private static void analyze(MLScanCameraXFragment scanner, String[]... frames) throws Exception {
        for (String[] codes : frames) {
            // Only the luma plane of the NV21 frame is used, one ARGB pixel per luma byte.
            int[] pixels = new int[640 * 480];
            byte[] frame = frame(640, 480, codes);
            // Each luma byte v becomes an opaque grey with v in all three channels: 0xff gives
            // 0xffffffff and 0 gives 0xff000000; the & 0xff keeps the signed byte from turning
            // negative.
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (frame[i] & 0xff) * 0x010101;
            Bitmap bitmap = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
            // Rotation 0, so the analyzer reads the bitmap upright; other ImageInfo methods return
            // null.
            ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class[]{ImageInfo.class},
                    (p, m, a) -> m.getName().equals("getRotationDegrees") ? 0 : null);
            // The ImageProxy answers toBitmap and getImageInfo only; every other method returns
            // null.
            scanner.analyzer.analyze((ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class[]{ImageProxy.class},
                    (p, m, a) -> m.getName().equals("toBitmap") ? bitmap : m.getName().equals("getImageInfo") ? info : null));
            // Runs the main-thread work each frame posted before the next frame arrives.
            idleFor(50);
        }
    }

    private MLScanFragment mlScanner(String... codes) throws Exception {
        MLScanFragment scanner = show(MLScanFragment.class);
        // The ML scanner opens its camera when its surface is created, and the camera must exist
        // before frames can be sent.
        surfaceCreated(scanner.cameraView);
        // Set after the surface callback, once scanner.scanner has been set up.
        scanner.scanner.detector = zxingDetector();
        // The frame is built at the preview size the camera reports, so the byte count matches
        // what the scanner expects from a preview callback.
        Camera.Size size = scanner.scanner.camera.getParameters().getPreviewSize();
        for (int i = 0; i < 6; i++) {
            // Six identical frames, each followed by idle time so its result is handled before the
            // next.
            shadowOf(scanner.scanner.camera).invokePreviewCallback(frame(size.width, size.height, codes));
            idleFor(50);
        }
        return scanner;
    }

    /**
     * One code is handed on at once and, with NEED_CLOSE_PAGE_KEY set, the host activity finishes.
     */
    @Test
    public void mlScannerHandsOnASingleCodeAndClosesThePage() throws Exception {
        MLScanFragment scanner = mlScanner(A);
        assertEquals(Arrays.asList(A), results);
        assertTrue(scanner.getActivity().isFinishing());
    }

    /**
     * Two codes in the preview produce two markers, and tapping both hands on both texts.
     */
    @Test
    public void mlScannerMarksSeveralCodes() throws Exception {
        assertEquals(BOTH, tapMarkers(mlScanner(A, B).container));
    }

    /**
     * The scan line runs once the surface exists and stops when the fragment is removed.
     */
    @Test
    public void mlScannerStopsItsScanLineWhenClosed() throws Exception {
        MLScanFragment scanner = show(MLScanFragment.class);
        surfaceCreated(scanner.cameraView);
        assertTrue(scanner.scanLineAnimator.isRunning());
        scanner.getParentFragmentManager().beginTransaction().remove(scanner).commitNow();
        assertFalse(scanner.scanLineAnimator.isRunning());
    }

    /**
     * Recreation restores the same scanner class, which needs the public no-argument constructor
     * that show also uses.
     */
    @Test
    public void everyScannerIsRestoredWhenItsScreenIsRecreated() throws Exception {
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class).setup();
        idleFor(100);
        // The scan screen must come back with its CameraX scanner in R.id.container.
        screen.recreate();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof MLScanCameraXFragment);
        for (Class<? extends Fragment> type : Arrays.asList(CameraScanFragment.class, MLScanFragment.class, ScanFragment.class)) {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            // A new host per type, so each check sees only that fragment at android.R.id.content.
            show(type, host);
            host.recreate();
            assertEquals(type, host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
        }
    }

    /**
     * The camera2 scanner decodes one emitted frame, stops scanning, and shows a marker for each
     * code.
     */
    @Test
    public void camera2ScannerDecodesAFrameAndMarksItsCodes() throws Exception {
        ScanFragment scanner = show(ScanFragment.class);
        // The emitter exists only once the fragment's frame pipeline has subscribed; emitting
        // earlier would find null.
        waitFor(() -> scanner.emitter != null);
        scanner.previewSize = new Size(640, 480); // what prepareImageReader picks when a camera opens
        // The buffer covers only the first 640 * 480 bytes, the luma plane, as its limit.
        ByteBuffer luminance = ByteBuffer.wrap(frame(640, 480, A, B), 0, 640 * 480);
        // Row stride 640 and pixel stride 1 mean luma bytes packed with no padding.
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return 640; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return luminance; }
        };
        scanner.emitter.onNext(new ImageFrame(new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 640; }
            @Override public int getHeight() { return 480; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            // The image offers only the luma plane.
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        }));
        // scanStopped turns true once the frame has been decoded; the idle time after it lets the
        // markers be added.
        waitFor(() -> scanner.scanStopped);
        idleFor(50);
        assertEquals(BOTH, tapMarkers(scanner.container));
    }

    @Test
    public void hmsScannerDecodesAPreviewFrameAndMarksItsCodes() throws Exception {
        // The HMS scanner opens its camera through cameraManager when the tv_camera surface is
        // created, then decodes preview frames.
        CameraScanFragment scanner = show(CameraScanFragment.class);
        surfaceCreated(scanner.getView().findViewById(R.id.tv_camera));
        Camera camera = scanner.cameraManager.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, A, B));
        // Markers are added asynchronously, so the test waits until the container has children.
        waitFor(() -> scanner.container.getChildCount() > 0);
        assertEquals(BOTH, tapMarkers(scanner.container));
    }

    @Test
    public void camera2DemoMarksEveryCodeOfAFrame() throws Exception {
        Camera2Activity activity = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        // copyOf truncates the NV21 frame to its 640 * 480 luma bytes, the input decodeYuv gets
        // here.
        activity.decodeYuv(Arrays.copyOf(frame(640, 480, A, B), 640 * 480), 640, 480);
        // Both codes of the frame are held as hint results, and resultFound records that something
        // was decoded.
        assertEquals(2, activity.codeHintView.mResults.size());
        assertTrue(activity.resultFound);
    }

    /** A back camera with output sizes 320x240, 640x480 and 1280x960. */
    private static void addBackCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Back-facing with sensor orientation 0, so preview sizes need no swap of width and
        // height.
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(320, 240)).addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 960)).build());
        Application app = RuntimeEnvironment.getApplication();
        // Registered under id "0" with the shadow CameraManager, where the demo looks for a back
        // camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /**
     * A view measured at exactly 640x480 picks the 640x480 output out of 320x240, 640x480 and
     * 1280x960.
     */
    @Test
    public void camera2DemoTakesThePreviewSizeClosestToTheView() {
        addBackCamera();
        Camera2Activity activity = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        activity.textureView.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
        activity.configurePreviewSize();
        assertEquals(new Size(640, 480), activity.previewSize);
    }

    /** The demo with its back camera open and its preview session configured. */
    private static ActivityController<Camera2Activity> camera2DemoPreviewing() {
        addBackCamera();
        ActivityController<Camera2Activity> controller = Robolectric.buildActivity(Camera2Activity.class).create();
        Camera2Activity activity = controller.get();
        // The view is measured and given a SurfaceTexture before start and resume, so the demo
        // finds a ready surface when it resumes and opens the camera.
        activity.textureView.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
        activity.textureView.setSurfaceTexture(new SurfaceTexture(0));
        controller.start().resume();
        // captureSession is set only once the camera is open and the preview session is
        // configured.
        waitFor(() -> activity.captureSession != null);
        return controller;
    }

    /** A preview frame's result, with the given focus state (none when null). */
    private static void previewFrame(Camera2Activity activity, CameraCaptureSession session, Integer afState) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        // Without a focus state the result carries no CONTROL_AF_STATE key.
        if (afState != null) result.set(CaptureResult.CONTROL_AF_STATE, afState);
        // The request is null because the demo's callback reads only the result.
        activity.mCaptureCb.onCaptureCompleted(session, null, result.build());
    }

    /**
     * A session whose continuous focus, as a camera's, stays locked from a START trigger until a
     * CANCEL one: it counts the focus captures and keeps the last one's callback.
     */
    private static class FocusingSession extends CameraCaptureSession {
        /**
         * Starts scanning, the state continuous focus reports before it settles.
         */
        int afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
        int focusCaptures;
        CaptureCallback focusCapture;

        @Override public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            // START locks focus and records the capture; CANCEL goes back to scanning; other
            // requests leave the state unchanged.
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                focusCaptures++;
                focusCapture = callback;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
            }
            // 0 stands for the sequence id; the demo does not read it.
            return 0;
        }

        /**
         * The remaining abstract methods do nothing, since the demo only calls capture on this
         * session.
         */
        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface surface) { }
        @Override public void prepare(int maxCount, Surface surface) { }
        @Override public void tearDown(Surface surface) { }
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { }
        @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) { return 0; }
        @Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) { return 0; }
        @Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) { return 0; }
        @Override public void stopRepeating() { }
        @Override public void abortCaptures() { }
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() { }
    }

    /**
     * No focus trigger while focus has not settled; one once it reports PASSIVE_FOCUSED, none
     * while locked, and another after the focus capture completes and focus settles again.
     */
    @Test
    public void camera2DemoTriggersFocusOnlyOnceTheCameraHasFocusedAndAgainAfterEachFocusCapture() {
        Camera2Activity activity = camera2DemoPreviewing().get();
        FocusingSession session = new FocusingSession();
        previewFrame(activity, session, null);
        previewFrame(activity, session, session.afState);
        // A frame without a state and one in PASSIVE_SCAN both trigger nothing.
        assertEquals(0, session.focusCaptures);
        session.afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        previewFrame(activity, session, session.afState);
        previewFrame(activity, session, session.afState); // locked while the focus capture runs
        // The second focused frame arrives while the state is locked, so it triggers nothing.
        assertEquals(1, session.focusCaptures);
        // Completing the focus capture makes the demo send CANCEL, which returns the session to
        // PASSIVE_SCAN.
        session.focusCapture.onCaptureCompleted(session, null, null);
        assertEquals(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, session.afState);
        session.afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        previewFrame(activity, session, session.afState);
        // Focused again, so a second focus capture follows.
        assertEquals(2, session.focusCaptures);
    }

    @Test
    public void camera2DemoTakesCameraCallbacksThatArriveAfterAPause() {
        // Callbacks that run after pause has closed the camera must be handled without failing.
        ActivityController<Camera2Activity> controller = camera2DemoPreviewing();
        Camera2Activity activity = controller.get();
        CameraCaptureSession session = activity.captureSession;
        controller.pause();
        // still queued on the camera thread when the camera closed: a preview frame, then the end
        // of a focus capture
        previewFrame(activity, session, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        activity.cancelAfTrigger();
        // The late callbacks do not set up a new image reader.
        assertNull(activity.imageReader);
    }

    @Test
    public void hmsScanScreenOpensNoScanKitAndShowsAReturnedResult() {
        // Tapping tv_scan starts no activity, while a result arriving on request code 10001 is
        // shown as a toast with the scanned text.
        HWScanActivity activity = Robolectric.buildActivity(HWScanActivity.class).setup().get();
        activity.findViewById(R.id.tv_scan).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan(A, new Rect())));
        assertEquals(A, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
