/*
 * Walks a new guardian through the whole registration: address and mailed code, role, doctor group
 * and doctor, personal data with password, and then the first child's data, ending on the tab
 * screen. It then checks the child and doctor stored in the account, logs out and logs in again
 * with the new password. sendPin is shared with RegistrationRulesTest, which types an invalid
 * address through it.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import common.ServiceLocator;
import common.Strings;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The address serves both to read the mailed code from the backend and to log in again at the
     * end.
     */
    static final String EMAIL = "mia.eltern@example.org";

    @BeforeClass
    public static void device() {
        Host.installKeyStore();
    }

    /** From the launch screen to the e-mail step, with the address typed and sent. */
    static Activity sendPin(Backend backend, String email) throws Exception {
        // Returns the e-mail screen right after sending, without waiting; callers wait for the
        // mailed code or the error dialog themselves.
        Activity launch = StartApp.openFirstScreen();
        Ui.click(launch, Strings.get("new_account").toUpperCase());
        Activity mail = Ui.next(NewEmailActivity.class);
        Ui.type(mail, email);
        Ui.click(mail, Strings.get("ok"));
        return mail;
    }

    @Test
    public void aNewUserRegistersStepByStepAndLogsInAgain() throws Exception {
        Backend backend = Host.start();
        Activity mail = sendPin(backend, EMAIL);
        // Both the mailed pin and the code-sent dialog must be present before the code is typed.
        Ui.waitFor(() -> backend.mailedPin(EMAIL) != null && Ui.dialogTexts().contains(Strings.get("email_code_sent")));
        Ui.type(mail, backend.mailedPin(EMAIL));
        Ui.click(mail, Strings.get("confirm"));

        Activity role = Ui.next(ChooseRoleActivity.class);
        Ui.click(role, Strings.get("guardian"));
        Ui.click(role, Strings.get("next").toUpperCase());
        Ui.click(Ui.next(SettingsDoctorGroupsActivity.class), Strings.get("allgemeinmedizin"));
        Activity doctors = Ui.next(SettingsDoctorActivity.class);
        Ui.waitFor(() -> Ui.texts(doctors).contains("Dr. med. Klara Hausarzt"));
        Ui.click(doctors, "Dr. med. Klara Hausarzt");
        Ui.click(Ui.next(ConfirmDoctorActivity.class), Strings.get("next").toUpperCase());
        Activity personal = Ui.next(SettingsPersonalDataActivity.class);
        // Names, phone number, and the password used later to log in again.
        Ui.type(personal, "Eva", "Eltern", "0170 9999999", "Wolke-2025");
        Ui.click(personal, Strings.get("next").toUpperCase());

        Activity patient = Ui.next(PatientDataInputActivity.class);
        Ui.type(patient, "Mia", "Eltern");
        Ui.click(patient, Strings.get("pick_date"));
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is stored as 05 in the birthday checked
        // below.
        birthday.updateDate(2019, 4, 17);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.click(patient, Strings.get("female"));
        Ui.pick(patient, Strings.get("insurance"), "AOK Nordost");
        // The names are typed again together with the insurance number A123456780, which passes
        // the checksum.
        Ui.type(patient, "Mia", "Eltern", "A123456780");
        Ui.click(patient, Strings.get("save").toUpperCase());
        Activity tabs = Ui.next(TabActivity.class);

        Patient mia = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.patients.get(0);
        // Full name, birthday, insurance id and insurance number are joined with spaces and
        // checked in one comparison.
        assertEquals("Mia Eltern 17.05.2019 12 A123456780", mia.getFullName() + " " + mia.birthDay + " " + mia.insuranceId + " " + mia.insuranceNumber);
        // The chosen doctor is kept by the user id the backend gives it.
        assertEquals("131", ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.doctor.userID);

        // Logging out leads back to the launch screen, from which the login starts.
        Utils.logOut(tabs);
        Activity launch = Ui.next(LaunchActivityII.class);
        Ui.click(launch, Strings.get("login"));
        Activity login = Ui.next(LoginActivity.class);
        Ui.type(login, EMAIL, "Wolke-2025");
        Ui.click(login, Strings.get("login"));
        Ui.next(TabActivity.class);
        assertTrue(AccountInfo.getInstance().isLoggedIn());
    }
}
