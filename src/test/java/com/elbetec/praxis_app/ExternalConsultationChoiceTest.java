/*
 * Logs in as an account with several patients, picks one on the selection screen, and checks that
 * the browser URL carries that patient's TAN while no TAN was issued for the other patient id.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import org.junit.Test;

public class ExternalConsultationChoiceTest extends LoggedInTest {

    {
        // Set in the instance initializer, which runs when JUnit constructs the test and therefore
        // before any @Before method uses the credentials.
        email = "ben.muster@example.org";
        password = "Regen-2024";
    }

    @Test
    public void aGuardianChoosesTheChildWhoseConsultationOpens() throws Exception {
        Activity choice = openService("OVS_Section_name", ExternalOVSSelectPatientActivity.class);
        Ui.waitFor(() -> Ui.texts(choice).contains("Tim Muster"));
        Ui.click(choice, "Tim Muster");

        String url = Ui.nextIntent().getDataString();
        assertEquals("https://consult.example/videosprechstunde/patient/direct?userTAN=" + backend.tan("47121") + "&name=Ben+Muster%2C+Tim+Muster&agb=1", url);
        assertNull(backend.tan("47120"));
    }
}
