/*
 * Exactly one of the two methods runs for each request made by CameraUtils.
 */
package com.brivatia.peanuthull.camera;

/**
 * 相机权限申请结果
 */
public interface CameraUserCallBack {
    void onSuccess();

    void onError();
}
