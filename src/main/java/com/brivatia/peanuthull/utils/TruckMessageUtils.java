/*
 * Passes the debug flag and the app key and secret to UPushMessage to configure the push SDK.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;

import com.brivatia.upush.UPushMessage;

public class TruckMessageUtils {

    public static void initTruckMessage(Application application,boolean debug){
        UPushMessage.initUmengConfig(application,debug,"APP_KEY_PLACEHOLDER","APP_SECRET_PLACEHOLDER");
    }
}
