/*
 * Implements FaceDetector by passing each call straight to a static method of FOSActionEngine and
 * returning that method's result unchanged. The engine calls carry no per-instance handle, so
 * every FaceDetectorImpl acts on the same native engine. Only the params map given to the
 * constructor ever reaches init.
 */
package com.elvetia.action.face;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FaceDetector over the native engine FOSActionEngine. The options must hold "context" and
 * "LicenseSecret"; "mask" is optional.
 */
public class FaceDetectorImpl implements FaceDetector {
    /**
     * The reference is kept rather than copied, so any change the caller makes to the map before
     * init is what the engine sees.
     */
    private final Map<String, Object> params;

    public FaceDetectorImpl(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String init() {
        // Returns the engine's JSON status string as it is; reading its code and msg is left to
        // the caller.
        return FOSActionEngine.initEngine(params);
    }

    @Override
    public void release() {
        // Takes no instance data, so it stops the engine no matter which instance calls it.
        FOSActionEngine.release();
    }

    @Override
    public int setAliveType(int aliveType) {
        return FOSActionEngine.applyAliveType(aliveType);
    }

    @Override
    public int setFacePercent(float minFacePercent, float maxFacePercent) {
        return FOSActionEngine.applyFacePercent(minFacePercent, maxFacePercent);
    }

    @Override
    public int aliveDetect(int width, int height, byte[] data, int direction, FaceInfo faceInfo) {
        return FOSActionEngine.aliveDetect(width, height, data, direction, faceInfo);
    }

    @Override
    public int getLogText(LogText logText) {
        return FOSActionEngine.readLog(logText);
    }

    @Override
    public List<Image> getProcessedImages(int withWidth, long waitMillis) {
        return FOSActionEngine.getProcessedImages(withWidth, waitMillis);
    }

    @Override
    public ArrayList<Image> getCollectedImages(int imgHeight, long waitMillis) {
        return FOSActionEngine.getCollectedImages(imgHeight, waitMillis);
    }
}
