package com.yolanda.nohttp;

/**
 * Only GET and POST; NoHttp's enum also has PUT, DELETE, HEAD and others.
 */
public enum RequestMethod {
    GET,
    POST
}
