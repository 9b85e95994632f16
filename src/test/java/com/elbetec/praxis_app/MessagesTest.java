package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;

import org.junit.Test;

import java.util.List;

import common.ServiceLocator;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MessagesTest extends LoggedInTest {

    @Test
    public void syncStoresAndDeleteRemovesNotifications() throws Exception {
        MessageSource source = ServiceLocator.getInstance().get(MessageSource.class);
        sync();
        Ui.waitFor(() -> source.loadAll().size() == 2);
        Message lab = source.loadAll().stream().filter(m -> m.message_id == 9001).findFirst().get();
        assertEquals("ok", source.deleteMessageRX(lab).subscribeOn(Schedulers.io()).blockingFirst());
        assertEquals(List.of("Terminerinnerung: Vorsorgeuntersuchung"), backend.notificationTitles(EMAIL));
        assertEquals(1, source.loadAll().size());
    }
}
