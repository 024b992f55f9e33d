/*
 * Keeps the device's push token in step with the server and the signed-in user, and stores the
 * page a push notification should open. Setup resets the sent flag, starts the push service and
 * adds each shown notification to the launcher badge count. sendMessageToService registers a
 * token. When a login is recorded and no bind has gone out, it also binds the token to the user id
 * read from RefreshTokenUtils. bindDeviceToken and unBindDeviceToken flip the static
 * doLoginSuccess and isSendDeviceToken flags that decide this. Replies to register and bind pass
 * through transformResult, so a non-zero code fails the request and feeds the retry; jump data
 * lives in shared preferences under JUMP_ACTION and JUMP_PAGE.
 */
package com.brivatia.peanuthull.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.rxjava.RetryConnect;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.upush.UPushCallBack;
import com.brivatia.upush.UPushMessage;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

public class PushDeviceUtils {

    private static final String TAG = PushDeviceUtils.class.getSimpleName();

    private static final String PUSH_DEVICE_TOKEN = "PUSH_DEVICE_TOKEN";

    /**
     * True once a bind request has gone out for a non-empty token and user id; cleared by
     * initUmengService and unBindDeviceToken, and checked so sendMessageToService binds only once.
     */
    public static boolean isSendDeviceToken;

    /**
     * Set by bindDeviceToken, cleared by unBindDeviceToken; while true and no bind has gone out,
     * sendMessageToService binds the token it receives.
     */
    public static boolean doLoginSuccess;

    public static final String JUMP_ACTION = "JUMP_ACTION";
    public static final String JUMP_PAGE = "JUMP_PAGE";

    private static Disposable disposable;

    public static void initUmengService(Application application, UPushCallBack uPushCallBack) {
        // Resetting here means the first token delivered after setup is bound again if a login is
        // already recorded.
        isSendDeviceToken = false;
        UPushMessage.initUmengService(application, uPushCallBack);
        UPushMessage.registerDeviceChannel(application, "CHANNEL_APP_ID_PLACEHOLDER", "CHANNEL_APP_KEY_PLACEHOLDER", "CHANNEL_KEY_PLACEHOLDER", "CHANNEL_SECRET_PLACEHOLDER");
        //通知栏消息处理
        PushAgent.getInstance(application).setMessageHandler(new UmengMessageHandler() {
            @Override
            public android.app.Notification getNotification(Context context, UMessage msg) {
                // Runs for each notification the handler builds; badgeCount is a plain static
                // field, so the count is lost when the process ends.
                ++badgeCount;
                AppShortCutUtil.setCount(badgeCount, application);
                return super.getNotification(context, msg);
            }
        });
    }

    public static int badgeCount;

    public static void launchApp(Activity sActivity, Application application) {
        if (sActivity != null) {
            // the activity is still alive, bring its task to the foreground
            ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.moveTaskToFront(sActivity.getTaskId(), 0);
            }
        } else {
            // With no activity, the package's launcher intent starts the app from its entry
            // screen.
            Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            application.startActivity(launchIntent);
        }
    }

    public static PushParams getPushParams(Context context) {
        // Keys that were never stored fall back to the empty-string default passed here.
        String action = SPUtils.getString(JUMP_ACTION, "", context);
        String jumpPage = SPUtils.getString(JUMP_PAGE, "", context);
        PushParams pushParams = new PushParams();
        pushParams.setAction(action);
        pushParams.setJumpPage(jumpPage);
        return pushParams;
    }

    public static void setPushParams(Context context, PushParams pushParams) {
        // A null context or null params writes nothing, leaving any earlier jump data in place.
        if (pushParams != null && context != null) {
            SPUtils.putString(JUMP_ACTION, pushParams.getAction(), context);
            SPUtils.putString(JUMP_PAGE, pushParams.getJumpPage(), context);
        }
    }

    public static void removePushParams(Context context){
        if (context != null){
            SPUtils.remove(JUMP_ACTION,context);
            SPUtils.remove(JUMP_PAGE,context);
        }
    }

    public static void sendMessageToService(String deviceToken) {
        String localDeviceToken = getLocalDeviceToken();
        // Runs before the empty-token check, so with a login recorded bindDeviceToken is called
        // even for an empty token; it then only marks the login and returns without setting
        // isSendDeviceToken.
        if (doLoginSuccess && !isSendDeviceToken) {
            bindDeviceToken(deviceToken, RefreshTokenUtils.getInstance().getUserId());
        }
        LogUtils.i(TAG, "localToken>>>" + localDeviceToken + "deviceToken" + deviceToken);
        if (TextUtils.isEmpty(deviceToken)) {
            return;
        }
        // transformResult checks the reply's code, so a non-zero code becomes an error that
        // RetryConnect sees; the token is saved locally only after success, and a final failure is
        // only logged.
        disposable = HttpRequestUtils.registerPushDevice(deviceToken)
                .flatMap(s -> transformResult(s))
                .retryWhen(new RetryConnect(2, 1500))
                .compose(Subscribe.switchSchedulers())
                .subscribe(
                        result -> {
                            saveLocalDeviceToken(deviceToken);
                            LogUtils.i(TAG, "result>>>" + result);
                        },
                        e -> LogUtils.i(TAG, "sendMessageToService>>> fail" + e.getMessage()));
    }

    public static void bindDeviceToken(String deviceToken, String userId) {
        // Example: a login before the push token arrives calls this with an empty token; only
        // doLoginSuccess changes, and the next sendMessageToService call with a token performs the
        // bind.
        doLoginSuccess = true;
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(userId)) {
            return;
        }
        // Set before the request finishes, so sendMessageToService does not bind again until
        // unbind or initUmengService clears it, whatever the reply.
        isSendDeviceToken = true;
        // The user id is set as the push alias before the server bind starts.
        PeanuthullApplication.setUmengAlias(userId, ContextHolder.getContext());
        disposable = HttpRequestUtils.bindDeviceToken(deviceToken,userId)
                .flatMap(s -> transformResult(s))
                .retryWhen(new RetryConnect(2, 1500))
                .compose(Subscribe.switchSchedulers())
                .subscribe(
                        result -> {
                            LogUtils.i(TAG, "result>>>" + result);
                        },
                        e -> {
                        });
    }

    public static void unBindDeviceToken(String deviceToken, String userId) {
        // Both flags are cleared even when the token or user id is empty, so the next login binds
        // afresh.
        doLoginSuccess = false;
        isSendDeviceToken = false;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(deviceToken)) {
            PeanuthullApplication.removeUmengAlias(userId, ContextHolder.getContext());
            // Unlike bind, the reply is not passed through transformResult, so any response the
            // server returns ends the call; errors are ignored.
            disposable = HttpRequestUtils.unBindDeviceToken(deviceToken,userId)
                    .retryWhen(new RetryConnect(2, 1500))
                    .compose(Subscribe.switchSchedulers())
                    .subscribe(
                            result -> {
                            },
                            e -> {
                            });
        }
    }

    private static Flowable<String> transformResult(String result) {
        // Example: a body with code 0 is passed on unchanged; a body with code 401 becomes
        // ApiException(401, "401").
        int errorCode = JSONUtils.parseJsonInt(result, "code");
        if (errorCode == 0) {
            return Flowable.just(result);
        } else {
            return Flowable.error(new ApiException(errorCode, String.valueOf(errorCode)));
        }
    }


    private static String getLocalDeviceToken() {
        // Both local-token helpers need the application context: without it the getter returns an
        // empty string and the setter skips the write.
        PeanuthullApplication application = ContextHolder.getContext();
        if (application != null) {
            return SPUtils.getString(PUSH_DEVICE_TOKEN, "", application);
        }
        return "";
    }

    private static void saveLocalDeviceToken(String deviceToken) {
        PeanuthullApplication application = ContextHolder.getContext();
        if (application != null) {
            SPUtils.putString(PUSH_DEVICE_TOKEN, deviceToken, application);
        }
    }
}
