// Stand-in for the maker's base-data module (kd.bd): date helpers (months are 1-based; weeks start on Monday).
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }

    /** The first day of the month, 00:00:00. */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar c = startOfDay(Calendar.getInstance());
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    /** The last day of the month, 23:59:59. */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar c = startOfDay(Calendar.getInstance());
        c.set(year, month - 1, 1);
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    /** Monday of this week, 00:00:00. */
    public static Date getWeekStart() {
        Calendar c = startOfDay(Calendar.getInstance());
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTime();
    }

    /** Sunday of this week, 23:59:59. */
    public static Date getWeekEnd() {
        Calendar c = Calendar.getInstance();
        c.setTime(getWeekStart());
        c.add(Calendar.DAY_OF_MONTH, 7);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    private static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
