/*
 * Stores a sleep logbook and one entry on the device and syncs them. It then opens the entry from
 * its day list, changes its phase and saves it, and later deletes it, checking each time that the
 * local row and the backend follow. The entry is made directly through the logbook model and the
 * event DAO, as the screens would save them. The two syncs run with blockingFirst, so both have
 * delivered before the day list opens.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.utils.DateHelper;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;

public class LogbookEntryTest extends LoggedInTest {

    @Test
    public void anEntryOfTheDayIsEditedAndDeletedAndTheBackendFollows() throws Exception {
        // The first sync gives the account its key pair on the backend. syncEnded then waits until
        // it is over, since the app ignores a sync while another runs.
        sync();
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));
        syncEnded();
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.type = "schlaf";
        logbook.name = "Schlaf-/Schreiprotokoll";
        logbook.patient_id = "47110";
        logbook.metadata = "{}";
        logbook.saveLZD();
        Event event = new Event();
        event.logbook_id = logbook.uid;
        event.typ = "schlaf_1";
        event.start = DateHelper.parse("10.12.2026 13:00", "dd.MM.yyyy HH:mm");
        event.finish = DateHelper.parse("10.12.2026 14:30", "dd.MM.yyyy HH:mm");
        event.comment = "{\"comment\":\"\",\"help\":[]}";
        // Marks the event as not yet sent; the wait after saving relies on this flag clearing.
        event.isLZDSyncRequired = true;
        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        dao.save(event);
        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);
        source.syncLogbooksRX().blockingFirst();
        source.syncLogbookEventsRX().blockingFirst();

        // The day extra is the start day in yyyyMMdd form, so the list shows the event that starts
        // at 13:00 on that day.
        Intent day = new Intent().putExtra("logbook_id", logbook.uid).putExtra("day", "20261210");
        Activity list = Ui.show(DayListActivity.class, day);
        // The row label joins start and end as "HH:mm - HH:mm Uhr".
        Ui.click(list, "13:00 - 14:30 Uhr");
        Activity edit = Ui.next(AddEventActivity.class);
        // the end row shows only for the phases that last
        Ui.click(edit, "Hingelegt");
        // Picking "Hingelegt" hides the end row and picking "Quengeln" shows it, so the last
        // choice saved is "Quengeln".
        assertFalse(Ui.shows(edit, Strings.get("lzd_schlaf_end")));
        Ui.click(edit, "Quengeln");
        assertTrue(Ui.shows(edit, Strings.get("lzd_schlaf_end")));
        Ui.click(edit, Strings.get("save").toUpperCase());
        // The save counts as sent once the stored event's sync flag is cleared.
        Ui.waitFor(() -> !dao.load(event.uid).isLZDSyncRequired); // sent to the backend

        // back from the backend, opened with the security key: a whining entry now
        Activity reloaded = Ui.show(DayListActivity.class, day);
        // Icon index 2 is the one the list shows for phase typ schlaf_2, which the next line
        // checks in the stored row.
        Ui.waitFor(() -> Ui.texts(reloaded).contains(PhaseControl.icons.get(2)));
        assertEquals("schlaf_2", dao.load(event.uid).typ);
        // A long press asks for confirmation, and yes deletes the entry.
        Ui.longClickRow(reloaded, "13:00 - 14:30 Uhr");
        Ui.clickDialog(Strings.get("yes"));
        Ui.waitFor(() -> Ui.texts(reloaded).contains(Strings.get("lzd_schlaf_no_events")));
        // One backend record is left because the event's record is removed and the logbook's
        // record stays.
        Ui.waitFor(() -> backend.logbooks(EMAIL).size() == 1); // only the logbook is left
    }
}
