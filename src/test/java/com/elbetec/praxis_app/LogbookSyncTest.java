/*
 * Checks the round trip of logbook data through the backend. A logbook and its event made on the
 * device are uploaded, and the backend stores the event encrypted while the device keeps a
 * readable copy. After the local data is cleaned, the syncs restore one logbook and one event. A
 * local delete mark on the event then removes it from the backend.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import org.junit.Test;

import java.util.List;

import common.ServiceLocator;

public class LogbookSyncTest extends LoggedInTest {

    @Test
    public void aLogbookAndItsEntryReachTheBackendSealedComeBackOnANewDeviceAndADeletionReachesIt() throws Exception {
        sync();
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL)); // the security key seals the entries
        DaoSession session = DBHolder.getInstance().getDefSession();
        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);

        // made on the device, as the logbook screens make them
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.type = "schlaf";
        logbook.name = "Schlafprotokoll";
        logbook.patient_id = "47110";
        logbook.metadata = "{}";
        // Rows are inserted straight into the DAOs and then pushed by the two syncs, logbooks
        // first and events second.
        session.getLogbookDao().insert(logbook);
        Event event = new Event();
        event.logbook_id = logbook.uid;
        event.typ = "schlaf_1";
        // The flag marks the event as needing upload.
        event.isLZDSyncRequired = true;
        session.getEventDao().insert(event);
        source.syncLogbooksRX().blockingFirst();
        source.syncLogbookEventsRX().blockingFirst();
        // One string per backend record, the logbook first and then its event, so exactly two are
        // expected.
        List<String> kept = backend.logbooks(EMAIL);
        assertEquals(kept.toString(), 2, kept.size());
        // The logbook record is a journal with its type readable, while the event record is
        // encrypted and does not contain its phase text.
        assertTrue(kept.get(0), kept.get(0).startsWith("journal ") && kept.get(0).contains("schlaf"));
        assertTrue(kept.get(1), kept.get(1).contains("encrypted") && !kept.get(1).contains("schlaf_1"));
        assertEquals("schlaf_1", session.getEventDao().queryBuilder().unique().typ); // the device's copy stays open

        // a new device takes them over
        source.clean();
        source.syncLogbooksRX().blockingFirst();
        source.syncLogbookEventsRX().blockingFirst();
        List<Logbook> logbooks = session.getLogbookDao().loadAll();
        assertEquals(1, logbooks.size());
        assertEquals("schlaf", logbooks.get(0).type);
        List<Event> events = session.getEventDao().loadAll();
        assertEquals(1, events.size());

        // The deletion is only a local mark saved on the row; the next event sync removes the
        // backend's copy, leaving the logbook's record alone.
        events.get(0).isLocalDeleted = true;
        session.getEventDao().save(events.get(0));
        source.syncLogbookEventsRX().blockingFirst();
        assertEquals(1, backend.logbooks(EMAIL).size());
    }
}
