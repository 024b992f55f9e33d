/*
 * Closes each argument in order and skips nulls; an IOException from one is dropped and the rest
 * are still closed, but other exceptions still propagate.
 */
package com.brivatia.peanuthull.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
