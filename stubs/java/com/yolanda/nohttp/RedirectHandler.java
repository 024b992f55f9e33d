package com.yolanda.nohttp;

/**
 * Asked on a 3xx answer: unless redirects are disallowed, the request it returns is sent instead.
 */
public interface RedirectHandler {
    IBasicRequest onRedirect(Headers responseHeaders);

    boolean isDisallowedRedirect(Headers responseHeaders);
}
