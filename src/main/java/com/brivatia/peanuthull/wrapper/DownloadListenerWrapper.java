/*
 * Gives NoHttp download callers a base listener: start, progress, finish, cancel and error events
 * are accepted and dropped unless a subclass overrides them. Every event carries the what value,
 * so one listener can tell several downloads apart.
 */
package com.brivatia.peanuthull.wrapper;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

/**
 * Every callback does nothing; subclasses override only the ones they need.
 */
public class DownloadListenerWrapper implements DownloadListener {
    @Override
    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
    }

    @Override
    public void onProgress(int what, int progress, long fileCount) {
    }

    @Override
    public void onFinish(int what, String filePath) {
    }

    @Override
    public void onCancel(int what) {
    }

    @Override
    public void onDownloadError(int what, Exception exception) {
    }
}
