package com.brivatia.nohttp.config;

/**
 * 缓存支持
 * <default>  完全遵循HTTP协议的缓存机制，在支持Http协议的前提下，根据缓存过期时间与是否强制刷新数据来请求数据</>
 * <REQUEST_NETWORK_FAILED_READ_CACHE>优先向服务器请求数据，如果请求失败，则读取本地缓存</>
 * <NONE_CACHE_REQUEST_NETWORK>不从本地获取数据，直接向服务器请求数据，并且缓存数据</>
 * <ONLY_READ_CACHE>只获取本地缓存，如果本地没有缓存存在，则认为请求失败，回调onFailure</>
 * <ONLY_REQUEST_NETWORK>只向服务器请求数据，但是不缓存数据</>
 */

public enum CacheMode {
    /**
     * 完全遵循HTTP协议的缓存机制，在支持Http协议的前提下，
     * 根据缓存过期时间与是否强制刷新数据来请求数据
     */
    DEFAULT,

    /**
     * 优先向服务器请求数据，如果请求失败，则读取本地缓存
     */
    REQUEST_NETWORK_FAILED_READ_CACHE,

    /**
     * 不从本地获取数据，直接向服务器请求数据，并且缓存数据
     */
    NONE_CACHE_REQUEST_NETWORK,

    /**
     * 只获取本地缓存，如果本地没有缓存存在，则认为请求失败，回调onFailure
     */
    ONLY_READ_CACHE,

    /**
     * 只向服务器请求数据，但是不缓存数据
     */
    ONLY_REQUEST_NETWORK
}
