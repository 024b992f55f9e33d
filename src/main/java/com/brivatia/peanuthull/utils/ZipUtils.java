/*
 * Unpacks every entry of a zip archive under a target folder, creating directories as needed and
 * copying each file's bytes through FileOperationUtils.copy. Any IOException stops the extraction,
 * is logged, and makes the method return false; files already written stay in place. The source
 * archive is deleted only after every entry has been written, and only when the caller asks for
 * it.
 */
package com.brivatia.peanuthull.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具类
 */
public class ZipUtils {

    /**
     * 解压 zip 文件到目标文件夹
     *
     * @param zipFile      压缩文件
     * @param folderPath   解压目录
     * @param deleteSource 解压成功后是否删除压缩文件
     */
    public static boolean upZipFile(File zipFile, String folderPath, boolean deleteSource) {
        File folder = new File(folderPath);
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against folder, so an entry "a/b.txt" lands at
                // folderPath/a/b.txt.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made here too, because an archive need not list a
                // directory entry before the files inside it.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    FileOperationUtils.copy(in, out);
                }
            }
        } catch (IOException e) {
            LogUtils.e("ZipUtils", "upZipFile>>>" + e.getMessage());
            return false;
        }
        // Reached only when no exception occurred; the result of delete is not checked, so true is
        // returned even if the archive remains.
        if (deleteSource) {
            zipFile.delete();
        }
        return true;
    }
}
