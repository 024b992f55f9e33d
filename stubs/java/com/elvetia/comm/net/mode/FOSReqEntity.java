package com.elvetia.comm.net.mode;

/**
 * Stand-in for the liveness vendor's request part: form field name, file name, bytes and media
 * type name.
 */
public class FOSReqEntity {
    private final String name;
    private final String fileName;
    private final byte[] data;
    private final String mediaType;

    public FOSReqEntity(String name, String fileName, byte[] data, String mediaType) {
        this.name = name;
        this.fileName = fileName;
        this.data = data;
        this.mediaType = mediaType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getMediaType() {
        return mediaType;
    }
}
