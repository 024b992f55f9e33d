/*
 * Lenient conversions from strings to numbers, and from date strings to epoch milliseconds. On
 * empty or unparseable input they return a default or 0 instead of throwing.
 */
package com.brivatia.peanuthull.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataFormatUtils {
    /**
     * Null, empty and unparseable input all yield defValue. For example, "42" gives 42, while
     * "4.2" or "12a" gives defValue.
     */
    public static int string2Int(String val, int defValue) {
        if (!TextUtils.isEmpty(val)) {
            try {
                return Integer.parseInt(val);
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    /**
     * Returns 0 both for "0" and for invalid input, so callers cannot tell the two apart.
     */
    public static int string2Int(String val) {
        return string2Int(val, 0);
    }


    /**
     * Same lenient rules as string2Int, over the long range.
     */
    public static long string2Long(String val, long defValue) {
        if (!TextUtils.isEmpty(val)) {
            try {
                return Long.parseLong(val);
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3" (1000.0) and surrounding whitespace.
     */
    public static float string2Float(String val, float defValue) {
        if (!TextUtils.isEmpty(val)) {
            try {
                return Float.parseFloat(val);
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    public static long string2Long(String val) {
        return string2Long(val, 0L);
    }

    /**
     * @param strTime str to time
     * @return return milliseconds
     */
    public static long dataTransSecond(String strTime) {
        // The result is local midnight of that day in the default time zone, in milliseconds.
        // Unparseable text also gives 0.
        if (TextUtils.isEmpty(strTime)) {
            return 0;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long milliSeconds;
        try {
            milliSeconds = fmt.parse(strTime).getTime();
        } catch (ParseException e) {
            milliSeconds = 0;
        }
        return milliSeconds;
    }

    /**
     * @param strTime   str to time
     * @param formatStr eg : yyyy-MM-dd
     * @return return milliseconds
     */
    public static long dataTransSecond(String strTime, String formatStr) {
        if (TextUtils.isEmpty(strTime)) {
            return 0;
        }
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which is not caught. Only ParseException maps to 0.
        SimpleDateFormat fmt = new SimpleDateFormat(formatStr, Locale.getDefault());
        long milliSeconds;
        try {
            milliSeconds = fmt.parse(strTime).getTime();
        } catch (ParseException e) {
            milliSeconds = 0;
        }
        return milliSeconds;
    }

    /**
     * Values outside -128 to 127, such as "200", fail to parse and return defValue.
     */
    public static byte string2Byte(String val, byte defValue) {
        if (!TextUtils.isEmpty(val)) {
            try {
                return Byte.parseByte(val);
            } catch (Exception ex) {
            }
        }
        return defValue;
    }

    public static byte string2Byte(String val) {
        return string2Byte(val, (byte) 0);
    }
}
