package com.elvetia.action;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of FOSActionChecker, all on the main thread. A result map holding "error" (an
 * FOSActionError) means the check failed.
 */
public interface FOSActionListener {

    /**
     * The check has started and the camera is opening.
     */
    void onReady();

    /**
     * Progress for one analysed frame (keys action_begin, action_result, action_name, area_large,
     * area_small, dark, bright, ...).
     */
    void onStatusChanged(Map<String, Object> status);

    /**
     * The face images collected by a passed action.
     */
    void onCollectedImages(List<byte[]> images);

    /**
     * The final result.
     */
    void onFinish(Map<String, Object> result);

    /**
     * Camera and detector are being released.
     */
    void onEnd();
}
