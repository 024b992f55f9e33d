package com.yanzhenjie.nohttp;

/** Called on the main thread while a binary is written; progress is a percentage. */
public interface OnUploadListener {
    void onStart(int what);

    void onCancel(int what);

    void onProgress(int what, int progress);

    void onFinish(int what);

    void onError(int what, Exception exception);
}
