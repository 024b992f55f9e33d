/*
 * Runs one on-device face action check on the camera preview, then optionally verifies liveness
 * with a server, and reports every event to a listener on the main thread. prepare() validates
 * options and manifest meta-data, builds the Authorization header, creates the face detector,
 * starts the preview and wraps both in an ActionRunner whose hooks post messages to
 * CallbackHandler. startWorking() runs that runner; when it ends, the stored result is posted
 * directly if it holds an error or actionOffline is set, otherwise verifyAlive uploads the first
 * collected image and posts the server reply. The result map and image list are shared between the
 * runner hooks and verifyAlive, so prepare must come before startWorking, and the listener should
 * be set first.
 */
package com.elvetia.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elvetia.action.face.FaceDetector;
import com.elvetia.action.face.FaceDetectorImpl;
import com.elvetia.action.face.Image;
import com.elvetia.action.workflow.ActionRunner;
import com.elvetia.camera.view.FOSCameraPreview;
import com.elvetia.camera.view.FOSIVideoSource;
import com.elvetia.comm.net.FOSMediaType;
import com.elvetia.comm.net.FOSResponseListener;
import com.elvetia.comm.net.NetProcessor;
import com.elvetia.comm.net.mode.FOSReqEntity;
import com.elvetia.comm.util.FOSAWLogger;
import com.elvetia.comm.util.FOSAppUtil;
import com.elvetia.comm.util.FOSCommons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 远程活体检测类
 * 1. 初始化FOSActionChecker对象；
 * 2. 设置回调函数：
 * checker.setActionListener(...)
 * <p>
 * 3. 调用prepare()加载资源并校验参数；
 * <p>
 * 4. 调用startWorking()开始检测；
 * <p>
 * 5. 需要结束时，调用 finishWorking() 或 cancel()。
 */

public final class FOSActionChecker {

    //对外参数
    private Context context;
    private FOSCameraPreview preview;
    /**
     * Caller's map, mutated by prepare (context and LicenseSecret are written into it) and then
     * handed to both the detector and the runner.
     */
    private Map<String, Object> options;
    /**
     * Filled by verifyAlive; the same map is reused, so repeated checks overwrite the same keys.
     */
    private Map<String, Object> requestParams;
    private Map<String, String> headers;

    private String appId;
    private String appKey;

    /**
     * Set true by cancel and finishWorking and false by startWorking; only isFinished reads it.
     */
    private boolean finished;

    /**
     * Replaced by the runner's onResult and later cleared and refilled by verifyAlive; it starts
     * empty, which counts as no error.
     */
    private Map<String, Object> result = new HashMap<>();
    private CallbackHandler callbackHandler;
    private ActionRunner worker;
    private FaceDetector detector;
    private FOSIVideoSource videoSource;
    /**
     * Raw bytes of the latest image batch; only the first entry is uploaded.
     */
    private List<byte[]> images = new ArrayList<>();

    /**
     * 初始化方法
     */
    public FOSActionChecker(Context context, FOSCameraPreview preview, Map<String, Object> options) {
        FOSAWLogger.d("FOSActionChecker");
        // Called only for its log line; the returned string is discarded.
        getVersion();

        this.context = context;
        this.finished = false;
        this.options = options;
        this.requestParams = new HashMap<>();
        this.headers = new HashMap<>();
        this.preview = preview;
        // The handler runs on the main looper, so listener callbacks arrive on the UI thread
        // whatever thread the runner uses.
        this.callbackHandler = new CallbackHandler(this);
    }

    //静默验证
    private void verifyAlive() {
        //参数初始化
        requestParams.put("app_name", FOSAppUtil.getAppMetaDataByKey(context, "ELVETIA_APPID"));
        // The key sent is "elvetia_appkey".
        requestParams.put("ELVETIA_APPKEY".toLowerCase(), FOSAppUtil.getAppMetaDataByKey(context, "ELVETIA_APPKEY"));
        requestParams.put("image_type", "alive");
        requestParams.put("detect", "True");
        requestParams.put("machine", FOSAppUtil.getMachineId());
        // Defaults to "True" when options has no alivedet entry.
        requestParams.put("alivedet", FOSCommons.getString(options, "alivedet", "True"));
        requestParams.put("image_format", "jpg");
        requestParams.put("catalog", "alivedet");

        // alive/verify is appended with no separator, so a custom server_url must end with a
        // slash.
        String url = FOSCommons.getString(options, "server_url", "https://api.elvetia.com/compound_auth/v3/") + "alive/verify";
        List<FOSReqEntity> reqEntities = new ArrayList<>();
        // With no collected images the request carries only the form fields.
        if (images.size() > 0) {
            //添加图片
            reqEntities.add(new FOSReqEntity(FOSMediaType.IMAGE.getName(),
                    FOSMediaType.IMAGE.getName(), images.get(0), FOSMediaType.IMAGE.name()));
        }
        //网络请求
        NetProcessor netProcessor = new NetProcessor(url, requestParams, headers, reqEntities,
                new FOSResponseListener() {
                    @Override
                    public void getResult(String rstStr) {
                        // Clearing drops the runner's action keys, so the posted map holds only
                        // the server reply, or an ALIVE_ACTION_FAILED error when the reply is
                        // empty.
                        result.clear();
                        if (TextUtils.isEmpty(rstStr)) {
                            result.put(FOSActionKeys.ERROR, new FOSActionError(FOSActionError.ALIVE_ACTION_FAILED));
                        } else {
                            result.put(FOSActionKeys.ACTION_RESULT, rstStr);
                        }
                        callbackHandler.postResult(result);
                    }
                });
        netProcessor.startWork();
    }

    /**
     * Returns the raw init string when its JSON code is 0; a missing code reads as -1 and fails
     * with the reply's msg, while an exception or a non-JSON reply gives SDK_CHECK_FAIL with its
     * default text.
     */
    private Object parseInitResult() {
        try {
            String initResult = detector.init();
            FOSAWLogger.d("initResult:" + initResult);
            JSONObject jObj = new JSONObject(initResult);
            int code = jObj.optInt("code", -1);
            if (code != 0) {
                return new FOSActionError(FOSActionError.SDK_CHECK_FAIL, jObj.optString("msg"));
            } else {
                return initResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FOSAWLogger.e(e.getMessage());
            return new FOSActionError(FOSActionError.SDK_CHECK_FAIL);
        }
    }

    //初始化人脸检测对象
    private void initFaceDetection() {
        FOSAWLogger.d(" initializeFaceDetection() ");
        //init cameraView
        videoSource = preview;
        // The preview starts here, before the detector is initialised, which is why prepare stops
        // it again on failure.
        videoSource.start();
        //初始化动作检测对象
        worker = new ActionRunner(this.options) {
            @Override
            protected void prepare() {
                FOSAWLogger.d(" didStartWorking ");
                callbackHandler.postReady();
            }

            @Override
            protected FOSIVideoSource createVideoSource() {
                return videoSource;
            }

            @Override
            protected FaceDetector createFaceProcessor() {
                return detector;
            }

            @Override
            protected void onResult(final Map<String, Object> actionResult) {
                FOSAWLogger.d(" onResult ");
                // Only the reference is stored; onWorkEnded reads this map to decide the next
                // step.
                result = actionResult;
            }

            @Override
            protected void onImagesCollected(List<Image> images) {
                FOSAWLogger.d(" onCollectImages ");
                // The previous batch is dropped, and the same list is both posted to the listener
                // and later read by verifyAlive.
                FOSActionChecker.this.images.clear();
                for (Image image : images) {
                    FOSActionChecker.this.images.add(image.getData());
                }
                callbackHandler.postImages(FOSActionChecker.this.images);
            }

            @Override
            protected void releaseResources() {
                FOSAWLogger.d(" willStopWorking ");
                callbackHandler.postEnd();
            }

            @Override
            protected void onProgress(Map<String, Object> faceStatus) {
                FOSAWLogger.d(" onNewFaceStatus ");
                callbackHandler.postStatus(faceStatus);
            }

            @Override
            protected void onWorkEnded() {
                FOSAWLogger.d(" didStopWorking ");
                // The error entry must be a FOSActionError or this cast throws. If onResult never
                // ran, result is the initial empty map, error is null and the server check runs.
                FOSActionError error = (FOSActionError) result.get(FOSActionKeys.ERROR);
                if (error != null || FOSCommons.getBoolean(options, "actionOffline", false)) { //检测出错或者离线，直接返回结果,不执行静默验证
                    callbackHandler.postResult(result);
                } else {//否则发起静默验证
                    verifyAlive();
                }
            }
        };
    }

    /**
     * 取消远程活体检测
     */
    public void cancel() {
        FOSAWLogger.d(" cancel() ");
        this.finished = true;
        // Before prepare the worker is null, so only the flag changes.
        if (this.worker != null) {
            this.worker.cancel();
        }
    }

    /**
     * 结束远程活体检测
     */
    public void finishWorking() {
        this.finished = true;
        FOSAWLogger.d(" finishWorking() ");
        if (this.worker != null) {
            this.worker.finishWorking();
        }
    }

    /**
     * 获取当前远程活体检测SDK版本
     */
    public String getVersion() {
        String libVersion = "1.3.0";
        FOSAWLogger.d("getVersion | libVersion:" + libVersion);
        return libVersion;
    }


    /**
     * 检测远程活体检测是否已经结束
     *
     * @return true=结束, false=未结束。
     */
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * 同步校验参数并初始化检测对象。
     *
     * @return 如果成功，则返回初始化结果字符串。
     * 如果错误，则返回FOSActionError对象。
     */
    public Object prepare() {
        FOSAWLogger.d(" prepare()");
        // A missing LicenseSecret reads as "" and so fails the empty check below.
        String secretKey = FOSCommons.getString(options, "LicenseSecret", "");

        // Checks run in order, and the first failure returns a WRONG_ARGS error before anything is
        // created or started.
        if (context == null) {
            return new FOSActionError(FOSActionError.WRONG_ARGS, "context");
        } else if (TextUtils.isEmpty(secretKey)) {
            return new FOSActionError(FOSActionError.WRONG_ARGS, "校验Key未设置");
        } else if (options.get(FOSActionKeys.ACTION_TYPE) == null) {
            return new FOSActionError(FOSActionError.WRONG_ARGS, FOSActionKeys.ACTION_TYPE);
        }
        appId = FOSAppUtil.getAppMetaDataByKey(context, "ELVETIA_APPID");
        if (TextUtils.isEmpty(appId)) {
            return new FOSActionError(FOSActionError.WRONG_ARGS, "请在AndroidManifest.xml中配置FOSAFER_APPID");
        }
        appKey = FOSAppUtil.getAppMetaDataByKey(context, "ELVETIA_APPKEY");
        if (TextUtils.isEmpty(appKey)) {
            return new FOSActionError(FOSActionError.WRONG_ARGS, "请在AndroidManifest.xml中配置FOS_APPKEY");
        }
        headers.put("Authorization", FOSCommons.getHeader(appId, appKey));
        // The detector gets its context and secret through the options map, so these puts must
        // come before it is constructed.
        options.put("context", context);
        options.put("LicenseSecret", secretKey);
        //根据参数初始化检测对象
        detector = new FaceDetectorImpl(options);
        //初始化人脸检测
        initFaceDetection();
        // The detector is initialised only after the runner is built, so the runner exists even
        // when init fails.
        Object initResult = parseInitResult();
        // A detector that fails to start never runs, so the preview started above is stopped.
        if (initResult instanceof FOSActionError) {
            videoSource.stop();
        }
        return initResult;
    }

    /**
     * 设置FOSActionListener对象，外部会定期回调检测状态、动作结果、错误等信息;
     * key为error时，表示动作检测流程出现错误，value为对应的FOSActionError对象。
     */
    public void setActionListener(FOSActionListener actionListener) {
        // A new listener applies to messages handled from then on; while the listener is null,
        // handled events are logged and dropped.
        if (callbackHandler != null) {
            callbackHandler.setListener(actionListener);
        } else {
            FOSAWLogger.e("mCallbackHandler is null");
        }
    }

    /**
     * 开始远程活体检测；未调用prepare时通过回调返回NOT_PREPARED错误。
     */
    public void startWorking() {
        FOSAWLogger.d(" startWorking() ");
        this.finished = false;
        if (this.worker != null) {
            this.worker.startWorking();
        } else {
            // The NOT_PREPARED error reaches the listener asynchronously through onFinish rather
            // than being thrown.
            FOSActionError error = new FOSActionError(FOSActionError.NOT_PREPARED);
            result = new HashMap<>();
            result.put(FOSActionKeys.ERROR, error);
            callbackHandler.postResult(result);
        }
    }

    /**
     * 把SDK内的异步事件通过主线程Handler转发给FOSActionListener。
     */
    private static class CallbackHandler extends Handler {

        /**
         * When true, only end (3) and result (4) messages pass; any other message is turned into
         * an error result.
         */
        private boolean paused = false;
        /**
         * Weak, so queued messages do not keep the checker alive; once it is collected, messages
         * no longer reach their normal callbacks.
         */
        private WeakReference<FOSActionChecker> checkerRef;
        private FOSActionListener listener;

        CallbackHandler(FOSActionChecker actionChecker) {
            super(Looper.getMainLooper());
            checkerRef = new WeakReference<>(actionChecker);
        }

        void postReady() {
            // Message codes: 1 ready, 2 status, 3 end, 4 result, 5 images; handleMessage maps each
            // code to one listener method.
            Message message = Message.obtain(this, 1);
            message.sendToTarget();
        }

        void setListener(FOSActionListener listener) {
            this.listener = listener;
        }

        void postImages(List<byte[]> images) {
            Message message = Message.obtain(this, 5, images);
            message.sendToTarget();
        }

        void postStatus(Map<String, Object> faceStatus) {
            Message message = Message.obtain(this, 2, faceStatus);
            message.sendToTarget();
        }

        void postEnd() {
            Message message = Message.obtain(this, 3);
            message.sendToTarget();
        }

        void postResult(Map<String, Object> result) {
            Message message = Message.obtain(this, 4, result);
            message.sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            FOSActionChecker checker = checkerRef.get();
            boolean bCanceled = paused && msg.what != 3 && msg.what != 4;
            // A blocked message with a listener present becomes onFinish with FAILED_ACTION_ERROR;
            // for example, a status message (2) while paused reaches the listener as an error 1019
            // result.
            if (checker == null || bCanceled || listener == null) {
                FOSAWLogger.d("fosAliveActionChecker:" + checker + ",mFOSAliveActionListener:" + listener);
                //回调参数错误
                if (listener != null) {
                    HashMap<String, Object> result = new HashMap<>();
                    FOSActionError error = new FOSActionError(FOSActionError.FAILED_ACTION_ERROR);
                    result.put(FOSActionKeys.ERROR, error);
                    listener.onFinish(result);
                }
                return;
            }
            // Codes other than 1 to 5 are ignored.
            switch (msg.what) {
                case 1:
                    listener.onReady();
                    break;
                case 2:
                    listener.onStatusChanged((Map<String, Object>) msg.obj);
                    break;
                case 3:
                    listener.onEnd();
                    break;
                case 4:
                    listener.onFinish((Map<String, Object>) msg.obj);
                    break;
                case 5:
                    listener.onCollectedImages((List<byte[]>) msg.obj);
                    break;
            }
        }
    }
}
