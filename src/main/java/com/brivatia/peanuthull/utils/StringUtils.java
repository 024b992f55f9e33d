/*
 * Parses a trimmed integer; null, blank, non-numeric or out-of-range input all give 0.
 */
package com.brivatia.peanuthull.utils;

public class StringUtils {

    /**
     * 转换为整数,无法转换时返回 0
     */
    public static int toInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
