package com.elbetec.praxis_app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Formats, parses and shifts dates. */
public class DateHelper {

    /** For machine-readable dates, whatever the device language */
    public static final Locale locale_en_US_POSIX = new Locale.Builder().setLanguage("en").setRegion("US").setVariant("POSIX").build();
    public static final TimeZone timezone_UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone timezone_Berlin = TimeZone.getTimeZone("Europe/Berlin");

    private static SimpleDateFormat formatter(String pattern, Locale locale, TimeZone timeZone) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // A null zone keeps the device's zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }

    public static String format(Date date, String pattern, Locale locale, TimeZone timeZone) {
        return formatter(pattern, locale, timeZone).format(date);
    }

    /** In the device's language and time zone, for display */
    public static String format(Date date, String pattern) {
        return format(date, pattern, Locale.getDefault(), null);
    }

    /** The date, or null when the text does not match the pattern. */
    public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) {
        if (text == null) {
            return null;
        }
        try {
            // The parse is lenient: day 31 of February rolls over into March. Text after a match
            // is ignored, so a trailing character still parses.
            return formatter(pattern, locale, timeZone).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parse(String text, String pattern, TimeZone timeZone) {
        return parse(text, pattern, locale_en_US_POSIX, timeZone);
    }

    /** In the device's language and time zone, as typed */
    public static Date parse(String text, String pattern) {
        return parse(text, pattern, Locale.getDefault(), null);
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * Works in the device's zone. Adding a month to the 31st of a month lands on the last day of a
     * shorter month. Adding a day keeps the time of day, so across a DST change the step is 23 or
     * 25 hours.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** The start of the date's day in the device's zone. */
    public static Date clearTime(Date date) {
        return clearTime(date, TimeZone.getDefault());
    }

    /** The start of the date's day in the zone. */
    public static Date clearTime(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The Monday on or before the date, at the same time of day. */
    public static Date nearestMonday(Date date) {
        Calendar calendar = dateToCalendar(date);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 steps back 0 days from
        // a Monday, 1 from a Tuesday and 6 from a Sunday.
        return addDays(date, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    /** A day as the forms keep it (dd.MM.yyyy, the device's zone). */
    public static String formatAsTS(Date date) {
        return format(date, "dd.MM.yyyy");
    }

    /** The start of a day that a form keeps (formatAsTS); null when the text is none. */
    public static Date parseAsTS(String text) {
        return parse(text, "dd.MM.yyyy");
    }

    /** Whether the date lies on the last day of its month. */
    public static boolean isLastDayOfMonth(Date date) {
        Calendar calendar = dateToCalendar(date);
        // Both values are taken in the device's zone.
        return calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The time from date1 to date2 in the unit, rounded down. */
    public static long getDateDiff(Date date1, Date date2, TimeUnit unit) {
        // TimeUnit.convert truncates toward zero: 47 hours is 1 day and -47 hours is -1 day. A
        // 23-hour DST day counts as 0 days.
        return unit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }
}
