/*
 * Requests the CAMERA runtime permission through AndPermission and reports the outcome: onGranted
 * leads to onSuccess and onDenied to onError.
 */
package com.brivatia.peanuthull.utils;

import android.Manifest;
import android.app.Activity;

import com.brivatia.peanuthull.camera.CameraUserCallBack;
import com.yanzhenjie.permission.AndPermission;

/**
 * 相机权限申请
 */
public class CameraUtils {

    /**
     * Nothing is requested until start() runs, and the callback comes later, after the user
     * answers.
     */
    public static void CameraUserPermission(Activity activity, CameraUserCallBack callBack) {
        AndPermission.with(activity)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(permissions -> callBack.onSuccess())
                .onDenied(permissions -> callBack.onError())
                .start();
    }
}
