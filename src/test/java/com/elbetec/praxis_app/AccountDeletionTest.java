/*
 * Checks account deletion. A wrong password is rejected with a dialog. The right one then logs
 * out, returns to the launch screen, and makes a later login with that password fail.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.AccountDeletionActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;

import org.junit.Test;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AccountDeletionTest extends LoggedInTest {

    @Test
    public void theAccountIsDeletedWithItsPasswordOnly() throws Exception {
        Activity deletion = Ui.show(AccountDeletionActivity.class, null);
        Ui.type(deletion, "Mond-2024");
        Ui.click(deletion, Strings.get("delete_registration"));
        Ui.clickDialog(Strings.get("delete"));
        // The error dialog must be dismissed before the second attempt can type and click.
        Ui.waitFor(() -> Ui.dialogTexts().contains("Das Passwort ist falsch."));
        Ui.clickDialog(Strings.get("ok"));

        Ui.type(deletion, "Sonne-2024");
        Ui.click(deletion, Strings.get("delete_registration"));
        Ui.clickDialog(Strings.get("delete"));
        Ui.next(LaunchActivityII.class);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        // Runs the login on the io scheduler and blocks for its first result, so its outcome can
        // be asserted here.
        ActionContext login = ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, "Sonne-2024").subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(ActionContext.ResultStatus.ERROR, login.status);
    }
}
