/*
 * Date helpers based on the device clock, the default time zone and the US locale for parsing.
 */
package com.brivatia.peanuthull.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class DateUtils {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * 是否已过期,日期为空或无法解析时按已过期处理
     */
    public static boolean exceedExpireDate(String expireDate) {
        if (expireDate == null || expireDate.trim().isEmpty()) {
            return true;
        }
        // The date-time pattern is tried first. A date-only value such as "2030-01-01" fails it
        // and then parses with yyyy-MM-dd as midnight of that day; trailing text after a matched
        // prefix is ignored.
        for (String pattern : DATE_PATTERNS) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(expireDate.trim());
                return date.getTime() < System.currentTimeMillis();
            } catch (ParseException ignored) {
            }
        }
        return true;
    }

    public static int getHours() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 当前星期,星期一为 1,星期日为 7
     */
    public static int getCurrentWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7, so Sunday maps to 7 and, for example,
        // Monday's 2 becomes 1.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /**
     * Epoch milliseconds do not depend on the time zone, so no conversion is needed to get GMT.
     */
    public static long getSystemCurrentGMTTimeMillis() {
        return System.currentTimeMillis();
    }
}
