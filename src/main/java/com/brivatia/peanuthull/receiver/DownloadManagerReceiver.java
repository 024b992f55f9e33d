/*
 * Relays notification broadcasts from DownloadService to one statically held
 * DownloadManagerListener. A dismissal becomes onCancel, and a tap becomes onInstall only when the
 * progress extra is 100. Both pass the download id carried in DOWNLOAD_TYPE, and broadcasts are
 * ignored while no listener is set.
 */
package com.brivatia.peanuthull.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivatia.peanuthull.listeners.DownloadManagerListener;
import com.brivatia.peanuthull.service.DownloadService;

/**
 * 通知栏广播接受者
 */
public class DownloadManagerReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener serves every receiver instance the system creates; setting null
     * stops delivery.
     */
    private static DownloadManagerListener mListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Defaults to -1 when the extra is absent, so such a tap never triggers install.
        int progress = intent.getIntExtra(DownloadService.PROCESS, -1);
        int downloadType = intent.getIntExtra(DownloadService.DOWNLOAD_TYPE, -1);
        if (DownloadService.NOTIFICATION_CANCELLED.equals(action)) {
            if (mListener != null) {
                mListener.onCancel(downloadType);
            }
        } else if (DownloadService.NOTIFICATION_CLICKED.equals(action) && progress == 100) {
            if (mListener != null) {
                mListener.onInstall(downloadType);
            }
        }
    }

    public static void setDownloadManagerListener(DownloadManagerListener listener) {
        mListener = listener;
    }
}
