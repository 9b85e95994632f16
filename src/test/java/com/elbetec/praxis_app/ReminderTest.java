/*
 * Adds a dental reminder twice from the services tab and checks that the list shows one row with
 * the next check-up six months ahead. The alarm must be set for that day at 9 o'clock, and firing
 * it posts a notification that opens the reminder screen. Confirming the check-up there removes
 * the stored entry and its alarm. A vaccination reminder added next is deleted by a long tap on
 * its row.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import common.Strings;

public class ReminderTest extends LoggedInTest {

    @Test
    public void aReminderIsAddedListedFiresAtItsTimeAndIsDeletedFromItsScreenOrRow() throws Exception {
        // saved twice: the second replaces the first
        for (int i = 0; i < 2; i++) {
            Activity add = openService("reminder_dental_name", AddReminderActivity.class);
            Ui.click(add, Strings.get("save"));
            Ui.waitFor(add::isFinishing);
            // The tab screen is shown anew after each save, so the next pass and the checks below
            // work on a fresh screen.
            tabs = Ui.show(TabActivity.class, null);
        }
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 6);
        // The expected row is the next_checkup text with the date six months ahead, formatted
        // dd.MM.yyyy.
        String row = Strings.format("next_checkup", new String[]{new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(next.getTime())});
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> Ui.texts(tabs).contains(row));
        // Equal first and last index means the row appears once, so the second save replaced the
        // first.
        assertEquals(Ui.texts(tabs).indexOf(row), Ui.texts(tabs).lastIndexOf(row));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(next.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // The alarm must fire on that day at hour 9.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));

        // its time comes: the notification opens the reminder
        shadowOf(alarms).fireAlarm(alarm);
        // Lets the main thread run so the fired alarm's receiver can post its notification.
        Ui.waitFor(() -> true);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text is the reminder type's name, a colon and the same row text.
        assertEquals(Strings.get("reminder_dental_name") + ": " + row, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts an activity; its intent is then used to show the
        // reminder screen.
        shown.contentIntent.send();
        Intent open = Ui.nextIntent();
        Activity reminder = Ui.show(ReminderActivity.class, open);
        assertTrue(Ui.texts(reminder).contains(row));

        Ui.click(reminder, Strings.get("reminder_entry_check").toUpperCase());
        Ui.clickDialog(Strings.get("yes"));
        Ui.waitFor(reminder::isFinishing);
        // No "id" left in the stored reminders string means the entry is gone from storage.
        assertFalse(storage.PreferenceStore.getPreferences().getString("reminders", "").contains("\"id\""));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // a long tap on an alarm's row deletes it as well
        tabs = Ui.show(TabActivity.class, null);
        Activity add = openService("reminder_vaccination_name", AddReminderActivity.class);
        Ui.click(add, Strings.get("save"));
        Ui.waitFor(add::isFinishing);
        tabs = Ui.show(TabActivity.class, null);
        // next is already 6 months ahead, so adding 114 gives 120 months from now, the
        // vaccination's due date.
        next.add(Calendar.MONTH, 114);
        String due = Strings.format("next_checkup", new String[]{new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(next.getTime())});
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> Ui.texts(tabs).contains(due));
        Ui.longClickRow(tabs, due);
        // The erase label is read from the app's resources, not through Strings.
        Ui.clickDialog(RuntimeEnvironment.getApplication().getString(R.string.erase));
        Ui.waitFor(() -> !Ui.texts(tabs).contains(due));
        // Deleting the only entry must leave no alarm armed.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
