package com.brivatia.nohttp.constant;

/**
 * Body format for POST requests; the content type is noted beside each constant.
 */
public enum PostType {
    TEXT_XML,//xml格式
    TEXT_PLAIN,//普通文本形式
    JSON//application/json
}
