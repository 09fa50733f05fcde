/*
 * Date arithmetic through a Calendar in the default time zone; each public method picks a Calendar
 * field and unit and calls add, and millisUntil measures a date against the system clock.
 */
package com.prisafen.lightlogic.json;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on copies: every method returns a new Date and leaves its argument unchanged.
 */
public class DateUtil {

    /**
     * Calendar.add carries into larger fields, so adding 1 day to January 31 gives February 1; a
     * day added across a DST change keeps the local clock time rather than adding 24 hours.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    public static Date addMillis(Date date, int millis) {
        return add(date, Calendar.MILLISECOND, millis);
    }

    /**
     * Offset in days.
     */
    public static Date addDateOffset(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Offset in seconds.
     */
    public static Date addTimeOffset(Date date, int seconds) {
        return addSeconds(date, seconds);
    }

    /**
     * Offset in minutes, as the scene status gives its DST correction.
     */
    public static Date applyDstOffset(Date date, int minutes) {
        return addMinutes(date, minutes);
    }

    /**
     * Milliseconds from now until the date, negative once it has passed; a null date gives 0.
     */
    public static long millisUntil(Date date) {
        // Null is treated like a date that is exactly now, so the caller can't tell the two apart.
        if (date == null) {
            return 0;
        }
        return date.getTime() - System.currentTimeMillis();
    }
}
