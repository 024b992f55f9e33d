package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.File;

/**
 * A download saved to folder/name. An existing file is replaced when deleteOld is set, else it
 * counts as already downloaded; range (resuming) is accepted but a download always starts from the
 * beginning.
 */
public class DownloadRequest extends BasicRequest<DownloadRequest> {
    private final File file;
    private final boolean deleteOld;

    public DownloadRequest(String url, RequestMethod method, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        super(url, method);
        this.file = new File(fileFolder, fileName);
        this.deleteOld = isDeleteOld;
    }

    File getFile() {
        return file;
    }

    boolean isDeleteOld() {
        return deleteOld;
    }
}
