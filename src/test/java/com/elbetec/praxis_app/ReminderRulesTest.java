/*
 * Checks the check-up reminder rules without logging in. Each entry's date is its last check-up
 * plus its type's interval, and the device alarm is armed for the soonest entry still to come.
 * Replacing or removing entries moves or clears that alarm. An internal alert with no text or
 * target shows the app's name and opens nothing.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import common.Strings;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * Today shifted by whole months; negative values go into the past.
     */
    private static Calendar monthsFromNow(int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, months);
        return date;
    }

    /**
     * The intent saved in the next scheduled alarm, or null when none is armed; tests read the
     * entry id from it.
     */
    private static Intent armed() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).peekNextScheduledAlarm() == null ? null : shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void theDeviceAlarmIsTheNextCheckupToComeAfterTheLastPlusTheTypesInterval() throws Exception {
        StartApp.openFirstScreen();
        ReminderManager reminders = ReminderManager.instance;
        // last vaccination 9 years ago: due in a year; last dental check-up 7 months ago: already due
        reminders.addReminder(new Reminder("reminder_vaccination_name", monthsFromNow(-108)));
        reminders.addReminder(new Reminder("reminder_dental_name", monthsFromNow(-7)));
        reminders.saveReminders();
        // The vaccination entry, id 1, comes out as -108 plus 120 months, so 12 months from now,
        // compared by day of year.
        assertEquals(monthsFromNow(12).get(Calendar.DAY_OF_YEAR), reminders.getEntry(1).getCal().get(Calendar.DAY_OF_YEAR));
        // The overdue dental entry is not armed, so the alarm carries entry 1.
        assertEquals(1, armed().getIntExtra("reminder_entry_id", 0));

        // a new dental date, due in 5 months, replaces the old one and comes first
        reminders.removeReminder("reminder_dental_name");
        // -1 month plus the 6-month dental interval gives 5 months, sooner than the vaccination's
        // 12, so the new entry 3 takes the alarm.
        reminders.addReminder(new Reminder("reminder_dental_name", monthsFromNow(-1)));
        reminders.saveReminders();
        // Removing the old dental reminder leaves two alarms: the vaccination and the new dental
        // date.
        assertEquals(2, reminders.getReminderAlarms().size());
        assertEquals(3, armed().getIntExtra("reminder_entry_id", 0));

        // Both remaining entries are removed through their parents; after saving, no alarm may
        // stay armed.
        reminders.getEntry(3).getParent().removeEntry(reminders.getEntry(3));
        reminders.getEntry(1).getParent().removeEntry(reminders.getEntry(1));
        reminders.saveReminders();
        assertNull(armed());
    }

    @Test
    public void anAlertWithoutTextOrScreenShowsTheAppsNameAndOpensNothing() throws Exception {
        StartApp.openFirstScreen();
        // An empty Intent carries neither a text nor a target screen.
        new InternalAlertListener().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Strings.get("app_name"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No content intent, so tapping the notification opens nothing.
        assertNull(shown.contentIntent);
    }
}
