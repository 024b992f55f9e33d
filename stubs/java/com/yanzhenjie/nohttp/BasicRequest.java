package com.yanzhenjie.nohttp;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A request's settings, and connect(), which sends it: method, headers, then the defined body, a
 * multipart body (when a binary was added) or the form parameters. Parameters go into the query for
 * methods without a body and next to a defined body. TLS settings, timeouts (the global ones unless
 * set here) and redirects.
 */
public abstract class BasicRequest<T extends BasicRequest> {
    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private String body;
    private String contentType;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private Proxy proxy;
    private int connectTimeout;
    private int readTimeout;
    private Priority priority = Priority.DEFAULT;
    private RedirectHandler redirectHandler;
    private Object cancelSign;
    private volatile boolean canceled;

    protected BasicRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
        InitializationConfig config = NoHttp.getConfig();
        connectTimeout = config != null ? config.connectTimeout : 10 * 1000;
        readTimeout = config != null ? config.readTimeout : 10 * 1000;
        hostnameVerifier = config != null ? config.hostnameVerifier : null;
    }

    /** The address with the query parameters. */
    public String url() {
        String form = paramsInQuery() ? formParams() : "";
        return form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
    }

    public RequestMethod getRequestMethod() {
        return method;
    }

    public void setUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
    }

    /**
     * This addHeader replaces an earlier value of the same name, as setHeader does, while NoHttp's
     * addHeader keeps both values.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public Headers getHeaders() {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            fields.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        return new Headers(0, fields);
    }

    /**
     * A second add under the same key replaces the first value here, while NoHttp keeps every
     * value added under a key.
     */
    public void add(String key, String value) {
        params.put(key, value);
    }

    public void add(String key, BasicBinary binary) {
        params.put(key, binary);
    }

    /** Removes a parameter. */
    public void remove(String key) {
        params.remove(key);
    }

    public void setDefineRequestBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void setDefineRequestBodyForJson(String json) {
        setDefineRequestBody(json, "application/json; charset=utf-8");
    }

    public void setDefineRequestBodyForXML(String xml) {
        setDefineRequestBody(xml, "application/xml; charset=utf-8");
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRedirectHandler(RedirectHandler redirectHandler) {
        this.redirectHandler = redirectHandler;
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    public Object getCancelSign() {
        return cancelSign;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sends the request and returns the connection with its response code read. A 3xx answer goes
     * to the RedirectHandler, and the request it returns is sent in turn; without a handler the
     * connection follows redirects itself.
     */
    public HttpURLConnection connect() throws IOException {
        URL address = new URL(url());
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? address.openConnection() : address.openConnection(proxy));
        if (connection instanceof HttpsURLConnection) {
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(redirectHandler == null);
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (body != null && allowBody()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        } else if (!paramsInQuery() && !params.isEmpty()) {
            connection.setDoOutput(true);
            writeParams(connection);
        }
        int code = connection.getResponseCode();
        if (redirectHandler != null && code >= 300 && code < 400) {
            Headers responseHeaders = new Headers(code, connection.getHeaderFields());
            if (responseHeaders.getLocation() != null && !redirectHandler.isDisallowedRedirect(responseHeaders)) {
                BasicRequest<?> next = redirectHandler.onRedirect(this, responseHeaders);
                if (next != null) {
                    connection.disconnect();
                    return next.connect();
                }
            }
        }
        return connection;
    }

    private boolean allowBody() {
        return method == RequestMethod.POST || method == RequestMethod.PUT || method == RequestMethod.PATCH || method == RequestMethod.DELETE;
    }

    private boolean paramsInQuery() {
        return !allowBody() || body != null;
    }

    /** A multipart body when a binary was added, else a form. */
    private void writeParams(HttpURLConnection connection) throws IOException {
        boolean multipart = false;
        for (Object value : params.values()) {
            multipart |= value instanceof BasicBinary;
        }
        if (!multipart) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formParams().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String boundary = "NoHttp" + System.nanoTime();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setChunkedStreamingMode(0);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"";
                if (entry.getValue() instanceof BasicBinary) {
                    BasicBinary binary = (BasicBinary) entry.getValue();
                    out.write((part + "; filename=\"" + binary.getFileName() + "\"\r\nContent-Type: " + binary.getMimeType()
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    binary.writeTo(out, this);
                } else {
                    out.write((part + "\r\n\r\n" + entry.getValue()).getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private String formParams() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                builder.append(builder.length() > 0 ? "&" : "").append(Uri.encode(entry.getKey())).append('=')
                        .append(Uri.encode((String) entry.getValue()));
            }
        }
        return builder.toString();
    }
}
