/*
 * Drives a report diary from start to end. The diary arrives through the sync once the practice
 * adds it, and a screening form must be completed first. After that, one daily report per day is
 * allowed, and a monthly report only on the last day of a month. An incomplete form gets a warning
 * dialog on the same screen, and the stored events are counted to show that refused reports add
 * nothing.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.LogbookDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.aie.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.aie.activities.ExplainActivity;
import com.elbetec.praxis_app.lzd.aie.activities.InitFormActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import common.Strings;

public class ReportDiaryTest extends LoggedInTest {

    @Test
    public void theScreeningIsSavedThenADailyReportOnceADayAndAMonthlyOneOnlyAtMonthsEnd() throws Exception {
        // after the app's first sync the practice sets up a report diary for Paul, and the next sync brings it
        sync();
        // The diary is added on the backend only after the first sync has left a key pair there,
        // and syncEnded closes that first sync before the diary is added.
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));
        syncEnded();
        backend.addJournal(EMAIL, "{\"real_type\":\"aie\",\"real_name\":\"Berichtstagebuch\",\"real_patient_id\":\"47110\"}");
        sync();
        LogbookDao logbooks = DBHolder.getInstance().getDefSession().getLogbookDao();
        // The second sync is what brings the diary. Waiting for exactly one logbook makes
        // loadAll().get(0) this diary.
        Ui.waitFor(() -> logbooks.count() == 1);
        Logbook logbook = logbooks.loadAll().get(0);

        // first the screening form, as the diary is set up
        Activity screening = Ui.show(InitFormActivity.class, new Intent().putExtra("logbook_id", logbook.uid).putExtra("isForceInit", true));
        // Buttons are found by their label text upper-cased.
        String save = Strings.get("save").toUpperCase();
        Ui.click(screening, save);
        // Saving with no answer only warns; choosing "Gut" afterwards completes the form.
        assertTrue(Ui.dialogTexts().contains(Strings.get("ecz_form_incomplete")));
        Ui.clickDialog("OK");
        Ui.click(screening, "Gut");
        Ui.click(screening, save);
        Activity diary = Ui.next(LZD_LogbookActivity.class);
        // Once saved, the screening appears in the diary with its done mark.
        Ui.waitFor(() -> Ui.texts(diary).contains(Strings.get("Screening")) && Ui.texts(diary).contains("✓"));

        Ui.click(diary, "TB +");
        Activity daily = Ui.next(AddEventActivity.class);
        Ui.click(daily, save); // saved as incomplete, and completed on the same screen
        assertTrue(Ui.dialogTexts().contains(Strings.get("lcv_form_incomplete")));
        Ui.clickDialog("OK");
        Ui.click(daily, "Mittel");
        Ui.click(daily, save);
        Ui.waitFor(daily::isFinishing);
        // today uses the same dd.MM.yyyy pattern that the diary displays.
        String today = DateHelper.format(new Date(), "dd.MM.yyyy");
        Activity shown = Ui.show(LZD_LogbookActivity.class, new Intent().putExtra("logbook_id", logbook.uid));
        Ui.waitFor(() -> Ui.texts(shown).contains(today) && Ui.texts(shown).contains(Strings.get("Tb")));

        // a second daily report for the day is refused, a monthly one mid-month too
        Ui.click(shown, "TB +");
        Activity again = Ui.next(AddEventActivity.class);
        Ui.click(again, "Gut");
        Ui.click(again, save);
        assertTrue(Ui.dialogTexts().contains(Strings.get("lzd_rheuma_already_exists")));
        // On a month's last day the monthly report would be accepted, so the refusal is checked
        // only on other days. The count below is the same either way, since on the last day this
        // branch does not run and nothing is saved.
        if (!DateHelper.isLastDayOfMonth(new Date())) {
            Activity monthly = Ui.show(AddEventActivity.class, new Intent().putExtra("logbook_id", logbook.uid).putExtra("formName", "Mb"));
            Ui.click(monthly, "Gut");
            Ui.click(monthly, save);
            assertTrue(Ui.dialogTexts().contains(Strings.get("error_not_month_end")));
        }
        List<Event> entries = DBHolder.getInstance().getDefSession().getEventDao().loadAll();
        // Only the screening and the first daily report are stored; both refused reports leave the
        // events untouched.
        assertEquals(2, entries.size());

        // The diary is reopened and its help icon is clicked; the explanation screen must show the
        // aie_tb text.
        Ui.click(Ui.show(LZD_LogbookActivity.class, new Intent().putExtra("logbook_id", logbook.uid)), "\uE88F");
        Activity help = Ui.next(ExplainActivity.class);
        assertTrue(Ui.texts(help).contains(Strings.get("aie_tb")));
    }
}
