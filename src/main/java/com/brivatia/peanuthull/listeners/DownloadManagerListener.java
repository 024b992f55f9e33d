package com.brivatia.peanuthull.listeners;

/**
 * Each callback is passed the what of the download its notification belongs to.
 */
public interface DownloadManagerListener {
    void onCancel(int what);
    void onInstall(int what);
}
