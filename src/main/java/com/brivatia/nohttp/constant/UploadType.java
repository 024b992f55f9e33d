/*
 * Set by UploadRequestBean's source setters: setFile gives FILE, setBitmap IMAGE and setBytes
 * BYTE_ARRAY.
 */
package com.brivatia.nohttp.constant;

/**
 * Where the uploaded part's bytes come from.
 */
public enum UploadType {
    FILE, IMAGE, BYTE_ARRAY, INPUT_STREAM
}
