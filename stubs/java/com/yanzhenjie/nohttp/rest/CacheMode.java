package com.yanzhenjie.nohttp.rest;

/** Kept on the request; the stand-in always asks the network. */
public enum CacheMode {
    DEFAULT, REQUEST_NETWORK_FAILED_READ_CACHE, NONE_CACHE_REQUEST_NETWORK, ONLY_READ_CACHE, ONLY_REQUEST_NETWORK
}
