/*
 * Receives push messages through the com.igexin SDK's GTIntentService callbacks and turns each
 * transparent message into a system notification. onReceiveMessageData parses the JSON payload on
 * a worker thread, then posts to the main looper, where toBuildNotification creates the channel if
 * needed and shows the notification. Tapping it fires the PendingIntent from getDefaultIntent, a
 * broadcast to StaticReceiver that carries url, target and page under the key constants defined
 * here. The other callbacks only log or do nothing.
 */
package com.brivatia.peanuthull.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.receiver.StaticReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends GTIntentService {
    private static final String TAG = PushIntentService.class.getSimpleName();
    private Handler mHandler;
    /**
     * Used as intent extra keys both by getDefaultIntent when writing and by StaticReceiver when
     * reading, through these same constants.
     */
    public static final String TARGET = "target";
    public static final String PAGE = "page";
    /**
     * Channel id used both when creating the channel and in the builder; on Android O and later
     * the two must match or the notification is not shown.
     */
    public static final String SECONDARY_CHANNEL = "second";
    /**
     * The JSON keys parsed in onReceiveMessageData are written as literals, so they stay "url",
     * "target" and "page" even if these constants change.
     */
    public static final String PUSH_URL = "url";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientId);
    }

    @Override
    public void onReceiveMessageData(final Context context, GTTransmitMessage message) {
        final byte[] payload = message.getPayload();
        // A new Handler on the main looper is made for each message, and the worker thread uses it
        // to hand the parsed values back so the notification is built on the main thread.
        mHandler = new Handler(PushIntentService.this.getMainLooper());
        new Thread(new Runnable() {
            // 每条消息各自的值:前一条消息的值不会留给下一条,并发的两条也不会互相覆盖
            private String title = "";
            private String body = "";
            private String url = "";//跳转的url
            private String target = "";//_self 自己打开 ; _blank 打开新窗口 ;
            private String page = "";//跳转的界面

            @Override
            public void run() {
                // A null payload ends the thread without any notification.
                if (payload != null) {
                    try {
                        String data = new String(payload);
                        Log.d("GetuiSdkDemo", "receiver payload : " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("title")) {
                            title = jsonObject.getString("title");
                        }
                        // Covers both a missing key and an empty string, e.g. {"content":"hi"}
                        // gets the app name as its title; body, url, target and page instead stay
                        // "" when their keys are absent.
                        if (TextUtils.isEmpty(title)) {
                            title = context.getString(R.string.app_name);
                        }
                        if (jsonObject.has("content")) {
                            body = jsonObject.getString("content");
                        }
                        if (jsonObject.has("url")) {
                            url = jsonObject.getString("url");
                        }
                        if (jsonObject.has("target")) {
                            target = jsonObject.getString("target");
                        }
                        if (jsonObject.has("page")) {
                            page = jsonObject.getString("page");
                        }
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    toBuildNotification(context, title, body, url, target, page);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, e.g. a plain-text payload, is only printed, and no
                        // notification is shown for it.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> " + gtCmdMessage);
    }


    /**
     * Both notification callbacks are empty, so notifications shown by the SDK itself run no app
     * code when they arrive or are clicked.
     */
    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    /**
     * 构建消息通知
     *
     * @param context 上下文
     * @param title   标题
     * @param body    内容
     * @param url     跳转的url
     * @param target  _self 自己打开 ; _blank 打开新窗口
     * @param page    跳转的界面
     */
    private void toBuildNotification(Context context, String title, String body, String url, String target, String
            page) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context
                .NOTIFICATION_SERVICE);

        // Fixed id, so each new push replaces the notification already showing instead of adding a
        // second one.
        int notificationId = 1;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed by the platform, so this runs
            // on every message rather than only once.
            NotificationChannel channel = new NotificationChannel(SECONDARY_CHANNEL, context.getString(R.string
                    .noti_channel_second), NotificationManager.IMPORTANCE_HIGH);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SECONDARY_CHANNEL)
                // 设置小图标
                .setSmallIcon(R.drawable.small_icon_white)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                // 设置通知标题
                .setContentTitle(title)
                .setColor(Color.parseColor("#882274E1"))
                // 设置通知内容
                .setContentText(body)
                //设置系统默认震动，需要VIBRATE权限
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                //设置可以清除
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getDefaultIntent(context, url, target, page));
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    //点击通知栏收到的消息
    public PendingIntent getDefaultIntent(Context context, String url, String target, String page) {
        // The explicit component means the broadcast reaches only StaticReceiver and needs no
        // action filter; with request code 0 and the same component, every call returns the one
        // PendingIntent, which matches the single notification id.
        Intent intent = new Intent(context, StaticReceiver.class);
        intent.putExtra(PUSH_URL, url);
        intent.putExtra(TARGET, target);
        intent.putExtra(PAGE, page);
        // 已存在的PendingIntent用新的extras更新
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }
}
