package com.elbetec.praxis_app.core.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The app's alarms. Each one is kept in the "alarms" preferences as name -> {"receiver", "at",
 * "interval"} (receiver class, first time and repeat interval in ms, 0 for once), so that it can be
 * armed again when the system has dropped it, after an update or a restart of the device.
 */
public class SchedulerManager {
    private static final String TAG = "alarms:";
    private final Context context;

    SchedulerManager(Context context) {
        this.context = context;
    }

    /** Arms every kept alarm again; one whose time has passed fires at once. */
    public void restartAll() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each value is read as a JSON string. Only a JSONException is caught; it skips that alarm
        // and goes on with the rest.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                JSONObject alarm = new JSONObject((String) entry.getValue());
                // The name is the intent action and its hash the request code. Arming the same
                // name again replaces its earlier alarm instead of adding a second.
                Intent intent = new Intent(entry.getKey()).setClassName(context, alarm.getString("receiver"));
                PendingIntent operation = PendingIntent.getBroadcast(context, entry.getKey().hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // optLong gives 0 when "interval" is missing, so such an alarm fires once.
                long interval = alarm.optLong("interval");
                if (interval > 0) {
                    // Inexact, so the system may move the repeats to batch them.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm.getLong("at"), interval, operation);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getLong("at"), operation);
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot restart alarm " + entry.getKey() + ": " + e.getMessage());
            }
        }
    }
}
