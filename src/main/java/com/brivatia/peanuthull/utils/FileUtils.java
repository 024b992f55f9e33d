/*
 * Builds, without creating it, a file named name plus .jpg in the app's internal files directory.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * 识别或检测图片的保存文件
     */
    public static File getSaveFile(Context context, String name) {
        return new File(context.getFilesDir(), name + ".jpg");
    }
}
