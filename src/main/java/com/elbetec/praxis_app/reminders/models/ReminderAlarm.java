package com.elbetec.praxis_app.reminders.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import common.Strings;

/** One alarm of a reminder: the date of the next check-up. */
public class ReminderAlarm {
    public final int id;
    private final Reminder parent;
    /**
     * Kept by reference, so a change to the Calendar moves the alarm.
     */
    private final Calendar cal;

    public ReminderAlarm(int id, Reminder parent, Calendar cal) {
        this.id = id;
        this.parent = parent;
        this.cal = cal;
    }

    public Reminder getParent() {
        return parent;
    }

    public Calendar getCal() {
        return cal;
    }

    /** The reminder type's name. */
    public String getText() {
        // The reminder's name is a string key, looked up here.
        return Strings.get(parent.getNameOfReminder());
    }

    /** "next_checkup" with the alarm's date. */
    public String getFullText() {
        // The date is formatted in the device's default time zone.
        return Strings.format("next_checkup", new String[]{new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(cal.getTime())});
    }
}
