/*
 * Checks logbook rules against the app's database: which sleep-diary events a day's list shows,
 * the per-day totals DayEventAdapter shows, an event's round trip through its JSON form, and
 * moving logbooks from the legacy XML file into the database. aSleepDiary saves a fresh "schlaf"
 * logbook before each test, and entry stores events under its uid so that both adapters' reload
 * finds them.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.DayEventAdapter;
import com.elbetec.praxis_app.lzd.schlaf.EventListInfo;
import com.elbetec.praxis_app.lzd.schlaf.EventsAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogbookRulesTest {

    private final Logbook logbook = new Logbook();

    @Before
    public void aSleepDiary() throws Exception {
        StartApp.openFirstScreen();
        // A new uid per test keeps the events of this logbook apart from those saved for other
        // logbooks.
        logbook.uid = Logbook.generateUniqueId();
        logbook.type = "schlaf";
        logbook.metadata = "{}";
        logbook.saveLZD();
    }

    /**
     * Stores an event of type "schlaf_" plus the phase number, with times in dd.MM.yyyy HH:mm. The
     * deleted flag sets isLocalDeleted, and the saved event is returned so the test can compare
     * its uid with what the adapters list.
     */
    private Event entry(String phase, String from, String to, boolean deleted) {
        Event event = new Event();
        event.logbook_id = logbook.uid;
        event.typ = "schlaf_" + phase;
        event.start = DateHelper.parse(from, "dd.MM.yyyy HH:mm");
        event.finish = DateHelper.parse(to, "dd.MM.yyyy HH:mm");
        event.isLocalDeleted = deleted;
        DBHolder.getInstance().getDefSession().getEventDao().save(event);
        return event;
    }

    @Test
    public void aDayListsTheEntriesThatTouchItAndItsTotalsCountOnlyItsPart() {
        // Around the 11th: one sleep ends at 06:00 on it, a cry lies inside it, a whine covers all
        // of it, a put-to-bed of zero length falls on it, an eating entry falls on the 12th, and a
        // locally deleted sleep falls on the 11th.
        Event endsIn = entry("1", "10.12.2026 22:00", "11.12.2026 06:00", false);
        Event inside = entry("3", "11.12.2026 18:00", "11.12.2026 18:45", false);
        Event spans = entry("2", "10.12.2026 20:00", "12.12.2026 08:00", false);
        entry("0", "11.12.2026 19:00", "11.12.2026 19:00", false);
        entry("4", "12.12.2026 09:00", "12.12.2026 09:00", false);
        entry("1", "11.12.2026 12:00", "11.12.2026 13:00", true);

        EventsAdapter day = new EventsAdapter();
        day.reload(logbook, DateHelper.parse("11.12.2026", "dd.MM.yyyy"));
        List<Long> listed = new ArrayList<>();
        for (int i = 0; i < day.getCount(); i++) {
            listed.add(((EventListInfo) day.getListItem(i)).event_id);
        }
        // Four entries are listed, and the three with a duration touching the 11th are among them.
        assertEquals(4, listed.size());
        assertTrue(listed.containsAll(List.of(endsIn.uid, inside.uid, spans.uid)));

        // per day: put to bed, sleep, whine, cry, eat; the spanning whine counts 24 h on the 11th
        DayEventAdapter days = new DayEventAdapter();
        days.reload(logbook);
        // Days run newest first. On the 12th the whine counts 00:00 to 08:00, which is 8 h, plus
        // one eating entry. On the 11th the sleep counts 00:00 to 06:00 and the deleted sleep is
        // left out. On the 10th the sleep counts 22:00 to 24:00 (2 h) and the whine 20:00 to 24:00
        // (4 h).
        assertEquals(List.of("12.12.2026", "0-mal", "00:00 h", "8:00 h", "00:00 h", "1-mal"), shown(days.getListItem(0)));
        assertEquals(List.of("11.12.2026", "1-mal", "6:00 h", "24:00 h", "00:45 h", "0-mal"), shown(days.getListItem(1)));
        assertEquals(List.of("10.12.2026", "0-mal", "2:00 h", "4:00 h", "00:00 h", "0-mal"), shown(days.getListItem(2)));
    }

    private static List<String> shown(ListInfo row) {
        // The row's view is created with a FrameLayout as its parent and filled by setupView
        // before its texts are read.
        View cell = row.createView(new FrameLayout(RuntimeEnvironment.getApplication()));
        row.setupView(cell);
        List<String> texts = Ui.texts(cell);
        texts.removeIf(text -> text.length() == 1); // the phases' icons
        return texts;
    }

    @Test
    public void aRheumaEntryKeepsItsValueOnTheWire() {
        Event event = new Event();
        event.typ = "rheuma";
        event.value = "7";
        event.rvalue = 3.0;
        Event restored = new Event();
        // value and rvalue must both survive toJSON and restoreFromJSON.
        restored.restoreFromJSON(event.toJSON());
        assertEquals("7", restored.value);
        assertEquals(3.0, restored.rvalue, 0);
    }

    @Test
    public void theLegacyFilesLogbooksMoveToTheDatabaseBesideTheOnesThere() throws Exception {
        // The database already holds at least the logbook from aSleepDiary, so the check counts
        // the logbooks before and expects exactly two more after the migration.
        int before = Logbook.loadLZDLogbooks().size();
        LocalStorage.saveString("lzd_logbooks.xml", "<logbooks>"
                + "<logbook><uid>old-1</uid><typ>schlaf</typ><name>Schlaf Paul</name><patient_id>47110</patient_id><metadata>{}</metadata></logbook>"
                + "<logbook><uid>old-2</uid><typ>schlaf</typ><name>Schlaf Anna</name><patient_id>4711</patient_id><metadata>{}</metadata></logbook>"
                + "</logbooks>");
        Logbook.migrateLogbooksToDatabase();
        assertEquals("Schlaf Paul", Logbook.loadLZDLogbook("old-1").name);
        assertEquals("Schlaf Anna", Logbook.loadLZDLogbook("old-2").name);
        assertEquals(before + 2, Logbook.loadLZDLogbooks().size());
    }
}
