/*
 * Reloads messages from the backend and checks three things. A message sent again under the same
 * id updates the stored row, keeping its uid and taking the new date. A new id is added. A delete
 * made while offline disappears locally at once and reaches the backend with the next reload.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.DateHelper;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MessageSourceTest extends LoggedInTest {

    private final MessageSource source = ServiceLocator.getInstance().get(MessageSource.class);

    private Message stored(long messageId) {
        // Finds a stored message by its backend id, or returns null when none matches.
        return source.loadAll().stream().filter(m -> m.message_id == messageId).findFirst().orElse(null);
    }

    private void reload() {
        // The reload runs on the io scheduler, and blockingLast waits until it has completed.
        source.reloadRemotelyRX(false).subscribeOn(Schedulers.io()).blockingLast();
    }

    @Test
    public void reloadsKeepNewAndChangedMessagesAndRetryAFailedDelete() throws Exception {
        Ui.click(tabs, Strings.get("tab_messages"));
        reload();
        Ui.waitFor(() -> Ui.texts(tabs).contains("Ihr Laborbefund liegt vor"));
        // The row's uid is kept so that a later check can confirm the reload updated this row
        // rather than adding one.
        Long uid = stored(9001).uid;
        // Same id 9001, with a changed name and time, so this is an update; id 9005 is new.
        backend.addNotification(EMAIL, "<notification><id>9001</id><kid><kid_id>4711</kid_id></kid><name>Ihr Laborbefund (ergänzt)</name>"
                + "<read>false</read><sent_at>03.05.2024 09:15</sent_at></notification>");
        backend.addNotification(EMAIL, "<notification><id>9005</id><name>Praxis geschlossen</name><read>false</read>"
                + "<sent_at>12.05.2024 07:00</sent_at></notification>");
        reload();
        Ui.waitFor(() -> Ui.texts(tabs).contains("Praxis geschlossen"));
        assertEquals(uid, stored(9001).uid);
        // The sent time is read in Berlin time.
        assertEquals(DateHelper.parse("03.05.2024 09:15", "dd.MM.yyyy HH:mm", DateHelper.timezone_Berlin), stored(9001).date);
        // Five rows in all: the messages already held plus the new 9005, with 9001 still counted
        // once.
        assertEquals(5, source.loadAll().size());

        // offline, a delete is kept as a local mark and sent with the next reload
        Host.offline();
        // The delete still answers while offline and the row vanishes locally, but the backend
        // keeps the old name until the next reload.
        assertEquals("ok #2", source.deleteMessageRX(stored(9001)).subscribeOn(Schedulers.io()).blockingFirst());
        assertNull(stored(9001));
        assertEquals("Ihr Laborbefund (ergänzt)", backend.field(EMAIL, "notification", "9001", "name"));
        Host.online();
        reload();
        // Back online, the reload sends the delete; the record is gone from the backend, four rows
        // remain and none is still marked deleted.
        assertNull(backend.field(EMAIL, "notification", "9001", "name"));
        assertEquals(4, source.loadAll().size());
        assertFalse(source.loadAll().stream().anyMatch(m -> m.isDeleted));
    }
}
