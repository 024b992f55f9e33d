/*
 * Static helpers that set up the Umeng SDK and its push service. initUmengConfig either
 * pre-initialises or fully initialises the SDK. initUmengService registers the device and routes
 * registration results and custom notification clicks to the caller's UPushCallBack. The register
 * methods add device push channels, each only in the main process. handleMessageTrack reports a
 * click on a channel message carried in an intent. No state is kept between calls.
 */
package com.brivatia.upush;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public class UPushMessage {
    private static final String TAG = UPushMessage.class.getSimpleName();

    /**
     * 初始化友盟: fullInit 为 true 时正式初始化，否则只做预初始化
     */
    public static void initUmengConfig(Application application, boolean fullInit, String appkey, String umengSecret) {
        // A full init reads the channel from the app's XML configuration, declares a phone device
        // and passes the push secret, then turns on automatic page collection.
        if (fullInit) {
            UMConfigure.init(application, appkey, UMUtils.getChannelByXML(application),
                    UMConfigure.DEVICE_TYPE_PHONE, umengSecret);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        } else {
            // 预初始化
            UMConfigure.preInit(application, appkey, "");
        }
    }

    public static void initUmengService(Context context, final UPushCallBack upPushCallBack) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // SDK logging is switched off on every call, before registration starts.
        UMConfigure.setLogEnabled(false);
        // Notification resources are looked up in the app's own package.
        mPushAgent.setResourcePackageName(context.getPackageName());
        // Results arrive through this callback, and each is logged first. A result is forwarded
        // only if a callback was given, so a null callback simply drops it.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {//注册成功回调
                Log.i(TAG, "initUmengService deviceToken>>>" + deviceToken);
                if (upPushCallBack != null) upPushCallBack.onSuccess(deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.i(TAG, "onFailure>>>" + errCode + "s1>>>" + errDesc);
                if (upPushCallBack != null) upPushCallBack.onFailure(errCode, errDesc);
            }
        });
        //设置通知点击事件
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            // The three overrides below only call the defaults, so launch, URL and activity clicks
            // keep the SDK's standard behaviour.
            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                super.openUrl(context, msg);
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // Custom actions go to the caller together with this handler as the third
                // argument. With a null callback the click does nothing.
                if (upPushCallBack != null) upPushCallBack.dealWithCustomAction(context, msg, this);
            }
        });
    }

    /**
     * 注册小米,oppo,华为,vivo推送通道
     */
    public static void registerDeviceChannel(Application applicationContext,
                                             String miAppId, String miAppkey,
                                             String oppoAppKey, String oppoAppSecret) {
        // Outside the main process no channel is registered. Inside it, the four registrars run in
        // this order, each with its own credentials where it takes any.
        if (UMUtils.isMainProgress(applicationContext)) {//maybe in child progress
            //小米通道
            MiPushRegistar.register(applicationContext, miAppId, miAppkey);
            //oppo通道
            OppoRegister.register(applicationContext, oppoAppKey, oppoAppSecret);
            //华为通道
            HuaWeiRegister.register(applicationContext);
            //Vivo通道
            VivoRegister.register(applicationContext);
        }
    }

    /**
     * 注册小米推送通道
     */
    public static void registerMiPushChannel(Context applicationContext, String miAppId, String miAppkey) {
        // Same main-process guard as registerDeviceChannel, but only this one channel is
        // registered.
        if (UMUtils.isMainProgress(applicationContext)) {//maybe in child progress
            MiPushRegistar.register(applicationContext, miAppId, miAppkey);//小米通道
        }
    }

    /**
     * 华为通道
     */
    public static void registerHuaWeiDeviceChannel(Application applicationContext) {
        if (UMUtils.isMainProgress(applicationContext)) {//maybe in child progress
            HuaWeiRegister.register(applicationContext);
        }
    }

    /**
     * VIVO
     */
    public static void registerVivoRegisterChannle(Context applicationContext) {
        if (UMUtils.isMainProgress(applicationContext)) {//maybe in child progress
            VivoRegister.register(applicationContext);//vivo通道
        }
    }

    /**
     * OPPO注册推送通道
     */
    public static void registerOPPODeviceChannel(Context applicationContext, String appKey, String appSecurity) {
        if (UMUtils.isMainProgress(applicationContext)) {//maybe in child progress
            OppoRegister.register(applicationContext, appKey, appSecurity);
        }
    }

    /**
     * 解析 intent 中的 JSON 消息体，统计小米通道消息的点击
     */
    public static void handleMessageTrack(Intent intent, Context mContext) {
        try {
            // The message body is expected as a JSON string in the "body" extra.
            String msgSource = intent.getStringExtra("body");
            try {
                // A null or empty body skips tracking without logging anything.
                if (!TextUtils.isEmpty(msgSource)) {
                    UMessage msg = new UMessage(new JSONObject(msgSource));
                    // The message and task ids are set from separate extras after parsing,
                    // replacing any value the body supplied.
                    msg.message_id = intent.getStringExtra("id");
                    msg.task_id = intent.getStringExtra("task_id");
                    UTrack.getInstance(mContext).trackMiPushMsgClick(msg);//点击统计
                }
            } catch (JSONException e) {
                // Malformed JSON is printed and logged, and the click is not tracked.
                e.printStackTrace();
                Log.i(TAG, "handleMessage>>>" + e.getMessage());
            }
        } catch (Throwable throwable) {
            Log.i(TAG, "handleMessage>>>" + throwable.getMessage());
        }
    }

}
