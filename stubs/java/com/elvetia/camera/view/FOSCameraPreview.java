package com.elvetia.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the liveness vendor's camera preview. There is no camera on this host, so no frame
 * ever comes in: getVideoFrame waits briefly and returns null until finish() or stop() queues the
 * end frame. The face rectangle is outlined when face objects are shown.
 */
public class FOSCameraPreview extends View implements FOSIVideoSource {
    private static final VideoFrame END = new VideoFrame(null, 0, 0, 0, true);
    private final BlockingQueue<VideoFrame> mFrames = new LinkedBlockingQueue<>();
    private final Paint mPaint = new Paint();
    private boolean mShowFaceObjects;
    private volatile int[] mRect;

    public FOSCameraPreview(Context context) {
        this(context, null);
    }

    public FOSCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(4);
    }

    public void showFaceObjects(boolean show) {
        mShowFaceObjects = show;
        postInvalidate();
    }

    @Override
    public void start() {
        mFrames.clear();
    }

    @Override
    public void stop() {
        mFrames.offer(END);
    }

    @Override
    public void finish() {
        mFrames.offer(END);
    }

    @Override
    public void clearBuffers() {
        mFrames.clear();
    }

    /**
     * @param rect left, top, width, height in view pixels
     */
    @Override
    public void setRectInfo(int[] rect) {
        mRect = rect;
        postInvalidate();
    }

    @Override
    public VideoFrame getVideoFrame() {
        try {
            return mFrames.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return END;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] rect = mRect;
        if (mShowFaceObjects && rect != null && rect.length >= 4) {
            canvas.drawRect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], mPaint);
        }
    }
}
