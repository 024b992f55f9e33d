/*
 * Runs application start-up setup. Skinning always runs; networking, push, analytics and the other
 * SDKs run only once the user has accepted the privacy policy. initNoHttp builds the global HTTP
 * configuration with SSL settings, user agent, interceptors and a channel header. initSDK calls it
 * inside that consent-gated sequence.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;
import android.content.Context;

import com.mob.MobSDK;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.interceptor.PrivatizationInterceptorImpl;
import com.brivatia.peanuthull.interceptor.TokenApplyInterceptorImpl;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.umeng.commonsdk.utils.UMUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import skin.support.SkinCompatManager;
import skin.support.app.SkinAppCompatViewInflater;

/**
 * App 初始化工具辅助类
 */
public class AppHelper {

    private static final String TAG = AppHelper.class.getSimpleName();
    private static final String HTTP_REQUEST = "HTTP_Request";

    /**
     * Skin setup runs whether or not consent was given, while initSDK may do nothing.
     */
    public static void prepareInit(PeanuthullApplication application) {
        initSDK(application);
        initSkin(application);
    }

    /**
     * 初始化 NoHttp 框架
     *
     * @param context Context
     */
    public static void initNoHttp(Context context) {
        // The channel read from the app's XML metadata is sent on every request as the X-Channel
        // header.
        final String channel = UMUtils.getChannelByXML(context);
        // The socket factory set below comes from this same SSLContext, so the two settings match.
        SSLContext sslContext = SSLContextUtil.getSSlContext();
        HostnameVerifier hostnameVerifier = SSLContextUtil.getHostnameVerifier();
        RequestConfig requestConfig = RequestConfig.newBuilder(context)
                .logTag(HTTP_REQUEST)
                .printLog(true)
                .setUserAgent(UIUtils.getUserAgent(context))
                .sslContext(sslContext)
                .hostnameVerifier(hostnameVerifier)
                .setSSLSocketFactory(sslContext.getSocketFactory())
                .builderInterceptor(TokenApplyInterceptorImpl.getInstance())
                .builderPrivatizationInterceptor(PrivatizationInterceptorImpl.getInstance())
                .addHeader("X-Channel", channel)
                .build();
        // Installs the config globally in HttpRequestUtils, the class NoHttpRequestUtils sends its
        // requests through.
        com.brivatia.nohttp.request.HttpRequestUtils.initialize(requestConfig);
    }

    private static void initSkin(Application application) {
        SkinCompatManager.withoutActivity(application)
                .addInflater(new SkinAppCompatViewInflater())
                .loadSkin();
    }

    public static void initSDK(PeanuthullApplication application) {
        // The consent flag defaults to false. Until it is stored as true, none of the calls below
        // run, initNoHttp included.
        boolean isGrantedPrivacy=SPUtils.getBoolean("REQUEST_POLICY_PERMISSION",false,application);
        if(isGrantedPrivacy){
            TruckMessageUtils.initTruckMessage(application, isGrantedPrivacy);
            initNoHttp(application);
            application.initPush();
            initSensorAnalytics(application);
            MobSDK.init(application);
            WebPackageUtils.checkWebPackage(application);
            // Reports the accepted policy to MobSDK, after MobSDK.init has run.
            MobSDK.submitPolicyGrantResult(true);
            WebViewUtils.setDataSuffix(application);
        }


    }

    private static void initSensorAnalytics(Application application) {
        SensorDataAnalytics.initAnalytics(application);
    }

}
