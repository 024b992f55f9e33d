/*
 * Runs a back-camera barcode scanner on a TextureView with the camera2 API and ZXing. onResume
 * opens the camera once the view's surface exists, after building the preview size and a YUV
 * ImageReader. The opened device gets a session over both surfaces, with a repeating request that
 * feeds only the preview. When the repeating results report a settled focus, a one-off autofocus
 * capture also targets the reader. The frame it yields is rotated, cropped and decoded on the
 * "camera" thread until a result is found and handed to the CodeHintView. A second, RxJava path
 * decodes whole ImageFrames pushed through the stored emitter, at most one per second, and stops
 * itself and the preview on the first non-empty result.
 */
package com.brivatia.scanqr.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;
import com.brivatia.scanqr.widget.CodeHintView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import utils.RxHelper;
import model.ImageFrame;

/**
 * The camera, session, capture and reader callbacks all run on the "camera" HandlerThread, while
 * the surface listener and lifecycle methods run on the main thread; closeCamera resets the shared
 * camera fields to null.
 */
public class Camera2Activity extends AppCompatActivity {

    public TextureView textureView;
    public CodeHintView codeHintView;
    /**
     * Set by configurePreviewSize before the camera opens; it sizes both the preview buffer and
     * the ImageReader, and is passed to CodeHintView with each result set.
     */
    public Size previewSize;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * One builder is shared: the repeating preview request is built from it first, then
     * triggerAutoFocus and cancelAfTrigger change its AF trigger and targets for single captures,
     * and every later build keeps those changes.
     */
    public CaptureRequest.Builder captureRequestBuilder;
    public ImageReader imageReader;
    /**
     * Bound to the "camera" HandlerThread started in onCreate; device, session and reader
     * callbacks are delivered here.
     */
    public Handler backgroundHandler;
    public QRCodeMultiReader mQRCodeReader = new QRCodeMultiReader();
    /**
     * Set by decodeYuv once a frame yields a code; after that every new reader image is closed
     * unread. Nothing in this class resets it.
     */
    public boolean resultFound;
    public GenericMultipleBarcodeReader multiReader;

    /**
     * Subscription of the throttled decode pipeline built in onCreate; handleResults disposes it
     * on the first non-empty result.
     */
    public Disposable scanDisposable;
    /**
     * Captured when onCreate subscribes; frames emitted into it go through throttleFirst and
     * decodeFrame.
     */
    public ObservableEmitter<ImageFrame> emitter;

    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Only reached when onResume found the surface not yet ready, so the camera opens once
            // the texture exists.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public CameraDevice.StateCallback mCameraDeviceStateCb = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Kept for createCaptureSession and closeCamera; the session can be built at once
            // because openCamera already set previewSize and imageReader.
            cameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };

    public CameraCaptureSession.StateCallback mSessionStateCb = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            // Continuous-picture AF lets the device focus by itself, which mCaptureCb watches. The
            // repeating request targets only the preview surface, so the reader receives frames
            // only from triggerAutoFocus captures.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH);
            try {
                // With a null handler, mCaptureCb runs on the current thread's looper, which here
                // is the camera thread.
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), mCaptureCb, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };


    public CameraCaptureSession.CaptureCallback mCaptureCb = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            captureSession = session;
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // && binds tighter than ||, so this passes when the AF state is present and either
            // PASSIVE_FOCUSED, or INACTIVE with AE CONVERGED. It is checked for every completed
            // preview frame.
            if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE
                    && aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)) {
                triggerAutoFocus();
            }
        }
    };

    public ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images, so with at most 2 images the decode
            // always sees the newest one.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            if (resultFound) {
                image.close();
                return;
            }

            Log.e("Camera2", "current thread name = " + Thread.currentThread().getName());
            // Plane 0 of YUV_420_888 is the luminance plane, the only data the ZXing luminance
            // source uses; the bytes are copied so the image can be closed and returned to the
            // reader before the slow decode.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            Log.e("Camera2", "image width = " + imageWidth + " and height = " + imageHeight);
            Log.e("Camera2", "tv preview width = " + textureView.getMeasuredWidth() + " and height = " + textureView.getMeasuredHeight());
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();

            // Decoding runs on the camera thread, so further images and callbacks wait until it
            // finishes.
            decodeYuv(data, imageWidth, imageHeight);
        }
    };

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        StatusBarUtil.setColorNoTranslucent(this, 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(this);
        }
        textureView = findViewById(R.id.tv_camera);
        codeHintView = findViewById(R.id.code_view);
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        HandlerThread handlerThread = new HandlerThread("camera");
        handlerThread.start();

        backgroundHandler = new Handler(handlerThread.getLooper());
        // The create callback only stores the emitter. throttleFirst passes one frame and drops
        // any others for the next 1000 ms, decodeFrame turns it into results, and an error goes to
        // logParseError and ends the stream.
        scanDisposable = Observable.create((ObservableEmitter<ImageFrame> emitter) -> setEmitter(emitter))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .map(imageFrame -> decodeFrame(imageFrame))
                .subscribe(result -> handleResults(result), throwable -> logParseError(throwable));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes device, reader and session; onResume rebuilds all three through openCamera, which
        // makes a new reader.
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the surface can still be available, and then the listener would not fire
        // again, so the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public final void openCamera() {
        // Without the permission it only requests it with code 10001 and returns without opening.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10001);
            }
        } else {
            CameraManager cameraManager = getCameraManager();
            String cameraId = getBackCameraId();
            // A null id, when no camera faces back, skips opening. configurePreviewSize must run
            // first, because createCaptureSession in onOpened uses the imageReader and previewSize
            // it creates.
            if (!TextUtils.isEmpty(cameraId)) {
                configurePreviewSize();
                try {
                    cameraManager.openCamera(cameraId, mCameraDeviceStateCb, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void configurePreviewSize() {
        int orientation;
        int sensorOrientation;
        boolean swappedDimensions = false;
        // Measured view size in pixels, in the view's own orientation.
        int width = textureView.getMeasuredWidth();
        int height = textureView.getMeasuredHeight();
        try {
            CameraManager cameraManager = getCameraManager();
            String cameraId = getBackCameraId();
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] options = configurationMap.getOutputSizes(SurfaceTexture.class);

            //获取当前app的显示方向
            orientation = getWindowManager().getDefaultDisplay().getRotation();
            //获取当前相机的方向
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            //根据相机和显示方向，比较一下分辨率，重新设置宽高。
            switch (orientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    break;
            }
            int realWidth = width;
            int realHeight = height;
            if (swappedDimensions) {
                //表示width是屏幕高，height是屏幕宽
                realWidth = height;
                realHeight = width;
            }

            Log.e("Camera2", "target width = " + realWidth + " and height = " + realHeight);
            previewSize = new Size(realWidth, realHeight);

            //目标宽高比
            float supportBaiFen = (realWidth * 1.0f / realHeight);
            List<Size> tempSize = new ArrayList<>();
            // disSize starts at the target ratio; each option whose ratio distance is no larger
            // than the best so far is added and lowers the bar. tempSize thus holds each
            // successive best or tie, not only the final best. Example with target 1.777:
            // 4032x3024 (distance 0.444) is kept, 1920x1080 and 1280x720 (0) are kept, 640x480
            // (0.444) is skipped.
            float disSize = supportBaiFen;
            for (Size option : options) {
                float curBaiFen = (option.getWidth() * 1.0f / option.getHeight());
                Log.e("---", "option width = " + option.getWidth() + " and option height = " + option.getHeight() + " and sizeRation = " + curBaiFen);
                float temp = Math.abs(supportBaiFen - curBaiFen);
                if (temp <= disSize) {
                    disSize = temp;
                    tempSize.add(option);
                }
            }

            //在宽高比相同的尺寸取一个离当前surfaceview尺寸更接近的尺寸。
            if (tempSize.size() > 0) {
                LogUtils.e("Camera2", "tempSize = " + tempSize.size());
                // Continuing the example, the view area is 1080*1920 = 2073600. 4032x3024 differs
                // by 10119168 and is rejected, while 1920x1080 differs by 0 and becomes
                // previewSize.
                long currArea = width * height;
                long distance = currArea;
                // Picks the kept size whose area is closest to the view's area, as long as the
                // difference is under the view's area. If none qualifies, previewSize stays at the
                // target size set above.
                for (Size size : tempSize) {
                    long dis = Math.abs(size.getHeight() * size.getWidth() - currArea);
                    if (dis < distance) {
                        distance = dis;
                        previewSize = size;
                    }
                }
            }

            Log.e("Camera2", "last dis = " + disSize + " and width = " + previewSize.getWidth() + " and height = " + previewSize.getHeight());
            // YUV_420_888 with at most 2 open images; its listener runs on the camera thread. A
            // new reader replaces the old one each time the camera opens.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(mImageAvailableListener, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void createCaptureSession() {
        try {
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // Matching the buffer to previewSize makes the camera output that resolution to the
            // preview.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            captureRequestBuilder.addTarget(previewSurface);
            // The reader surface must be declared in the session even though it is not a target
            // yet, because triggerAutoFocus later adds it to a request.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), mSessionStateCb, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void triggerAutoFocus() {
        // A null session means the camera is closed or not yet configured, so no capture is sent.
        if (captureSession == null) return;
        try {
            // START plus the reader target make this one capture both run a focus scan and deliver
            // a frame to mImageAvailableListener; on completion cancelAfTrigger undoes both
            // changes on the shared builder.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            CaptureRequest captureRequest = captureRequestBuilder.build();
            captureSession.capture(captureRequest, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    cancelAfTrigger();
                }
            }, backgroundHandler);
        } catch (Exception e) {
            // Catches any Exception, which includes the IllegalStateException a closed session
            // throws.
            e.printStackTrace();
        }
    }

    public final void cancelAfTrigger() {
        // Runs on the camera thread while onPause may close the camera and null the reader, so
        // the reader is read once.
        ImageReader reader = imageReader;
        if (captureSession == null || reader == null) return;
        // The CANCEL is sent, to the preview only, so that continuous focus leaves its locked state
        // and the next focused frame triggers another capture for the reader.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        captureRequestBuilder.removeTarget(reader.getSurface());
        try {
            captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void closeCamera() {
        // Nulling each field lets triggerAutoFocus and cancelAfTrigger see the closed state and
        // return early.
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
    }

    public final void decodeYuv(byte[] data, int width, int height) {
        // rotate the luminance plane by 90 degrees
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates clockwise: pixel (x, y) moves to row x, column height-1-y of an image
                // height wide and width tall. Example with width 4, height 2: (0,0) goes to index
                // 1 and (0,1) to index 0, so the first new row is the first column read bottom to
                // top.
                rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // The hint view gets the unrotated frame size.
        codeHintView.setFrameSize(width, height);
        // Width and height are swapped to match the rotation, and decoding is limited to a window.
        // It starts at 12.5% of the rotated width and spans 75% of it, and it starts at 25% of the
        // rotated height and spans 50% of it. Example: a 1920x1080 frame becomes 1080x1920,
        // scanned from (135, 480) over 810x960.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, height, width,
                (int) (height * 0.125f), (int) (width * 0.25f), (int) (height * 0.75), (int) (width * 0.5), false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Log.e("Camera2", "bitmap width = " + bitmap.getWidth() + " and bitmap height = " + bitmap.getHeight());

        try {
            // decode three times and keep one result per distinct text
            Map<String, Result> temp = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                // decodeMultiple throws NotFoundException when a pass finds nothing, which jumps
                // to the catch and drops what earlier passes found. A text seen before keeps its
                // first Result.
                Result[] resultArray = getMultiReader().decodeMultiple(bitmap);


                if (resultArray != null && resultArray.length > 0) {
                    for (Result r : resultArray) {
                        if (!temp.containsKey(r.getText())){
                            temp.put(r.getText(), r);
                        }
                    }
                }
            }

            if (temp.size() > 0) {
                int length = temp.size();
                // Array order follows HashMap iteration, not the order of decoding.
                Result[] resultArray = new Result[length];
                Iterator<Map.Entry<String, Result>> it = temp.entrySet().iterator();
                int index = 0;
                while (it.hasNext()) {
                    resultArray[index++] = it.next().getValue();
                }
                Log.e("Camera2", "result length = " + resultArray.length);
                codeHintView.addResults(resultArray, previewSize);
                // Set last, so later reader images are closed unread while the preview keeps
                // running.
                resultFound = true;
            }
        } catch (NotFoundException e) {
            e.printStackTrace();
            showNoResult();
        }
    }

    /**
     * Returns the first camera whose LENS_FACING is BACK, or null when none is or the list can't
     * be read. openCamera and configurePreviewSize each call it and query the manager again.
     */
    public final String getBackCameraId() {
        CameraManager cameraManager = getCameraManager();
        String[] cameraIds = null;
        try {
            cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final CameraManager getCameraManager() {
        return (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Same rotation as decodeYuv but over the whole frame with no crop window, and it returns the
     * deduplicated results instead of showing them. When nothing decodes it returns an empty array
     * rather than throwing, so the stream goes on to handleResults.
     */
    private Result[] decodeFrame(ImageFrame imageFrame) throws Exception{
        // rotate the luminance plane by 90 degrees
        byte[] rotatedData = new byte[imageFrame.getData().length];
        for (int y = 0; y < imageFrame.getHeight(); y++) {
            for (int x = 0; x < imageFrame.getWidth(); x++) {
                rotatedData[x * imageFrame.getHeight() + imageFrame.getHeight() - y - 1] = imageFrame.getData()[x + y * imageFrame.getWidth()];
            }
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, imageFrame.getHeight(), imageFrame.getWidth(),
                0, 0, imageFrame.getHeight(), imageFrame.getWidth(), false);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Log.e("Camera2", "bitmap width = " + bitmap.getWidth() + " and bitmap height = " + bitmap.getHeight());
            Map<String, Result> temp = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                Result[] resultArray = getMultiReader().decodeMultiple(bitmap);
                if (resultArray != null && resultArray.length > 0) {

                    for (Result r : resultArray) {
                        if (!temp.containsKey(r.getText())){
                            temp.put(r.getText(), r);
                        }
                    }

                }
            }
            LogUtils.e("Camera2", "3 times scan result size = " + temp.size());
            if (temp.size() > 0) {
                int length = temp.size();
                Result[] resultArray = new Result[length];
                Iterator<Map.Entry<String, Result>> it = temp.entrySet().iterator();
                int index = 0;
                while (it.hasNext()) {
                    resultArray[index++] = it.next().getValue();
                }
                return resultArray;
            }
            return new Result[0];
        } catch (NotFoundException e) {
            e.printStackTrace();
            return new Result[0];
        }
    }

    /**
     * A non-empty result disposes the pipeline so no more frames are decoded, stops the repeating
     * preview and hands the results to the hint view; an empty one goes to showNoResult.
     */
    private void handleResults(Result[] results) throws Exception{
        if (results != null && results.length > 0){
            RxHelper.dispose(scanDisposable);
            if (captureSession != null){
                captureSession.stopRepeating();
            }
            codeHintView.addResults(results, previewSize);
        }else{
            showNoResult();
        }
    }

    public final void showNoResult() {
    }

    /**
     * Built once and reused: POSSIBLE_FORMATS limits decoding to QR_CODE, CODE_39 and CODE_128,
     * and GenericMultipleBarcodeReader wraps the reader to return several codes from one image.
     */
    public final GenericMultipleBarcodeReader getMultiReader(){
        if (multiReader == null){
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            Map<DecodeHintType, Object> hints = new Hashtable<>();
            Vector<BarcodeFormat> decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.CODE_128);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            multiFormatReader.setHints(hints);
            multiReader = new GenericMultipleBarcodeReader(multiFormatReader);
        }
        return multiReader;
    }

    /**
     * Logs only the error's message; RxJava ends the stream after an error, so no later frames
     * reach decodeFrame.
     */
    public static void logParseError(Throwable throwable) throws Exception {
        LogUtils.e("Camera2", "parse bitmap failure for " + throwable.getMessage());
    }

    /**
     * Runs once, synchronously, when onCreate subscribes, since create's callback runs at
     * subscription.
     */
    private void setEmitter(ObservableEmitter<ImageFrame> emitter) throws Exception{
        this.emitter = emitter;
    }
}
