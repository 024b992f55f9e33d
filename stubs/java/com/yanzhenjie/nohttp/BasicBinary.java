package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A file part of a multipart body. Writing it reports start, progress, finish, error or cancel to
 * its upload listener.
 */
public abstract class BasicBinary {
    private final String fileName;
    private final long length;
    private int what;
    private OnUploadListener listener;

    protected BasicBinary(String fileName, long length) {
        this.fileName = fileName;
        this.length = length;
    }

    protected abstract InputStream openStream() throws IOException;

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    public void setUploadListener(int what, OnUploadListener listener) {
        this.what = what;
        this.listener = listener;
    }

    void writeTo(OutputStream out, BasicRequest<?> request) throws IOException {
        post(() -> listener.onStart(what));
        long done = 0;
        int shown = -1;
        try (InputStream in = openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; !request.isCanceled() && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                int progress = length > 0 ? (int) (done * 100 / length) : 0;
                if (progress != shown) {
                    shown = progress;
                    post(() -> listener.onProgress(what, progress));
                }
            }
        } catch (IOException e) {
            post(() -> listener.onError(what, e));
            throw e;
        }
        if (request.isCanceled()) {
            post(() -> listener.onCancel(what));
            throw new IOException("Canceled: " + request.url());
        }
        post(() -> listener.onFinish(what));
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            NoHttp.postMain(runnable);
        }
    }
}
