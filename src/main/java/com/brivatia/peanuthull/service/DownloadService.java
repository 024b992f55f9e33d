/*
 * Bound service that downloads a file through NoHttp's download queue, posts progress
 * notifications and launches the package installer when done. Each startDownload takes a fresh id
 * from nextWhat. That id is the request's cancel sign, the notification id and the key in the
 * static installPath map from id to file path. Notification taps and dismissals broadcast the id
 * and progress to DownloadManagerReceiver. On Android O and later without install permission, the
 * id is kept in settingMessageWhat so installApk(Context) can resume after the settings screen.
 */
package com.brivatia.peanuthull.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.nohttp.CallServer;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.brivatia.peanuthull.receiver.DownloadManagerReceiver;
import com.brivatia.peanuthull.utils.StorageUtils;
import com.brivatia.peanuthull.utils.ToastUtils;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;

import javax.net.ssl.SSLContext;

public class DownloadService extends Service {
    public static final String MESSAGE_WHAT = "MESSAGE_WHAT";
    public static final String DOWNLOAD_TYPE = "DOWNLOAD_TYPE";
    public static final String PROCESS = "PROCESS";
    /**
     * Actions of the notification broadcasts read by DownloadManagerReceiver.
     */
    public static final String NOTIFICATION_CLICKED = "notification_clicked";
    public static final String NOTIFICATION_CANCELLED = "notification_cancelled";
    public static final String SECONDARY_CHANNEL = "downloadService";
    /**
     * Request code passed to startActivityForResult for the unknown-sources settings screen.
     */
    public static final int REQUEST_CODE_APP_INSTALL = 1010;
    /**
     * Source of download ids; starts at 100, only grows and is shared by all service instances.
     */
    private static int nextWhat = 100;
    /**
     * what holds the id of the most recent download; settingMessageWhat holds the id waiting on
     * the install permission.
     */
    private static int what, settingMessageWhat;
    private DownloadBinder mBinder;
    /**
     * Download directory, read once when the service is constructed.
     */
    private String FILE_PATH = StorageUtils.getStoragePath();
    /**
     * Created lazily on the first put; maps download id to full file path.
     */
    private static SparseArray<String> installPath;
    /**
     * Read by the listener callbacks as the notification title.
     */
    private String filename;

    public DownloadService() {
        mBinder = new DownloadBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returned from onBind; runs one download at a time, guarded by isDownload.
     */
    public class DownloadBinder extends Binder {
        private DownloadRequest mDownloadRequest;
        private boolean isDownload;
        private Activity activity;
        public void startDownload(String url, final Activity activity) {
            // isDownload turns true in onStart and false on finish, cancel or error.
            if (isDownload) return;
            this.activity = activity;
            // Example: the first download gets id 100 and nextWhat becomes 101.
            what = nextWhat++;
            Uri uri = Uri.parse(url);
            // The last path segment excludes any query string, e.g. .../app.apk?v=2 gives app.apk.
            filename = uri.getLastPathSegment();
            mDownloadRequest = NoHttp.createDownloadRequest(url, FILE_PATH, filename, true, true);
            String fileName = FILE_PATH + File.separator + filename;
            // Recorded before the request runs so installApk can look the file up by id after
            // onFinish.
            putCurrentInstallPath(what, fileName);
            SSLContext sslContext = SSLContextUtil.getDefaultSSLContext();
            if (sslContext != null) {
                mDownloadRequest.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            mDownloadRequest.setHostnameVerifier(SSLContextUtil.HOSTNAME_VERIFIER);

            // Sign equals the id, which lets cancelDownload(what) find this request through
            // cancelBySign.
            mDownloadRequest.setCancelSign(what);
            CallServer.getDownloadInstance().add(what, mDownloadRequest, new DownloadListener() {
                @Override
                public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                    isDownload = true;
                    // Posted under the download id, so later progress notifications replace this
                    // one.
                    getNotificationManager(activity).notify(what, getNotification( filename + "正在下载", 0, what));
                }

                @Override
                public void onProgress(int what, int progress, long fileCount) {
                    // These notifications' intents carry the progress, so a tap at 100 makes the
                    // receiver call onInstall.
                    getNotificationManager(activity).notify(what, getNotification(filename, progress, what));
                }

                @Override
                public void onFinish(int what, String filePath) {
                    isDownload = false;
                    prepareInstallApk(activity, what);
                }

                @Override
                public void onCancel(int what) {
                    isDownload = false;
                    getNotificationManager(activity).cancel(what);
                }

                @Override
                public void onDownloadError(int what, Exception exception) {
                    isDownload = false;
                    getNotificationManager(activity).cancel(what);
                    ToastUtils.showToastMessage(activity, activity.getString(R.string.download_fail));
                }
            });
        }

        public void prepareInstallApk(Activity activity, int what) {
            if (activity == null) {
                return;
            }
            // From O, installing needs the user-granted unknown-sources permission; without it the
            // id is saved and the settings screen opened instead of installing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                settingMessageWhat = what;
                startSettingPermission(activity, what);
            } else {
                installApk(activity, what);
            }
        }

        private void startSettingPermission(Activity activity, int what) {
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            Intent settingIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            settingIntent.putExtra(MESSAGE_WHAT, what);
            activity.startActivityForResult(settingIntent, REQUEST_CODE_APP_INSTALL);
        }

        /**
         * The notification stays if no download has set activity yet.
         */
        public void cancelDownload(int what) {
            isDownload = false;
            CallServer.getDownloadInstance().cancelBySign(what);
            if (activity != null) {
                getNotificationManager(activity).cancel(what);
            }
        }
    }

    /**
     * Builds a silent notification on SECONDARY_CHANNEL whose tap and dismiss broadcasts carry the
     * id and progress; a negative progress leaves out the bar.
     */
    private Notification getNotification(String title, int progress, int what) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SECONDARY_CHANNEL);
        PendingIntent deleteIntent = getCancelIntent(this, progress, what);
        PendingIntent pendingIntent = getDefaultIntent(this, progress, what);
        builder.setVibrate(null).setVibrate(new long[]{0})//隐藏震动
                .setSound(null).setLights(0, 0, 0).setDefaults(8)
                .setSmallIcon(R.drawable.icon_peanuthull)
                .setContentIntent(pendingIntent)
            .setDeleteIntent(deleteIntent)
            .setContentTitle(title);
        // Max is 100, so progress reads as a percentage: 42 shows a 42% bar and the text 42%.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
            builder.setContentText(progress + "%");
        }
        return builder.build();
    }


    public PendingIntent getDefaultIntent(Context context, int process, int what) {
        Intent intent = new Intent(context, DownloadManagerReceiver.class);
        intent.setAction(NOTIFICATION_CLICKED);
        intent.putExtra(DOWNLOAD_TYPE, what);
        intent.putExtra(PROCESS, process);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every tap intent one shared PendingIntent
        // whose extras are overwritten by the latest notification's id and progress.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getCancelIntent(Context context, int process, int what) {
        Intent intent = new Intent(context, DownloadManagerReceiver.class);
        intent.setAction(NOTIFICATION_CANCELLED);
        intent.putExtra(DOWNLOAD_TYPE, what);
        intent.putExtra(PROCESS, process);
        // The distinct action keeps this apart from the tap PendingIntent, with the same
        // update-in-place behaviour.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // From O, the channel must exist before posting to SECONDARY_CHANNEL, so it is registered
        // on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel secondaryChannel = new NotificationChannel(SECONDARY_CHANNEL,
                    "hsk_download", NotificationManager.IMPORTANCE_LOW);
            secondaryChannel.setLightColor(Color.BLUE);
            secondaryChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (manager != null) {
                manager.createNotificationChannel(secondaryChannel);
            }
        }
        return manager;
    }

    /**
     * Resumes an install after the unknown-sources setting, using the id saved in
     * settingMessageWhat.
     */
    public static void installApk(Context activity) {

        installApk(activity, settingMessageWhat);
    }

    public static void installApk(Context activity, int what) {
        String currentInstallPath = getCurrentInstallPath(what);
        // getCurrentInstallPath gives "" when no map exists and null for an unknown id; isEmpty
        // covers both.
        if (TextUtils.isEmpty(currentInstallPath) || activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = new File(currentInstallPath);
        Uri uri;

        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N, file URIs cannot be handed to other apps, so the file goes through the
            // FileProvider whose authority is the package name plus ".fileprovider", which must
            // match the manifest.
            uri = FileProvider.getUriForFile(activity, activity.getApplicationInfo().packageName + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
        // Uses the static what, the id of the most recent startDownload.
        getNotificationManager(activity).cancel(DownloadService.what);
        // Dropping the entry after launch means a second call for the same id returns early.
        removeCurrentInstallPath(what);
    }

    public static String getCurrentInstallPath(int what) {
        if (installPath != null) {
            return installPath.get(what);
        }
        return "";
    }

    /**
     * A repeated id overwrites its earlier path.
     */
    public static void putCurrentInstallPath(int what, String path) {
        if (installPath == null) {
            installPath = new SparseArray<>();
        }
        installPath.put(what, path);
    }

    public static void removeCurrentInstallPath(int what) {
        if (installPath != null) {
            installPath.remove(what);
        }
    }
}
