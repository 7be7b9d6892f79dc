/*
 * Date helpers built on Calendar and SimpleDateFormat, using the default time zone and locale, for
 * comparing calendar days and formatting millisecond timestamps.
 */
package com.lanbetra.quietnotification_plugin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static final String TAG = "DateUtil";

    public static final String DATEFORMAT1 = "MM/dd/yyyy HH:mm";
    public static final String DATEFORMAT2 = "HH:mm";
    public static final String DATEFORMAT3 = "MM/dd/yyyy HH:mm:ss";

    /**
     * 两个日期之间是否已相差至少 dayNum 天
     */
    public static boolean isDaysPassed(long lastDate, long nowDate, int dayNum) {
        Calendar calLast = Calendar.getInstance();
        calLast.setTimeInMillis(lastDate);

        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(nowDate);

        // Counts calendar days, not 24-hour spans: in the same year, day 60 to day 63 with dayNum
        // 3 gives true, and 23:59 to 00:01 the next day counts as one day. Any later year counts
        // as passed, whatever dayNum is.
        return (calLast.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
                calNow.get(Calendar.DAY_OF_YEAR) - calLast.get(Calendar.DAY_OF_YEAR) >= dayNum) ||
                calLast.get(Calendar.YEAR) < calNow.get(Calendar.YEAR);
    }



    public static String formatDate(long mill, String pattern) {
        // A new formatter is built per call; the pattern is usually one of the DATEFORMAT
        // constants.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(new Date(mill));
    }

    public static boolean isToday(long mill) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mill);
        int last = calendar.get(Calendar.DAY_OF_YEAR);
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(System.currentTimeMillis());
        int now = calendarNow.get(Calendar.DAY_OF_YEAR);

        // The year must match too, so the same day of year in another year is not today.
        return last == now && calendar.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR);
    }
}
