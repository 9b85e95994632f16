package com.elbetec.praxis_app.reminders.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A reminder of one type (its name is the type's key "reminder_<type>_name") with the date of the
 * last check-up, and its alarms (ReminderManager sets them).
 */
public class Reminder {
    private final String nameOfReminder;
    private final Calendar lastDate;
    /**
     * getEntries returns this list itself; ReminderManager adds alarms to it directly.
     */
    private final List<ReminderAlarm> entries = new ArrayList<>();

    public Reminder(String nameOfReminder, Calendar lastDate) {
        this.nameOfReminder = nameOfReminder;
        // Kept by reference; callers clone before changing the date, as ReminderManager does.
        this.lastDate = lastDate;
    }

    public String getNameOfReminder() {
        return nameOfReminder;
    }

    public Calendar getLastDate() {
        return lastDate;
    }

    public List<ReminderAlarm> getEntries() {
        return entries;
    }

    public void removeEntry(ReminderAlarm alarm) {
        // ReminderAlarm does not override equals, so this removes that very object.
        entries.remove(alarm);
    }
}
