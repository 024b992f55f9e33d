/*
 * Holds one frame's output of aliveDetect in public fields that the native side writes in place.
 * The caller passes an instance in and reads the fields after the call returns.
 */
package com.elvetia.action.face;

/**
 * One frame's detection result. The native aliveDetect fills these fields by name, so they keep
 * the native library's names.
 */
public class FaceInfo {
    /**
     * Face rectangle: left, top, width, height.
     */
    public int[] face_rect = new int[4];
    /**
     * Flags: 0x08 face too large, 0x10 too small, 0x20 too dark, 0x40 too bright.
     */
    public short face_status;
    public int alive_action;
    public int multi_face;
    public int land_mark_count;
    public int collected_image_count;

    /**
     * Returns the live array rather than a copy, so writing to it changes this FaceInfo.
     */
    public int[] getFace_rect() {
        return face_rect;
    }

    public short getFace_status() {
        return face_status;
    }

    public int getCollected_image_count() {
        return collected_image_count;
    }
}
