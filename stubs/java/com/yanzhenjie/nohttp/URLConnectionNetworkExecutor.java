package com.yanzhenjie.nohttp;

/**
 * Chooses HttpURLConnection as the transport, which is the only one this stand-in has.
 */
public class URLConnectionNetworkExecutor {
}
