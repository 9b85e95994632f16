/*
 * Follows one chat message each way through ChatService and the backend. A locally inserted row,
 * encrypted with the device's key, is uploaded and read by the practice as plain text. The
 * practice's reply is then fetched and opens with the same key, and marking it read shows on the
 * backend. The sync and the wait for a key pair come first, so that the account's key pair exists
 * on the backend before any chat traffic.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import common.ServiceLocator;

public class ChatTest extends LoggedInTest {

    private List<String> practiceReads() {
        try {
            return backend.chatAsThePracticeReadsIt(EMAIL);
        } catch (Exception e) {
            // Wraps the checked exception in an AssertionError so that this call can sit inside
            // the lambdas passed to Ui.waitFor.
            throw new AssertionError(e);
        }
    }

    private Chat reply(ChatService chats) {
        // Returns the first loaded row whose isDoctor equals 1, or null while no reply has
        // arrived.
        return chats.loadAll().stream().filter(chat -> chat.isDoctor == 1).findFirst().orElse(null);
    }

    @Test
    public void aQueuedRowGoesOutEncryptedAndThePracticesReplyArrivesDecryptedAndIsMarkedRead() throws Exception {
        ChatService chats = ServiceLocator.getInstance().get(ChatService.class);
        sync();
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));

        // queued as a chat page queues a row: not uploaded yet (id 0), its text kept encrypted on the device
        Chat row = new Chat();
        row.text = ChatAndroidKeystore.encrypt("Guten Tag, ist mein Rezept fertig?", ChatAndroidKeystore.getKey());
        DBHolder.getInstance().getDefSession().getChatDao().insert(row);
        chats.sync();
        Ui.waitFor(() -> practiceReads().size() == 1);
        assertEquals(Arrays.asList("4711 unread: Guten Tag, ist mein Rezept fertig?"), practiceReads());

        backend.replyInChat(EMAIL, "Ja, Sie können es ab 14 Uhr abholen.");
        chats.reloadRemotely(true);
        // Waits twice over: for a reply row to exist and for it no longer to be flagged encrypted.
        Ui.waitFor(() -> reply(chats) != null && !reply(chats).isEncrypted);
        assertEquals("Ja, Sie können es ab 14 Uhr abholen.", ChatAndroidKeystore.decrypt(reply(chats).text, ChatAndroidKeystore.getKey()));

        chats.markReadRemotely(reply(chats));
        // Index 1 is the reply, listed after the uploaded row; its prefix switches to read once
        // markReadRemotely has reached the backend.
        Ui.waitFor(() -> practiceReads().get(1).startsWith("131 read: "));
    }
}
