/*
 * Covers the registration path's refusals and its step order without a logged-in account. An
 * invalid address must be refused before any request reaches the backend, and a wrong mailed code
 * must not start a next screen. The data forms refuse an empty first name and an insurance number
 * whose checksum fails, again sending nothing. The dispatcher is checked for its configured step
 * list and for the screen and extras it returns for the step after a named one.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Backend;
import common.Strings;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

    private Backend backend;

    /**
     * The key store is installed once for the class, before any test launches the app.
     */
    @BeforeClass
    public static void device() {
        Host.installKeyStore();
    }

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @Test
    public void anInvalidAddressGetsNoPinAndAWrongPinNoNextStep() throws Exception {
        Activity mail = RegistrationTest.sendPin(backend, "keine-adresse");
        // The second dialog text must name the e-mail address field; the whole list is printed if
        // it does not.
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().get(1).contains(Strings.get("email_address")));
        // Zero requests shows the address was refused on the device itself.
        assertEquals(0, backend.requestCount());

        Ui.clickDialog(Strings.get("ok"));
        Ui.type(mail, "neu@example.org");
        Ui.click(mail, Strings.get("ok"));
        Ui.waitFor(() -> backend.mailedPin("neu@example.org") != null && Ui.dialogTexts().contains(Strings.get("email_code_sent")));
        // Types a code that surely differs from the mailed one: if the pin is 123456, 654321 is
        // used, otherwise 123456.
        Ui.type(mail, backend.mailedPin("neu@example.org").equals("123456") ? "654321" : "123456");
        Ui.click(mail, Strings.get("confirm"));
        Ui.waitFor(() -> Ui.dialogTexts().toString().contains("Der Code ist falsch."));
        // No activity was started, so the wrong code led nowhere.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void formsRefuseAnEmptyRequiredFieldAndAWrongInsuranceNumber() throws Exception {
        Activity personal = Ui.show(SettingsPersonalDataActivity.class, new Intent().putExtra("from_registration", true));
        // One value is left empty, and the dialog must report the first name as empty.
        Ui.type(personal, "", "Eltern", "", "Wolke-2025");
        Ui.click(personal, Strings.get("next").toUpperCase());
        assertTrue(Ui.dialogTexts().contains(Strings.format("error_is_empty", new String[]{Strings.get("first_name")})));

        // The patient form is opened in the guardian role, as registration opens it.
        Activity patient = Ui.show(PatientDataInputActivity.class, new Intent().putExtra(PatientDataInputActivity.EXTRA_ROLE, "guardian"));
        Ui.type(patient, "Mia", "Eltern");
        Ui.click(patient, Strings.get("pick_date"));
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The birthday picker is confirmed with its preset date.
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.click(patient, Strings.get("female"));
        Ui.pick(patient, Strings.get("insurance"), "AOK Nordost");
        // A123456789 differs from the accepted A123456780 only in its last digit, which the
        // checksum catches.
        Ui.type(patient, "Mia", "Eltern", "A123456789");
        // The count is taken just before saving, so an equal count afterwards proves that the
        // refused save sent no request.
        int requests = backend.requestCount();
        Ui.click(patient, Strings.get("save").toUpperCase());
        assertTrue(Ui.dialogTexts().contains(Strings.format("error_checksum_failed", new String[]{Strings.get("insurance_number")})));
        assertEquals(requests, backend.requestCount());
    }

    @Test
    public void eachStepLeadsToTheNextConfiguredOne() {
        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
        // The step names, in their configured order.
        assertEquals(Arrays.asList("email", "role", "doctorGroup", "doctor", "personalData"), dispatcher.getAllSteps());
        assertEquals(NewEmailActivity.class.getName(), dispatcher.activityForFirstStep(RuntimeEnvironment.getApplication()).getComponent().getClassName());
        // The step after doctorGroup is doctor: its intent opens the doctor screen and carries
        // "doctor" as current_step.
        Intent doctor = dispatcher.activityForNextStep(RuntimeEnvironment.getApplication(), "doctorGroup");
        assertEquals(SettingsDoctorActivity.class.getName(), doctor.getComponent().getClassName());
        assertEquals("doctor", doctor.getStringExtra("current_step"));
        // The step after doctor is started with from_registration set, the extra the personal data
        // screen gets in registration.
        assertTrue(dispatcher.activityForNextStep(RuntimeEnvironment.getApplication(), "doctor").getBooleanExtra("from_registration", false));
    }
}
