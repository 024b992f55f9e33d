/*
 * Every callback carries the request's what, so one listener can serve several downloads and still
 * tell them apart.
 */
package com.brivatia.nohttp.listener;

/**
 * Download callbacks, on the main thread; progress is a percentage.
 */
public interface IDownloadListener {
    void onStart(int what, long rangeSize, long allCount);

    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);

    void onCancel(int what);
}
