/*
 * Starts an upgrade download through a bound DownloadService and keeps one static binder across
 * calls. Each call first gives the receiver a new listener: cancel goes to the binder and install
 * goes to DownloadService.installApk. It then either starts at once on the cached binder, or binds
 * the service with the application context and starts once connected.
 */
package com.brivatia.peanuthull.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brivatia.peanuthull.listeners.DownloadManagerListener;
import com.brivatia.peanuthull.receiver.DownloadManagerReceiver;
import com.brivatia.peanuthull.service.DownloadService;

/**
 * 应用升级下载:绑定 DownloadService 下载安装包,通知栏的点击和取消交给它处理
 */
public class DownloadManager {

    /**
     * Set on connect and cleared on disconnect. While it is null, cancel requests from the
     * notification are dropped.
     */
    private static DownloadService.DownloadBinder sBinder;

    public static void download(String url, Activity activity) {
        Context context = activity.getApplicationContext();
        DownloadManagerReceiver.setDownloadManagerListener(new DownloadManagerListener() {
            @Override
            public void onCancel(int what) {
                if (sBinder != null) {
                    sBinder.cancelDownload(what);
                }
            }

            @Override
            public void onInstall(int what) {
                DownloadService.installApk(context, what);
            }
        });
        // With a binder from an earlier call, the download starts at once and no new binding is
        // made.
        if (sBinder != null) {
            sBinder.startDownload(url, activity);
            return;
        }
        context.bindService(new Intent(context, DownloadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sBinder = (DownloadService.DownloadBinder) service;
                sBinder.startDownload(url, activity);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sBinder = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
