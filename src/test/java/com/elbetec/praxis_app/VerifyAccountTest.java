/*
 * Verifies patients of the account with practice codes. A wrong typed code brings the backend's
 * refusal in a dialog, and a right typed code marks the child 47110 as verified. After the camera
 * permission is granted, a scanned code marks the holder, and a reload of the account shows both
 * flags.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.settings.activities.SettingsVerifyAccountActivity;

import com.elbetec.praxis_app.telemed.TeleMedOVSService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import common.ServiceLocator;
import common.Strings;

public class VerifyAccountTest extends LoggedInTest {

    @Test
    public void practiceCodesTypedOrScannedVerifyTheirPerson() throws Exception {
        Activity verify = openService("activity_verify_account_label", SettingsVerifyAccountActivity.class);
        Ui.type(verify, "FALSCH-1");
        Ui.click(verify, Strings.get("verify"));
        // The backend answers a code that matches no verification-code with 422 and this text,
        // which the app shows in a dialog.
        Ui.waitFor(() -> Ui.dialogTexts().toString().contains("Dieser Code ist ungültig."));
        Ui.clickDialog(Strings.get("ok"));

        Ui.type(verify, "PRAXIS-47110");
        Ui.click(verify, Strings.get("verify"));
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.get("verify_account_success_title")));
        // The backend sets praxis-verified on the element whose code matched, here the kid with id
        // 47110.
        assertEquals("true", backend.field(EMAIL, "kid", "47110", "praxis-verified"));
        Ui.clickDialog(Strings.get("ok"));

        verify = Ui.show(SettingsVerifyAccountActivity.class, null);
        Ui.click(verify, Strings.get("corona_scan_new_key")); // asks for the camera; the user allows it and taps again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TeleMedOVSService.QRCODE_PERMISSIONS);
        // Takes the activity that the first tap started off Robolectric's list, so that it is not
        // taken for the one the second tap starts.
        shadowOf(verify).getNextStartedActivityForResult();
        Ui.click(verify, Strings.get("corona_scan_new_key"));
        Ui.scan(verify, "PRAXIS-4711");
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.get("verify_account_success_title")));
        AccountSource accounts = ServiceLocator.getInstance().get(AccountSource.class);
        // Reloads the account, so lastKnownAccount carries the flags the backend now holds.
        accounts.reloadRX().blockingLast();
        assertTrue(accounts.lastKnownAccount.praxisVerified);
        assertTrue(accounts.lastKnownAccount.getPatientById("47110").verified);
    }
}
