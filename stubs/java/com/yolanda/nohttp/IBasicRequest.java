package com.yolanda.nohttp;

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
 * A request's settings, and connect(), which sends it: method, headers, the defined body or the
 * form parameters (added to the query for GET), TLS settings, timeouts and redirects.
 */
public abstract class IBasicRequest {
    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private String body;
    private String contentType;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private Proxy proxy;
    private RedirectHandler redirectHandler;
    private Object cancelSign;
    private volatile boolean canceled;

    protected IBasicRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public String url() {
        return url;
    }

    public RequestMethod getRequestMethod() {
        return method;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Headers headers() {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            fields.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        return new Headers(0, fields);
    }

    public void add(Map<String, String> params) {
        this.params.putAll(params);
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

    public void setRedirectHandler(RedirectHandler redirectHandler) {
        this.redirectHandler = redirectHandler;
    }

    public void setCancelSign(Object sign) {
        this.cancelSign = sign;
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
        String form = formParams();
        boolean get = method == RequestMethod.GET;
        String target = get && !form.isEmpty() ? url + (url.contains("?") ? "&" : "?") + form : url;
        URL address = new URL(target);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? address.openConnection() : address.openConnection(proxy));
        if (connection instanceof HttpsURLConnection) {
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
        }
        connection.setConnectTimeout(NoHttp.connectTimeout);
        connection.setReadTimeout(NoHttp.readTimeout);
        connection.setInstanceFollowRedirects(redirectHandler == null);
        connection.setRequestMethod(method.name());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (!get && (body != null || !form.isEmpty())) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body != null ? contentType : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((body != null ? body : form).getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (redirectHandler != null && code >= 300 && code < 400) {
            Headers responseHeaders = new Headers(code, connection.getHeaderFields());
            if (responseHeaders.getLocation() != null && !redirectHandler.isDisallowedRedirect(responseHeaders)) {
                IBasicRequest next = redirectHandler.onRedirect(responseHeaders);
                if (next != null) {
                    connection.disconnect();
                    return next.connect();
                }
            }
        }
        return connection;
    }

    private String formParams() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }
}
