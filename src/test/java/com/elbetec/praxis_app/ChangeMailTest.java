/*
 * Walks the mail change from the input checks to discarding a pending address. The app refuses an
 * invalid address, the server refuses a wrong password, and a correct request leaves the new
 * address pending on the backend until it is confirmed or discarded.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;

public class ChangeMailTest extends LoggedInTest {

    @Test
    public void aNewAddressWaitsForConfirmationUntilItIsDiscarded() throws Exception {
        Activity mail = openService("change_email_menuitem", SettingsChangeMailActivity.class);
        String change = Strings.get("change_verified_email").toUpperCase();
        // The address has no valid form, so the refusal dialog names the new_email field.
        Ui.type(mail, "keine-adresse", "Sonne-2024");
        Ui.click(mail, change);
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().toString().contains(Strings.get("new_email")));
        Ui.clickDialog(Strings.get("ok"));
        Ui.type(mail, "anna.neu@example.org", "Mond-2024");
        Ui.click(mail, change);
        Ui.waitFor(() -> Ui.dialogTexts().contains("Das Passwort ist falsch."));
        Ui.clickDialog(Strings.get("ok"));

        Ui.type(mail, "anna.neu@example.org", "Sonne-2024");
        Ui.click(mail, change);
        // The success dialog's text is built from the confirmation_code_sent template filled with
        // the new address.
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.format("confirmation_code_sent", new String[]{"anna.neu@example.org"})));
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().get(0).contains("anna.neu@example.org"));
        assertEquals("anna.neu@example.org", backend.field(EMAIL, "patient", "4711", "pending-email"));
        Ui.clickDialog(Strings.get("ok"));

        // The account reload is what brings the pending address to the screen, so the screen is
        // reopened only after the reload completes.
        ServiceLocator.getInstance().get(AccountSource.class).reloadRX().blockingLast(); // the app's next account reload
        mail = Ui.show(SettingsChangeMailActivity.class, null);
        // Copied into a local that is never reassigned, because mail is reassigned and a lambda
        // may only capture effectively final variables.
        Activity screen = mail;
        Ui.waitFor(() -> Ui.texts(screen).contains(Strings.get("pending_email") + ":\nanna.neu@example.org"));
        assertTrue(Ui.shows(screen, Strings.get("i_have_no_code")));
        Ui.click(mail, Strings.get("discard_change_email").toUpperCase());
        Ui.clickDialog(Strings.get("yes"));
        // The backend reports the cleared field as the string "null", and that string is what this
        // check compares.
        Ui.waitFor(() -> "null".equals(backend.field(EMAIL, "patient", "4711", "pending-email")));
    }
}
