/*
 * Creates a sleep and crying diary for a patient through the type and patient screens. It adds two
 * entries last week, Thursday's sleep and a crying spell from Friday into Saturday, then checks
 * the day totals, a single day, the weekly graph and the CSV export. addEntry drives the add
 * screen and waits until it finishes, so each later step opens a fresh logbook screen to see the
 * saved entries. Days are computed from the current date, so the expected texts hold in any week.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_SelectPatientActivity;
import com.elbetec.praxis_app.lzd.LZD_SelectTypeActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity;
import com.elbetec.praxis_app.lzd.schlaf.ui.BarsGraphView;
import com.elbetec.praxis_app.utils.DateHelper;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import common.Strings;

public class LogbookTest extends LoggedInTest {

    /** Adds an entry on the logbook screen: phase, begin and end picked as a user turns the pickers, the helps ticked. */
    private static void addEntry(Activity book, String phase, String begin, String end, String... helps) throws Exception {
        Ui.waitFor(() -> Ui.texts(book).contains("\uE148")); // the logbook loads in the background
        // The add button is found by its icon glyph text.
        Ui.click(book, "\uE148");
        Activity add = Ui.next(AddEventActivity.class);
        Ui.click(add, phase);
        // the end first: while both show the same time, the last one is tapped
        for (String time : new String[]{end, begin}) {
            // Keeps the texts shaped like "dd.MM.yyyy HH:mm": the first is the begin field and the
            // second the end field.
            List<String> shown = Ui.texts(add).stream().filter(text -> text.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")).collect(Collectors.toList());
            // time == end compares references and is true for the array's first element, so the
            // end field (index 1) is set before the begin field (index 0).
            Ui.click(add, shown.get(time == end ? 1 : 0));
            ((SingleDateAndTimePicker) Ui.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SingleDateAndTimePicker.class).get(0))
                    .setDefaultDate(DateHelper.parse(time, "dd.MM.yyyy HH:mm"));
            // Confirms the picker dialog; the wait below then requires the chosen time to be shown
            // on the add screen.
            Ui.clickDialog("OK");
            Ui.waitFor(() -> Ui.texts(add).contains(time));
        }
        // The helps are ticked by their labels after both times are set.
        for (String help : helps) {
            Ui.click(add, help);
        }
        Ui.click(add, Strings.get("save").toUpperCase());
        // Saving finishes the add screen, so a finishing screen means the entry was stored.
        Ui.waitFor(add::isFinishing);
    }

    @Test
    public void aSleepDiaryIsAddedForAPatientItsEntriesShowByDayAndInTheGraphAndAreExported() throws Exception {
        Activity types = Ui.show(LZD_SelectTypeActivity.class, null);
        Ui.click(types, "Schlaf-/Schreiprotokoll");
        Ui.click(types, Strings.get("next").toUpperCase());
        // The intent is peeked, not taken, so Ui.next can still open the patient screen and the
        // intent is available to send its result back.
        ShadowActivity.IntentForResult started = shadowOf(types).peekNextStartedActivityForResult();
        Activity patients = Ui.next(LZD_SelectPatientActivity.class);
        Ui.waitFor(() -> Ui.texts(patients).contains("Paul Beispiel"));
        Ui.click(patients, "Paul Beispiel");
        Ui.click(patients, Strings.get("next").toUpperCase());
        // The patient screen's result code is delivered back by hand, and the type screen must
        // then finish.
        shadowOf(types).receiveResult(started.intent, shadowOf(patients).getResultCode(), null);
        assertTrue(types.isFinishing());
        // The diary just created is the first LZD logbook loaded, and it belongs to patient 47110.
        Logbook logbook = Logbook.loadLZDLogbooks().get(0);
        assertEquals("47110", logbook.patient_id);

        Intent open = new Intent().putExtra("logbook_id", logbook.uid);
        Activity book = Ui.show(LZD_LogbookActivity.class, open);
        Ui.waitFor(() -> Ui.texts(book).contains(Strings.get("lzd_schlaf_no_events")));
        // in last week: Thursday's sleep, Friday's crying into Saturday
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1), sunday = monday.plusDays(6);
        DateTimeFormatter shownDay = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // Thursday, Friday and Saturday are Monday plus 3, 4 and 5 days.
        String thursday = monday.plusDays(3).format(shownDay), friday = monday.plusDays(4).format(shownDay), saturday = monday.plusDays(5).format(shownDay);
        addEntry(book, "Schlafen", thursday + " 13:00", thursday + " 14:30");
        // The second entry crosses midnight and carries two helps.
        addEntry(Ui.show(LZD_LogbookActivity.class, open), "Schreien", friday + " 23:30", saturday + " 00:15", "Tragen", "Singen");

        // the days, newest first, with their totals: sleep, then crying split at midnight
        Activity days = Ui.show(LZD_LogbookActivity.class, open);
        Ui.waitFor(() -> Ui.texts(days).contains(thursday));
        List<String> texts = Ui.texts(days);
        // Sleep from 13:00 to 14:30 gives "1:30 h". The crying spell from 23:30 to 00:15 is split
        // into 00:30 h on Friday and 00:15 h on Saturday. Saturday must be listed before Friday.
        assertTrue(texts.toString(), texts.indexOf(saturday) < texts.indexOf(friday) && texts.contains("1:30 h") && texts.contains("00:30 h") && texts.contains("00:15 h"));
        Ui.click(days, thursday);
        Activity day = Ui.next(DayListActivity.class);
        Ui.waitFor(() -> Ui.texts(day).contains("13:00 - 14:30 Uhr"));

        // the week's graph
        Ui.show(LZD_LogbookActivity.class, open);
        Activity graph = Ui.show(LZD_LogbookActivity.class, open);
        // Two taps on icon glyphs lead to the graph; the wait on last week's label confirms which
        // week is shown.
        Ui.click(graph, "\uE815");
        Ui.click(graph, "\uE314");
        // Within one month the label reads "d. - d. MMM yyyy", for example "3. - 9. <month>
        // <year>". Across two months, the first day carries its German month abbreviation as well.
        String week = (monday.getMonth() == sunday.getMonth() ? monday.getDayOfMonth() + ". - " : monday.format(DateTimeFormatter.ofPattern("d. MMM - ", Locale.GERMANY)))
                + sunday.format(DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMANY));
        Ui.waitFor(() -> Ui.texts(graph).contains(week));
        // The graph holds both entries of that week.
        assertEquals(2, ((BarsGraphView) Ui.views(graph.getWindow().getDecorView(), BarsGraphView.class).get(0)).events.size());

        // the export: a CSV file offered to share
        Ui.click(graph, "\uF090");
        // The export starts a chooser whose EXTRA_INTENT holds the share intent, and that intent's
        // EXTRA_STREAM is the CSV file's Uri.
        Uri csv = Ui.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        List<String> lines = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(csv))).lines().collect(Collectors.toList());
        // A header line plus one line per entry gives three lines.
        assertEquals(lines.toString(), 3, lines.size());
        DateTimeFormatter csvDay = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // Quoted, semicolon-separated fields: day as yyyy.MM.dd, phase, begin, end, duration, the
        // helps joined by commas, and an empty last field.
        assertEquals("\"" + monday.plusDays(3).format(csvDay) + "\";\"Schlafen\";\"13:00\";\"14:30\";\"01:30\";\"\";\"\"", lines.get(1));
        // Unlike the day totals, the export keeps the crying spell whole, under Friday with 00:45.
        assertEquals("\"" + monday.plusDays(4).format(csvDay) + "\";\"Schreien\";\"23:30\";\"00:15\";\"00:45\";\"Tragen,Singen\";\"\"", lines.get(2));
    }
}
