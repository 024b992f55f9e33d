/*
 * Makes bindService refuse, by returning false, any intent whose explicit component is one of two
 * listed service classes, and hands every other intent to the normal Robolectric context binding.
 */
package com.brivatia.peanuthull;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;
import java.util.List;

/**
 * The Umeng push SDK's channel services run in their own process (":channel"), which Robolectric
 * can't host. Once push messages flow, its ACCS layer binds them from a background thread some 10 s
 * later, often in a later test, and Robolectric's default answer (no component) throws in the SDK's
 * connection on the main looper. Binding them is refused, as when that process can't start
 * (registered for every test in robolectric.properties).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class NoPushChannelProcess extends ShadowContextImpl {
    /**
     * Fully qualified class names that are compared exactly against the intent's component, so an
     * intent with only an action or package and no explicit component is never matched.
     */
    private static final List<String> CHANNEL = Arrays.asList("com.taobao.accs.ChannelService", "com.umeng.message.UmengIntentService");

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The method returns before super is reached, so the connection passed in is never handed
        // to the normal binding path and receives no callback from it.
        if (intent.getComponent() != null && CHANNEL.contains(intent.getComponent().getClassName())) {
            return false;
        }
        return super.bindService(intent, connection, flags);
    }
}
