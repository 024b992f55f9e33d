package com.brivatia.nohttp.utils;

import com.brivatia.nohttp.config.CacheMode;
import com.brivatia.nohttp.config.Priority;
import com.brivatia.nohttp.constant.RequestMethod;

import cache.CoreCacheMode;

import http.CorePriority;
import http.CoreRequestMethod;

/**
 * @Description: 对象转换工具
 */
public class TransformUtils {
    /**
     * 通过nohttp-core的API，转化CacheMode
     *
     * @param cacheMode 自定义cacheMode
     * @return 转换后的cacheMode
     */
    public static CoreCacheMode transFormRequestCacheMode(CacheMode cacheMode) {
        // The checks use ==, so a null cacheMode matches no branch and falls through to DEFAULT
        // instead of throwing. A new CacheMode constant also becomes DEFAULT until a branch is
        // added for it.
        if (cacheMode == CacheMode.DEFAULT)
            return CoreCacheMode.DEFAULT;
        else if (cacheMode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            return CoreCacheMode.REQUEST_NETWORK_FAILED_READ_CACHE;
        else if (cacheMode == CacheMode.NONE_CACHE_REQUEST_NETWORK)
            return CoreCacheMode.NONE_CACHE_REQUEST_NETWORK;
        else if (cacheMode == CacheMode.ONLY_READ_CACHE)
            return CoreCacheMode.ONLY_READ_CACHE;
        else if (cacheMode == CacheMode.ONLY_REQUEST_NETWORK)
            return CoreCacheMode.ONLY_REQUEST_NETWORK;

        return CoreCacheMode.DEFAULT;
    }

    /**
     * 通过nohttp-core的API，转化RequestMethod
     *
     * @param requestMethod 自定义requestMethod
     * @return 转换后的requestMethod
     */
    public static CoreRequestMethod transFormRequestMethod(RequestMethod requestMethod) {
        // GET has no branch of its own. GET, null and any unlisted method all reach the final
        // return of GET.
        if (requestMethod == RequestMethod.POST)
            return CoreRequestMethod.POST;
        else if (requestMethod == RequestMethod.PUT)
            return CoreRequestMethod.PUT;
        else if (requestMethod == RequestMethod.DELETE)
            return CoreRequestMethod.DELETE;
        else if (requestMethod == RequestMethod.HEAD)
            return CoreRequestMethod.HEAD;
        else if (requestMethod == RequestMethod.PATCH)
            return CoreRequestMethod.PATCH;
        else if (requestMethod == RequestMethod.OPTIONS)
            return CoreRequestMethod.OPTIONS;
        else if (requestMethod == RequestMethod.TRACE)
            return CoreRequestMethod.TRACE;

        return CoreRequestMethod.GET;
    }

    /**
     * 通过nohttp-core的API，转化RequestPriority
     *
     * @param priority 自定义RequestPriority
     * @return 转换后的RequestPriority
     */
    public static CorePriority transFormRequestPriority(Priority priority) {
        // HEIGHT maps to CorePriority.HIGH. Null and any value not listed here get
        // CorePriority.DEFAULT.
        if (priority == Priority.LOW)
            return CorePriority.LOW;
        else if (priority == Priority.HEIGHT)
            return CorePriority.HIGH;
        else if (priority == Priority.HIGHEST)
            return CorePriority.HIGHEST;

        return CorePriority.DEFAULT;
    }
}
