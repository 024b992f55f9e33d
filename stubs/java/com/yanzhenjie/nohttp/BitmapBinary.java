package com.yanzhenjie.nohttp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** The bitmap is sent as a PNG. */
public class BitmapBinary extends ByteArrayBinary {
    public BitmapBinary(Bitmap bitmap, String fileName) {
        super(png(bitmap), fileName);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
