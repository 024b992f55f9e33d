/*
 * Scans barcodes with CameraX and ML Kit: BarcodeAnalyzer is given previewView and this fragment,
 * and reports detections to onBarcodesDetected as a barcode list and a bitmap. Over six reports
 * the list with the most barcodes is kept. onScanComplete then stops analysis and either delivers
 * a lone code to the ScanManager result handler or freezes the kept bitmap on screen with one
 * tappable icon per code. onResume restarts analysis and the scan line, and onPause stops the
 * analyzer.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import java.util.List;

import manager.ScanManager;

import listener.BarcodeListener;

import camera.BarcodeAnalyzer;

public class MLScanCameraXFragment extends BaseScanFragment implements BarcodeListener {
    public ImageView scanLine;
    public RelativeLayout container;
    public PreviewView previewView;

    public BarcodeAnalyzer analyzer;
    public ValueAnimator scanLineAnimator;

    public boolean needClosePage;

    /**
     * The detection with the most barcodes in the current round and the bitmap that came with it;
     * onScanComplete draws from these.
     */
    public List<Barcode> barcodes;
    /**
     * Reports counted this round; set to -1 while onScanComplete runs so that reports arriving
     * then are ignored, and reset to 0 when it ends.
     */
    public int frameCount = 0;
    public Bitmap bitmap;
    /**
     * Largest barcode count seen this round; only a strictly larger list replaces the kept one, so
     * on a tie the earliest report stays.
     */
    public int maxBarcodeCount = 0;

    /**
     * 二维码点击处理
     */
    private void onBarcodeClicked(String value, View view) {
        ScanManager.getInstance().getResultHandler().onResult(value);

        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        } else {
            // The page stays open: the frozen frame is cleared and the next round starts.
            startScanning();
        }
    }

    public MLScanCameraXFragment() {
    }

    /**
     * The flag is stored under the same NEED_CLOSE_PAGE_KEY argument that onCreateView reads.
     */
    public static MLScanCameraXFragment newInstance(boolean needClosePage) {
        MLScanCameraXFragment fragment = new MLScanCameraXFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEED_CLOSE_PAGE_KEY", needClosePage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onBarcodesDetected(List<Barcode> barcodes, Bitmap bitmap) {
        if (frameCount == -1) return;

        frameCount = frameCount + 1;

        if (barcodes.size() > maxBarcodeCount) {
            maxBarcodeCount = barcodes.size();
            this.barcodes = barcodes;
            this.bitmap = bitmap;
        }

        // The round ends on the sixth report, since frameCount counts up from 1 and the check
        // first passes at 6.
        if (frameCount > 5)
            onScanComplete();
    }

    @Override
    public void startScanning() {
        // analyzer is set only in onCreateView, so a call before the view exists does nothing.
        if (analyzer != null) {
            // A frozen result blocks resumeScanning, so it is cleared first, as the other scanners
            // do when told to scan again.
            container.removeAllViews();
            resumeScanning();
        }
    }

    public final ValueAnimator getScanLineAnimator() {
        if (scanLineAnimator == null) {
            // Cached on first use, so the sweep range of 25% to 75% of the container's height is
            // fixed at that moment.
            final float end = container.getMeasuredHeight() * 0.75F;
            final float start = container.getMeasuredHeight() * 0.25F;
            LogUtils.e("---", "start position = " + start + " and end height = " + end);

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

                    // Alpha rises from 0 to 1 over the first 100 px and falls back to 0 over the
                    // last 200 px; for example, 150 px before the end it is 0.75.
                    if (currentHeight - start < 100)
                        scanLine.setAlpha((currentHeight - start) / 100);
                    else if (end - currentHeight < 200)
                        scanLine.setAlpha((end - currentHeight) / 200);
                }
            });
        }
        return scanLineAnimator;
    }

    public final void onScanComplete() {
        frameCount = -1;
        maxBarcodeCount = 0;
        // Analysis stops before the overlay is built, so new detections don't replace the frozen
        // frame.
        analyzer.stopAnalyze();

        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLine.setVisibility(View.GONE);
        }

        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // One code is delivered at once; if the page stays open, the container is left empty, so
        // startScanning can resume.
        if (barcodes.size() == 1) {
            ScanManager.getInstance().getResultHandler().onResult(barcodes.get(0).getDisplayValue());

            if (needClosePage && getActivity() != null) {
                getActivity().finish();
            }
        } else {
            int width = previewView.getWidth();
            int height = previewView.getHeight();

            ImageView screenShot = new ImageView(getActivity());
            screenShot.setImageBitmap(bitmap);
            // The kept bitmap is stretched to the preview's size, and the icons below use the same
            // ratios.
            screenShot.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            container.addView(screenShot);

            // Example: a 1080x1920 preview over a 540x960 bitmap gives scaleX and scaleY of 2.0.
            float scaleX = 1.0F * width / bitmap.getWidth();
            float scaleY = 1.0F * height / bitmap.getHeight();

            for (int index = 0; index < barcodes.size(); index += 1) {
                Barcode barcode = barcodes.get(index);
                String content = barcode.getDisplayValue();
                RectF rectF = new RectF(barcode.getBoundingBox());
                float rectWidth = rectF.right - rectF.left;
                float rectHeight = rectF.bottom - rectF.top;
                float scaledWidth = multiply(rectWidth, scaleX);
                float scaledHeight = multiply(rectHeight, scaleY);
                // The box centre is cut to whole bitmap pixels before scaling; a box (100, 200,
                // 300, 400) at scale 2.0 gives size 400x400, centre (400, 600), margin 200, icon
                // 200 px, and position left 300, top 500.
                float centerX = multiply((int) (rectF.left + rectWidth / 2.0F), scaleX);
                float centerY = multiply((int) (rectF.top + rectHeight / 2.0F), scaleY);
                float margin = Math.min(scaledWidth, scaledHeight) / 2.0F;
                // Icons are half the smaller scaled side, but at least 100 px.
                float iconSize = Math.max(margin, 100);
                float startX = centerX - iconSize / 2F;
                float startY = centerY - iconSize / 2F;

                ImageView multipleIcon = new ImageView(getContext());
                int size = (int) iconSize;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                params.topMargin = (int) startY;
                params.leftMargin = (int) startX;
                multipleIcon.setLayoutParams(params);
                multipleIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_module_multiple_code_icon));
                // content is captured per loop pass, so each icon delivers its own code.
                multipleIcon.setOnClickListener(view -> onBarcodeClicked(content, view));
                container.addView(multipleIcon);
            }
        }

        // Reset after the overlay is built, so the next round counts from zero once analysis
        // resumes.
        frameCount = 0;
    }

    public final void resumeScanning() {
        // Any child in container means a result is showing, so neither analysis nor the scan line
        // is restarted.
        if (container.getChildCount() > 0)
            return;


        analyzer.startAnalyze();

        // Cancelling and then starting means the sweep always restarts from its start position,
        // even if it was already running.
        if (getScanLineAnimator().isRunning()) {
            scanLine.setVisibility(View.GONE);
            getScanLineAnimator().cancel();
        }

        if (!getScanLineAnimator().isRunning()) {
            scanLine.setVisibility(View.VISIBLE);
            getScanLineAnimator().start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM())
            StatusBarUtil.setDarkMode(getActivity());

        // getArguments() must not be null here; newInstance always supplies it.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = layoutInflater.inflate(R.layout.fragment_ml_scan_camerax, viewGroup, false);
        previewView = view.findViewById(R.id.preview);
        // This fragment is passed as the listener, so detections arrive in onBarcodesDetected.
        analyzer = new BarcodeAnalyzer(getContext(), previewView, this);
        scanLine = view.findViewById(R.id.img_scan_line);
        container = view.findViewById(R.id.container);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume, as onPause stops it. This is deferred until after
        // layout so that container has a measured height for the scan line range.
        getView().post(this::startScanningAfterLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        analyzer.stopAnalyze();
        // The endless scan line stops with the analyzer; resumeScanning starts both again.
        if (scanLineAnimator != null)
            scanLineAnimator.cancel();
    }

    private void startScanningAfterLayout() {
        resumeScanning();
    }

    public final float multiply(float n1, float n2) {
        return n1 * n2;
    }
}
