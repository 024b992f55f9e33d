/*
 * Returns the app's external files directory, falling back to the internal files directory when
 * external storage is unavailable, using the context from ContextHolder.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import java.io.File;

/**
 * 应用存储目录
 */
public class StorageUtils {

    public static String getStoragePath() {
        Context context = ContextHolder.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
