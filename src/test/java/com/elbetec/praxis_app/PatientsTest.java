/*
 * Follows a confirmable message whose confirm text names the patient list screen. The message's
 * button opens that list, and one patient's names and insurance number are changed and saved to
 * the backend. The list shows the new name once the account has reloaded. The account holder's
 * personal data is then edited, and the last name stored on the backend is checked.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PatientsTest extends LoggedInTest {

    @Test
    public void aMessageLeadsToThePatientsWhoAreEditedAndTheHoldersDataToo() throws Exception {
        // The confirm_text is JSON whose android_tg names the patient list screen without the
        // app's package prefix; the message screen turns it into the to-patient button.
        backend.addNotification(EMAIL, "<notification><id>9010</id><kid><kid_id>4711</kid_id></kid><name>Bitte prüfen Sie Ihre Daten</name>"
                + "<read>false</read><confirmable>true</confirmable><confirmed>false</confirmed>"
                + "<confirm_text>{\"action\":\"go_directly_to_patient\",\"android_tg\":\"settings.activities.SettingsPatientsActivity\"}</confirm_text>"
                + "<sent_at>12.05.2024 09:00</sent_at></notification>");
        // Reloads the messages from the backend on the io scheduler and blocks until the last
        // emission, so the new message exists before the tab is opened.
        ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false).subscribeOn(Schedulers.io()).blockingLast();
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Bitte prüfen Sie Ihre Daten"));
        Ui.click(tabs, "Bitte prüfen Sie Ihre Daten");
        Activity message = Ui.next(MessageActivity.class);
        // The button's label is matched upper-cased, as it is displayed.
        Ui.waitFor(() -> Ui.texts(message).contains(Strings.get("to_patient").toUpperCase()));
        Ui.click(message, Strings.get("to_patient").toUpperCase());

        Activity patients = Ui.next(SettingsPatientsActivity.class);
        Ui.click(patients, "Paul Beispiel");
        Activity paul = Ui.next(PatientDataInputActivity.class);
        Ui.waitFor(() -> Ui.texts(paul).contains("AOK Nordost"));
        // The last value, A123456780, is an insurance number that passes the checksum, unlike
        // A123456789, which RegistrationRulesTest expects to be refused.
        Ui.type(paul, "Paulchen", "Beispiel", "A123456780");
        Ui.click(paul, Strings.get("save").toUpperCase());
        Ui.clickDialog(Strings.get("yes"));
        // The save is confirmed on the backend, where this patient is stored under id 47110, not
        // on the screen.
        Ui.waitFor(() -> "Paulchen".equals(backend.field(EMAIL, "kid", "47110", "first-name")));
        // the screen closes with the account's next reload after the save; the periodic sync brings one
        // where the save's own reload came first (Robolectric runs the main thread only between checks)
        sync();
        Ui.waitFor(paul::isFinishing);
        // A fresh list screen is shown to read the reloaded names.
        Activity list = Ui.show(SettingsPatientsActivity.class, null);
        Ui.waitFor(() -> Ui.texts(list).contains("Paulchen Beispiel"));

        Activity holder = Ui.show(SettingsPersonalDataActivity.class, new Intent());
        Ui.type(holder, "Anna", "Beispiel-Neu", "+49 170 7654321");
        Ui.click(holder, Strings.get("save").toUpperCase());
        Ui.waitFor(holder::isFinishing);
        // The holder's new last name must be stored in the account's patient record on the
        // backend.
        assertEquals("Beispiel-Neu", backend.field(EMAIL, "patient", "4711", "last-name"));
    }
}
