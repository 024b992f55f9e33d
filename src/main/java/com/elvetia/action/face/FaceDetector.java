/*
 * Sets out the calls the liveness runner makes on a detector. init is meant to come first and
 * release last. In between, the alive type and face size range are set, and aliveDetect is given
 * camera frames one at a time and fills the caller's FaceInfo.
 */
package com.elvetia.action.face;

import java.util.ArrayList;
import java.util.List;

/**
 * The liveness detector the action runner drives.
 */
public interface FaceDetector {

    /**
     * Checks the licence and starts the detector.
     *
     * @return a JSON object whose "code" is 0 on success, with "msg" otherwise
     */
    String init();

    void release();

    /**
     * Returns the engine's status code; FaceDetectorImpl passes it on unchanged.
     */
    int setAliveType(int aliveType);

    int setFacePercent(float minFacePercent, float maxFacePercent);

    /**
     * Analyses one frame and fills faceInfo. 0 passes the action, 1 means it has begun, -3 and -4
     * fail it, 2 asks to slow down.
     */
    int aliveDetect(int width, int height, byte[] data, int direction, FaceInfo faceInfo);

    int getLogText(LogText logText);

    List<Image> getProcessedImages(int withWidth, long waitMillis);

    ArrayList<Image> getCollectedImages(int imgHeight, long waitMillis);
}
