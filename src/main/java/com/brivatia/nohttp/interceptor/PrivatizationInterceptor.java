/*
 * Has a single method, so a lambda can supply it; it returns the URL to send in place of the given
 * one.
 */
package com.brivatia.nohttp.interceptor;

/**
 * Rewrites a request's URL (for example to a private deployment's host) before it is sent.
 */
public interface PrivatizationInterceptor {
    String privatizationInterceptor(String requestUrl);
}
