/*
 * Wraps two native face-liveness libraries behind static synchronized methods, so Java and native
 * calls all lock on the class and never overlap. The static block loads both libraries once and
 * records the outcome in loaded. initEngine checks that flag and its parameters, calls the native
 * initializer and may apply a check mask. release frees the native detector only while initialized
 * is set, and it clears the flag, so a second release does nothing.
 */
package com.elvetia.action.face;

import android.content.Context;
import android.text.TextUtils;

import com.elvetia.comm.util.FOSAWLogger;
import com.elvetia.comm.util.FOSCommons;

import java.util.ArrayList;
import java.util.Map;

public class FOSActionEngine {
    private static boolean initialized = false;

    private static boolean loaded = false;

    static {
        // Throwable is caught so that a failed load leaves the class usable with loaded false
        // instead of failing class initialization. If the first library loads and the second
        // fails, loaded is still false.
        try {
            System.loadLibrary("elvetia_face_alivedet");
            System.loadLibrary("elvetia_action");

            loaded = true;
        } catch (Throwable e) {
            loaded = false;

            FOSAWLogger.d("loadLibrary failed" + e.getMessage());
        }
    }

    private static synchronized native String initFaceDetector(Context context, String licenseSecret);

    private static synchronized native int setCheckMask(int mask);

    private static synchronized native int freeFaceDetector();

    private static synchronized native int getLog(LogText info);

    private static synchronized native String getVersionNum();

    private static synchronized native int setAliveType(int aliveType);

    private static synchronized native int setFacePercent(float min, float max);

    public static synchronized native int aliveDetect(int w, int h, byte[] data, int dir, FaceInfo faceInfo);

    public static synchronized native ArrayList<Image> getProcessedImages(int withWidth, long waitMillis);

    public static synchronized native ArrayList<Image> getCollectedImages(int imgHeight, long waitMillis);

    private static synchronized int applyCheckMask(int mask) {
        FOSAWLogger.d(" setFaceCheckMask:" + mask);

        return setCheckMask(mask);
    }

    static synchronized int applyFacePercent(float minFacePercent, float maxFacePercent) {
        FOSAWLogger.d(" setFacePercent:minFacePercent:" + minFacePercent + ",maxFacePercent:" + maxFacePercent);

        return setFacePercent(minFacePercent, maxFacePercent);
    }

    static synchronized int applyAliveType(int aliveType) {
        FOSAWLogger.d(" setAliveType:" + aliveType);

        return setAliveType(aliveType);
    }

    static synchronized int readLog(LogText info) {
        FOSAWLogger.d(" getLogText");

        return getLog(info);
    }

    static synchronized String initEngine(Map<String, Object> params) {
        FOSAWLogger.d("FOSActionEngine init" + initialized);

        if (initialized) {
            FOSAWLogger.d("FOSActionEngine init, pass");
        }

        // Without the libraries, error code 20013 is returned as JSON before any native method is
        // touched.
        if (!loaded) {
            return "{\"code\":20013,\"msg\":\"动态库加载失败\"}";
        }

        String licenseSecret = FOSCommons.getString(params, "LicenseSecret", "");
        Context context = (Context) params.get("context");

        // A non-empty LicenseSecret and a Context are both required. Without them, code 10013 is
        // returned and initialized is left unchanged.
        if (TextUtils.isEmpty(licenseSecret) || context == null) {
            return "{\"code\":10013,\"msg\":\"校验Key未设置\"}";
        }

        String result = initFaceDetector(context, licenseSecret);

        FOSAWLogger.d("initFaceNativeEngine result:" + result);

        // The default of -1, used when the key is absent, skips setCheckMask. A mask of 5 is
        // logged as 101 and applied.
        int mask = FOSCommons.getInt(params, "mask", -1);

        FOSAWLogger.d("mask:" + mask + "  " + Integer.toBinaryString(mask));


        if (mask != -1) {
            applyCheckMask(mask);
        }
        FOSAWLogger.d(" faceDetVersion:" + getVersionNum());

        initialized = true;

        return result;
    }

    public static synchronized void release() {
        FOSAWLogger.d(" release: " + !initialized);

        if (initialized) {
            freeFaceDetector();
            initialized = false;
        }
    }
}
