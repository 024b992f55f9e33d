/*
 * Both public fields start as null and are filled from outside; the getters only read them and
 * return the byte array itself.
 */
package com.elvetia.action.face;

/**
 * An image the native detector hands back: its file name and encoded bytes.
 */
public class Image {
    public String name;
    public byte[] data;

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
