/*
 * Draws a filled blue circle over each decoded barcode result on top of a camera preview. Callers
 * pass results and the preview size to addResults, which appends them and requests a redraw.
 * setFrameSize supplies the frame dimensions that getCornerPoint adds as a fixed offset. onDraw
 * takes the midpoint of each result's two extreme corners from getCornerPoint, then scales it from
 * preview coordinates to the view's measured size. Nothing is drawn until a preview size has been
 * given.
 */
package com.brivatia.scanqr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public class CodeHintView extends View {

    /**
     * Results accumulate across addResults calls, and each draw covers every result stored so far.
     */
    public List<Result> mResults = new ArrayList<>();
    public Paint mPaint;
    public Size mPreviewSize;
    public int mWidth;
    public int mHeight;

    public CodeHintView(Context context) {
        super(context);
        initPaint();
    }

    public CodeHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CodeHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Appends rather than replaces, so the latest preview size is used to scale every stored
     * result, including earlier ones.
     */
    public void addResults(Result[] results, Size previewSize) {
        for (Result result : results) {
            mResults.add(result);
        }
        mPreviewSize = previewSize;
        invalidate();
    }

    public static class HintPoint {
        public float x;
        public float y;

        public HintPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public static float getX(HintPoint hintPoint) {
            return hintPoint.x;
        }

        public static float getY(HintPoint hintPoint) {
            return hintPoint.y;
        }
    }

    // style 0 takes the largest coordinates, any other style the smallest; the result is offset by the frame size
    public final HintPoint getCornerPoint(Result result, int style) {
        ResultPoint[] resultPoints = result.getResultPoints();

        // Style 0 starts from 0, so its maximum is never below 0; other styles start from the
        // first point, so the minimum comes from real coordinates.
        float x = (style == 0 ? 0 : resultPoints[0].getX());
        float y = (style == 0 ? 0 : resultPoints[0].getY());

        for (ResultPoint point : resultPoints) {
            float pointX = point.getX();
            float pointY = point.getY();
            x = (style == 0 ? Math.max(pointX, x) : Math.min(pointX, x));
            y = (style == 0 ? Math.max(pointY, y) : Math.min(pointY, y));
        }
        // The height-based offset goes to x and the width-based one to y; for example, a 480x800
        // frame gives offsetX = 100 and offsetY = 120. Both are 0 until setFrameSize is called.
        int offsetX = (int) (mHeight * (1.25f / 10));
        int offsetY = (int) (mWidth * (2.5f / 10));
        return new HintPoint(x + offsetX, y + offsetY);
    }

    public final void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);
    }

    public void setFrameSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mPreviewSize != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // View width is divided by preview height and view height by preview width, so the
            // preview's axes are treated as swapped; a 1920x1080 preview in a 1080x1920 view gives
            // both scales 1.
            float scalex = 1.0f * width / mPreviewSize.getHeight();
            float scaley = 1.0f * height / mPreviewSize.getWidth();

            float x, y;

            Log.e("CodeHintView", " scale x = " + scalex + " and scaley = " + scaley);

            Log.e("CodeHintView", "points size = " + mResults.size());

            for (Result result : mResults) {
                ResultPoint[] points = result.getResultPoints();

                HintPoint topLeftPoint = getCornerPoint(result, 0);
                HintPoint bottomRightPoint = getCornerPoint(result, 1);
                float x1 = HintPoint.getX(topLeftPoint),
                        x2 = HintPoint.getX(bottomRightPoint),
                        y1 = HintPoint.getY(topLeftPoint),
                        y2 = HintPoint.getY(bottomRightPoint);

                // Midpoint of the two corners; both corners carry the same frame offset, so the
                // center is shifted by it as well.
                x = x2 + (x1 - x2) / 2;
                y = y2 + (y1 - y2) / 2;

                // Results with exactly two points are drawn 10 pixels lower than all others.
                if (points.length == 2) {
                    canvas.drawCircle(x * scalex, y * scaley + 10f, 20f, mPaint);
                } else {
                    canvas.drawCircle(x * scalex, y * scaley, 20f, mPaint);
                }

            }
        }
    }
}
