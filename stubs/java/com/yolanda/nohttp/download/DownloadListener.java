package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

/**
 * Called on the main thread; progress is a percentage and fileCount the length the server gave.
 */
public interface DownloadListener {
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    void onProgress(int what, int progress, long fileCount);

    void onFinish(int what, String filePath);

    void onCancel(int what);

    void onDownloadError(int what, Exception exception);
}
