/*
 * Checks that a chat row whose upload fails during backend maintenance keeps id 0 in the local
 * store. On the first sync after maintenance ends, the row receives a server id and appears in
 * what the practice reads.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import org.junit.Test;

import common.ServiceLocator;

public class ChatUploadRetryTest extends LoggedInTest {

    @Test
    public void aRowThatCouldNotBeUploadedStaysQueuedAndGoesOutOnTheNextSync() throws Exception {
        ChatService chats = ServiceLocator.getInstance().get(ChatService.class);
        sync();
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));
        chats.sync(); // the key bundle is made
        // Gives the asynchronous key setup time to finish, so that the request failing under
        // maintenance is the row's upload and not the setup.
        Thread.sleep(2000);

        backend.startMaintenance();
        Chat row = new Chat();
        row.text = ChatAndroidKeystore.encrypt("Bitte um Rückruf.", ChatAndroidKeystore.getKey());
        DBHolder.getInstance().getDefSession().getChatDao().insert(row);
        chats.sync();
        Thread.sleep(2000);
        Ui.waitFor(() -> true);
        // An id of 0 still marks the row as never uploaded.
        assertEquals(0, chats.loadAll().get(0).id);

        backend.endMaintenance();
        chats.sync();
        Ui.waitFor(() -> chats.loadAll().get(0).id != 0);
        assertTrue(backend.chatAsThePracticeReadsIt(EMAIL).get(0).endsWith("Bitte um Rückruf."));
    }
}
