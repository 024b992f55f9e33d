package com.yanzhenjie.nohttp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayBinary extends BasicBinary {
    private final byte[] bytes;

    public ByteArrayBinary(byte[] bytes, String fileName) {
        super(fileName, bytes.length);
        this.bytes = bytes;
    }

    @Override
    protected InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }
}
