/*
 * Receives push broadcasts whose extras carry an integer action code, and for code 10001 turns a
 * JSON byte payload into a system notification. onReceive parses on a worker thread into instance
 * fields, then posts back through a Handler bound to the receiving thread to build and show the
 * notification. Tapping it sends a broadcast to StaticReceiver carrying url, target and page under
 * the same keys read from the payload.
 */
package com.brivatia.peanuthull.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brivatia.peanuthull.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";
    private Context context;
    /**
     * These keys name both the payload JSON fields and the extras on the tap intent, so
     * StaticReceiver must read the same names.
     */
    public static final String PUSH_URL = "url";
    public static final String TARGET = "target";
    public static final String PAGE = "page";
    /**
     * Channel id used both when creating the channel on Android 8.0+ and by the builder.
     */
    public static final String SECONDARY_CHANNEL = "second";
    /**
     * A key absent from the payload leaves the field's current value in place.
     */
    private String title = "";
    private String body = "";
    private String url = "";
    private String target = "";
    private String page = "";
    private Bundle bundle;
    private Handler mHandler;

    @SuppressLint("HandlerLeak")
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Stored because toBuildNotification and getDefaultIntent run later and read it.
        this.context = context;
        // Bound to the calling thread's looper, so the posted notification work runs there rather
        // than on the worker thread.
        mHandler = new Handler();
        bundle = intent.getExtras();
        // onReceive returns at once; the parsing finishes on this thread afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bundle != null) {
                    // getInt yields 0 when "action" is absent, which reaches default and does
                    // nothing.
                    switch (bundle.getInt("action")) {
                        case 10001:
                            // 获取透传数据
                            byte[] payload = bundle.getByteArray("payload");
                            if (payload != null) {
                                try {
                                    // Decoded with the platform default charset.
                                    String data = new String(payload);
                                    Log.d("GetuiSdkDemo", "receiver payload : " + data);
                                    JSONObject obj = new JSONObject(data);
                                    if (obj.has("title")) {
                                        title = obj.getString("title");
                                    }
                                    // Missing or empty titles fall back to the app name, e.g.
                                    // {"content":"hi"} gives the app name as title and "hi" as
                                    // body.
                                    if (TextUtils.isEmpty(title)) {
                                        title = context.getString(R.string.app_name);
                                    }
                                    if (obj.has("content")) {
                                        body = obj.getString("content");
                                    }
                                    if (obj.has(PUSH_URL)) {
                                        url = obj.getString(PUSH_URL);
                                    }
                                    if (obj.has(TARGET)) {
                                        target = obj.getString(TARGET);
                                    }
                                    if (obj.has(PAGE)) {
                                        page = obj.getString(PAGE);
                                    }
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the fields when the runnable runs, not when
                                                // it was posted.
                                                toBuildNotification(title, body, url, target, page);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    // On malformed JSON nothing is posted; fields set before the
                                    // failing key keep their new values.
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }).start();
    }

    private void toBuildNotification(String title, String body, String url, String target, String page) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one whose id already exists does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel
                    (SECONDARY_CHANNEL, context.getString(R.string.noti_channel_second), NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, SECONDARY_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getDefaultIntent(url, target, page));
        if (mNotificationManager != null) {
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            mNotificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Builds the tap action as a broadcast to StaticReceiver rather than opening an activity
     * directly.
     */
    public PendingIntent getDefaultIntent(String url, String target, String page) {
        Intent intent = new Intent(context, StaticReceiver.class);
        intent.putExtra(PUSH_URL, url);
        intent.putExtra(TARGET, target);
        intent.putExtra(PAGE, page);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such intent map to one PendingIntent
        // whose extras are overwritten by the latest values, matching the single notification id.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
