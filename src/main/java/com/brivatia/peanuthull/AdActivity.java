/*
 * Runs the launch splash: it registers the device's push client id with a server on a background
 * thread, requests a splash ad sized to the screen width, and either shows the ad image with a
 * skip countdown or falls through to LoginActivity. A main-thread Handler drives the flow.
 * MSG_TIME carries countdown values posted by a Timer thread, and MSG_TIME_OUT is a 4-second
 * fallback that is posted before the ad request and removed once the image is shown or clicked.
 * Every exit goes through skipMain, which stops the timer and the fallback before finishing. The
 * static isRedirected flag holds the exit while an ad link is open, and onResume releases it.
 */
package com.brivatia.peanuthull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.getui.gs.sdk.GsManager;
import com.igexin.sdk.PushManager;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.nohttp.OnHttpResultListener;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.umeng.analytics.MobclickAgent;
import com.yolanda.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen shown at launch: it asks for an ad, shows it with a skip countdown, and ends by
 * opening LoginActivity unless it was closed first. The static flags are shared by every
 * instance and are reset in initView.
 */
public class AdActivity extends BaseActivity {
    ImageView iv_ad;
    TextView btn_skip;
    /**
     * Set by skipMain once the splash has left. The ad response handler and jumpMain check it so
     * that a late result does not act a second time.
     */
    static boolean isSkip;
    /**
     * True while an ad link opened by a click is showing. skipMain does nothing while it is set,
     * so neither the countdown nor the fallback can leave the splash behind the link; onResume
     * clears it and then leaves.
     */
    static boolean isRedirected;
    /**
     * Written by the push registration thread, not the main thread.
     */
    private String clientid;
    Handler handler;
    private Timer timer;
    private TimerTask task;
    /**
     * Countdown value, decremented only on the Timer thread. Starting from 4, the messages carry
     * 3, 2 and 1, and skipMain runs at 1.
     */
    private int second = 4;

    /**
     * Handler codes: MSG_TIME carries the countdown value in arg1, and MSG_TIME_OUT is the delayed
     * fallback that leaves the splash.
     */
    private static final int MSG_TIME = 1;
    private static final int MSG_TIME_OUT = 2;

    private static final String TAG = "AdActivity";
    /**
     * JSON keys in the ad response. loadAd also tests them as substrings of the raw response text
     * before reading them.
     */
    private static final String PIC = "pic";
    private static final String URL_PARAMS = "url";
    private static final String TARGET = "target";
    private static final String EXPIRE_DATA = "expiredate";

    private static final String CODE = "code";

    private static final String DATA = "data";
    public static final String OPEN_BLANK = "_blank";// 在新窗口打开
    public static final String OPEN_OWNER = "_self";// 在当前窗口打开

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断是不是从其他程序第一次启动本程序的启动页
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // 显示启动页
        setContentView(R.layout.activity_ad);

        // 检查本地H5资源包
        checkH5();

        //注册推送
        registerPush();

        // 初始化界面
        initView();

        // 设置点击事件
        setListener();

        // 加载广告
        loadAd();
    }

    /**
     * 检查本地H5资源包
     */
    private void checkH5() {
        WebPackageUtils.checkWebPackage(getApplication());
    }

    /**
     * 将设备deviceToken上传推送服务器
     */
    private void registerPush() {
        // Without a network, registration is skipped for this launch.
        if (NetWorkUtil.hasActiveNet(this)) {
            new Thread() {
                public void run() {
                    // Polls the push client id every 100 ms until it is non-empty, then sends one
                    // POST with the id, device model and OS release and returns. The response and
                    // any failure are ignored.
                    while (true) {
                        clientid = PushManager.getInstance().getClientid(AdActivity.this);
                        if (!TextUtils.isEmpty(clientid)) {
                            try {
                                Log.i("Peanuthull", "deviceToken obtained");
                                String model = Build.MODEL; // 手机型号
                                String os = Build.VERSION.RELEASE; // 系统版本
                                RequestBean<String> bean = new RequestBean<>();
                                Map<String, String> param = new HashMap<>();
                                param.put("device-token", clientid);
                                param.put("device", model);
                                param.put("os", os);
                                bean.setUrl("https://hsk-api-v2.example/push.service.example/apns/register").setParams(param).setRequestMethod(RequestMethod.POST).setMessageWhat(MSG_TIME_OUT);
                                NoHttpRequestUtils.NoHttpRequest(bean, new OnHttpResultListener() {
                                    @Override
                                    public void onSucceedResult(String result) {
                                    }

                                    @Override
                                    public void onFailResult(ApiException throwable) {
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            super.run();
                            return;
                        }
                        // clientid尚未获取到，稍后重试
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 加载界面，初始化布局参数
     */
    @SuppressLint("HandlerLeak")
    private void initView() {
        iv_ad = findViewById(R.id.iv_ad);
        isSkip = false;
        isRedirected = false;
        btn_skip = findViewById(R.id.btn_skip);

        // Created on the main thread without a Looper argument, so messages from the Timer thread
        // and the fallback are handled on the main thread, where views can be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIME:
                        btn_skip.setText("跳过" + msg.arg1);
                        // Trace: the timer fires at 0, 1000 and 2000 ms with 3, 2 and 1, so the
                        // label counts down and the splash leaves about two seconds after the
                        // image appears. Values of 0 or below only hide the button.
                        if (1 == msg.arg1) {
                            skipMain();
                            break;
                        } else if (msg.arg1 <= 0) {
                            btn_skip.setVisibility(View.INVISIBLE);
                            break;
                        }
                        break;
                    case MSG_TIME_OUT:
                        skipMain();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        timer = new Timer();
        // Runs on the Timer's own thread and only posts the new value; the UI change happens in
        // the Handler.
        task = new TimerTask() {
            @Override
            public void run() {
                second--;
                Message msg = Message.obtain(handler);
                msg.what = MSG_TIME;
                msg.arg1 = second;
                msg.sendToTarget();
            }
        };
    }

    /**
     * Single exit to LoginActivity. Cancelling and nulling the timer stops further ticks and makes
     * a later countdown call a no-op. Removing MSG_TIME_OUT stops the fallback from firing after
     * leaving, and setting isSkip makes a pending ad response and jumpMain ignore later results.
     */
    final void skipMain() {
        if (!isRedirected) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (handler != null) {
                handler.removeMessages(MSG_TIME_OUT);
            }
            isSkip = true;
            Intent intent = new Intent();
            intent.setClass(AdActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 从广告链接返回时直接跳转登录页
        if (isRedirected) {
            isRedirected = false;
            skipMain();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed before skipMain ran stops its countdown and drops the 4-second fallback.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the ticks at once and then every 1000 ms. A TimerTask can be scheduled only once, so
     * a second call with the same timer would throw IllegalStateException. After skipMain the
     * timer is null and the call does nothing.
     */
    final void countdown() {
        if (timer != null) {
            timer.schedule(task, 0, 1000);
        }
    }

    private void setListener() {
        // Skipping leaves immediately and records the skip event with both analytics clients.
        btn_skip.setOnClickListener(v -> {
            skipMain();
            MobclickAgent.onEvent(AdActivity.this, "_ad_skip");
            GsManager.getInstance().onEvent("_ad_skip");
        });
    }

    private void loadAd() {
        if (NetWorkUtil.hasActiveNet(this)) {
            // Fallback: if no image is shown or clicked within 4000 ms, the Handler runs skipMain.
            // It is posted before the request so that a slow or silent server still leads on to
            // the login screen.
            handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 4000);
            RequestBean<String> bean = new RequestBean<>();
            Map<String, String> param = new HashMap<>();
            // makeSize maps the screen width to the ad size the server is asked for.
            param.put("size", makeSize());
            bean.setParams(param).setRequestMethod(RequestMethod.POST).setMessageWhat(MSG_TIME).setUrl("https://hsk-api-v2.example/ad.service.example/client/adver");
            NoHttpRequestUtils.NoHttpRequest(bean, new OnHttpResultListener() {
                @Override
                public void onSucceedResult(String result) {
                    // Ignore a response that arrives after the activity has already moved on or
                    // was closed (back pressed).
                    if (!isSkip && !isFinishing()) {
                        try {
                            Log.i(TAG, "response : " + result);
                            JSONObject data = null;
                            JSONObject resultObj = new JSONObject(result);
                            int code = resultObj.getInt(CODE);
                            boolean isExpire = false;
                            // The expiry check runs only when the raw text contains "expiredate"
                            // anywhere. If that word appears but data or the key is missing,
                            // getJSONObject or getString throws, and the catch below falls through
                            // to jumpMain.
                            if (result.contains(EXPIRE_DATA)) {
                                data = resultObj.getJSONObject(DATA);
                                String expireDate = data.getString(EXPIRE_DATA);
                                isExpire = UIUtils.exceedExpireDate(expireDate);
                            }
                            // The ad is shown only with code 0, an unexpired date and a non-empty
                            // data.pic; any other response goes to jumpMain. A missing data object
                            // throws JSONException and is handled the same way.
                            if (code == 0 && !isExpire && result.contains(PIC) && !TextUtils.isEmpty(resultObj.getJSONObject("data").getString("pic"))) {
                                String picUrl = resultObj.getJSONObject("data").getString(PIC);
                                Log.i(TAG, "picUrl : " + picUrl);
                                if (!TextUtils.isEmpty(picUrl)) {
                                    Glide.with(AdActivity.this).load(picUrl).into(new DrawableImageViewTarget(iv_ad) {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            super.onResourceReady(resource, transition);
                                            // The image is up, so the fallback is removed and the
                                            // visible countdown decides when to leave.
                                            handler.removeMessages(MSG_TIME_OUT);
                                            iv_ad.setImageDrawable(resource);
                                            // 图片加载完成后显示跳过按钮并开始倒计时
                                            btn_skip.setVisibility(View.VISIBLE);
                                            countdown();
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // A failed image load leaves through jumpMain. The
                                            // fallback is still queued, but skipMain removes it.
                                            jumpMain();
                                        }
                                    });
                                } else {
                                    jumpMain();
                                }
                                // 设置广告点击跳转
                                iv_ad.setOnClickListener(v -> {
                                    try {
                                        SensorDataAnalytics.sendSensorEvent("广告", "广告_闪屏");
                                        String url = "";
                                        String target = "";
                                        // url and target stay empty unless the raw response
                                        // contains those words. If the word appears but the key is
                                        // absent, getString throws and the click does nothing.
                                        if (result.contains(URL_PARAMS)) {
                                            url = resultObj.getJSONObject(DATA).getString(URL_PARAMS);
                                        }

                                        if (result.contains(TARGET)) {
                                            target = resultObj.getJSONObject(DATA).getString(TARGET);
                                        }

                                        // Removing the fallback keeps the splash from leaving
                                        // while the link opens. The countdown keeps ticking, but
                                        // once isRedirected is true, skipMain ignores it.
                                        if (handler != null) {
                                            handler.removeMessages(MSG_TIME_OUT);
                                        }
                                        // Only "_self" goes straight to login. An empty, "_blank"
                                        // or any other target opens the url, and the result of
                                        // UIUtils.redirect is kept so that onResume can leave when
                                        // the activity comes back.
                                        if (TextUtils.isEmpty(target)) {
                                            isRedirected = UIUtils.redirect(url, AdActivity.this);
                                        } else {
                                            if (TextUtils.equals(OPEN_BLANK, target)) {
                                                isRedirected = UIUtils.redirect(url, AdActivity.this);
                                            } else if (TextUtils.equals(OPEN_OWNER, target)) {
                                                skipMain();
                                            } else {
                                                isRedirected = UIUtils.redirect(url, AdActivity.this);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            } else {
                                jumpMain();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jumpMain();
                        }
                    }
                }

                @Override
                public void onFailResult(ApiException throwable) {
                    // A failed ad request leaves at once through jumpMain rather than waiting for
                    // the fallback.
                    jumpMain();
                }
            });
        } else {
            // Without a network, no request or fallback is posted, so the splash leaves straight
            // away after the toast.
            showToast(R.string.network_unconnected);
            skipMain();
        }
    }

    final void jumpMain() {
        // Used by the failure paths so that a request or image that fails after leaving, or after
        // the splash was closed, does not open LoginActivity.
        if (!isSkip && !isFinishing()) {
            skipMain();
        }
    }


    /**
     * Only exact widths of 640, 720, 1080 and 1440 have their own entries. Any other width, for
     * example 1200, gets "1280x1920", the same as 1080.
     */
    private String makeSize() {
        int screenWidth = UIUtils.getScreenWidth(this);
        if (screenWidth == 640) {
            return "640x960";
        } else if (screenWidth == 720) {
            return "720x1280";
        } else if (screenWidth == 1080) {
            return "1280x1920";
        } else if (screenWidth == 1440) {
            return "2560x1600";
        } else {
            return "1280x1920";
        }
    }
}
