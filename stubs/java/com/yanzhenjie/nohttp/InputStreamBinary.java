package com.yanzhenjie.nohttp;

import java.io.InputStream;

/** The stream's length is unknown, so progress stays 0 until it is written. */
public class InputStreamBinary extends BasicBinary {
    private final InputStream stream;

    public InputStreamBinary(InputStream stream, String fileName) {
        super(fileName, -1);
        this.stream = stream;
    }

    @Override
    protected InputStream openStream() {
        return stream;
    }
}
