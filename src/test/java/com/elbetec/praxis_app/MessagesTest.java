/*
 * Opens a message from the messages tab and checks that opening it marks it read on the backend.
 * Choosing an answer and submitting must confirm it with that answer, and after a reload the local
 * copy must be read and confirmed. The appointment is then written to a calendar provider
 * registered under the calendar authority, once the calendar permission is granted and its result
 * delivered by hand.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.CalendarContract;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import common.ServiceLocator;
import device.CalendarProvider;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MessagesTest extends LoggedInTest {

    private final MessageSource source = ServiceLocator.getInstance().get(MessageSource.class);

    private Message stored(long messageId) {
        return source.loadAll().stream().filter(m -> m.message_id == messageId).findFirst().orElse(null);
    }

    @Test
    public void aMessageIsOpenedReadAndAnswered() throws Exception {
        // The sync fetches the messages, so the row can show on the messages tab.
        sync();
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Terminerinnerung: Vorsorgeuntersuchung"));
        Ui.click(tabs, "Terminerinnerung: Vorsorgeuntersuchung");
        Activity message = Ui.next(MessageActivity.class);
        // Opening the message alone must set read on the backend.
        Ui.waitFor(() -> "true".equals(backend.field(EMAIL, "notification", "9002", "read")));
        // An answer option is picked first and then submitted.
        Ui.click(message, "Ich muss absagen");
        Ui.click(message, Strings.get("answer").toUpperCase());
        Ui.waitFor(() -> "true".equals(backend.field(EMAIL, "notification", "9002", "confirmed")));
        assertEquals("Ich muss absagen", backend.field(EMAIL, "notification", "9002", "answer"));
        // Pulls the backend's read and confirmed state into the local rows checked next.
        source.reloadRemotelyRX(true).subscribeOn(Schedulers.io()).blockingLast();
        assertTrue(stored(9002).isConfirmed);
        assertTrue(stored(9002).isRead);

        // the appointment goes into the device's calendar, once the user allows it
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Ui.waitFor(() -> Ui.texts(message).contains(Strings.get("add_to_local_calendar").toUpperCase())); // shown again after the reload
        Ui.click(message, Strings.get("add_to_local_calendar").toUpperCase());
        // The last permission request the tap made; it is granted on the application and its
        // result is passed to the screen directly.
        ShadowActivity.PermissionsRequest request = shadowOf(message).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // 0 is PERMISSION_GRANTED; the two entries assume two requested permissions.
        message.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        // The first event stored in the provider carries the message's title.
        assertEquals("Terminerinnerung: Vorsorgeuntersuchung", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
    }
}
