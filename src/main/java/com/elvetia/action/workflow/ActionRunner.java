/*
 * Runs one liveness-action session on a background thread: a subclass supplies the video source
 * and face detector at construction, and startWorking launches ActionThread, which feeds frames to
 * the detector until the action passes, fails, is finished or is cancelled. Each frame with video
 * data yields a progress map through onProgress. Afterwards the thread may zip and upload the
 * native log with processed images, fetches collected images when the action passed, and stops the
 * source and releases the detector. The static busy flag is shared by all instances and lets only
 * one session run at a time. A completed run reports through onResult, preceded by
 * onImagesCollected on success, and then calls onWorkEnded.
 */
package com.elvetia.action.workflow;

import com.elvetia.action.FOSActionError;
import com.elvetia.action.FOSActionKeys;
import com.elvetia.action.FOSActionType;
import com.elvetia.action.face.FaceDetector;
import com.elvetia.action.face.FaceInfo;
import com.elvetia.action.face.Image;
import com.elvetia.action.face.LogText;
import com.elvetia.camera.view.FOSIVideoSource;
import com.elvetia.comm.net.FOSMediaType;
import com.elvetia.comm.net.FOSResponseListener;
import com.elvetia.comm.net.NetProcessor;
import com.elvetia.comm.net.mode.FOSReqEntity;
import com.elvetia.comm.util.FOSAWLogger;
import com.elvetia.comm.util.FOSAppUtil;
import com.elvetia.comm.util.FOSCommons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 动作的抽象类
 */
public abstract class ActionRunner {

    /**
     * Static, so every ActionRunner shares it. It is set in startWorking and cleared at the end of
     * ActionThread.run, or when startWorking aborts for a missing source or detector.
     */
    private static boolean busy = false;

    /**
     * Image height passed to getCollectedImages after a passed action.
     */
    private static int collectedImageHeight = 320;
    /**
     * 采集的图片
     */
    private List<Image> collectedImages = new ArrayList<>();
    /**
     * 当前任务是否达到通过条件
     */
    private boolean actionPassed = false;
    /**
     * 当前任务类型
     */
    private FOSActionType actionType;
    /**
     * 当前任务是否开始
     */
    private boolean actionBegun;

    /**
     * 当前任务是否已被取消
     */
    private boolean cancelled = false;
    /**
     * 当前任务是否已结束
     */
    private boolean finished = false;

    /**
     * 已处理的视频帧数
     */
    private int processedFrames = 0;
    /**
     * Null means no error. A non-null value at the end of a run is reported under
     * FOSActionKeys.ERROR instead of collected images.
     */
    private FOSActionError error = null;

    private Map<String, Object> params;

    /**
     * 视频源
     */
    private FOSIVideoSource videoSource;

    /**
     * 人脸检测帮助器
     */
    private FaceDetector faceProcessor;

    /**
     * The factory methods run inside this constructor, before the subclass's own field
     * initializers and constructor body, so their implementations cannot rely on those fields yet.
     */
    protected ActionRunner(Map<String, Object> params) {
        this.params = params;
        videoSource = createVideoSource();
        faceProcessor = createFaceProcessor();
    }

    /**
     * 获得视频源
     *
     * @return 视频源
     */
    protected abstract FOSIVideoSource createVideoSource();

    /**
     * 创建人脸检测帮助器
     *
     * @return 人脸检测帮助器
     */
    protected abstract FaceDetector createFaceProcessor();

    /**
     * 图片捕获回调
     *
     * @param collectedImages 图片
     */
    protected abstract void onImagesCollected(List<Image> collectedImages);

    /**
     * 进度回调
     *
     * @param result 返回的结果
     */
    protected abstract void onProgress(Map<String, Object> result);

    /**
     * 执行回调
     *
     * @param result 返回的结果
     */
    protected abstract void onResult(Map<String, Object> result);

    /**
     * 准备工作
     */
    protected abstract void prepare();

    /**
     * 结束工作
     */
    protected abstract void onWorkEnded();

    /**
     * 释放资源
     */
    protected abstract void releaseResources();

    /**
     * 开始获取动作
     */
    public void startWorking() {
        FOSAWLogger.d(" startWorking()   ");

        // A call made while a run is busy gets error 1009 through onResult and returns. The busy
        // flag and the running run's error are left as they are, and no thread starts.
        if (busy) {
            FOSAWLogger.e(" is busy ");
            Map<String, Object> result = new HashMap<>();
            result.put(FOSActionKeys.ERROR, new FOSActionError(FOSActionError.BUSY));
            onResult(result);
            return;
        }

        busy = true;

        // Flags from a previous run are reset so the same runner can be started again.
        cancelled = false;
        finished = false;
        actionPassed = false;
        actionBegun = false;
        error = null;

        // params must hold an FOSActionType under ACTION_TYPE. A null value throws at the next
        // line.
        actionType = (FOSActionType) params.get(FOSActionKeys.ACTION_TYPE);
        FOSAWLogger.d("mFOSActionType:" + actionType.name());

        if (videoSource == null || faceProcessor == null) {
            FOSAWLogger.e(String.format(Locale.getDefault(), " mVideoSource: %s, mFaceProcessor: %s ", videoSource, faceProcessor));
            error = new FOSActionError(FOSActionError.BUSY);
            Map<String, Object> result = new HashMap<>();
            result.put(FOSActionKeys.ERROR, error);
            onResult(result);
            busy = false;
            return;
        }

        new ActionThread().start();
    }

    /**
     * 完成动作采集
     */
    public void finishWorking() {
        FOSAWLogger.d(" finishWorking() ");
        // Setting finished ends the frame loop at its next check. If the action has not passed by
        // then and no other error is set, the thread reports ALIVE_ACTION_FAILED.
        finished = true;
        if (null != videoSource) {
            videoSource.finish();
        }
    }


    /**
     * 用户取消采集
     */
    public void cancel() {
        FOSAWLogger.d(" cancel() ");
        cancelled = true;
        // Before the first run (actionType is set by startWorking), cancel releases the detector,
        // reports 1010 and ends the work at once. A run in progress sees the flag and reports it;
        // a run that has ended has already released the detector and reported its result.
        if (!busy && actionType == null) {
            if (faceProcessor != null) {
                faceProcessor.release();
            }
            error = new FOSActionError(FOSActionError.CANCELED);
            Map<String, Object> result = new HashMap<>();
            result.put(FOSActionKeys.ERROR, error);
            onResult(result);
            onWorkEnded();
        }
    }

    /**
     * 动作线程
     */
    private class ActionThread extends Thread {

        /**
         * Latest collected_image_count from FaceInfo. After the loop it is passed as the second
         * argument to getCollectedImages.
         */
        private int collectedFaceCount;

        @Override
        public void run() {
            FOSAWLogger.d(" run() start ");

            try {
                prepare();

                // Native settings are applied on this thread before the first frame: the alive
                // type comes from the action ID and the face size range is 0.45 to 0.80. The
                // return codes are only logged.
                FOSAWLogger.d("setAliveTypeResult:" + faceProcessor.setAliveType(actionType.getActionID())
                        + ",setFacePercentResult:" + faceProcessor.setFacePercent(0.45f, 0.80f)
                );

                // The flags are read on every pass. cancel, finishWorking and the result handling
                // below change them.
                while (!cancelled && !finished) {

                    FOSIVideoSource.VideoFrame frame = videoSource.getVideoFrame();

                    // An end frame leaves the loop with finished still false. If nothing set error
                    // or cancelled, onResult then receives ERROR mapped to null and
                    // onImagesCollected is not called.
                    if (frame != null && frame.isEnd()) {
                        break;
                    }

                    // Null frames and frames without data are skipped and are not counted.
                    if (frame != null && frame.getVideoData() != null) {
                        processedFrames++;
                    } else {
                        continue;
                    }

                    Map<String, Object> result = new HashMap<>();
                    FaceInfo faceInfo = new FaceInfo();

                    // The width argument is the frame height times 1.5, truncated, and the height
                    // argument is the frame width. A frame 640 wide and 480 high is passed as 720
                    // and 640.
                    int aliveDetectResult = faceProcessor.aliveDetect((int) (frame.getFrameHeight() * 1.5), frame.getFrameWidth(), frame
                            .getVideoData(), frame.getCameraRotation(), faceInfo);

                    collectedFaceCount = faceInfo.getCollected_image_count();
                    FOSAWLogger.d(" aliveDetectResult:" + aliveDetectResult + ",mFaceCollected:" + collectedFaceCount
                            + "faceInfo:land_mark_count:" + faceInfo.land_mark_count
                            + ",face_status:" + faceInfo.face_status + ",face_rect:" + Arrays.toString(faceInfo.face_rect)
                            + ",multi_face:" + faceInfo.multi_face + ",alive_action:" + faceInfo.alive_action
                    );

                    short faceStatus = faceInfo.getFace_status();

                    // Code 0 passes and ends the loop, and the first 1 marks the action as begun.
                    // -3 and -4 end the loop with an error only after the action has begun; before
                    // that they are ignored, as are all other codes.
                    if (aliveDetectResult == 0) {
                        actionPassed = true;
                        finished = true;
                    } else if (!actionBegun && aliveDetectResult == 1) {
                        actionBegun = true;
                    } else if ((aliveDetectResult == -4 || aliveDetectResult == -3) && actionBegun) {
                        finished = true;
                        if (aliveDetectResult == -3) {
                            error = new FOSActionError(FOSActionError.FAILED_ACTION_ERROR);
                        }
                        if (aliveDetectResult == -4) {
                            error = new FOSActionError(FOSActionError.ACTION_BIG);
                        }
                    }

                    String actionName = actionType.getActionTip(faceInfo.alive_action);
                    // face_status bits: 0x08 large, 0x10 small, 0x20 dark, 0x40 bright. A status
                    // of 0x28 sets isAreaLarge and isDark.
                    boolean isAreaLarge = (faceStatus & 0x08) > 0;
                    boolean isAreaSmall = (faceStatus & 0x10) > 0;
                    boolean isDark = (faceStatus & 0x20) > 0;
                    boolean isLight = (faceStatus & 0x40) > 0;
                    boolean isMultiFace = faceInfo.multi_face > 0;
                    result.put(FOSActionKeys.ACTION_PART_RESULT, aliveDetectResult);
                    result.put(FOSActionKeys.ACTION_BEGIN, actionBegun);
                    result.put(FOSActionKeys.ACTION_RESULT, aliveDetectResult == 0);
                    result.put(FOSActionKeys.ACTION_CUR_NAME, actionName);
                    result.put(FOSActionKeys.ACTION_FACE_COUNT, collectedFaceCount);
                    result.put(FOSActionKeys.ACTION_FACE_STATUS, faceInfo.face_status);
                    result.put(FOSActionKeys.ALIVE_ACTION, faceInfo.alive_action);
                    result.put(FOSActionKeys.AREA_LARGE, isAreaLarge);
                    result.put(FOSActionKeys.AREA_SMALL, isAreaSmall);
                    result.put(FOSActionKeys.DARK, isDark);
                    result.put(FOSActionKeys.BRIGHT, isLight);
                    result.put(FOSActionKeys.IS_MULTI_FACE, isMultiFace);

                    // The face rectangle is sent back to the video source for each frame, before
                    // the progress callback.
                    videoSource.setRectInfo(faceInfo.getFace_rect());

                    onProgress(result);

                    // Code 2 makes the loop wait 250 ms before it reads the next frame.
                    if (aliveDetectResult == 2) {
                        sleep(250);
                    }
                }

                // Log upload is on when upload_log is absent.
                boolean logUpload = FOSCommons.getBoolean(params, "upload_log", true);
                FOSAWLogger.d("log:" + logUpload);

                List<Image> processedImages = null;

                if (logUpload) {

                    List<FOSReqEntity> entities = new ArrayList<>();
                    LogText logText = new LogText();

                    // This is the only place getLogText and getProcessedImages are called, so with
                    // upload off processedImages stays null and no processed images are appended
                    // below.
                    int getLogTextResult = faceProcessor.getLogText(logText);

                    processedImages = faceProcessor.getProcessedImages(240, 50L);

                    FOSAWLogger.d("getProcessedImageResult:" + processedImages.isEmpty());

                    if (!processedImages.isEmpty()) {
                        for (Image current : processedImages) {
                            entities.add(new FOSReqEntity("", current.getName(), current.data, ""));
                        }
                    }
                    FOSAWLogger.d("getLogTextResult:" + getLogTextResult);

                    // The archive is built only when getLogText returns 0. It zips the processed
                    // images and the log file together, and its name is the log name with .log
                    // replaced by .zip, so a.log becomes a.zip.
                    if (getLogTextResult == 0) {
                        String zipName = logText.name.replace(".log", ".zip");
                        Map<String, Object> body = new HashMap<>();
                        body.put("app_id", "YOUR_APP_ID");
                        body.put("machine", FOSAppUtil.getMachineId());
                        body.put("attach_type", "zip");
                        body.put("attach_name", zipName);

                        entities.add(new FOSReqEntity("", logText.name, logText.data, ""));

                        byte[] attach = FOSAppUtil.getZipBytes(entities);

                        List<FOSReqEntity> files = new ArrayList<>();
                        files.add(new FOSReqEntity("attach", zipName, attach, FOSMediaType.IMAGE.name()));

                        // The endpoint is server_url, or the default, with log appended.
                        // NetProcessor sends the upload and its response is only logged.
                        String url = FOSCommons.getString(params, "server_url", "https://api.vendor.example/compound_auth/v3/") +
                                "log";

                        new NetProcessor(url, body, null, files, new FOSResponseListener() {
                            @Override
                            public void getResult(String result) {
                                FOSAWLogger.d("log result:" + result);
                            }
                        }).startWork();

                    }

                }

                if (actionPassed) {
                    ArrayList<Image> images = faceProcessor.getCollectedImages(collectedImageHeight, collectedFaceCount);

                    FOSAWLogger.d(" collectedImageSize:" + images.size());
                    if (!images.isEmpty()) {
                        collectedImages.clear();
                        collectedImages.addAll(images);

                        // When the upload produced at least two processed images, the first two
                        // are appended after the collected ones, so 3 collected images become 5.
                        if (processedImages != null && processedImages.size() >= 2) {
                            collectedImages.add(processedImages.get(0));
                            collectedImages.add(processedImages.get(1));
                        }
                    }

                } else {
                    // A loop ended by finished without a pass, and with no error from -3 or -4,
                    // becomes ALIVE_ACTION_FAILED. A cancel leaves error null here, and it is
                    // turned into CANCELED after cleanup.
                    if (error == null && finished) {
                        error = new FOSActionError(FOSActionError.ALIVE_ACTION_FAILED);
                    }
                }

                videoSource.clearBuffers();
                FOSAWLogger.d(" total processed frames: " + processedFrames);
            } catch (Exception e) {
                e.printStackTrace();
                FOSAWLogger.e(" Exception: " + e.getMessage());
                // Any exception in setup, the loop or the upload replaces error with UNKNOWN, and
                // the finally block still runs.
                error = new FOSActionError(FOSActionError.UNKNOWN);
            } finally {
                // Cleanup runs on every exit from the try block: the source is stopped, the
                // detector is released, then releaseResources is called.
                if (videoSource != null) {
                    videoSource.stop();
                }
                if (faceProcessor != null) {
                    faceProcessor.release();
                }
                releaseResources();
            }

            // busy is cleared before the callbacks run, so startWorking called from them is not
            // rejected as busy.
            busy = false;
            Map<String, Object> result = new HashMap<>();
            // Success needs both no error and finished: onImagesCollected gets the images, and
            // onResult then gets an empty map. Otherwise onResult gets ERROR, which becomes
            // CANCELED for a cancel with no other error.
            if (error == null && finished) {
                onImagesCollected(collectedImages);
            } else {
                if (cancelled && error == null) {
                    error = new FOSActionError(FOSActionError.CANCELED);
                }
                result.put(FOSActionKeys.ERROR, error);
            }

            onResult(result);

            FOSAWLogger.d(" didStopWorking ");
            onWorkEnded();
        }
    }
}
