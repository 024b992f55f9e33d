/*
 * Glide bitmap transformation that redraws an image in greyscale. It paints the source through a
 * zero-saturation colour matrix into a pooled bitmap of the same size. Equality, hash and disk
 * cache key are all constant, so Glide treats every instance as the same transformation.
 */
package com.brivatia.peanuthull.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BitmapConvertGreyTransform extends BitmapTransformation {
    /**
     * This string feeds the disk cache key, so changing it makes earlier cached grey results
     * unreachable.
     */
    private static final String ID
            = "com.brivatia.peanuthull.transform.BitmapConvertGreyTransform.1";
    private static final int VERSION = 1;

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output keeps the source size and ignores outWidth and outHeight. A null config falls
        // back to ARGB_8888.
        Bitmap transformed = pool.get(toTransform.getWidth(), toTransform.getHeight(),
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transformed);
        ColorMatrix cm = new ColorMatrix();
        // setSaturation(0)- 灰色
        cm.setSaturation(0);
        Paint paint = new Paint();
        // 添加颜色组件滤镜
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(toTransform, 0, 0, paint);
        return transformed;
    }

    @Override
    public boolean equals(Object o) {
        // The class holds no state, so any two instances are equal, matching the constant
        // hashCode.
        return o instanceof BitmapConvertGreyTransform;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }

    @Override
    public int hashCode() {
        return 1908329576;
    }

    @Override
    public String toString() {
        return "BitmapConvertGreyTransform()";
    }
}
