/*
 * Scans two codes on the telemedicine screen: a code that is not a consultation link is refused
 * with a dialog, while a consultation link is opened in the browser and then listed as a text
 * ending with that link.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;

import org.junit.Test;

import common.Strings;

public class TeleMedTest extends LoggedInTest {

    @Test
    public void aScannedConsultationCodeOpensInTheBrowserAndIsLogged() throws Exception {
        // opened as the home page opens it once the camera is granted; it starts the scanner
        Activity telemed = Ui.show(TeleMedActivity.class, new Intent(tabs, TeleMedActivity.class));
        Ui.scan(telemed, "PRAXIS-4711");
        assertTrue(Ui.dialogTexts().contains(Strings.get("telemed_code_invalid")));

        String link = "https://consult.example/videosprechstunde/patient/direct?userTAN=31415926";
        // The scan-again button starts a new scanner for a result, which the next Ui.scan takes.
        Ui.click(telemed, Strings.get("corona_scan_new_key"));
        Ui.scan(telemed, link);
        assertEquals(link, Ui.nextIntent().getDataString());
        Ui.waitFor(() -> Ui.texts(telemed).stream().anyMatch(text -> text.endsWith(link)));
    }
}
