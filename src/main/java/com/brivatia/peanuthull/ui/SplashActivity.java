/*
 * Launch screen that, once the REQUEST_POLICY_PERMISSION preference is true, shows the splash
 * image cached by the previous launch and then moves on to the guide or login screen. onCreate
 * first passes any deep-link URI to the link SDK. It finishes early when the activity is
 * relaunched on top of an existing task; otherwise loadPrepare sets up the timeout handler, skin,
 * countdown and ad. Every exit (timeout message, countdown end, skip tap, return from an ad link)
 * ends in skipMain, which cancels both timers before starting the next activity. The static
 * isRedirect flag blocks skipMain while an ad link is open.
 */
package com.brivatia.peanuthull.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.AdverInfo;
import com.brivatia.peanuthull.utils.AdverInfoParse;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.LogUtils;
import com.brivatia.peanuthull.utils.NetWorkUtil;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.Subscribe;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.upush.MessageHandler;
import com.brivatia.upush.UPushMessage;
import com.umeng.message.entity.UMessage;
import com.umeng.umlink.MobclickLink;
import com.umeng.umlink.UMLinkListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private Handler handler;
    private ImageView iv_ad;
    private TextView btn_skip;
    private AdverInfo adverInfo;
    private CountDownTimer countDownTimer;
    private static final int MSG_TIME_OUT = 2;
    /**
     * Static, so it outlives this instance. It is set from UIUtils.redirect when the ad is tapped
     * and cleared in onResume; while it is true, skipMain does nothing.
     */
    private static boolean isRedirect = false;
    /**
     * Built with onMessage as its callback; it gets the launch intent in onCreate and later
     * intents in onNewIntent.
     */
    private final MessageHandler messageHandler = new MessageHandler(this::onMessage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Link handling runs before removeTask, so a URI carried by a duplicate launch is still
        // passed on even if this instance finishes straight away.
        handleUmLink(getIntent());
        removeTask();
        // removeTask may already have called finish(); an instance that is going away skips layout
        // and ad work.
        if (isFinishing()) {
            return;
        }
        messageHandler.onCreate(this, getIntent());
        setContentView(R.layout.activity_ad);
        initView();
    }

    private void initView() {
        iv_ad = findViewById(R.id.iv_ad);
        btn_skip = findViewById(R.id.btn_skip);
        // 检查 Web 安装包完整性,文件丢失则从 asset 目录复制
        WebPackageUtils.checkWebPackage(getApplication());
        btn_skip.setOnClickListener(view -> skipMain());
        // A tap only redirects when a cached ad with a URL exists. The returned flag keeps the
        // timers from navigating until the user comes back (see onResume).
        iv_ad.setOnClickListener(view -> {
            if (adverInfo != null && !TextUtils.isEmpty(adverInfo.getUrl())) {
                SensorDataAnalytics.sendSensorEvent("广告", "广告_闪屏");
                isRedirect = UIUtils.redirect(adverInfo.getUrl(), this);
            }
        });
        loadPrepare();
    }

    /**
     * 初始化倒计时
     */
    private void initTimeTask() {
        // Three-second countdown with one tick per second. It is only started once the ad image is
        // ready, so with no image the countdown never runs.
        countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up so the label never shows 0: 2400 ms left gives 2 + 1 = 3, and 400 ms
                // left gives 0 + 1 = 1.
                int seconds = (int) (millisUntilFinished / 1000) + 1;
                btn_skip.setText(getString(R.string.skip, String.valueOf(seconds)));
            }

            @Override
            public void onFinish() {
                skipMain();
                btn_skip.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * 启动倒计时
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * 取消倒计时
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void loadPrepare() {
        initHandler();
        setSkin(UIUtils.getAppThemeModel(this) == 0 ? "default" : "dark");
        setStatusBar();
        // The timer must exist before loadAd, because the image-ready callback calls
        // startCountDown.
        initTimeTask();
        loadAd();
    }

    private void initHandler() {
        // Returning false lets the message fall through to the Handler's own handleMessage, which
        // does nothing extra here.
        handler = new Handler(message -> {
            switch (message.what) {
                case MSG_TIME_OUT:
                    skipMain();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /**
     * 加载广告信息
     */
    private void loadAd() {
        // Without the REQUEST_POLICY_PERMISSION flag, no ad is shown or fetched and the screen
        // moves on at once.
        if (SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, this)) {
            adverInfo = AdverInfoParse.getAdverInfo(this);
            // The cached ad is only shown when the device is online and the ad has an image URL
            // and has not expired. Every other case schedules a 500 ms timeout that leads to
            // skipMain.
            if (NetWorkUtil.hasActiveNet(this) && adverInfo != null && !TextUtils.isEmpty(adverInfo.getImageUrl())) {
                if (!UIUtils.exceedExpireDate(adverInfo.getExpressData())) {
                    // 存过广告信息并且未过期，则显示广告图片
                    handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 2000);
                    // The 2000 ms timeout bounds how long the image may take to load.
                    // onResourceReady cancels it and hands over to the three-second countdown; a
                    // failed load leaves the timeout to fire.
                    Glide.with(this).load(adverInfo.getImageUrl()).centerCrop()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                    // Returning false keeps Glide's own failure handling; the
                                    // pending timeout still leads to skipMain.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                    handler.removeMessages(MSG_TIME_OUT);
                                    iv_ad.setImageDrawable(drawable);
                                    btn_skip.setVisibility(View.VISIBLE);
                                    startCountDown();
                                    // Returning false lets Glide also deliver the drawable to
                                    // iv_ad as usual.
                                    return false;
                                }
                            }).into(iv_ad);
                } else {
                    // 过期则等待0.5秒关闭页面
                    handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 500);
                }
            } else {
                // 广告信息为空或者不显示，则等待0.5秒关闭页面
                handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 500);
            }
            // A fresh ad is requested on every launch and saved for the next launch; this screen
            // keeps using the cached copy.
            doRequestAdver();
        } else {
            skipMain();
        }
    }

    @SuppressLint("CheckResult")
    private void doRequestAdver() {
        if (NetWorkUtil.hasActiveNet(this)) {
            // The response is parsed into an AdverInfo and written to preferences, and errors are
            // only logged. parseAdverInfo never returns null, so a response without data still
            // replaces the cached ad.
            HttpRequestUtils.requestAdver(UIUtils.makeSize(this))
                    .map(AdverInfoParse::parseAdverInfo).compose(Subscribe.switchSchedulers())
                    .subscribe(adverInfo -> AdverInfoParse.saveAdverInfo(getApplication(), adverInfo),
                            throwable -> LogUtils.i(TAG, "loadAd>>>" + throwable.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from an ad link, the flag is cleared first, because skipMain does nothing
        // while it is set.
        if (isRedirect) {
            isRedirect = false;
            skipMain();
        }
    }

    /**
     * 首次启动进入引导页,否则直接进入 LoginActivity 页面
     */
    private void skipMain() {
        // Guard shared by every exit path. It also stops the timeout and the countdown from
        // navigating while an ad link is open.
        if (!isRedirect) {
            stopCountDown();
            if (handler != null) {
                handler.removeMessages(MSG_TIME_OUT);
            }
            Class<?> clazz;
            // The first-start flag defaults to true and is cleared just before leaving, so only
            // the first launch that reaches this point opens the guide.
            if (SPUtils.getBoolean("app_first_start", true, this)) {
                clazz = AppGuideActivity.class;
            } else {
                clazz = LoginActivity.class;
            }
            Intent intent = new Intent(SplashActivity.this, clazz);
            SPUtils.putBoolean("app_first_start", false, this);
            startActivity(intent);
            finish();
        }
    }

    private final UMLinkListener umLinkListener = new UMLinkListener() {
        @Override
        public void onLink(String path, HashMap<String, String> params) {
            LogUtils.i(TAG, "UMLinkListener onLink params" + params + "path>>>" + path);
            // Links with an empty path are only logged.
            if (!TextUtils.isEmpty(path) && app != null) {
                app.handleLinkMessage(path, params);
            }
        }

        @Override
        public void onInstall(HashMap<String, String> params, Uri uri) {
            // When both params and URI are empty, nothing is done. A non-empty URI is fed back
            // through handleUMLinkURI with this same listener, so its result returns here; params
            // alone, without a URI, are ignored.
            if ((params == null || params.isEmpty()) && (uri == null || uri.toString().isEmpty())) {
                LogUtils.i(TAG, "UMLinkListener INSTALL params EMPTY");
            } else if (uri != null && !uri.toString().isEmpty()) {
                MobclickLink.handleUMLinkURI(getApplicationContext(), uri, umLinkListener);
            }
        }

        @Override
        public void onError(String error) {
            LogUtils.i(TAG, "UMLinkListener error" + error);
        }
    };

    private void handleUmLink(Intent intent) {
        if (intent != null) {
            // Only intents that carry a data URI are passed to the link SDK.
            Uri uri = intent.getData();
            if (uri != null) {
                MobclickLink.handleUMLinkURI(this, uri, umLinkListener);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current for any later reads on this instance.
        setIntent(intent);
        messageHandler.onNewIntent(intent);
        handleUmLink(intent);
    }

    private void onMessage(Intent intent) {
        if (intent != null) {
            UPushMessage.handleMessageTrack(intent, this);
            // 获取 umd 可用的跳转数据
            String body = intent.getStringExtra("body");
            try {
                // The push body must be JSON; malformed JSON is logged and no page is opened.
                UMessage uMessage = new UMessage(new JSONObject(body));
                app.handleJumpPage(uMessage);
            } catch (JSONException e) {
                LogUtils.i(TAG, "e>>>>" + e.getMessage());
            }
        }
    }

    /**
     * 移除多余的栈,防止在 home 页面操作不当打开多次 SplashActivity
     */
    private void removeTask() {
        // Only a launcher MAIN intent on an instance that is not the task root finishes here.
        // Deep-link or notification intents keep this instance.
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending countdown and timeout so neither can call skipMain after
        // destruction.
        stopCountDown();
        if (handler != null) {
            handler.removeMessages(MSG_TIME_OUT);
        }
    }
}
