/*
 * Recursive file helpers: a depth-first delete of a tree, a folder-tree copy, and a buffered
 * stream copy that LocalJsonResolutionUtils and UIUtils also use to read whole files.
 */
package com.brivatia.peanuthull.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件夹操作工具类
 */
public class FileOperationUtils {

    /**
     * 删除文件或文件夹及其内容
     */
    public static void deleteAllFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so files skip the loop. Children go first because
        // a directory must be empty before delete succeeds.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFile(child);
            }
        }
        file.delete();
    }

    /**
     * 复制文件夹内容到目标文件夹
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        File source = new File(oldPath);
        File[] children = source.listFiles();
        // Null means oldPath is missing or is not a directory, and that is reported as false.
        if (children == null) {
            return false;
        }
        File target = new File(newPath);
        // An existing target is reused, and copied files overwrite same-named files in it.
        if (!target.exists() && !target.mkdirs()) {
            return false;
        }
        // Stops at the first failure and leaves whatever was copied so far in place.
        for (File child : children) {
            String to = newPath + File.separator + child.getName();
            if (child.isDirectory()) {
                if (!copyFolder(child.getAbsolutePath(), to)) {
                    return false;
                }
            } else {
                try (InputStream in = new FileInputStream(child); OutputStream out = new FileOutputStream(to)) {
                    copy(in, out);
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads up to 8192 bytes at a time until the end of the stream. Neither stream is closed
        // here; closing stays with the caller.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
