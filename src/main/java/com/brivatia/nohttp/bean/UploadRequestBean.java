/*
 * Mutable upload settings: each source setter stores its data together with the file name and sets
 * uploadType, so the last setter called decides which source the type names. Earlier sources stay
 * in their fields and are never cleared. This class has no setter for inputStream or cacheMode, so
 * getInputStream and getCacheMode return null on a fresh instance, and uploadType stays null until
 * setFile, setBitmap or setBytes runs.
 */
package com.brivatia.nohttp.bean;

import android.graphics.Bitmap;

import com.brivatia.nohttp.config.CacheMode;
import com.brivatia.nohttp.constant.UploadType;
import com.brivatia.nohttp.listener.IUploadListener;

import java.io.File;
import java.io.InputStream;

/**
 * An upload of one part named "file", sent as fileName; its source (a file, a bitmap, bytes or a
 * stream) sets the upload type.
 */
public class UploadRequestBean extends BaseRequestBean {
    private UploadType uploadType;
    private File file;
    private Bitmap bitmap;
    private byte[] bytes;
    private InputStream inputStream;
    private String fileName;
    private CacheMode cacheMode;
    private IUploadListener uploadListener;
    private boolean keepResponse;

    public UploadRequestBean(String requestUrl, int messageWhat) {
        super(requestUrl, messageWhat);
    }

    /**
     * Example: setFile(f, "a.jpg") followed by setBytes(b, "b.bin") leaves the type BYTE_ARRAY and
     * the name b.bin, while getFile still returns f.
     */
    public void setFile(File file, String fileName) {
        this.uploadType = UploadType.FILE;
        this.file = file;
        this.fileName = fileName;
    }

    public void setBitmap(Bitmap bitmap, String fileName) {
        this.uploadType = UploadType.IMAGE;
        this.bitmap = bitmap;
        this.fileName = fileName;
    }

    public void setBytes(byte[] bytes, String fileName) {
        this.uploadType = UploadType.BYTE_ARRAY;
        this.bytes = bytes;
        this.fileName = fileName;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    public File getFile() {
        return file;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setUploadListener(IUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public IUploadListener getUploadListener() {
        return uploadListener;
    }

    /** Keeps the answer, for HttpRequestUtils.getUploadResponse(messageWhat). */
    public void setKeepResponse(boolean keepResponse) {
        this.keepResponse = keepResponse;
    }

    public boolean isKeepResponse() {
        return keepResponse;
    }
}
