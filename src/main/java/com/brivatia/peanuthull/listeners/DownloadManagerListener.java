package com.brivatia.peanuthull.listeners;

/**
 * Each callback is passed the progress value reached when it fires.
 */
public interface DownloadManagerListener {
    void onCancel(int progress);
    void onInstall(int progress);
}
