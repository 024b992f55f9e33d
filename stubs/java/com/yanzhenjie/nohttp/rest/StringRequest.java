package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.StandardCharsets;

public class StringRequest extends Request<String> {
    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    /**
     * Always decodes as UTF-8, whereas NoHttp takes the charset from the response's Content-Type.
     */
    @Override
    public String parseResponse(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
