/*
 * Extends the Umeng registration callback with a hook for custom notification click actions, which
 * also receives the SDK's click handler.
 */
package com.brivatia.upush;

import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public interface UPushCallBack extends IUmengRegisterCallback {
    void dealWithCustomAction(Context context, UMessage uMessage, UmengNotificationClickHandler uplusHandler);
}
