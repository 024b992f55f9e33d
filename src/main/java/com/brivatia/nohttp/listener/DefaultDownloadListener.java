/*
 * No-op base for IDownloadListener: a subclass overrides only the callbacks it needs, for example
 * onFinish to read filePath, and inherits empty bodies for the rest.
 */
package com.brivatia.nohttp.listener;

/**
 * Ignores every callback; override the ones needed.
 */
public class DefaultDownloadListener implements IDownloadListener {
    @Override
    public void onStart(int what, long rangeSize, long allCount) {
    }

    @Override
    public void onProgress(int what, int progress, long fileCount, long speed) {
    }

    @Override
    public void onFinish(int what, String filePath) {
    }

    @Override
    public void onDownloadError(int what, Exception exception) {
    }

    @Override
    public void onCancel(int what) {
    }
}
