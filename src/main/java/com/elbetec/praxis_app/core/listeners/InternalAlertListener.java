/*
 * Turns an internal alert broadcast into a user notification. It re-arms the reminder alarms,
 * picks the message text and, when possible, builds a launch intent for a named class. It then
 * hands the message and intent to the notification builder.
 */
package com.elbetec.praxis_app.core.listeners;

import common.Strings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

public class InternalAlertListener extends BroadcastReceiver {
    private static final String TAG = "Reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "internal alert received");
        ReminderManager.instance.setAlarms();

        String message = intent.getStringExtra("message");
        // A missing message extra falls back to the localized app name.
        if (message == null) {
            message = Strings.get("app_name");
        }

        Intent launchIntent = null;
        String launchClassName = intent.getStringExtra("launchClassName");
        Class<?> dest = (launchClassName != null) ? Utils.newClass(launchClassName) : null;
        // If no class results from the name, launchIntent stays null and the notification is still
        // shown with a null intent.
        if (dest != null) {
            launchIntent = new Intent(MyApplication.getAppContext(), dest);
            // All incoming extras are copied, so the target also receives message, launchClassName
            // and flags.
            launchIntent.putExtras(intent);
            launchIntent.putExtra("clear_notifications", true);
            launchIntent.addFlags(intent.getIntExtra("flags", 0));
        }

        NotificationBuilder.getInstance().notify(message, launchIntent, context);
    }
}
