/*
 * Tests the practice change from settings against the test backend in three cases: choosing
 * another doctor and confirming the warning, filtering the doctor list, and a change tried while
 * the host is offline. Each test first waits for a doctor to appear in the list, since the list
 * loads after the screen opens. The first test checks the result in three places: the home page,
 * the backend's stored record and a freshly reloaded account.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChangeDoctorTest extends LoggedInTest {

    @Test
    public void anotherPracticeIsChosenAfterTheWarningAndTheHomePageShowsIt() throws Exception {
        Activity doctors = openService("change_doctor", SettingsDoctorActivity.class);
        Ui.waitFor(() -> Ui.texts(doctors).contains("Dr. med. Lena Kinder"));
        Ui.click(doctors, "Dr. med. Lena Kinder");
        Activity confirm = Ui.next(ConfirmDoctorActivity.class);
        // The button is found by its label text upper-cased, which is how it is shown.
        Ui.click(confirm, Strings.get("next").toUpperCase());
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().contains(Strings.get("doctor_changed")));
        Ui.clickDialog(confirm.getString(R.string.dialog_ok));
        Ui.waitFor(confirm::isFinishing);
        tabs = Ui.show(TabActivity.class, null); // back on the tab screen's home page
        // The new practice's address and phone number on the home page show that the change
        // reached the app's stored data.
        Ui.waitFor(() -> Ui.texts(tabs).contains("Lindenallee 12, 10117 Berlin") && Ui.texts(tabs).contains("030 7654320"));

        assertEquals("Dr. med. Lena Kinder", backend.field(EMAIL, "doctor", "32", "name"));
        AccountSource accounts = ServiceLocator.getInstance().get(AccountSource.class);
        // blockingLast waits for the reload to finish, so lastKnownAccount holds the server's
        // state after the change rather than the account cached before it.
        accounts.reloadRX().blockingLast();
        assertEquals("132", accounts.lastKnownAccount.doctor.userID);
    }

    @Test
    public void clearingTheSearchListsAllDoctorsAgain() throws Exception {
        Activity doctors = openService("change_doctor", SettingsDoctorActivity.class);
        Ui.waitFor(() -> Ui.texts(doctors).contains("Dr. med. Petra Frauen"));
        // This search term filters out the other doctor, and typing an empty term must bring that
        // doctor back.
        Ui.type(doctors, "Kinder");
        Ui.waitFor(() -> !Ui.texts(doctors).contains("Dr. med. Petra Frauen"));
        Ui.type(doctors, "");
        Ui.waitFor(() -> Ui.texts(doctors).contains("Dr. med. Petra Frauen"));
    }

    @Test
    public void aChangeThatFailsKeepsTheMessages() throws Exception {
        MessageSource messages = ServiceLocator.getInstance().get(MessageSource.class);
        messages.reloadRemotelyRX(false).subscribeOn(Schedulers.io()).blockingLast();
        // stored must be positive; otherwise the final equality would hold even if the failed
        // change had deleted every message.
        int stored = messages.loadAll().size();
        assertTrue(stored > 0);
        Activity doctors = openService("change_doctor", SettingsDoctorActivity.class);
        Ui.waitFor(() -> Ui.texts(doctors).contains("Dr. med. Lena Kinder"));
        Ui.click(doctors, "Dr. med. Lena Kinder");
        Activity confirm = Ui.next(ConfirmDoctorActivity.class);
        // The host goes offline after the confirm screen has opened and before next is clicked, so
        // only the change request itself fails.
        Host.offline();
        Ui.click(confirm, Strings.get("next").toUpperCase());
        // The first OK answers the dialog that follows next. The test then waits for a dialog
        // without the success text and dismisses that one too.
        Ui.clickDialog(confirm.getString(R.string.dialog_ok));
        Ui.waitFor(() -> !Ui.dialogTexts().contains(Strings.get("doctor_changed")));
        Ui.clickDialog(confirm.getString(R.string.dialog_ok));
        Ui.waitFor(confirm::isFinishing);
        Host.online();
        assertEquals(stored, messages.loadAll().size());
    }
}
