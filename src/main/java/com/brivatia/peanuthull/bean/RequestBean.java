/*
 * Fluent description of one HTTP request: URL, form params or a raw body, headers, method, post
 * type, content type, the class T for Gson parsing and several behaviour flags. Each setter
 * returns this so calls chain, and the matching getters let the sending code read the settings
 * back. Unset fields keep Java defaults: null objects, false flags and 0 ints.
 */
package com.brivatia.peanuthull.bean;

import com.brivatia.peanuthull.nohttp.PostType;
import com.yolanda.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;

public class RequestBean<T> {
    private String url;
    /**
     * setParams keeps the caller's map reference, so later changes to that map show up here.
     */
    private Map<String, String> params;
    private String requestBody;
    /**
     * Null until the first header call; getHeader returns null if no header was added and
     * otherwise the live map.
     */
    private Map<String, String> headers;
    private boolean parseGson;
    /**
     * Class handed to the parser when parseGson is set; its type matches the bean's T.
     */
    private Class<T> cls;
    /**
     * Defaults to 0 when never set.
     */
    private int messageWhat;
    private boolean refreshToken;
    private PostType postType;
    private String contentType;
    private int handleErrorResponseCode;
    private boolean removeAuthHeader;
    private RequestMethod requestMethod;
    private boolean noSupportReplaceApi;

    public Map<String, String> getHeader() {
        return headers;
    }

    /**
     * Creates the map lazily; adding the same name twice keeps only the last value, since
     * HashMap.put replaces it.
     */
    public RequestBean<T> header(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
        return this;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public RequestBean<T> setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public PostType getPostType() {
        return postType;
    }

    public RequestBean<T> setPostType(PostType postType) {
        this.postType = postType;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public RequestBean<T> setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public boolean isParseGson() {
        return parseGson;
    }

    public RequestBean<T> setParseGson(boolean parseGson) {
        this.parseGson = parseGson;
        return this;
    }

    public Class<T> getCls() {
        return cls;
    }

    public RequestBean<T> setCls(Class<T> cls) {
        this.cls = cls;
        return this;
    }

    public RequestBean<T> setRemoveAuthHeader(boolean removeAuthHeader) {
        this.removeAuthHeader = removeAuthHeader;
        return this;
    }

    public boolean isRemoveAuthHeader() {
        return removeAuthHeader;
    }

    public String getUrl() {
        return url;
    }

    public RequestBean<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public RequestBean<T> setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public int getMessageWhat() {
        return messageWhat;
    }

    public RequestBean<T> setMessageWhat(int messageWhat) {
        this.messageWhat = messageWhat;
        return this;
    }

    public boolean isRefreshToken() {
        return refreshToken;
    }

    public RequestBean<T> setRefreshToken(boolean refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    /**
     * Setter name differs from the field and getter: it writes handleErrorResponseCode, which
     * getHandleErrorResponseCode reads.
     */
    public RequestBean<T> setErrorResponseCode(int handleErrorResponseCode) {
        this.handleErrorResponseCode = handleErrorResponseCode;
        return this;
    }

    public int getHandleErrorResponseCode() {
        return handleErrorResponseCode;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public RequestBean<T> setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public boolean isNoSupportReplaceApi() {
        return noSupportReplaceApi;
    }

    public RequestBean<T> setNoSupportReplaceApi(boolean noSupportReplaceApi) {
        this.noSupportReplaceApi = noSupportReplaceApi;
        return this;
    }
}
