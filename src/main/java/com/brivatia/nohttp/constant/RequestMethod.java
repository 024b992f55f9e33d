/*
 * The HTTP verbs a request may use; the order of the constants fixes their ordinal values.
 */
package com.brivatia.nohttp.constant;

public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE
}
