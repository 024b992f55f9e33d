/*
 * Shows a live camera preview on a SurfaceView and passes frames to a CameraHandler, whose
 * ScanCallback reports the preview size and the decoded HmsScan results. The camera can open only
 * once the surface exists. startScanning either opens it at once or registers SurfaceCallback,
 * which opens it in surfaceCreated; onResume starts this and onPause undoes it through stopCamera.
 * A single decoded code goes straight to the ScanManager result handler. Several codes are drawn
 * as tappable icons over a dimmed layer, each placed by rotating its landscape box into the
 * portrait container, and a looping scan line animates while the camera runs.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import java.io.IOException;

import manager.ScanManager;

import listener.ScanCallback;

import camera.CameraHandler;
import camera.CameraManager;

public class CameraScanFragment extends BaseScanFragment {
    /**
     * Made once per camera run in startCamera and set back to null in stopCamera, so a new handler
     * is built after each stop.
     */
    public CameraHandler cameraHandler;

    public SurfaceHolder surfaceHolder;

    /**
     * True between surfaceCreated and surfaceDestroyed; startScanning uses it to choose between
     * opening the camera now and waiting for the surface.
     */
    public boolean isSurfaceReady;
    /**
     * Set crossed by onPreviewSize, so previewWidth holds the camera image's height and
     * previewHeight its width; both stay 0 until that callback runs.
     */
    public int previewWidth;
    public int previewHeight;

    /**
     * Container-to-camera ratios, set in showScanResults only when there are several codes and
     * read by scaleX(float) and scaleY(float).
     */
    public float scaleX;
    public float scaleY;

    public RelativeLayout container;
    public ImageView scanLine;
    public ValueAnimator scanLineAnimator;

    /**
     * Read from the NEED_CLOSE_PAGE_KEY argument; when true, the activity is finished once a
     * result is delivered.
     */
    public boolean needClosePage;

    public CameraManager cameraManager;
    public SurfaceCallback surfaceCallback;

    public ScanCallback scanCallback = new ScanCallback() {
        // For a 1920x1080 camera image this stores previewWidth 1080 and previewHeight 1920, the
        // image's sizes as seen upright.
        @Override
        public void onPreviewSize(int previewWidth, int previewHeight) {
            /**
             * camera 初始化之后的预览尺寸为图像的尺寸，处理二维码需要考虑到相机图像的宽度高度变换得问题
             */
            CameraScanFragment.this.previewWidth = previewHeight;
            CameraScanFragment.this.previewHeight = previewWidth;
        }

        @Override
        public void onScanResult(HmsScan[] scanResults) {
            // The camera is closed before the results are shown, so any overlay stays on screen
            // until startScanning clears it and reopens the camera.
            stopCamera();
            showScanResults(scanResults);
        }
    };

    public CameraScanFragment() {
    }

    /**
     * 扫描点击处理
     */
    private void handleScanClick(HmsScan hmsScan, View view) {
        // Delivers the tapped code's raw text; when the page stays open, the camera remains
        // stopped and the icons stay on screen.
        ScanManager.getInstance().getResultHandler().onResult(hmsScan.getOriginalValue());

        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void startScanning() {
        // Overlays from an earlier multi-code result are removed first so the live preview is
        // visible again.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        if (isSurfaceReady) {
            startCamera();
        } else {
            // Without a surface the camera can't open, so SurfaceCallback.surfaceCreated sets
            // isSurfaceReady and calls startCamera later instead.
            surfaceHolder.addCallback(surfaceCallback);
        }
    }

    /**
     * 显示解析结果
     */
    public final void showScanResults(HmsScan scanResults[]) {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // The scan line is hidden so it doesn't sweep over the result overlay.
        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLine.setVisibility(View.GONE);
        }

        if (scanResults.length == 1) {
            // A single code needs no choice, so it is delivered without drawing anything.
            ScanManager.getInstance().getResultHandler().onResult(scanResults[0].getOriginalValue());

            if (needClosePage && getActivity() != null) {
                getActivity().finish();
            }
        } else {
            int width = container.getMeasuredWidth();
            int height = container.getMeasuredHeight();
            // Maps camera pixels to container pixels using the already crossed preview sizes; a
            // 1080x2340 container over a 1920x1080 camera image gives scaleX = 1080 / 1080 = 1.0
            // and scaleY = 2340 / 1920 = 1.21875.
            scaleX = 1.0F * width / previewWidth;
            scaleY = 1.0F * height / previewHeight;

            View maskLayer = new View(getContext());
            maskLayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            maskLayer.setBackgroundColor(Color.BLACK);
            maskLayer.setAlpha(0.5F);
            // A half-transparent black layer over the whole container dims the preview behind the
            // icons.
            container.addView(maskLayer);

            for (HmsScan hmsScan : scanResults) {
                RectF rectF = new RectF(hmsScan.getBorderRect());

                // 相机图像是横向的，需要把坐标转换到竖屏的预览区域
                float scaledWidth = scaleX(rectF.top) - scaleX(rectF.bottom);
                float scaledHeight = scaleY(rectF.right) - scaleY(rectF.left);
                // The scaled top edge of the box is measured back from the container's right edge,
                // and its scaled left edge becomes the vertical offset, a quarter turn from the
                // landscape image to the portrait screen.
                float startX = width - scaleX(rectF.top);
                float startY = scaleY(rectF.left);

                LogUtils.e("Camera1ScanFragment", "rect left = " + rectF.left + " and top = " + rectF.top + " and right = " + rectF.right + " and bottom = " + rectF.bottom);

                float margin = Math.min(scaledWidth, scaledHeight);
                // The icon is never smaller than 100 px, so small codes stay easy to tap.
                float iconSize = Math.max(margin, 100);

                ImageView multipleIcon = new ImageView(getContext());
                int size = (int) iconSize;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                // Each margin puts the icon at the box's start, offset by half the difference
                // between box size and icon size.
                params.setMarginStart((int) ((scaledWidth - iconSize) / 2.0F + startX));
                params.topMargin = (int) ((scaledHeight - iconSize) / 2.0F + startY);
                multipleIcon.setLayoutParams(params);
                multipleIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_module_multiple_code_icon));
                // The lambda captures this pass's HmsScan, so each icon reports its own code.
                multipleIcon.setOnClickListener(view -> handleScanClick(hmsScan, view));
                container.addView(multipleIcon);
            }
        }
    }

    /**
     * 相机预览SurfaceView的尺寸调整。这里以竖屏的分辨率作为预览时的基准分辨率
     */
    public final void adjustPreviewSize(SurfaceView surfaceView) {
        // The cast needs the SurfaceView's parent in the layout to be a FrameLayout; the fields
        // set below change this same LayoutParams object, which the view reads when it is laid
        // out.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (getContext().getSystemService(Context.WINDOW_SERVICE) != null) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();

            display.getRealSize(point);

            float screenWidth = point.x;
            float screenHeight = point.y;
            LogUtils.e("Camera1ScanFragment", "screen width = " + String.valueOf(screenWidth) + " and height = " + screenHeight);

            // The preview is sized as a 1080x1920 portrait frame scaled to cover the whole screen:
            // the larger of the two ratios is used and the excess is centred off screen by a
            // negative margin.
            float standardHeight = 1920F;
            float standardWidth = 1080F;
            float widthRatio = screenWidth / standardWidth;
            float heightRatio = screenHeight / standardHeight;

            // Example: a 1200x1920 screen gives widthRatio 1.11 and heightRatio 1.0, so height =
            // (int)(1920 x 1.11) = 2133 and topMargin = (int)(-(2133 - 1920) / 2) = -106.
            if (widthRatio > heightRatio) {
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = (int) (standardHeight * widthRatio);

                int topMargin = (int) (-(params.height - screenHeight) / 2.0F);
                LogUtils.e("Camera1ScanFragment", "topMargin = " + topMargin);
                if (topMargin < 0)
                    params.topMargin = topMargin;

                LogUtils.e("Camera1ScanFragment", "preview width = " + params.width + " and height = " + params.height);
            } else {
                // Example: a 1080x2400 screen gives heightRatio 1.25, so width = 1350 and
                // leftMargin = -135; equal ratios, as on a 1440x2560 screen, also come here and
                // give margin 0, which is left unset.
                params.width = (int) (standardWidth * heightRatio);
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;

                int leftMargin = (int) (-(params.width - screenWidth) / 2.0F);
                LogUtils.e("Camera1ScanFragment", "leftMargin = " + leftMargin);
                if (leftMargin < 0)
                    params.leftMargin = leftMargin;
                LogUtils.e("Camera1ScanFragment", "preview width = " + params.width + " and height = " + params.height);
            }
        }
    }

    public final ValueAnimator getScanLineAnimator() {
        // Built once and cached, so start and end are fixed by the container's measured height at
        // the first call; if that call comes before layout, both are 0.
        if (scanLineAnimator == null) {
            final float end = container.getMeasuredHeight() * 0.75F;
            final float start = container.getMeasuredHeight() * 0.25F;
            LogUtils.e("Camera1ScanFragment", "star position = " + start + " and distance = " + end);

            scanLineAnimator = ValueAnimator.ofFloat(start, end);
            scanLineAnimator.setDuration(3000);
            scanLineAnimator.setInterpolator(new LinearInterpolator());
            scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanLineAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float currentHeight = (float) valueAnimator.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scanLine.getLayoutParams();
                    layoutParams.topMargin = (int) currentHeight;
                    scanLine.setLayoutParams(layoutParams);

                    // Fades in over the first 100 px and out over the last 200 px, keeping its
                    // last alpha in between; with a 1600 px container the line runs from 400 to
                    // 1200, and alpha is 0.5 at both 450 and 1100.
                    if (currentHeight - start < 100)
                        scanLine.setAlpha((currentHeight - start) / 100);
                    else if (end - currentHeight < 200)
                        scanLine.setAlpha((end - currentHeight) / 200);
                }
            });
        }
        return scanLineAnimator;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM())
            StatusBarUtil.setDarkMode(getActivity());

        // getArguments() must not be null here; a missing key reads as false.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = layoutInflater.inflate(R.layout.scan_model_fragment_for_camera_scan, viewGroup, false);
        container = view.findViewById(R.id.container);
        scanLine = view.findViewById(R.id.img_scan_line);


        cameraManager = new CameraManager();
        surfaceCallback = new SurfaceCallback();
        SurfaceView surfaceView = view.findViewById(R.id.tv_camera);
        adjustPreviewSize(surfaceView);
        LogUtils.e("Camera1ScanFragment", "camera preview width = " + surfaceView.getMeasuredWidth() + " and height = " + surfaceView.getMeasuredHeight());
        surfaceHolder = surfaceView.getHolder();
        // The camera is not opened here; onResume calls startScanning, which may have to wait for
        // the surface.
        isSurfaceReady = false;

        return view;
    }

    /**
     * 处理多个码的缩放比例
     */
    public float scaleX(float f) {
        return f * scaleX;
    }

    public float scaleY(float f) {
        return f * scaleY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Update listeners are removed so the animator no longer touches scanLine after
        // destruction; this call builds an animator if none existed yet.
        getScanLineAnimator().removeAllUpdateListeners();
    }

    @Override
    public void onPause() {
        // The camera is released before the superclass pause, and the scan line and any result
        // overlay are cleared so the next onResume starts from a live preview.
        stopCamera();
        super.onPause();
        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLine.setVisibility(View.GONE);
        }
        if (container.getChildCount() > 0)
            container.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanning();
    }

    public final void startCamera() {
        try {
            // openCamera may throw IOException, and the catch below only logs it, so the handler
            // and scan line are not started.
            cameraManager.openCamera(surfaceHolder, getActivity());
            if (cameraHandler == null)
                cameraHandler = new CameraHandler(scanCallback, cameraManager);

            // Guarded so that a repeated start while the line is running doesn't restart the
            // sweep.
            if (!getScanLineAnimator().isRunning()) {
                scanLine.setVisibility(View.VISIBLE);
                getScanLineAnimator().start();
            }
        } catch (IOException e) {
            LogUtils.e("Camera1ScanFragment", "init camera failure for " + e.getMessage());
        }
    }

    public final void stopCamera() {
        if (cameraHandler != null) {
            cameraHandler.stop();
            cameraHandler = null;
        }

        // closeCamera runs even when no handler was made.
        cameraManager.closeCamera();

        // A callback added while waiting for the surface is removed only if the surface is still
        // not ready, so surfaceCreated can't open the camera after a pause.
        if (!isSurfaceReady)
            surfaceHolder.removeCallback(surfaceCallback);
    }

    /**
     * Links the SurfaceHolder lifecycle to the camera: the flag lets surfaceCreated open the
     * camera only once per surface, and surfaceDestroyed clears it so the next startScanning waits
     * again.
     */
    public class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (!isSurfaceReady) {
                isSurfaceReady = true;
                startCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            isSurfaceReady = false;
            LogUtils.e("Camera1ScanFragment", "destroy surface");
        }
    }
}
