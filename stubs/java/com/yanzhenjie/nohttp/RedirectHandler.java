package com.yanzhenjie.nohttp;

/**
 * Asked on a 3xx answer: unless redirects are disallowed, the request it returns is sent instead.
 */
public interface RedirectHandler {
    BasicRequest<?> onRedirect(BasicRequest<?> oldRequest, Headers responseHeaders);

    boolean isDisallowedRedirect(Headers responseHeaders);
}
