/*
 * Passes an activity's launch intent or new intent to the listener only when that intent carries a
 * non-empty "body" string extra. onCreate and onNewIntent both go through the same check.
 */
package com.brivatia.upush;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 厂商通道的推送点击会打开启动页,消息体在 intent 的 "body" 中;
 * 收到带消息体的 intent 时交给回调处理
 */
public class MessageHandler {

    public interface OnMessageListener {
        void onMessage(Intent intent);
    }

    private final OnMessageListener listener;

    public MessageHandler(OnMessageListener listener) {
        this.listener = listener;
    }

    public void onCreate(Activity activity, Intent intent) {
        onNewIntent(intent);
    }

    public void onNewIntent(Intent intent) {
        // A null intent, a missing extra and an empty string are all skipped, so an ordinary
        // launch never reaches the listener.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("body"))) {
            listener.onMessage(intent);
        }
    }
}
