/*
 * Runs a camera barcode-scanning screen. A SurfaceView shows the CameraScanner preview, and an
 * animated line sweeps the middle half of the container. Detection callbacks collect frames until
 * a result is shown. startScan only opens the preview once the surface exists and the overlay
 * container is empty, so it is tried from surface creation, onResume and startScanning.
 * onBarcodesDetected keeps the frame with the most codes; after more than five frames showResult
 * either hands the single value to the ScanManager listener or lays tappable markers over that
 * frame.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import java.util.List;

import manager.ScanManager;
import callback.ScanCallback;
import camera.CameraScanner;

public class MLScanFragment extends BaseScanFragment implements ScanCallback {
    public boolean needClosePage;
    public CameraScanner scanner;
    public SurfaceView cameraView;
    public RelativeLayout container;
    public ImageView scanLine;
    public ValueAnimator scanLineAnimator;
    /**
     * Set by the surface callback; startScan does nothing while this is false.
     */
    public boolean surfaceReady;
    /**
     * Together with frameBitmap, holds the best frame of the current round, replaced only when a
     * later frame has strictly more codes.
     */
    public List<Barcode> barcodes;
    public Bitmap frameBitmap;
    public int maxBarcodeCount = 0;
    /**
     * Counts detection callbacks since the last result; the value -1 makes onBarcodesDetected
     * ignore callbacks while showResult is building the result.
     */
    public int frameCount = 0;

    /**
     * surfaceCreated marks the preview target ready and retries startScan; surfaceDestroyed blocks
     * later starts until a new surface appears.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            startScan();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }
    };

    public ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so 1.1 means the pinch widened
            // 10% since the last call; returning true makes the next factor measured from this
            // one.
            float scale = detector.getScaleFactor();
            if (scanner != null) {
                scanner.zoom(scale);
            }
            return true;
        }
    };

    public MLScanFragment() {
        super();
    }

    @Override
    public void onBarcodesDetected(List<Barcode> barcodes,final Bitmap frame) {
        if (frameCount == -1) {
            return;
        }
        frameCount++;
        int count = barcodes.size();
        // Ties keep the earlier frame: with counts 1, 2, 2 the first two-code frame is the one
        // shown.
        if(count > maxBarcodeCount) {
            maxBarcodeCount = count;
            this.barcodes = barcodes;
            frameBitmap = frame;
        }
        // 判断识别次数是否大于预设值, 如果大于则启动识别结果
        if (frameCount > 5) {
            showResult();
        }
    }

    public final float multiplyScale(float a, float b) {
        return a * b;
    }

    @Override
    public void startScanning() {
        // Markers from a multi-code result must be removed first, or startScan would see a
        // non-empty container and return without starting.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        startScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }

        // getArguments() is dereferenced directly, so the fragment must be created with arguments;
        // the flag decides whether the activity finishes after a value is delivered.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = inflater.inflate(R.layout.scan_model_fragment_for_camera_scan, container,false);
        this.container = view.findViewById(R.id.container);
        scanLine = view.findViewById(R.id.img_scan_line);
        cameraView = view.findViewById(R.id.tv_camera);
        // The new view gets a new surface, so starts wait for its surfaceCreated callback.
        surfaceReady = false;
        cameraView.getHolder().addCallback(surfaceCallback);
        scanner = new CameraScanner(getActivity(), this);

        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), scaleListener);
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to tap-to-focus first, then to the pinch detector, whose answer
                // decides whether the event is consumed.
                onCameraTouch(event);
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    public final ValueAnimator getScanLineAnimator() {
        if(scanLineAnimator == null) {
            // Built lazily because it reads the container's measured height; a height of 1600
            // sweeps from 400 to 1200 px every 3 s, jumping back to the top each cycle.
            float endY = (float) (container.getMeasuredHeight() * 0.75);
            float startY = (float) (container.getMeasuredHeight() * 0.25);
            scanLineAnimator = ValueAnimator.ofFloat(startY, endY);
            scanLineAnimator.setDuration(3 * 1000);
            scanLineAnimator.setInterpolator(new LinearInterpolator());
            scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanLineAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scanLine.getLayoutParams();
                    params.topMargin = (int) value;
                    scanLine.setLayoutParams(params);
                    // Fades in over the first 100 px and out over the last 200 px: with startY
                    // 400, value 450 gives alpha 0.5; with endY 1200, value 1100 gives 0.5. In
                    // between, alpha keeps the last value set.
                    if (value - startY < 100) {
                        scanLine.setAlpha((value - startY) / 100);
                    } else if (endY - value < 200) {
                        scanLine.setAlpha((endY - value) / 200);
                    }
                }
            });
        }
        return scanLineAnimator;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanner.release();
        // The scan line repeats endlessly and would keep this fragment and its views.
        getScanLineAnimator().cancel();
    }

    public final void onCameraTouch(MotionEvent event) {
        // Only the initial press focuses, at the touch point in view coordinates; moves and
        // releases are left to the scale detector.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            scanner.focus(x, y);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    public final void showResult() {
        // 识别到结果, 调用该结果页面的data
        frameCount = -1;
        maxBarcodeCount = 0;
        scanner.reset();
        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLine.setVisibility(View.GONE);
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        // Exactly one code is delivered at once; any other count leads to markers the user taps to
        // choose.
        if (barcodes.size() == 1) {
            Barcode barcode = barcodes.get(0);
            ScanManager.getInstance().getScanResultListener().onScanResult(barcode.getDisplayValue());
            if (needClosePage) {
                if(getActivity()!=null){
                    getActivity().finish();
                }
            }
        } else {
            int width = cameraView.getWidth();
            int height = cameraView.getHeight();
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(frameBitmap);
            image.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            container.addView(image);
            // Maps bitmap pixels onto the view: a 1080-wide view over a 720-wide frame gives 1.5.
            float widthScale = 1.0f * width / frameBitmap.getWidth();
            float heightScale = 1.0f * height / frameBitmap.getHeight();
            // 启动多码识别
            for (int m = 0; m < barcodes.size(); m++) {
                Barcode barcode = barcodes.get(m);
                // Final copy captured by the click lambda so each marker reports its own code.
                final String barcodeStr = barcode.getDisplayValue();
                RectF rect = new RectF(barcode.getBoundingBox());
                float boxWidth = rect.right - rect.left;
                float boxHeight = rect.bottom - rect.top;
                float imageWidth = multiplyScale(boxWidth, widthScale);
                float imageHeight = multiplyScale(boxHeight, heightScale);
                // Marker size is half the smaller scaled side but at least 100 px: a 300x240 box
                // at scale 1.5 becomes 450x360, giving max(180, 100) = 180.
                float diameter = Math.min(imageWidth, imageHeight);
                diameter = Math.max(diameter / 2, 100);
                // The box centre is truncated to whole bitmap pixels before scaling.
                int centerX = (int)(rect.left + boxWidth / 2);
                int centerY = (int)(rect.top + boxHeight / 2);
                float scaledCenterX = multiplyScale(centerX, widthScale);
                float scaledCenterY = multiplyScale(centerY, heightScale);
                // Shifting by half the diameter centres the square marker on the code.
                float startX = scaledCenterX - diameter / 2;
                float startY = scaledCenterY - diameter / 2;
                ImageView imageView = new ImageView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) diameter, (int) diameter);
                params.topMargin = (int) startY;
                params.leftMargin = (int) startX;
                imageView.setLayoutParams(params);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.scan_module_multiple_code_icon));
                imageView.setOnClickListener(v -> {
                    onBarcodeSelected(barcodeStr, v);
                });
                container.addView(imageView);
            }

        }
        // Counting resumes, but startScan will not restart the preview while markers remain in the
        // container.
        frameCount = 0;
    }

    private void onBarcodeSelected(String barcodeStr, View view) {
        // Same delivery as the single-code path, for the marker the user tapped.
        ScanManager.getInstance().getScanResultListener().onScanResult(barcodeStr);
        if (needClosePage) {
            if(getActivity()!=null){
                getActivity().finish();
            }
        }
    }

    public final void startScan() {
        // A non-empty container means a multi-code choice is on screen; the preview stays stopped
        // until startScanning clears it.
        if (container.getChildCount() > 0) {
            return;
        }
        if (!surfaceReady) {
            return;
        }
        int width = cameraView.getWidth();
        int height = cameraView.getHeight();
        scanner.startPreview(cameraView.getHolder(), width, height);
        // A running sweep is cancelled and restarted so it begins again from the top with each
        // preview start.
        if (getScanLineAnimator().isRunning()) {
            scanLine.setVisibility(View.GONE);
            getScanLineAnimator().cancel();
        }
        if (!getScanLineAnimator().isRunning()) {
            scanLine.setVisibility(View.VISIBLE);
            getScanLineAnimator().start();
        }
    }

}
