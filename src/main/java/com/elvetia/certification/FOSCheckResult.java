/*
 * Keeps a liveness-check outcome unchanged after construction and is Serializable so it can travel
 * as an intent extra. The image list is copied at construction, so later changes to the caller's
 * list do not show through.
 */
package com.elvetia.certification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a liveness check, returned under the "action_result" extra: code 0 with the face
 * images on success, otherwise the error code and message.
 */
public class FOSCheckResult implements Serializable {
    private final int code;
    private final String msg;
    private final ArrayList<byte[]> images;

    public FOSCheckResult(int code, String msg) {
        // Failures carry no images, so images stays null rather than empty.
        this(code, msg, null);
    }

    public FOSCheckResult(int code, String msg, List<byte[]> images) {
        this.code = code;
        this.msg = msg;
        // The copy is made as an ArrayList, which is serializable, because a List passed in from
        // outside may not be.
        this.images = images == null ? null : new ArrayList<>(images);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<byte[]> getImages() {
        return images;
    }
}
