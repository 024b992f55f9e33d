/*
 * Wraps MobclickAgent event reporting behind a switch that initAnalytics turns on; before that
 * call, every report and profile call does nothing. sContext holds the application so events can
 * be sent from anywhere without a screen's context. Each event uses the screen as its event id and
 * carries the action name and optional content as properties.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件封装,事件通过友盟统计上报
 */
public class SensorDataAnalytics {

    private static final String KEY_NAME = "name";
    private static final String KEY_CONTENT = "content";
    /**
     * Holds an Application, so keeping it in a static field keeps no screen alive.
     */
    private static Context sContext;
    private static boolean sEnabled;

    public static void initAnalytics(Application application) {
        sContext = application;
        sEnabled = true;
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    public static void sendSensorEvent(String screen, String name) {
        // Sends no content property.
        sendSensorEvent(screen, name, null);
    }

    /**
     * 上报事件:页面名称为事件 id,操作名称和内容为属性
     */
    public static void sendSensorEvent(String screen, String name, String content) {
        if (!sEnabled) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(KEY_NAME, name);
        // Content is left out when null rather than sent empty.
        if (content != null) {
            properties.put(KEY_CONTENT, content);
        }
        MobclickAgent.onEventObject(sContext, screen, properties);
    }

    public static void loginSensor() {
        sendSensorEvent("登录", "登录_成功");
    }

    public static void registerSensor() {
        sendSensorEvent("注册", "注册_成功");
    }

    /**
     * 登录后以用户 id 作为统计用户
     */
    public static void sendRegisterCommonProperty(String userid) {
        if (sEnabled) {
            MobclickAgent.onProfileSignIn(userid);
        }
    }

    public static void unRegisterCommonProperty() {
        if (sEnabled) {
            MobclickAgent.onProfileSignOff();
        }
    }

    /**
     * 友盟统计不采集 WebView 内的事件,页面事件由页面自行上报
     */
    public static void showSupportWebView(WebView webView) {
        // Only logs the page url.
        LogUtils.i("SensorDataAnalytics", "webView>>>" + webView.getUrl());
    }
}
