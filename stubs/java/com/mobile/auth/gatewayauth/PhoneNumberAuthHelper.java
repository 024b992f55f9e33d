package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Alibaba Cloud's number-authentication (one-tap login) SDK. There is no carrier
 * network here, so the environment check and getLoginToken fail with
 * CODE_ERROR_NO_MOBILE_NETWORK_FAIL (or CODE_ERROR_SDK_INFO_INVALID without a secret) unless a
 * test has set the carrier's token with setTestToken. With a token, getLoginToken "shows" the page
 * (the registered custom layouts are inflated and their delegates told, added views get their click
 * callbacks) and answers CODE_START_AUTHPAGE_SUCCESS, then CODE_SUCCESS with the token, as if the
 * user had pressed the login button. Results reach the TokenResultListener on the main thread.
 */
public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    private static PhoneNumberAuthHelper sInstance;
    private static String sTestToken;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AuthRegisterXmlConfig> mXmlConfigs = new ArrayList<>();
    private final Map<String, AuthRegisterViewConfig> mViewConfigs = new LinkedHashMap<>();
    private TokenResultListener mTokenListener;
    private AuthUIControlClickListener mUIClickListener;
    private String mSecret;

    private PhoneNumberAuthHelper(Context context) {
        mContext = context;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PhoneNumberAuthHelper(app);
        }
        sInstance.mTokenListener = listener;
        return sInstance;
    }

    /**
     * For tests only: the token the (absent) carrier hands out; null means no carrier network.
     */
    public static void setTestToken(String token) {
        sTestToken = token;
    }

    public void setAuthSDKInfo(String secretInfo) {
        mSecret = secretInfo;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        mUIClickListener = listener;
    }

    /**
     * For tests only: a tap on a page control, e.g. "700000" (back) or "700002" (login button),
     * as the SDK reports it to the AuthUIControlClickListener.
     */
    public static void performUIClick(String code, String jsonString) {
        if (sInstance != null && sInstance.mUIClickListener != null) {
            sInstance.mUIClickListener.onClick(code, sInstance.mContext, jsonString);
        }
    }

    /**
     * The config is dropped in this stub, while the SDK styles its auth page with it.
     */
    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        mXmlConfigs.add(config);
    }

    public void removeAuthRegisterXmlConfig() {
        mXmlConfigs.clear();
    }

    public void addAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
        mViewConfigs.put(viewId, config);
    }

    public void removeAuthRegisterViewConfig() {
        mViewConfigs.clear();
    }

    /**
     * serviceType is ignored in this stub, while the SDK checks the environment for the service
     * type it is given.
     */
    public void checkEnvAvailable(int serviceType) {
        if (envReady()) {
            post(true, ResultCode.CODE_ERROR_ENV_CHECK_SUCCESS, null);
        }
    }

    /**
     * The timeout is not used in this stub.
     */
    public void getLoginToken(Context context, int timeout) {
        if (!envReady()) {
            return;
        }
        // Neither the inflated layouts nor the added views are placed on any page here, unlike the
        // SDK, which shows them on its auth page; the delegates only get a detached inflated view.
        for (AuthRegisterXmlConfig config : mXmlConfigs) {
            View view = LayoutInflater.from(context).inflate(config.layoutId, null);
            config.delegate.setRootView(view);
            config.delegate.onViewCreated(view);
        }
        for (AuthRegisterViewConfig config : mViewConfigs.values()) {
            if (config.customInterface != null) {
                config.view.setOnClickListener(v -> config.customInterface.onClick(v.getContext()));
            }
        }
        post(true, ResultCode.CODE_START_AUTHPAGE_SUCCESS, null);
        post(true, ResultCode.CODE_SUCCESS, sTestToken);
    }

    /**
     * No page or loading view is shown, so there is nothing to hide or close.
     */
    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    private boolean envReady() {
        if (TextUtils.isEmpty(mSecret)) {
            post(false, ResultCode.CODE_ERROR_SDK_INFO_INVALID, null);
        } else if (sTestToken == null) {
            post(false, ResultCode.CODE_ERROR_NO_MOBILE_NETWORK_FAIL, null);
        } else {
            return true;
        }
        return false;
    }

    private void post(boolean success, String code, String token) {
        TokenResultListener listener = mTokenListener;
        if (listener == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", code).put("msg", success ? "success" : "failed").putOpt("token", token);
        } catch (JSONException ignored) {
            // put never throws for these values
        }
        String json = ret.toString();
        mHandler.post(() -> {
            if (success) {
                listener.onTokenSuccess(json);
            } else {
                listener.onTokenFailed(json);
            }
        });
    }
}
