/*
 * All values live in one private preferences file, which each call looks up again from the given
 * context. Writes use apply, so they reach memory at once and disk later, and no failure is
 * reported. Objects are stored as Java-serialized bytes in Base64 under a string key, so putObject
 * and getObject must use the same key and a class that can still deserialize.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SharedPreferences 存取工具类,Context 为最后一个参数
 */
public class SPUtils {

    /**
     * Every key shares this single file, so keys from different features must not collide.
     */
    private static final String FILE_NAME = "peanuthull";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context context) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        // apply returns before the disk write, but a read right after it already sees the new
        // value.
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue, Context context) {
        return sp(context).getInt(key, defValue);
    }

    public static void putInt(String key, int value, Context context) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue, Context context) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(String key, long value, Context context) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static void remove(String key, Context context) {
        sp(context).edit().remove(key).apply();
    }

    /**
     * 以 Base64 形式保存可序列化对象
     */
    public static void putObject(String key, Serializable object, Context context) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // close flushes the object stream into bytes before toByteArray is called; without it
            // the output may be incomplete.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the text on one line and matches the flag that getObject decodes with.
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), context);
        } catch (Exception e) {
            // An object that fails to serialize is only logged, and the value stored earlier
            // stays.
            LogUtils.e("SPUtils", "putObject>>>" + e.getMessage());
        }
    }

    public static Object getObject(String key, Context context) {
        String value = getString(key, "", context);
        // A missing key reads as the empty default, and no decoding is tried.
        if (value.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            // The caller must cast the result. A class change since writing makes readObject fail,
            // which is logged and returned as null.
            return in.readObject();
        } catch (Exception e) {
            LogUtils.e("SPUtils", "getObject>>>" + e.getMessage());
            return null;
        }
    }
}
