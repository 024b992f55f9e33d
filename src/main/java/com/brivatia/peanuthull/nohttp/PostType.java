/*
 * Body formats a post request can be sent as.
 */
package com.brivatia.peanuthull.nohttp;

public enum PostType {
    TEXT_XML,
    TEXT_PLAIN,
    JSON
}
