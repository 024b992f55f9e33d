package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class DownloadQueue {
    private final ExecutorService executor = NoHttp.newExecutor();
    private final Set<DownloadRequest> running = ConcurrentHashMap.newKeySet();

    public void add(int what, DownloadRequest request, DownloadListener listener) {
        running.add(request);
        executor.execute(() -> {
            try {
                download(what, request, listener);
            } finally {
                running.remove(request);
            }
        });
    }

    /** Cancels the queued or running downloads whose cancel sign equals the given one. */
    public void cancelBySign(Object sign) {
        for (DownloadRequest request : running) {
            if (sign != null && sign.equals(request.getCancelSign())) {
                request.cancel();
            }
        }
    }

    private void download(int what, DownloadRequest request, DownloadListener listener) {
        File file = request.getFile();
        String path = file.getAbsolutePath();
        try {
            if (file.exists() && !request.isDeleteOld()) {
                NoHttp.postMain(() -> listener.onFinish(what, path));
                return;
            }
            file.delete();
            HttpURLConnection connection = request.connect();
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + " for " + request.url());
            }
            Headers headers = new Headers(code, connection.getHeaderFields());
            long total = connection.getContentLengthLong();
            // The stub always reports isResume as false and rangeSize as 0, because it never
            // resumes a partial file. NoHttp passes true and the bytes already on disk when it
            // continues a ranged download.
            NoHttp.postMain(() -> listener.onStart(what, false, 0, headers, total));
            file.getParentFile().mkdirs();
            long start = System.currentTimeMillis();
            long done = 0;
            int shown = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !request.isCanceled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != shown) {
                        shown = progress;
                        long count = done;
                        long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - start);
                        NoHttp.postMain(() -> listener.onProgress(what, progress, count, speed));
                    }
                }
            }
            if (request.isCanceled()) {
                file.delete();
                NoHttp.postMain(() -> listener.onCancel(what));
            } else {
                NoHttp.postMain(() -> listener.onFinish(what, path));
            }
        } catch (Exception e) {
            file.delete();
            NoHttp.postMain(() -> listener.onDownloadError(what, e));
        }
    }
}
