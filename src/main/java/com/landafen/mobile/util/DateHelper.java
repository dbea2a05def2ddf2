/*
 * Formats calendar values in the default locale and time zone: month-and-year labels for this and
 * last month, the current and previous year, and relative "ago" texts.
 */
package com.landafen.mobile.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

    /** The month's name and year, e.g. "December 2026". */
    public static String currentMonthYear() {
        return monthYear(Calendar.getInstance());
    }

    public static String previousMonthYear() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries across years, so in January this gives the previous year's
        // December.
        calendar.add(Calendar.MONTH, -1);
        return monthYear(calendar);
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int previousYear() {
        return currentYear() - 1;
    }

    /** The time relative to now, e.g. "3 days ago". */
    public static String getRelativeTime(long millis) {
        // Expects milliseconds, so epoch seconds must be multiplied by 1000 first. With minute
        // resolution, a time seconds ago shows as "0 minutes ago".
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static String monthYear(Calendar calendar) {
        // LLLL is the stand-alone month name. A new SimpleDateFormat is made on each call because
        // that class is not thread-safe.
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(calendar.getTime());
    }
}
