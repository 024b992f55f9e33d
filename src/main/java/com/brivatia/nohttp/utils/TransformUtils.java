/*
 * Translates this project's own request settings (cache mode, HTTP method and priority) into the
 * matching enum constants of the nohttp library, so that requests built from project-level
 * settings can be handed to that library. Each static method is a stateless chain of identity
 * comparisons. It returns the library constant with the same name and falls through to a fixed
 * default when nothing matches. No state is shared, so the methods can be called in any order.
 */
package com.brivatia.nohttp.utils;

import com.brivatia.nohttp.config.CacheMode;
import com.brivatia.nohttp.config.Priority;
import com.brivatia.nohttp.constant.RequestMethod;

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
    public static com.yanzhenjie.nohttp.rest.CacheMode transFormRequestCacheMode(CacheMode cacheMode) {
        // The comparison uses == on enum constants, so a null cacheMode matches no branch and
        // reaches the fallback instead of throwing.
        if (cacheMode == CacheMode.DEFAULT)
            return com.yanzhenjie.nohttp.rest.CacheMode.DEFAULT;
        else if (cacheMode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            return com.yanzhenjie.nohttp.rest.CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE;
        else if (cacheMode == CacheMode.NONE_CACHE_REQUEST_NETWORK)
            return com.yanzhenjie.nohttp.rest.CacheMode.NONE_CACHE_REQUEST_NETWORK;
        else if (cacheMode == CacheMode.ONLY_READ_CACHE)
            return com.yanzhenjie.nohttp.rest.CacheMode.ONLY_READ_CACHE;
        else if (cacheMode == CacheMode.ONLY_REQUEST_NETWORK)
            return com.yanzhenjie.nohttp.rest.CacheMode.ONLY_REQUEST_NETWORK;

        // Reached for null or any constant not listed above; for example, a null mode yields the
        // library's DEFAULT, the same result as CacheMode.DEFAULT.
        return com.yanzhenjie.nohttp.rest.CacheMode.DEFAULT;
    }

    /**
     * 通过nohttp-core的API，转化RequestMethod
     *
     * @param requestMethod 自定义requestMethod
     * @return 转换后的requestMethod
     */
    public static com.yanzhenjie.nohttp.RequestMethod transFormRequestMethod(RequestMethod requestMethod) {
        // GET has no branch of its own: GET, null and any unlisted method all fall through to the
        // final return.
        if (requestMethod == RequestMethod.POST)
            return com.yanzhenjie.nohttp.RequestMethod.POST;
        else if (requestMethod == RequestMethod.PUT)
            return com.yanzhenjie.nohttp.RequestMethod.PUT;
        else if (requestMethod == RequestMethod.DELETE)
            return com.yanzhenjie.nohttp.RequestMethod.DELETE;
        else if (requestMethod == RequestMethod.HEAD)
            return com.yanzhenjie.nohttp.RequestMethod.HEAD;
        else if (requestMethod == RequestMethod.PATCH)
            return com.yanzhenjie.nohttp.RequestMethod.PATCH;
        else if (requestMethod == RequestMethod.OPTIONS)
            return com.yanzhenjie.nohttp.RequestMethod.OPTIONS;
        else if (requestMethod == RequestMethod.TRACE)
            return com.yanzhenjie.nohttp.RequestMethod.TRACE;

        // Example: RequestMethod.PUT returns PUT at the second branch, while null or
        // RequestMethod.GET ends here and returns GET.
        return com.yanzhenjie.nohttp.RequestMethod.GET;
    }

    /**
     * 通过nohttp-core的API，转化RequestPriority
     *
     * @param priority 自定义RequestPriority
     * @return 转换后的RequestPriority
     */
    public static com.yanzhenjie.nohttp.Priority transFormRequestPriority(Priority priority) {
        // HEIGHT maps to com.yanzhenjie.nohttp.Priority.HIGH. Null and any value not listed here get
        // com.yanzhenjie.nohttp.Priority.DEFAULT.
        if (priority == Priority.LOW)
            return com.yanzhenjie.nohttp.Priority.LOW;
        else if (priority == Priority.HEIGHT)
            return com.yanzhenjie.nohttp.Priority.HIGH;
        else if (priority == Priority.HIGHEST)
            return com.yanzhenjie.nohttp.Priority.HIGHEST;

        return com.yanzhenjie.nohttp.Priority.DEFAULT;
    }
}
