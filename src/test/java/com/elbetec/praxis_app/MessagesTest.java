package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MessagesTest extends LoggedInTest {

    private final MessageSource source = ServiceLocator.getInstance().get(MessageSource.class);

    private Message stored(long messageId) {
        return source.loadAll().stream().filter(m -> m.message_id == messageId).findFirst().orElse(null);
    }

    @Test
    public void aMessageIsOpenedReadAndAnswered() throws Exception {
        sync();
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Terminerinnerung: Vorsorgeuntersuchung"));
        Ui.click(tabs, "Terminerinnerung: Vorsorgeuntersuchung");
        Activity message = Ui.next(MessageActivity.class);
        Ui.waitFor(() -> "true".equals(backend.field(EMAIL, "notification", "9002", "read")));
        Ui.click(message, "Ich muss absagen");
        Ui.click(message, Strings.get("answer").toUpperCase());
        Ui.waitFor(() -> "true".equals(backend.field(EMAIL, "notification", "9002", "confirmed")));
        assertEquals("Ich muss absagen", backend.field(EMAIL, "notification", "9002", "answer"));
        source.reloadRemotelyRX(true).subscribeOn(Schedulers.io()).blockingLast();
        assertTrue(stored(9002).isConfirmed);
        assertTrue(stored(9002).isRead);
    }
}
