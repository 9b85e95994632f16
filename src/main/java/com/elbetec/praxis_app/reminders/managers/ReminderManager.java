/*
 * Loads the reminders once, when the single instance is made, from a JSON string in the
 * preferences, and keeps them in memory. addReminder and removeReminder change only this memory,
 * while saveReminders writes the whole list back and then resets the device alarm. Alarm ids come
 * from a counter that is saved with the list, so they stay unique across restarts.
 */
package com.elbetec.praxis_app.reminders.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import common.Strings;
import storage.PreferenceStore;

/**
 * The reminders that the user set, kept in the preferences. A reminder's alarm is its next
 * check-up: the last one plus the type's interval in months ("reminder_<type>_interval"), at 9
 * o'clock. The device's alarm (AlarmManager) wakes InternalAlertListener at the next alarm to come.
 */
public class ReminderManager {
    private static final String TAG = "Reminders";
    private static final String PREF = "reminders";

    public static final ReminderManager instance = new ReminderManager();

    private final List<Reminder> reminders = new ArrayList<>();
    /**
     * The highest alarm id handed out so far; addReminder increments it before use, so the first
     * id is 1.
     */
    private int lastId;

    private ReminderManager() {
        try {
            // Without a stored value, an empty list with counter 0 is parsed.
            JSONObject saved = new JSONObject(PreferenceStore.getPreferences().getString(PREF, "{\"last_id\":0,\"reminders\":[]}"));
            lastId = saved.getInt("last_id");
            JSONArray list = saved.getJSONArray("reminders");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Reminder reminder = new Reminder(item.getString("name"), DateHelper.dateToCalendar(new Date(item.getLong("last"))));
                JSONArray alarms = item.getJSONArray("alarms");
                for (int j = 0; j < alarms.length(); j++) {
                    JSONObject alarm = alarms.getJSONObject(j);
                    reminder.getEntries().add(new ReminderAlarm(alarm.getInt("id"), reminder, DateHelper.dateToCalendar(new Date(alarm.getLong("time")))));
                }
                reminders.add(reminder);
            }
        } catch (JSONException e) {
            // A malformed entry stops the reading there: reminders read before it stay loaded, and
            // the rest are not.
            Log.e(TAG, "cannot read the reminders: " + e.getMessage());
        }
    }

    /**
     * Returns a new list on each call, holding the same alarm objects as the reminders.
     */
    public ArrayList<ReminderAlarm> getReminderAlarms() {
        ArrayList<ReminderAlarm> alarms = new ArrayList<>();
        for (Reminder reminder : reminders) {
            alarms.addAll(reminder.getEntries());
        }
        return alarms;
    }

    /**
     * Linear search; null when no alarm has this id.
     */
    public ReminderAlarm getEntry(int id) {
        for (ReminderAlarm alarm : getReminderAlarms()) {
            if (alarm.id == id) {
                return alarm;
            }
        }
        return null;
    }

    public void removeReminder(String nameOfReminder) {
        reminders.removeIf(reminder -> reminder.getNameOfReminder().equals(nameOfReminder));
    }

    public void addReminder(Reminder reminder) {
        // Cloned so adding months leaves the reminder's own last date unchanged.
        Calendar next = (Calendar) reminder.getLastDate().clone();
        // The interval text is looked up under the name with "_name" replaced by "_interval" and
        // must be a whole number of months, or parseInt throws. Example: a last check-up on 31
        // August with interval "6" gives 28 February (29 in a leap year), because Calendar caps
        // the day at the month's end.
        next.add(Calendar.MONTH, Integer.parseInt(Strings.get(reminder.getNameOfReminder().replace("_name", "_interval"))));
        // Only the hour is set to 9, so minutes and seconds stay as in the last date.
        next.set(Calendar.HOUR_OF_DAY, 9);
        reminder.getEntries().add(new ReminderAlarm(++lastId, reminder, next));
        reminders.add(reminder);
    }

    /** Stores the reminders and sets the device's alarm for them. */
    public void saveReminders() {
        try {
            JSONArray list = new JSONArray();
            for (Reminder reminder : reminders) {
                JSONArray alarms = new JSONArray();
                for (ReminderAlarm alarm : reminder.getEntries()) {
                    alarms.put(new JSONObject().put("id", alarm.id).put("time", alarm.getCal().getTimeInMillis()));
                }
                list.put(new JSONObject().put("name", reminder.getNameOfReminder())
                        .put("last", reminder.getLastDate().getTimeInMillis()).put("alarms", alarms));
            }
            PreferenceStore.getPreferences().edit()
                    .putString(PREF, new JSONObject().put("last_id", lastId).put("reminders", list).toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "cannot save the reminders: " + e.getMessage());
        }
        // Runs even if building the JSON failed, so the device alarm still follows the in-memory
        // reminders.
        setAlarms();
    }

    /** Sets the device's alarm to the next alarm to come, with its text and its screen; without one it is cancelled. */
    public void setAlarms() {
        Context context = MyApplication.getAppContext();
        ReminderAlarm next = null;
        for (ReminderAlarm alarm : getReminderAlarms()) {
            // Only alarms strictly in the future count, and because before is strict, the first
            // one found wins among equal times.
            if (alarm.getCal().getTimeInMillis() > System.currentTimeMillis() && (next == null || alarm.getCal().before(next.getCal()))) {
                next = alarm;
            }
        }
        Intent intent = new Intent(context, InternalAlertListener.class);
        if (next != null) {
            intent.putExtra("message", next.getText() + ": " + next.getFullText())
                    .putExtra("launchClassName", ReminderActivity.class.getName())
                    .putExtra("reminder_entry_id", next.id);
        }
        // The same request code and target each time make this PendingIntent match the earlier
        // one: FLAG_UPDATE_CURRENT replaces its extras, and cancel below removes it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == null) {
            alarmManager.cancel(pending);
        } else {
            // RTC_WAKEUP fires at the wall-clock time and wakes the device if it sleeps.
            alarmManager.set(AlarmManager.RTC_WAKEUP, next.getCal().getTimeInMillis(), pending);
        }
    }
}
