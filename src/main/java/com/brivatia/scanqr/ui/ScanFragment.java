/*
 * Runs a camera2 barcode scanner inside a fragment: on resume it builds an RxJava decode stream,
 * checks the camera permission, waits for the TextureView surface, opens the back camera and
 * starts a repeating preview. Completed preview frames trigger, at most about twice a second, a
 * single extra capture into an ImageReader, whose image is pushed through the stored emitter,
 * throttled, rotated, cropped and decoded with ZXing for QR, Code 39 and Code 128. One decoded
 * code goes to the ScanManager callback, while several codes stop scanning and place a tappable
 * marker over each code. The public fields are state shared by camera callbacks, the Rx stream and
 * the UI, and stopCamera, run on pause and destroy, releases camera, reader, session and stream so
 * that onResume can start over.
 */
package com.brivatia.scanqr.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import helper.RxHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import manager.ScanManager;

import model.ImageFrame;
import model.ScanPoint;

/**
 * 扫码界面
 */
public class ScanFragment extends Fragment {

    /**
     * Holds the overlay views added by showMultipleResults; startScan empties it before a new
     * scan.
     */
    public RelativeLayout container;
    public TextureView cameraView;
    public ImageView scanLineView;
    /**
     * When true, the host activity finishes after a single result is delivered, after a marker is
     * tapped, or after the decode stream fails; read from the fragment arguments in onCreateView.
     */
    public boolean needClosePage;
    public GenericMultipleBarcodeReader barcodeReader;
    /**
     * Left null, so the camera, session and ImageReader callbacks registered with it run on the
     * looper of the thread that registered them.
     */
    public Handler backgroundHandler = null;
    public Disposable scanDisposable;
    /**
     * Size of the last unrotated frame, written by decodeFrame and read by findCornerPoint to
     * rebuild the crop offsets.
     */
    public int frameHeight, frameWidth;
    /**
     * Chosen in prepareImageReader; it sizes both the ImageReader and the preview buffer, and
     * showMultipleResults scales frame coordinates to view pixels with it.
     */
    public Size previewSize;
    /**
     * Time of the last single-frame request, used by captureCallback to keep requests more than
     * 500 ms apart.
     */
    public long lastScanTime;
    /**
     * Number of decode passes decodeFrame runs over the same bitmap before merging their results.
     */
    public int scanTimes = 3;
    public boolean hasStarted = false;
    /**
     * Set once codes are found so captureCallback stops requesting frames; startScan clears it.
     */
    public boolean scanStopped;
    /**
     * Emitter of the current decode stream, stored by setEmitter; imageListener forwards frames
     * only while it is set.
     */
    public ObservableEmitter<ImageFrame> emitter;
    public ValueAnimator scanLineAnimator;

    /**
     * Installed by waitForSurface when the texture is not ready yet, so the camera opens as soon
     * as the surface exists.
     */
    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    public CameraManager cameraManager;

    public ImageReader imageReader;

    /**
     * Receives each image from the single-frame captures, wraps it in an ImageFrame and pushes it
     * into the decode stream.
     */
    public ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage returns null when no new image is queued, hence the early return.
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (emitter != null) {
                ImageFrame imageFrame = new ImageFrame(image);
                emitter.onNext(imageFrame);
            }
        }
    };


    public String cameraId;

    public CameraDevice cameraDevice;

    public CaptureRequest.Builder requestBuilder;

    public CameraCaptureSession captureSession;

    /**
     * Opening the camera continues in createPreview, which builds the capture session.
     */
    public CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice device) {
            createPreview(device);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice device) {
            // Closes the device on disconnect; the cameraDevice field still holds it until
            // stopCamera clears it.
            device.close();
        }

        @Override
        public void onError(@NonNull CameraDevice device, int error) {

        }
    };

    public CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // The session is stored so requestSingleFrame can issue captures; the autofocus and
            // auto-flash settings go on the shared builder before the repeating request is built,
            // so later single captures built from it carry them too.
            captureSession = session;
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            try {
                session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                // Only starts the scan line when it is not already running, so a second session
                // configuration does not restart the animation.
                if (!getScanAnimator().isRunning()) {
                    scanLineView.setVisibility(View.VISIBLE);
                    getScanAnimator().start();
                }
            } catch (CameraAccessException e) {
                LogUtils.e("ScanFragment", "session callback failure for " + e.getMessage());
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {

        }
    };

    /**
     * Runs for every completed repeating preview frame; with a request at 1000 ms, frames at 1300
     * ms and 1500 ms are skipped and one at 1501 ms triggers the next request, because 501 is more
     * than 500.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            captureSession = session;
            long currentTimeMillis = System.currentTimeMillis();
            if (!scanStopped && currentTimeMillis - lastScanTime > 500) {
                requestSingleFrame();
                lastScanTime = currentTimeMillis;
            }
        }
    };

    /**
     * Fragments are recreated by the framework through a public no-argument constructor.
     */
    public ScanFragment() {
    }

    /**
     * Tap handler for the markers from showMultipleResults: hands the tapped code's text to the
     * ScanManager callback and may close the page.
     */
    private void onResultClicked(Result result, View view) {
        ScanManager.getInstance().getScanCallback().onScanResult(result.getText());
        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Rotates the frame's luminance plane, crops its centre and decodes it several times,
     * returning an empty map when nothing is found or a map with the unique results under the key
     * that onDecodeSuccess reads.
     */
    private Map decodeFrame(ImageFrame frame) throws Exception {
        LogUtils.e("ScanFragment", "iamge width = " + frame.getWidth() + " and height = " + frame.getHeight());
        byte[] dst = frame.getData();
        byte[] data = new byte[dst.length];
        // rotate the luminance plane by 90 degrees
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                // Pixel (x, y) of a W by H frame lands at row x, column H-1-y of an output that is
                // H wide and W tall; with W=4 and H=2, pixel (0,0) goes to index 1 and pixel (3,1)
                // to index 6.
                data[x * frame.getHeight() + frame.getHeight() - 1 - y] = dst[x + y * frame.getWidth()];
            }
        }
        // Crop in the rotated frame covering the middle 75% of its width and 50% of its height;
        // with H=480 and W=640 that gives left 60, top 160, 360 wide and 320 tall.
        int left = (int) (frame.getHeight() * 0.125f);
        int top = (int) (frame.getWidth() * 0.25f);
        int frameWid = (int) (frame.getHeight() * 0.75);
        int frameHei = (int) (frame.getWidth() * 0.50);
        // Kept so findCornerPoint can add back the same crop offsets.
        frameHeight = frame.getHeight();
        frameWidth = frame.getWidth();
        // The source is declared H wide and W tall to match the rotated layout, and false asks for
        // no horizontal flip.
        PlanarYUVLuminanceSource luminanceSource = new PlanarYUVLuminanceSource(data, frame.getHeight(), frame.getWidth(), left, top, frameWid, frameHei, false);
        Map<String, Result[]> resultData = new HashMap<>();
        Map<String, Result> temp = new HashMap<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
        LogUtils.e("ScanFragment", "bitmap width = " + bitmap.getWidth() + "bitmap height = " + bitmap.getHeight());
        // Each pass decodes the same bitmap; results are merged by text, and the first result seen
        // for a text is kept.
        for (int i = 0; i < scanTimes; i++) {
            Result[] tempResults = decodeMultiple(bitmap);
            if (tempResults != null && tempResults.length > 0) {
                LogUtils.e("ScanFragment", "get temp result length = " + tempResults.length);
                for (Result result : tempResults) {
                    if (!temp.containsKey(result.getText())) {
                        temp.put(result.getText(), result);
                    }
                }
            }
        }
        // An empty map makes onDecodeSuccess return at once, so the stream keeps running and
        // scanning continues.
        if (temp.size() == 0) {
            return resultData;
        }
        LogUtils.e("ScanFragment", "scan result size = " + temp.size());
        Result[] results = new Result[temp.size()];
        int idx = 0;
        // Results are copied in HashMap iteration order, which need not match the order they were
        // decoded in.
        for (Map.Entry<String, Result> stringResultEntry : temp.entrySet()) {
            Result result = stringResultEntry.getValue();
            results[idx] = result;
            idx++;
        }
        LogUtils.e("ScanFragment", "results size = " + results.length);
        resultData.put("SCAN_CODE_DATA_KEY", results);
        return resultData;
    }

    /**
     * Ignores frames without results; otherwise stops the preview and the stream, then delivers a
     * single code at once or lets the user pick among several.
     */
    private void onDecodeSuccess(Map resultData) throws Exception {
        if (resultData.size() == 0) {
            return;
        }
        Result[] results = (Result[]) resultData.get("SCAN_CODE_DATA_KEY");
        if (results == null || results.length == 0) {
            return;
        }
        LogUtils.e("ScanFragment", "do stop preview");
        if (captureSession != null) {
            // Stopping the repeating request stops captureCallback, so no further single frames
            // are requested.
            captureSession.stopRepeating();
        }
        scanStopped = true;
        getScanAnimator().cancel();
        scanLineView.setVisibility(View.GONE);
        // Ends this subscription, so only a later startScan builds a new decode stream.
        RxHelper.dispose(scanDisposable);
        if (results.length == 1) {
            String result = results[0].getText();
            if (ScanManager.getInstance().getScanCallback() != null) {
                ScanManager.getInstance().getScanCallback().onScanResult(result);
            }
            if (needClosePage && getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // No bitmap is passed, so the overlay holds only the dimming layer and the markers.
            showMultipleResults(results, null);
        }
    }

    /**
     * Reached when decodeFrame or onDecodeSuccess throws; the stream then terminates, so nothing
     * more is decoded until startScan runs again.
     */
    private void onDecodeError(Throwable throwable) throws Exception {
        LogUtils.e("ScanFragment", "sccan qrcode failure for " + throwable.getMessage());
        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Returns the largest (flag 0) or smallest (any other flag) x and y among the code's result
     * points, each taken separately, shifted from crop coordinates into rotated-frame coordinates.
     */
    public final ScanPoint findCornerPoint(Result result, int flag) {
        ResultPoint[] resultPoints = result.getResultPoints();
        float x = 0;
        // With flag 0 the search starts at 0, suited to a maximum; any other flag starts from the
        // first point, so that case needs at least one result point.
        if (flag != 0) {
            x = resultPoints[0].getX();
        }
        float y = 0;
        if (flag != 0) {
            y = resultPoints[0].getY();
        }
        for (ResultPoint resultPoint : resultPoints) {
            float tempX = resultPoint.getX();
            float tempY = resultPoint.getY();
            x = flag == 0 ? Math.max(tempX, x) : Math.min(tempX, x);
            y = flag == 0 ? Math.max(tempY, y) : Math.min(tempY, y);
        }
        // With points (10,20), (50,5), (30,40) and offsets 60 and 160, flag 0 gives (110,200) and
        // flag 1 gives (70,165).
        int left = (int) (frameHeight * 0.125f);
        int top = (int) (frameWidth * 0.25f);
        return new ScanPoint(x + left, y + top);
    }

    /**
     * Opens the camera now if the TextureView's surface exists, or defers it to surfaceListener.
     */
    public final void waitForSurface() {
        if (!cameraView.isAvailable()) {
            cameraView.setSurfaceTextureListener(surfaceListener);
        } else {
            openCamera();
        }
    }

    /**
     * The stream is built before the camera is opened, so the emitter is normally set before the
     * first image arrives.
     */
    public void startScan() {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        scanStopped = false;
        startDecodeStream();
        checkCameraPermission();
    }

    /**
     * Observable.create stores the emitter; throttleFirst lets one frame through and then drops
     * the rest for one second; decoding happens in map with RxHelper's schedulers applied.
     */
    public final void startDecodeStream() {
        scanDisposable = Observable.create((ObservableEmitter<ImageFrame> emitter) -> setEmitter(emitter))
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .map(this::decodeFrame)
                .compose(RxHelper.applySchedulers())
                .subscribe(this::onDecodeSuccess, this::onDecodeError);
    }

    @SuppressLint("MissingPermission")
    public final void openCamera() {
        CameraManager cameraManager = getCameraManager();
        String cameraId = getBackCameraId();
        if (!TextUtils.isEmpty(cameraId)) {
            prepareImageReader();
            try {
                cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks previewSize from the back camera's SurfaceTexture output sizes by aspect ratio and
     * then by area, then creates the ImageReader with that size.
     */
    public final void prepareImageReader() {
        int measuredWidth = cameraView.getMeasuredWidth();
        int measuredHeight = cameraView.getMeasuredHeight();
        try {
            CameraCharacteristics cameraCharacteristics = getCameraManager().getCameraCharacteristics(getBackCameraId());
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int sensorRotation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimension = false;
            // Dimensions are swapped when display rotation and sensor orientation are a quarter
            // turn apart; a portrait display at ROTATION_0 with sensor 90 turns a 1080x1920 view
            // into 1920x1080.
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorRotation == 90 || sensorRotation == 270) {
                        swappedDimension = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorRotation == 0 || sensorRotation == 180) {
                        swappedDimension = true;
                    }
                    break;
                default:
                    break;
            }
            int width = measuredWidth;
            int height = measuredHeight;
            if (swappedDimension) {
                width = measuredHeight;
                height = measuredWidth;
            }
            Log.d("ScanFragment", "target width = " + width + " and height = " + height);
            previewSize = new Size(width, height);
            float previewRation = width * 1.0f / height;
            // The running distance starts at the target ratio itself, and each option no worse
            // than the last accepted one is collected, so the list can also hold earlier, poorer
            // matches.
            float distance = previewRation;
            List<Size> tempSize = new ArrayList<>();
            // For a 1920x1080 target (ratio 1.778), options 640x480, 1920x1080 and 1280x720 are
            // all collected, since their distances 0.444, 0 and 0 never increase.
            for (Size option : previewSizes) {
                float sizeRation = option.getWidth() * 1.0f / option.getHeight();
                Log.e("---", "option width = " + option.getWidth() + " and option height = " + option.getHeight() + " and sizeRation = " + sizeRation);
                float tempDis = Math.abs(previewRation - sizeRation);
                if (tempDis <= distance) {
                    tempSize.add(option);
                    distance = tempDis;
                }
            }
            if (tempSize.size() > 0) {
                LogUtils.e("ScanFragment", "tempSize = " + tempSize.size());
                // The unswapped measured product equals the swapped one; a size wins only if its
                // area difference beats both this start value and the best so far.
                long targetPreviewSize = measuredWidth * measuredHeight;
                long lastPreviewSize = targetPreviewSize;
                // Continuing the example, with target area 2073600: 640x480 differs by 1766400 and
                // is taken, 1920x1080 differs by 0 and replaces it, and 1280x720 does not beat 0.
                for (Size size : tempSize) {
                    long sizeDifference = Math.abs(size.getHeight() * size.getWidth() - targetPreviewSize);
                    if (sizeDifference < lastPreviewSize) {
                        lastPreviewSize = sizeDifference;
                        previewSize = size;
                    }
                }
            }
            Log.d("ScanFragment", "last dis = " + distance + " and width = " + previewSize.getWidth() + " and height = " + previewSize.getHeight());
            // YUV_420_888 images, with at most one held by the reader at a time.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        } catch (CameraAccessException e) {
            LogUtils.e("ScanFragment", "prepare frame failure for " + e.getMessage());
        }
    }

    /**
     * The repeating request targets only the preview surface, while the session is configured with
     * both surfaces so requestSingleFrame can add the reader surface to single captures.
     */
    public final void createPreview(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            SurfaceTexture texture = cameraView.getSurfaceTexture();
            // The preview buffer uses the same size as the reader, so both streams share one
            // aspect ratio.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), sessionStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            LogUtils.e("ScanFragment", "start preview failure for " + e.getMessage());
        }
    }

    /**
     * Called when a single capture completes; removes the reader surface from the shared builder,
     * which requestSingleFrame adds again before its next capture.
     */
    public final void removeImageTarget() {
        if (captureSession == null) {
            return;
        }
        requestBuilder.removeTarget(imageReader.getSurface());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        // Needs fragment arguments to be set; the flag decides whether the activity closes after a
        // result.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = inflater.inflate(R.layout.scan_model_fragment_for_scan, container, false);
        this.container = view.findViewById(R.id.container);
        cameraView = view.findViewById(R.id.tv_camera);
        scanLineView = view.findViewById(R.id.img_scan_line);
        return view;
    }

    @Override
    public void onDestroy() {
        // Update listeners are removed after stopCamera, since the animator is kept in a field and
        // holds the listener that changes the scan line view.
        super.onDestroy();
        stopCamera();
        getScanAnimator().removeAllUpdateListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases camera resources while paused; onResume runs startScan, which opens them again.
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 10001 is the request code used by checkCameraPermission; an empty grantResults array
            // leaves grantResult true.
            case 10001:
                boolean grantResult = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        grantResult = false;
                        break;
                    }
                }
                if (grantResult) {
                    waitForSurface();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a new stream and reopens the camera.
        startScan();
    }

    /**
     * Dims the camera view and places one square, tappable marker over each decoded code; returns
     * without drawing when the fragment is not resumed.
     */
    public final void showMultipleResults(Result[] results, Bitmap bitmap) {
        if (!isResumed()) {
            return;
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        int cameraWidth = cameraView.getMeasuredWidth();
        int cameraHeight = cameraView.getMeasuredHeight();
        if (bitmap != null) {
            LogUtils.e("ScanFragment", "add bitmap 222");
            ImageView imageView = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cameraWidth, cameraHeight);
            imageView.setLayoutParams(params);
            imageView.setImageBitmap(bitmap);
            container.addView(imageView);
        }
        // A half-transparent black layer over the whole container dims the preview behind the
        // markers.
        View filter = new View(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        filter.setLayoutParams(layoutParams);
        filter.setBackgroundColor(Color.BLACK);
        filter.setAlpha(0.5f);
        container.addView(filter);
        float previewWidth = cameraWidth;
        // The rotated frame is previewSize height wide and previewSize width tall, so these ratios
        // map frame pixels to view pixels.
        float widthRation = previewWidth * 1.0f / previewSize.getHeight();
        float previewHeight = cameraHeight;
        float heightRation = previewHeight * 1.0f / previewSize.getWidth();
        for (final Result result : results) {
            ResultPoint[] resultPoints = result.getResultPoints();
            ScanPoint maxPoint = findCornerPoint(result, 0);
            ScanPoint minPoint = findCornerPoint(result, 1);
            // With min (70,165), max (110,200) and both ratios 2, the centre is (90,182.5) and the
            // marker is placed at (160,347.5), halfway between the scaled min corner and the
            // scaled centre.
            float centerX = minPoint.getX() + (maxPoint.getX() - minPoint.getX()) / 2f;
            float centerY = minPoint.getY() + (maxPoint.getY() - minPoint.getY()) / 2f;
            float xInPreview = minPoint.getX() * widthRation;
            float yInPreview = minPoint.getY() * heightRation;
            float x = xInPreview + (centerX * widthRation - xInPreview) / 2f;
            float y = yInPreview + (centerY * heightRation - yInPreview) / 2f;
            float resultWidth = (maxPoint.getX() - minPoint.getX()) * widthRation * 2f / 3f;
            float resultHeight = (maxPoint.getY() - minPoint.getY()) * heightRation * 2f / 3f;
            ImageView imageView = new ImageView(getContext());
            // The marker is two thirds of the scaled box, at least 100 px on each side, and square
            // using the smaller side; the example box of 53 by 47 becomes 100 by 100.
            resultWidth = Math.max(resultWidth, 100);
            resultHeight = Math.max(resultHeight, 100);
            int rectSize = (int) (resultWidth > resultHeight ? resultHeight : resultWidth);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rectSize, rectSize);
            params.setMarginStart((int) x);
            params.topMargin = (int) y;
            imageView.setLayoutParams(params);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.scan_module_multiple_code_icon));
            // Each marker delivers its own code when tapped.
            imageView.setOnClickListener(view -> onResultClicked(result, view));
            container.addView(imageView);
        }
    }

    /**
     * Adds the reader surface to the shared builder and issues one capture, so an image reaches
     * imageListener; does nothing before a session is configured.
     */
    public final void requestSingleFrame() {
        if (captureSession == null) {
            return;
        }
        try {
            requestBuilder.addTarget(imageReader.getSurface());
            captureSession.capture(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    removeImageTarget();
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When permission is missing on releases below M no request is made, so the camera does not
     * open.
     */
    public final void checkCameraPermission() {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10001);
            }
        } else {
            waitForSurface();
        }
    }

    /**
     * Stops the scan line, detaches surfaceListener, closes device, reader and session, and
     * disposes the stream; each field is nulled so repeated calls skip closed objects.
     */
    public final void stopCamera() {
        if (getScanAnimator() != null) {
            getScanAnimator().end();
            getScanAnimator().cancel();
        }
        cameraView.setSurfaceTextureListener(null);
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        RxHelper.dispose(scanDisposable);
    }

    /**
     * Built once on the first call, with the view height measured then; moves the scan line from
     * 25% to 75% of the camera view's height every 3 seconds, repeating from the top.
     */
    public final ValueAnimator getScanAnimator() {
        if (scanLineAnimator == null) {
            float bottom = cameraView.getMeasuredHeight() * 0.75f;
            float top = cameraView.getMeasuredHeight() * 0.25f;
            scanLineAnimator = ObjectAnimator.ofFloat(scanLineView, "translationY", top, bottom).setDuration(3000);
            scanLineAnimator.setInterpolator(new LinearInterpolator());
            scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanLineAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float lastY = (float) animation.getAnimatedValue();
                    // fade the scan line in near the top and out near the bottom
                    if (lastY - top < 100) {
                        // With a 1600 px view, top is 400 and bottom 1200; at 450 the alpha is
                        // 0.5, at 1100 it is 0.5, and between the fade zones it stays as last set.
                        scanLineView.setAlpha((lastY - top) / 100f);
                    } else if (bottom - lastY < 200) {
                        scanLineView.setAlpha((bottom - lastY) / 200f);
                    }
                }
            });
        }
        return scanLineAnimator;
    }

    /**
     * Cached after the first success; returns the first back-facing camera id, or null when none
     * is found, which makes openCamera do nothing.
     */
    public final String getBackCameraId() {
        if (TextUtils.isEmpty(cameraId)) {
            CameraManager cameraManager = getCameraManager();
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                if (cameraIds != null) {
                    for (final String id : cameraIds) {
                        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                            cameraId = id;
                            break;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                LogUtils.e("ScanFragment", "get back camera id failure for " + e.getMessage());
            }
        }
        return cameraId;
    }

    /**
     * Fetched lazily from the fragment's context and cached.
     */
    public final CameraManager getCameraManager() {
        if (cameraManager == null) {
            cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        }
        return cameraManager;
    }


    /**
     * Turns ZXing's NotFoundException into null, which decodeFrame treats as an empty pass.
     */
    public final Result[] decodeMultiple(BinaryBitmap image) {
        try {
            return getBarcodeReader().decodeMultiple(image);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Built once: a MultiFormatReader limited to QR, Code 39 and Code 128, wrapped so one image
     * can yield several codes.
     */
    public final GenericMultipleBarcodeReader getBarcodeReader() {
        if (barcodeReader == null) {
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            Map<DecodeHintType, Vector<BarcodeFormat>> decodeHints = new Hashtable<>();
            Vector<BarcodeFormat> decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            multiFormatReader.setHints(decodeHints);
            barcodeReader = new GenericMultipleBarcodeReader(multiFormatReader);
        }
        return barcodeReader;

    }

    /**
     * Called when the stream is subscribed; each new stream replaces the emitter that
     * imageListener feeds.
     */
    private void setEmitter(ObservableEmitter<ImageFrame> emitter) throws Exception {
        this.emitter = emitter;
    }

}
