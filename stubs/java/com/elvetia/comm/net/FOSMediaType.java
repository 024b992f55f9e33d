package com.elvetia.comm.net;

/**
 * Stand-in for the liveness vendor's media types of request parts.
 */
public enum FOSMediaType {
    IMAGE("image", "image/jpeg");

    private final String name;
    private final String mimeType;

    FOSMediaType(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }
}
