package com.fenrovo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Now as HH:mm:ss, the label of a chart sample.
     */
    public static String getCurrentTime() {
        return dateFormate(new Date(), "HH:mm:ss");
    }

    /**
     * Now as six plain binary bytes: yy, MM, dd, HH, mm, ss.
     */
    public static byte[] get6BytesTime() {
        Calendar now = Calendar.getInstance();
        return new byte[]{
                (byte) (now.get(Calendar.YEAR) % 100),
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)};
    }

    public static String dateFormate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDateTime(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * True when millis falls on today's local date.
     */
    public static boolean isTodayTimeByTime(long millis) {
        return dateFormate(new Date(millis), "yyyyMMdd").equals(dateFormate(new Date(), "yyyyMMdd"));
    }
}
