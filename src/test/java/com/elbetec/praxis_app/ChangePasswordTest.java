/*
 * Drives the change-password screen through three rejected attempts and one accepted one. It then
 * proves that the new password works by logging in directly, and that the forgotten-password path
 * makes the backend mail a reset link. The change helper types both passwords, presses the button
 * and waits for the dialog with the expected message before dismissing it, so each attempt starts
 * with no dialog open.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangePasswordActivity;

import org.junit.Test;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChangePasswordTest extends LoggedInTest {

    private void change(Activity screen, String current, String next, String message) throws Exception {
        Ui.type(screen, current, next);
        Ui.click(screen, Strings.get("change_password"));
        // Waits on the dialog's text instead of asserting at once, because the server's answer
        // arrives asynchronously.
        Ui.waitFor(() -> Ui.dialogTexts().toString().contains(message));
        Ui.clickDialog(Strings.get("ok"));
    }

    @Test
    public void theServerChecksTheCurrentAndTheNewPasswordAndAResetLinkIsMailed() throws Exception {
        Activity password = openService("change_password", SettingsChangePasswordActivity.class);
        change(password, "Sonne-2024", "kurz", Strings.format("error_too_short", new String[]{Strings.get("new_password")}));
        change(password, "Sonne-2024", "nurbuchstaben", "Buchstaben und Ziffern");
        // The correct current password is still the first one here, because neither earlier
        // attempt was accepted.
        change(password, "Mond-2024", "Wolke-2025", "Das aktuelle Passwort ist falsch.");
        change(password, "Sonne-2024", "Wolke-2025", Strings.get("saved_successfully"));
        // Blocks on the io scheduler for the login result, which succeeds only if the previous
        // change reached the server.
        ActionContext login = ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, "Wolke-2025").subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(ActionContext.ResultStatus.SUCCESS, login.status);

        Ui.click(password, Strings.get("password_forgotten"));
        Activity reset = Ui.next(PasswordResetActivity.class);
        Ui.click(reset, Strings.get("password_reset_send"));
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.format("password_reset_sent", new String[]{EMAIL})));
        assertNotNull(backend.mailedResetLink(EMAIL));
    }
}
