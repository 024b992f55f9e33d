/*
 * Immutable download request: the target folder and name and the resume and replace flags are
 * fixed at construction and only read afterwards, while the URL and message id are handed to
 * BaseRequestBean.
 */
package com.brivatia.nohttp.bean;

/**
 * A download to fileFolder/fileName. range resumes a partial file; deleteOld replaces an existing
 * one, which otherwise counts as already downloaded.
 */
public class DownloadRequestBean extends BaseRequestBean {
    private final String fileFolder;
    private final String fileName;
    private final boolean range;
    private final boolean deleteOld;

    /**
     * No argument is checked here, so a null folder or name is passed on unchanged to whatever
     * builds the file path.
     */
    public DownloadRequestBean(String requestUrl, int messageWhat, String fileFolder, String fileName, boolean range, boolean deleteOld) {
        super(requestUrl, messageWhat);
        this.fileFolder = fileFolder;
        this.fileName = fileName;
        this.range = range;
        this.deleteOld = deleteOld;
    }

    public String getFileFolder() {
        return fileFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isRange() {
        return range;
    }

    public boolean isDeleteOld() {
        return deleteOld;
    }
}
