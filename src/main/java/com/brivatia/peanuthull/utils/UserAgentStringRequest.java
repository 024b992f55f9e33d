/*
 * Extends Volley's StringRequest so that every request it builds sends a User-Agent header. The
 * header value comes from UIUtils.getUserAgent and is worked out from the stored Context each time
 * Volley asks for headers.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley StringRequest that sends the app's User-Agent.
 */
public class UserAgentStringRequest extends StringRequest {
    private final Context context;

    public UserAgentStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context) {
        super(method, url, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is returned without calling super, so User-Agent is the only header this
        // request adds.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", UIUtils.getUserAgent(context));
        return headers;
    }
}
