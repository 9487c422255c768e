/*
 * Holds a due day with an optional time of day, normalized so that comparing days ignores the
 * clock and comparing times ignores the day. The constructor does the normalizing, and isBefore
 * and isAfter compare first by day, then by time. toMap and fromMap convert to and from the flat
 * due_date and due_time entries that Item keeps among its own keys.
 */
package com.talsanix.best.core.model;

import com.talsanix.best.util.DateUtils;
import com.talsanix.best.util.MapUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DueDate {

    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d");
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("KK:mma");

    /**
     * Truncates date to midnight in the default time zone, so date must not be null. For time,
     * year, month and day are forced to the same fixed values, so two times taken from different
     * days compare only by hour, minute and second.
     */
    public DueDate(Date date, Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.date = cal.getTime();

        if (time != null) {
            cal.setTime(time);
            cal.set(Calendar.YEAR, 0);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            this.time = cal.getTime();
        }
    }

    public DueDate(Date date) {
        this(date, null);
    }

    private Date date;
    /**
     * time of day
     */
    private Date time;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (date != null) {
            builder.append(DATE_FORMAT.format(date));
            if (time != null) {
                builder.append(" ");
                builder.append(TIME_FORMAT.format(time));
            }
        }
        return builder.toString();
    }

    /**
     * An earlier day wins outright; on the same day the result is true only when both sides have a
     * time and this one is earlier. For example, this at 9:00 against the same day with no time
     * gives false, and a null argument gives false.
     */
    public boolean isBefore(DueDate due) {
        if (due == null)
            return false;
        if (date.before(due.date))
            return true;
        else if(date.equals(due.date))
            return time != null && due.time != null && time.before(due.time);
        return false;
    }

    /**
     * Mirrors isBefore, so two different dues on the same day where either lacks a time are
     * neither before nor after each other.
     */
    public boolean isAfter(DueDate due) {
        if (due == null)
            return false;
        if (this.date.after(due.date))
            return true;
        else if(date.equals(due.date))
            return time != null && due.time != null && time.after(due.time);
        return false;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * due_date is the millisecond instant of the day's midnight; due_time is what
     * DateUtils.secondsOfDay returns for the stored time, and it is left out when there is no
     * time.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            map.put("due_date", cal.getTimeInMillis());
            if (time != null) {
                map.put("due_time", DateUtils.secondsOfDay(time));
            }
        }
        return map;
    }

    public void putInto(Map map) {
        Map<String, Object> dueMap = toMap();
        for (String key : dueMap.keySet()) {
            map.put(key, dueMap.get(key));
        }
    }

    /**
     * Reads the current keys first and falls back to due_day and due_time_of_day only when a
     * lookup yields -1. Only a due_date above 0 produces a DueDate, otherwise the result is null;
     * a due_time of 0 or below is read as no time.
     */
    public static DueDate fromMap(Map map) {
        long due_date = MapUtils.getLong(map, "due_date", -1);
        int due_time = MapUtils.getInt(map, "due_time", -1);

        // fall back to the older keys
        if(due_date == -1)
            due_date = MapUtils.getLong(map, "due_day", -1);
        if(due_time == -1)
            due_time = MapUtils.getInt(map, "due_time_of_day", -1);

        if (due_date > 0) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(due_date);
            Date date = calendar.getTime();
            Date time = null;
            if(due_time > 0){
                calendar = DateUtils.secondsToCalendar(due_time);
                time = calendar.getTime();
            }

            return new DueDate(date, time);
        }
        return null;
    }
}
