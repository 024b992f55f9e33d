/*
 * Reads a file fully into a UTF-8 string and parses JSON text with Gson. A read failure gives
 * null, and JsonToObject passes null straight through.
 */
package com.brivatia.peanuthull.utils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取本地 json 文件并解析
 */
public class LocalJsonResolutionUtils {

    public static String getJSON(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileOperationUtils.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static <T> T JsonToObject(String json, Class<T> type) {
        // Creates a new Gson on each call. Malformed JSON throws from Gson rather than returning
        // null.
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
