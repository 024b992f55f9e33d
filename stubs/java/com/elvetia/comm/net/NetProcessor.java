package com.elvetia.comm.net;

import com.elvetia.comm.net.mode.FOSReqEntity;
import com.elvetia.comm.util.FOSAWLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the liveness vendor's uploader: a multipart/form-data POST of the params and file
 * parts with HttpURLConnection on its own thread. The listener gets the body of a 2xx answer,
 * otherwise "".
 */
public class NetProcessor {
    private static final String BOUNDARY = "----FOSFormBoundary7MA4YWxkTrZu0gW";
    private final String url;
    private final Map<String, Object> params;
    private final Map<String, String> headers;
    private final List<FOSReqEntity> files;
    private final FOSResponseListener listener;

    public NetProcessor(String url, Map<String, Object> params, Map<String, String> headers,
                        List<FOSReqEntity> files, FOSResponseListener listener) {
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.files = files;
        this.listener = listener;
    }

    public void startWork() {
        new Thread(() -> {
            String result = post();
            if (listener != null) {
                listener.getResult(result);
            }
        }).start();
    }

    private String post() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                if (params != null) {
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                                + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
                    }
                }
                if (files != null) {
                    for (FOSReqEntity file : files) {
                        String type = FOSMediaType.IMAGE.name().equals(file.getMediaType())
                                ? FOSMediaType.IMAGE.getMimeType() : "application/octet-stream";
                        write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                                + file.getName() + "\"; filename=\"" + file.getFileName()
                                + "\"\r\nContent-Type: " + type + "\r\n\r\n");
                        if (file.getData() != null) {
                            out.write(file.getData());
                        }
                        write(out, "\r\n");
                    }
                }
                write(out, "--" + BOUNDARY + "--\r\n");
            }
            if (conn.getResponseCode() / 100 != 2) {
                FOSAWLogger.e("POST " + url + " answered " + conn.getResponseCode());
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            FOSAWLogger.e("POST " + url + " failed: " + e.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
