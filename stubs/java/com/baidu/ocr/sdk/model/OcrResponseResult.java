package com.baidu.ocr.sdk.model;

/**
 * Stand-in for Baidu OCR's raw result: the service's JSON answer.
 */
public class OcrResponseResult {
    private String jsonRes;

    public String getJsonRes() {
        return jsonRes;
    }
}
