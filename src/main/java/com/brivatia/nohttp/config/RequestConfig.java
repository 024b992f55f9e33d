/*
 * Holds the global request settings and, as part of construction, pushes some of them into
 * NoHttp's process-wide initialization. A caller gets a Builder from newBuilder, sets values
 * through its chained setters and calls build. build copies every builder field into a new
 * RequestConfig and then runs buildNoHttpConfig. The context, timeouts, retry count and hostname
 * verifier go to NoHttp.initialize. The SSL factory, SSL context, user agent, interceptors, global
 * headers and params, proxy flag and log settings are only kept here, for request code to read
 * through the getters. Because initialization runs in the constructor, each build call initializes
 * NoHttp again with that config's values.
 */
package com.brivatia.nohttp.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.brivatia.nohttp.interceptor.PrivatizationInterceptor;
import com.brivatia.nohttp.interceptor.RequestInterceptor;
import com.brivatia.nohttp.interceptor.ResponseInterceptor;
import com.brivatia.nohttp.request.HttpRequest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.URLConnectionNetworkExecutor;
import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;

public class RequestConfig {
    /**
     * This is the application context taken by the Builder; it is also handed to the cookie and
     * cache stores in buildNoHttpConfig.
     */
    private Context context;
    /**
     * 修改应用端 的客户端连接超时时间
     */
    private int connectedTimeOut;
    /**
     * 修改应用端 的 服务器端的 读写超时时间
     */
    private int readTimeOut;
    /**
     * 通过配置文件设置网络请求时所需的tag标记
     */
    private String logTag;
    /**
     * 设置是否追踪网络请求的日志输出
     */
    private boolean printLog;
    /**
     * 自定义userAgent 服务器可能会对User-Agent进行过滤，如果服务器限制了User-Agent
     * 那么可以在此配置管理器中设置User-Agent
     */
    private String userAgent;
    /**
     * 是否支持代理连接,默认是true
     * 如果传false其网络请求将不走代理连接
     */
    private boolean supportProxy;
    /**
     * 请求重试次数
     */
    private int retryCount;
    /**
     * SSLSocketFactory
     */
    private SSLSocketFactory mSSLSocketFactory;
    /**
     * 多情形配置
     */
    private HostnameVerifier mHostnameVerifier;
    /**
     * Readable through getSslContext only; buildNoHttpConfig does not pass it to
     * NoHttp.initialize.
     */
    private SSLContext sslContext;
    /**
     * 请求拦截
     */
    private RequestInterceptor interceptor;
    /**
     * 返回拦截
     */
    private ResponseInterceptor responseInterceptor;
    /**
     * 实现请求参数私有化初始化
     */
    private PrivatizationInterceptor privatizationInterceptor;
    /**
     * 全局请求头管理
     */
    private ArrayMap<String, String> mHeaders;
    /**
     * 全局请求参数管理
     */
    private ArrayMap<String, String> mParams;

    /**
     * Copies the builder field by field. The header and param maps are the builder's own
     * instances, not copies, so later addHeader or addParams calls on the same Builder also change
     * this config.
     */
    private RequestConfig(Builder builder) {
        context = builder.context;
        // default setting
        this.connectedTimeOut = builder.connectTimeOut;
        this.readTimeOut = builder.readTimeOut;
        this.userAgent = builder.userAgent;
        this.mSSLSocketFactory = builder.mSSLSocketFactory;
        this.mHostnameVerifier = builder.mHostnameVerifier;
        this.retryCount = builder.retryCount;
        this.sslContext = builder.sslContext;
        this.mHeaders = builder.mHeaders;
        this.mParams = builder.mParams;
        this.interceptor = builder.interceptor;
        this.privatizationInterceptor = builder.privatizationInterceptor;
        this.responseInterceptor = builder.responseInterceptor;
        this.printLog = builder.printLog;
        this.supportProxy = builder.supportProxy;
        this.logTag = builder.logTag;
        // TextUtils.isEmpty is true for null as well as an empty string, so a tag never set
        // through logTag falls back to the simple class name of HttpRequest.
        if (TextUtils.isEmpty(this.logTag)) {
            this.logTag = HttpRequest.class.getSimpleName();
        }

        // Must run after every field is assigned, because it reads the values back through the
        // getters.
        buildNoHttpConfig();
    }

    //自定义配置
    public static Builder newBuilder(Context context) {
        // Nothing is validated here; context must be non-null because the Builder constructor
        // calls getApplicationContext on it at once.
        return new Builder(context);
    }

    /**
     * Builds the NoHttp initialization from this config: read and connect timeouts, retry count,
     * hostname verifier, a database cookie store, an enabled database cache store and a
     * URLConnection-based executor. Values never set on the Builder are passed as they are, for
     * example retry 0 and a null hostname verifier.
     */
    private void buildNoHttpConfig() {
        // A new DBCookieStore is created on every build.
        NoHttp.initialize(InitializationConfig.newBuilder(getContext())
                .readTimeout(getReadTimeOut())
                .connectionTimeout(getConnectedTimeOut())
                .retry(getRetryCount())
                .hostnameVerifier(getHostnameVerifier())
                .cookieStore(new DBCookieStore(context))
                .cacheStore(new DBCacheStore(getContext()).setEnable(true))
                .networkExecutor(new URLConnectionNetworkExecutor())
                .build());
    }

    public int getConnectedTimeOut() {
        return connectedTimeOut;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes are seen by every later
     * reader of this config.
     */
    public ArrayMap<String, String> getHeaders() {
        return mHeaders;
    }

    public HostnameVerifier getHostnameVerifier() {
        return mHostnameVerifier;
    }

    public RequestInterceptor getInterceptor() {
        return interceptor;
    }

    public String getLogTag() {
        return logTag;
    }

    public ArrayMap<String, String> getParams() {
        return mParams;
    }

    public PrivatizationInterceptor getPrivatizationInterceptor() {
        return privatizationInterceptor;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return mSSLSocketFactory;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isPrintLog() {
        return printLog;
    }

    /**
     * Defaults to true; DownloadRequestUtils switches a request to Proxy.NO_PROXY only when this
     * returns false.
     */
    public boolean isSupportProxy() {
        return supportProxy;
    }

    /**
     * Mutable, chainable collector of settings; each setter returns this and only build creates a
     * RequestConfig, so one Builder can produce several configs that share its header and param
     * maps.
     */
    public static final class Builder {
        private final Context context;
        private SSLSocketFactory mSSLSocketFactory;
        private HostnameVerifier mHostnameVerifier;
        private RequestInterceptor interceptor;
        private PrivatizationInterceptor privatizationInterceptor;
        private ResponseInterceptor responseInterceptor;
        private String logTag;
        private boolean printLog;
        private String userAgent;
        private int retryCount;
        private SSLContext sslContext;
        /**
         * Proxy use is on and both timeouts are 20000 by default; retryCount, printLog and the
         * object fields keep Java defaults of 0, false and null.
         */
        private boolean supportProxy = true;
        private int readTimeOut = 20000;
        private int connectTimeOut = 20000;
        /**
         * Allocated once per Builder and final; build hands these same instances on instead of
         * copying them.
         */
        private final ArrayMap<String, String> mHeaders = new ArrayMap<String, String>();
        private final ArrayMap<String, String> mParams = new ArrayMap<String, String>();

        /**
         * Private, so outside code can only get a Builder through newBuilder; the application
         * context is kept instead of the one passed in.
         */
        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * 添加全局公共请求头
         */
        public Builder addHeader(String key, String value) {
            // ArrayMap.put replaces an existing entry, so adding the same key twice keeps only the
            // last value.
            mHeaders.put(key, value);
            return this;
        }

        /**
         * 添加全局公共请求参数
         */
        public Builder addParams(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        /**
         * Each call constructs a new config, so NoHttp.initialize runs again with this builder's
         * current values.
         */
        public RequestConfig build() {
            return new RequestConfig(this);
        }

        /**
         * 配置请求拦截器
         */
        public Builder builderInterceptor(RequestInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /**
         * 设置实现请求私有化
         */
        public Builder builderPrivatizationInterceptor(PrivatizationInterceptor privatizationInterceptor) {
            this.privatizationInterceptor = privatizationInterceptor;
            return this;
        }

        public Builder builderResponseInterceptor(ResponseInterceptor responseInterceptor) {
            this.responseInterceptor = responseInterceptor;
            return this;
        }

        /**
         * hostnameVerifier
         */
        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            mHostnameVerifier = hostnameVerifier;
            return this;
        }

        /**
         * 可以设置网络请求的tag
         */
        public Builder logTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        /**
         * 设置是否追踪网络请求的日志输出
         */
        public Builder printLog(boolean printLog) {
            this.printLog = printLog;
            return this;
        }

        /**
         * 修改应用端 的客户端连接超时时间
         */
        public Builder setConnectTimeOut(int connectTimeOut) {
            this.connectTimeOut = connectTimeOut;
            return this;
        }

        /**
         * 修改应用端 的 服务器端的 读写超时时间
         */
        public Builder setReadTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        /**
         * 设置请求重试次数
         */
        public Builder setRetryCount(int retryCount) {
            // Stored unchecked; whatever int is given is passed on as NoHttp's retry setting.
            this.retryCount = retryCount;
            return this;
        }

        /**
         * SSLSocketFactory
         */
        public Builder setSSLSocketFactory(SSLSocketFactory SSLSocketFactory) {
            mSSLSocketFactory = SSLSocketFactory;
            return this;
        }

        /**
         * 自定义userAgent 服务器可能会对User-Agent进行过滤，如果服务器限制了User-Agent
         * 那么可以在此配置管理器中设置User-Agent
         *
         * @param userAgent userAgent
         */
        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * sslContext
         */
        public Builder sslContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        /**
         * 是否支持代理连接,默认是true
         * 如果传false其网络请求将不走代理连接
         */
        public Builder supportProxy(boolean supportProxy) {
            this.supportProxy = supportProxy;
            return this;
        }
    }
}
