package com.baidu.ocr.sdk.model;

/**
 * Stand-in for Baidu OCR's access token. The stand-in's licence server never grants one.
 */
public class AccessToken {
}
