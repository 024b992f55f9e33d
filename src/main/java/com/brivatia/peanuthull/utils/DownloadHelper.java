/*
 * Holds an activity and a package url until start, which passes both to DownloadManager.download;
 * all binding and notification handling happen there.
 */
package com.brivatia.peanuthull.utils;

import android.app.Activity;

/**
 * The older form of DownloadManager: downloads the upgrade package from the url.
 */
public class DownloadHelper {
    private final Activity activity;
    private final String url;

    public DownloadHelper(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void start() {
        DownloadManager.download(url, activity);
    }
}
