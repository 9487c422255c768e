/*
 * Static helpers for seconds within a day, whole-day differences, weekday labels from string
 * resources and same-day checks, all using the default Calendar and time zone.
 */
package com.talsanix.best.util;

import android.content.res.Resources;

import com.talsanix.best.R;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {


    public static Calendar secondsToCalendar(int secondsOfDay) {
        // Splits the count into parts: 45,296 seconds gives 12 hours, 34 minutes and 56 seconds.
        int hourOfDay = secondsOfDay / 3600;
        int minutes = (secondsOfDay % 3600) / 60;
        int seconds = secondsOfDay % 60;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 0);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.YEAR, 0);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, seconds);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static int secondsOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only hours and minutes are counted, so a time of 12:34:56 gives 45,240.
        int seconds = c.get(Calendar.HOUR_OF_DAY) * 3600;
        seconds += c.get(Calendar.MINUTE) * 60;
        return seconds;
    }

    public static long daysBetween(long endMillis, long startMillis) {
        // Each value is first divided into whole days since the epoch and only then subtracted, so
        // the result counts UTC day boundaries crossed: end 259,200,001 and start 86,399,999 give
        // 3 - 0 = 3.
        return endMillis / (1000 * 60 * 60 * 24L) - startMillis / (1000 * 60 * 60 * 24L);
    }

    public static String weekdayName(int dayOfWeek, Resources res) {
        int id;
        // Any value that is not Monday to Saturday, including out-of-range ones such as 0 or 8,
        // falls through to Sunday.
        if (dayOfWeek == Calendar.MONDAY)
            id = R.string.date_monday;
        else if (dayOfWeek == Calendar.TUESDAY)
            id = R.string.date_tuesday;
        else if (dayOfWeek == Calendar.WEDNESDAY)
            id = R.string.date_wednesday;
        else if (dayOfWeek == Calendar.THURSDAY)
            id = R.string.date_thursday;
        else if (dayOfWeek == Calendar.FRIDAY)
            id = R.string.date_friday;
        else if (dayOfWeek == Calendar.SATURDAY)
            id = R.string.date_saturday;
        else
            id = R.string.date_sunday;
        return res.getString(id);
    }

    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (today.get(Calendar.YEAR) != calendar.get(Calendar.YEAR))
            return false;
        if (today.get(Calendar.MONTH) != calendar.get(Calendar.MONTH))
            return false;
        if (today.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH))
            return false;
        return true;
    }
}
