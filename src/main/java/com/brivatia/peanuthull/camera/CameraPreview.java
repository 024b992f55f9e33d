package com.brivatia.peanuthull.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 二维码扫描页布局 activity_qr_scan 中的预览区(旧版扫描页使用)
 */
public class CameraPreview extends FrameLayout {

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
