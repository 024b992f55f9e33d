package com.yolanda.nohttp.download;

import com.yolanda.nohttp.IBasicRequest;
import com.yolanda.nohttp.RequestMethod;

import java.io.File;

/**
 * A GET saved to folder/name. An existing file is replaced when deleteOld is set, else it counts as
 * already downloaded; range (resuming) is accepted but a download always starts from the beginning.
 */
public class DownloadRequest extends IBasicRequest {
    private final File file;
    private final boolean deleteOld;

    public DownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        super(url, RequestMethod.GET);
        this.file = new File(fileFolder, fileName);
        this.deleteOld = isDeleteOld;
    }

    public File getFile() {
        return file;
    }

    public boolean isDeleteOld() {
        return deleteOld;
    }
}
