/*
 * Builds the reminders section of the services list and handles taps on it. For each type named in
 * "enabled_reminder_types", an entry for adding a reminder of that type comes first. It is
 * followed by one entry per stored alarm whose parent reminder carries that type's name key.
 * Tapping an alarm entry opens its detail screen, and tapping a type entry opens the add screen. A
 * long press on an alarm asks for confirmation, then deletes the alarm and saves.
 */
package com.elbetec.praxis_app.reminders;

import common.Strings;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.services.ServicesFragment;

import java.util.ArrayList;
import java.util.List;

public class RemindersService implements ServiceListItem {
    private static final String TAG = "rem:";

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> result = new ArrayList<>();
        String classname = this.getClass().getName();

        // The alarms are loaded once and matched against every enabled type below.
        ArrayList<ReminderAlarm> reminders = ReminderManager.instance.getReminderAlarms();

        String activated = Strings.get("enabled_reminder_types");
        // An empty setting yields no type entries and no alarm entries.
        if (!activated.isEmpty()) {
            for (String type : activated.split("\\s+")) {
                ListInfo info = new ListInfo();
                info.icon = "\ue855";
                // Type "flu" gives the key "reminder_flu_name". The same key is used to match
                // alarms and is later passed to the add screen.
                info.name = "reminder_" + type + "_name";
                info.group = "reminders_group";
                info.classname = classname;
                result.add(info);

                // die existierenden Reminders dieses Typs eintragen
                for (ReminderAlarm alarm : reminders) {
                    Log.d(TAG, "alarm: "+alarm.getParent().getNameOfReminder()+" :: "+type);

                    // Matching alarms are placed directly after their type entry. An alarm whose
                    // name matches no enabled type is not listed here.
                    if (alarm.getParent().getNameOfReminder().equals("reminder_" + type + "_name")) {
                        ReminderListInfo info2 = new ReminderListInfo();
                        info2.icon = "\ue855";
                        info2.name = "";
                        info2.group = "reminders_group";
                        info2.classname = classname;
                        info2.alarm = alarm;
                        result.add(info2);
                    }
                }
            }
        }

        if (reminders.size() > 0) {
            ListInfo section = new ListInfoSubheader();
            section.icon = "\ue855";
            section.name = "reminders_title";
            section.group = "reminders_group";
            section.classname = classname;

            for (ReminderAlarm alarm : reminders) {
                ReminderListInfo info = new ReminderListInfo();
                info.icon = "\ue855";
                info.name = "";
                info.group = "reminders_group";
                info.classname = classname;
                info.alarm = alarm;
            }
        }

        return result;


    }

    @Override
    public void onItemClick(Fragment parent, ListInfo info) {

        // Alarm entries are recognised by their class, and every other entry is treated as a type
        // entry.
        if (info instanceof ReminderListInfo) {
            Intent intent = new Intent(parent.getActivity(), ReminderActivity.class);
            // ReminderActivity looks the alarm up by this id.
            intent.putExtra("reminder_entry_id", ((ReminderListInfo) info).alarm.id);
            parent.startActivity(intent);
        } else {
            Intent intent = new Intent(parent.getActivity(), AddReminderActivity.class);
            // The name key, such as "reminder_flu_name", serves as the reminder type. The add
            // screen derives its title, text and date-caption keys from it.
            intent.putExtra("reminder_type", info.name);
            parent.startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(final Fragment parent, ListInfo info) {
        final ReminderAlarm alarm = ((ReminderListInfo) info).alarm;
        // An entry without an alarm returns here without showing a dialog.
        if (alarm == null) {
            return;
        }
        new AlertDialog.Builder(parent.getContext())
                .setMessage(R.string.erase_bookmark_confirmation)
                .setPositiveButton(R.string.erase, (dialog, which) -> {
                    // The alarm is removed through its parent reminder and saved before the list
                    // is refreshed.
                    alarm.getParent().removeEntry(alarm);
                    ReminderManager.instance.saveReminders();

                    // Only a ServicesFragment host is refreshed. Any other host keeps showing the
                    // removed alarm until it reloads.
                    if (parent instanceof ServicesFragment) {
                        ((ServicesFragment) parent).update();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

}
