/*
 * Holds a WebView file-chooser request. The ValueCallback must receive the chosen Uri array, or
 * null, once, before the page can open another chooser. FileChooserParams describes what the page
 * asked for, such as the accepted types.
 */
package com.brivatia.peanuthull.bean;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

/**
 * 页面选择文件的回调和参数
 */
public class UploadFileParams {
    private ValueCallback<Uri[]> filePathCallback;
    private FileChooserParams fileChooserParams;

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public FileChooserParams getFileChooserParams() {
        return fileChooserParams;
    }

    public void setFileChooserParams(FileChooserParams fileChooserParams) {
        this.fileChooserParams = fileChooserParams;
    }
}
