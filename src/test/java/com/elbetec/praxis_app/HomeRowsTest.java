/*
 * Walks the rows of the home tab: the booking for the first patient, the video consultation opened
 * in the browser, the permission results the home fragment answers by opening screens, and the
 * data-check callout. The permission part calls onRequestPermissionsResult directly with fixed
 * request codes, so the outcomes depend only on the fragment's handling and not on a system
 * dialog. The tabs screen is shown again after each step that leaves it, so later clicks act on a
 * fresh home tab.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.elbetec.praxis_app.home.fragments.OTVActivity;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import org.junit.Test;

import androidx.fragment.app.FragmentActivity;
import common.Strings;
import storage.PreferenceStore;

public class HomeRowsTest extends LoggedInTest {

    @Test
    public void theRowsOpenTheBookingTheConsultationAndTheDataToCheck() throws Exception {
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("OVS_Section_name")) && Ui.texts(tabs).contains(Strings.get("activity_otv_label")));

        // one patient: the booking opens for the account's first patient
        Ui.click(tabs, Strings.get("activity_otv_label"));
        Activity otv = Ui.next(OTVActivity.class);
        // The booking screen receives the first patient's id as an extra.
        assertEquals("47110", otv.getIntent().getStringExtra("patient_id"));
        assertTrue(Ui.texts(otv).contains("Paul Beispiel"));

        // the doctor has the new video service: the TAN opens the consultation in the browser
        tabs = Ui.show(com.elbetec.praxis_app.core.activities.TabActivity.class, null);
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("OVS_Section_name")));
        Ui.click(tabs, Strings.get("OVS_Section_name"));
        String consultation = Ui.nextIntent().getDataString();
        assertEquals("https://videosprechstunde.example/videosprechstunde/patient/direct?userTAN=" + backend.tan("47110") + "&name=Anna+Beispiel&agb=1", consultation);

        // the permissions granted open the lobby, the consultation and the scanner's screen; a denial opens nothing
        PraxisFragment home = (PraxisFragment) ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("home");
        String[] camera = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // One of the two results is denied, so the fragment records the decline in the preferences
        // instead of opening a screen.
        home.onRequestPermissionsResult(1236, camera, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(PreferenceStore.getPreferences().getBoolean("user_declines_ovs_permission_in_fragment", false));
        home.onRequestPermissionsResult(1236, camera, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Code 1236 with both permissions granted opens the lobby.
        assertEquals(OVSLobbyActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        // Code 1244 with the camera alone opens TeleMedActivity; code 1237 below, with both
        // granted, opens a consultation URL in the browser.
        home.onRequestPermissionsResult(1244, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(TeleMedActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        home.onRequestPermissionsResult(1237, camera, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Ui.nextIntent().getDataString().startsWith("https://consult.example/videosprechstunde/patient/direct?userTAN="));

        // "check" opens the patients' data; "still correct" keeps the date and the callout goes
        Ui.click(tabs, "ÜBERPRÜFEN");
        Ui.next(SettingsPatientsActivity.class);
        tabs = Ui.show(com.elbetec.praxis_app.core.activities.TabActivity.class, null);
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("insurance_data_update_title_patient_kid")));
        Ui.click(tabs, "STIMMT NOCH ALLES");
        // Confirming that the data is still correct first shows a dialog about the reminder cycle;
        // the callout goes away only after OK.
        assertTrue(Ui.dialogTexts().contains(Strings.get("data_update_reminder_cycle")));
        Ui.clickDialog("OK");
        Ui.waitFor(() -> !Ui.texts(tabs).contains(Strings.get("insurance_data_update_title_patient_kid")));
        // Only the key's presence is checked, not the stored value.
        assertTrue(PreferenceStore.getPreferences().contains("insurance_data_update_last_mod"));
    }
}
