/*
 * Runs one liveness check and returns its outcome to the caller. The action type and timeout come
 * from the launching intent, and an FOSActionChecker is built with the license and action type.
 * That checker is prepared and started on a worker thread, while its listener callbacks drive the
 * tip text. During the environment stage the tips give face position and lighting hints until
 * TIMEOUT_ENV_CHECK runs out. During the action stage a once-per-second countdown finishes the
 * checker when the time reaches zero. onFinish packs an FOSCheckResult into the result intent and
 * closes the screen, and pausing the screen cancels any unfinished check.
 */
package com.elvetia.certification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvetia.action.FOSActionChecker;
import com.elvetia.action.FOSActionError;
import com.elvetia.action.FOSActionKeys;
import com.elvetia.action.FOSActionListener;
import com.elvetia.action.FOSActionType;
import com.elvetia.camera.view.FOSCameraPreview;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 活体检测界面
 */
public class FOSActionAct extends AppCompatActivity {

    /**
     * Passed to the checker under the "LicenseSecret" key by getActionParams.
     */
    private static final String SECRET_KEY = "YOUR_LICENSE_SECRET";
    private TextView act_action_tv_tips;
    private FOSActionType mFOSActionType;
    private FOSCameraPreview cameraPreview;
    private FOSActionChecker mFOSActionChecker;             // 活体检测类
    private String lastActionName;                          // 最后动作名称
    private String actionName;
    /**
     * Seconds left in the action stage; set to TIMEOUT_ACTION by initActionChecker and decremented
     * by runnable on the timer thread.
     */
    private int actionTime;
    /**
     * Wall-clock start of the environment stage, set in onReady and measured against
     * TIMEOUT_ENV_CHECK in onStatusChanged.
     */
    private long env_check_begin;
    /**
     * Set only when the environment timeout cancels the check, so onFinish can tell that cancel
     * apart from a cancel by the button or onPause.
     */
    private boolean isENVCheckFailed;
    /**
     * Lets the countdown start once; without it every action-stage status update would schedule
     * another timer, and each call replaces the executor held by mActionTimerUtil.
     */
    private boolean isBeginCountTime;
    private boolean isPlaying;
    private long lastStartActionTime;
    private List<byte[]> mImages;                           // 面部图片
    /**
     * Counted in seconds because runnable ticks once a second; init replaces it with the intent's
     * action_timeout when that extra is present.
     */
    private int TIMEOUT_ACTION = 10;
    /**
     * In milliseconds (3000), since it is compared with a difference of System.currentTimeMillis
     * values.
     */
    private static final int TIMEOUT_ENV_CHECK = 2000 + 1000;// 环境超时时间

    private FOSActionTimerUtil mActionTimerUtil = new FOSActionTimerUtil();// 动作倒计时

    // 主线程handler，避免修改ui线程异常
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is created while the activity is constructed on the main thread, so
            // messages run there; the prepare worker posts MSG_PREPARE_ERROR with the error
            // description as obj.
            switch (msg.what) {
                case MSG_PREPARE_OK:
                    act_action_tv_tips.setText(String.format(Locale.getDefault(), "网络返回：%s", msg.obj));
                    break;

                case MSG_PREPARE_ERROR:
                    act_action_tv_tips.setText(String.format(Locale.getDefault(), "网络返回：%s", msg.obj));
                    break;
            }
        }
    };
    private final int FOS_PERMISSION_CODE = 400;

    private ImageView mFaceOutline;

    // 每秒递减剩余动作时间，时间用完时结束检测
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace with actionTime 10: the run at second 0 leaves 9, the run at second 9 leaves
            // 0, and the run at second 10 shuts the timer down and finishes the checker.
            if (actionTime <= 0) {
                mActionTimerUtil.shutdown();
                // Skips finishing a checker that a passed action or a cancel has already ended.
                if (!mFOSActionChecker.isFinished()) {
                    mFOSActionChecker.finishWorking();
                }
            } else {
                actionTime--;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.act_alive_action);

        // Set by FOSMainAct under the same key and passed to the checker through getActionParams; null
        // if the activity is started without it.
        mFOSActionType = (FOSActionType) getIntent().getSerializableExtra("action_type");
        // Keeps the current value of 10 when the intent has no action_timeout extra.
        TIMEOUT_ACTION = getIntent().getIntExtra("action_timeout", TIMEOUT_ACTION);

        act_action_tv_tips = findViewById(R.id.act_action_tv_tips);
        ImageView act_action_btn_cancel = findViewById(R.id.act_action_btn_cancel);

        cameraPreview = findViewById(R.id.cameraPreview);

        mFaceOutline = findViewById(R.id.face_outline);

        cameraPreview.showFaceObjects(true);
        cameraPreview.setKeepScreenOn(true);
        // 取消检测
        act_action_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This cancel leaves isENVCheckFailed false, so a CANCELED error reported to
                // onFinish becomes RESULT_CANCELED.
                if (!mFOSActionChecker.isFinished()) {
                    mFOSActionChecker.cancel();
                }
            }
        });

        initActionChecker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending UI messages are dropped and an unfinished check is cancelled; the activity then
        // finishes, so a paused check is never resumed.
        mHandler.removeCallbacksAndMessages(null);
        if (mFOSActionChecker != null && !mFOSActionChecker.isFinished()) {
            mFOSActionChecker.cancel();
        }
        finish();
    }

    private void initActionChecker() {
        // Every new check starts with the full TIMEOUT_ACTION: the action_timeout sent, else 10.
        actionTime = TIMEOUT_ACTION;
        mFaceOutline.setImageResource(R.drawable.face_white);
        act_action_tv_tips.setText("正在初始化，请稍候");
        mFOSActionChecker = new FOSActionChecker(this, cameraPreview, getActionParams());
        mFOSActionChecker.setActionListener(mFOSActionListener);
        // 在工作线程中执行FOSActionChecker.prepare
        new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare blocks on this worker thread. An FOSActionError goes to the main thread
                // through mHandler for display, and any other result starts the checker on this
                // same thread.
                Object prepareResult = mFOSActionChecker.prepare();
                if (prepareResult instanceof FOSActionError) {
                    FOSActionError fosActionError = (FOSActionError) prepareResult;
                    Message.obtain(mHandler, MSG_PREPARE_ERROR, fosActionError.getErrorDescription()).sendToTarget();
                } else {
                    mFOSActionChecker.startWorking();
                }
            }
        }).start();
    }

    private Map<String, Object> getActionParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("LicenseSecret", SECRET_KEY);
        map.put(FOSActionKeys.ACTION_TYPE, mFOSActionType);

        return map;
    }

    private static final int MSG_PREPARE_OK = 1;
    private static final int MSG_PREPARE_ERROR = 2;

    // 检测过程的回调监听器
    private FOSActionListener mFOSActionListener = new FOSActionListener() {

        /**
         * 检测准备就绪，开始打开摄像头
         */
        @Override
        public void onReady() {
            act_action_tv_tips.setText(getString(R.string.tips_camera));
            // Starts the clock for the environment stage that onStatusChanged times against
            // TIMEOUT_ENV_CHECK.
            env_check_begin = System.currentTimeMillis();
        }

        /**
         * @param value
         *          boolean ： action_begin 是否是某个动作阶段，为否时，说明是检测环境阶段
         *          boolean ： action_result 某个阶段是否检测通过
         *          String  ： action_name 某个动作名称
         *          boolean: area_large / area_small / bright / dark 环境检测的参数，用于提示
         *
         */
        @Override
        public void onStatusChanged(Map<String, Object> value) {
            // The map must hold ACTION_RESULT and ACTION_BEGIN; unboxing a missing value throws
            // NullPointerException.
            boolean result = (boolean) value.get(FOSActionKeys.ACTION_RESULT);// 动作状态

            String tip;
            if ((boolean) value.get(FOSActionKeys.ACTION_BEGIN)) {
                // The tip defaults to the current action name and is replaced by the pass text
                // only when result is true.
                tip = actionName = (String) value.get(FOSActionKeys.ACTION_CUR_NAME);
                lastActionName = actionName;
                // 动作阶段开始时启动倒计时
                if (!isBeginCountTime) {
                    isBeginCountTime = true;
                    lastStartActionTime = System.currentTimeMillis();
                    // With a delay of 0 and a period of 1 second, the first tick runs at once and
                    // already decrements actionTime.
                    mActionTimerUtil.scheduleAtFixedRate(runnable, 0L, 1);
                }
                if (result) {
                    tip = getString(R.string.check_pass);

                    // A passed action ends the check, and pending handler messages are cleared so
                    // a late one cannot overwrite the pass tip.
                    mFOSActionChecker.finishWorking();

                    mHandler.removeCallbacksAndMessages(null);// 清除UI线程
                }
            } else {
                Boolean area_large = (Boolean) value.get(FOSActionKeys.AREA_LARGE);// 面部区域太大
                Boolean area_small = (Boolean) value.get(FOSActionKeys.AREA_SMALL);// 面部区域太小
                Boolean bright = (Boolean) value.get(FOSActionKeys.BRIGHT);
                Boolean dark = (Boolean) value.get(FOSActionKeys.DARK);
                // Checked in priority order, so area_small and dark both true shows tips_near. All
                // four flags must be present, because a null Boolean throws on unboxing.
                if (area_large) {
                    tip = getString(R.string.tips_faraway);
                } else if (area_small) {
                    tip = getString(R.string.tips_near);
                } else if (bright) {
                    tip = getString(R.string.tips_bright);
                } else if (dark) {
                    tip = getString(R.string.tips_dark);
                } else {
                    tip = getString(R.string.tips_no_face);
                }
                // The environment stage ran past its timeout: the check is cancelled, and onFinish
                // reports it as the environment timeout.
                if (!mFOSActionChecker.isFinished() && System.currentTimeMillis() - env_check_begin > TIMEOUT_ENV_CHECK) {
                    // With env_check_begin at 0, an update at 3200 ms exceeds 3000 and cancels the
                    // check. The timeout is only checked when an update arrives.
                    isENVCheckFailed = true;
                    mFOSActionChecker.cancel();
                }
            }
            act_action_tv_tips.setText(tip);
        }

        /**
         * @param images SDK采集的面部小图
         */
        @Override
        public void onCollectedImages(List<byte[]> images) {
            // Held for the success result in onFinish; it stays null if this callback never runs.
            mImages = images;
        }

        /**
         * @param value 包含检测结果，出错时含有error
         */
        @Override
        public void onFinish(Map<String, Object> value) {
            mHandler.removeCallbacksAndMessages(null);// 清除UI线程

            FOSActionError error = (FOSActionError) value.get(FOSActionKeys.ERROR);
            Intent intent = new Intent();
            FOSCheckResult result;
            // RESULT_OK covers success and every failure except a non-timeout cancel; FOSMainAct
            // tells them apart by the result's code.
            int code = RESULT_OK;

            String tip;
            if (error != null) {
                // 环境超时
                if (error.getErrorCode() == FOSActionError.CANCELED && isENVCheckFailed) {
                    tip = "检测失败:长时间未检测到人像信息,请重试";
                } else {
                    tip = "检测失败:" + error.getErrorDescription();
                }

                result = new FOSCheckResult(error.getErrorCode(), tip);

                // A cancel from the button or onPause returns RESULT_CANCELED, so FOSMainAct shows
                // its cancel tip and does not read the result.
                if (error.getErrorCode() == FOSActionError.CANCELED && !isENVCheckFailed) {
                    // 中途退出环境检测
                    code = RESULT_CANCELED;
                }

            } else {
                tip = "检测成功:检测通过";
                // Code 0 marks success; FOSMainAct reads the first image of this list.
                result = new FOSCheckResult(0, "检测成功:检测通过", mImages);
            }

            act_action_tv_tips.setText(tip);
            //回传检测结果-开始
            intent.putExtra("action_result", result);
            // The result is set before finish so the calling activity receives it in
            // onActivityResult.
            setResult(code, intent);
            finish();
            //回传检测结果-结束
        }

        @Override
        public void onEnd() {
        }
    };

}
