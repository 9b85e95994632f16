/*
 * Checks that choosing the video consultation in the services tab opens a browser URL carrying the
 * TAN the backend issued for the default patient, with the holder's name URL-encoded.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import common.Strings;

public class ExternalConsultationTest extends LoggedInTest {

    @Test
    public void theConsultationOpensInTheBrowserWithTheTanThatTheBackendIssued() throws Exception {
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("OVS_Section_name")));
        Ui.click(tabs, Strings.get("OVS_Section_name"));

        // the account holder's own consultation: the default patient's TAN, the holder's name
        String url = Ui.nextIntent().getDataString();
        assertEquals("https://consult.example/videosprechstunde/patient/direct?userTAN=" + backend.tan("47110") + "&name=Anna+Beispiel&agb=1", url);
    }
}
