/*
 * No callback carries an id, so each upload needs its own listener to be told apart from other
 * uploads.
 */
package com.brivatia.nohttp.listener;

/**
 * Upload callbacks for the uploaded part, on the main thread; progress is a percentage.
 */
public interface IUploadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish();

    void onError(Exception exception);

    void onCancel();
}
