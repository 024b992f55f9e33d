/*
 * Mutable request settings read by the request runner: header and isAbortResponseInterceptor
 * return this so calls can chain, while the other setters return nothing. Body, post type, content
 * type, cache mode and the request-interceptor flag have no setter in this class, so on a fresh
 * instance they read null or false.
 */
package com.brivatia.nohttp.bean;

import com.brivatia.nohttp.config.CacheMode;
import com.brivatia.nohttp.constant.PostType;

/**
 * A request whose answer is emitted as T: the raw body, or what the convert factory makes of it
 * when cls and a factory are set.
 */
public class RequestBean<T> extends BaseRequestBean {
    private String requestBody;
    private PostType postType;
    private String contentType;
    private CacheMode cacheMode;
    private boolean keepResponse;
    /**
     * Stays 0 until setHandleErrorResponseCode is called.
     */
    private int handleErrorResponseCode;
    private Class<T> cls;
    private ConvertFactory<T> convertFactory;
    private boolean abortRequestInterceptor;
    private boolean abortResponseInterceptor;

    public RequestBean(String requestUrl, int messageWhat) {
        super(requestUrl, messageWhat);
    }

    /**
     * Delegates to BaseRequestBean.putHeader and returns this, so new RequestBean<>(url,
     * 1).header("A", "1").header("B", "2") sets both headers in one expression.
     */
    public RequestBean<T> header(String name, String value) {
        putHeader(name, value);
        return this;
    }

    /**
     * Despite its getter-style name this overload is the setter; the overload with no argument
     * reads the value back.
     */
    public RequestBean<T> isAbortResponseInterceptor(boolean abortResponseInterceptor) {
        this.abortResponseInterceptor = abortResponseInterceptor;
        return this;
    }

    public boolean isAbortResponseInterceptor() {
        return abortResponseInterceptor;
    }

    public boolean isAbortRequestInterceptor() {
        return abortRequestInterceptor;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public PostType getPostType() {
        return postType;
    }

    public String getContentType() {
        return contentType;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /** Keeps the answer, for HttpRequestUtils.getResponse(messageWhat). */
    public void setKeepResponse(boolean keepResponse) {
        this.keepResponse = keepResponse;
    }

    public boolean isKeepResponse() {
        return keepResponse;
    }

    /** A success status equal to this code counts as an error. */
    public void setHandleErrorResponseCode(int handleErrorResponseCode) {
        this.handleErrorResponseCode = handleErrorResponseCode;
    }

    public int getHandleErrorResponseCode() {
        return handleErrorResponseCode;
    }

    /**
     * Both values are replaced together, so passing null for either clears that part of the
     * conversion.
     */
    public void setConvert(Class<T> cls, ConvertFactory<T> convertFactory) {
        this.cls = cls;
        this.convertFactory = convertFactory;
    }

    public Class<T> getCls() {
        return cls;
    }

    public ConvertFactory<T> getConvertFactory() {
        return convertFactory;
    }

    /** Turns a successful answer's body into T. */
    public interface ConvertFactory<T> {
        /**
         * Any exception thrown here goes to whoever calls convert; nothing in this interface
         * catches it.
         */
        T convert(String body, Class<T> cls) throws Exception;
    }
}
