/*
 * Holds the settings of one request: the URL and messageWhat are fixed at construction, and the
 * rest stay at their defaults until set. The getters hand each value back to whatever builds the
 * network call.
 */
package com.brivatia.nohttp.bean;

import android.util.ArrayMap;

import com.brivatia.nohttp.config.Priority;
import com.brivatia.nohttp.constant.RequestMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * What every request has: its URL, its messageWhat (which also tags it for cancelling), method,
 * headers, params, TLS, timeouts (0: the global ones) and priority. Unset values are null.
 */
public class BaseRequestBean {
    private final String requestUrl;
    private final int messageWhat;
    private RequestMethod requestMethod;
    /**
     * Created on the first putHeader, so null means no header was added.
     */
    private Map<String, String> header;
    private List<String> removeHeaders;
    private ArrayMap<String, String> params;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private int connectTimeOut;
    private int readTimeOut;
    private boolean abortPrivatization;
    private Priority priority;

    public BaseRequestBean(String requestUrl, int messageWhat) {
        this.requestUrl = requestUrl;
        this.messageWhat = messageWhat;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public int getMessageWhat() {
        return messageWhat;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getHeader() {
        // Returns the live map, not a copy, so a caller that changes it changes this request's
        // headers; null before any putHeader.
        return header;
    }

    /** A repeated name replaces the earlier value. */
    void putHeader(String name, String value) {
        // Package-private, so only classes in this package add headers.
        if (header == null) {
            header = new HashMap<>();
        }
        // A HashMap, so iterating getHeader need not follow the order the headers were put in.
        header.put(name, value);
    }

    public List<String> getRemoveHeaders() {
        return removeHeaders;
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public boolean isAbortPrivatization() {
        return abortPrivatization;
    }

    public Priority getPriority() {
        return priority;
    }
}
