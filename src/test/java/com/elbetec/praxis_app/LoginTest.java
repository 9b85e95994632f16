/*
 * Logs in through the login screen against a backend started for each test. A correct password
 * stores the account and opens the tabs, after which the app's main start screen goes straight to
 * the tabs. A wrong password shows the server's own message and leaves the user logged out. An
 * empty password is refused with a dialog before any request reaches the backend. Each test starts
 * on the login screen, reached from the launch screen in openLogin.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.MainActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import common.ServiceLocator;
import common.Strings;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend backend;
    private Activity login;

    @BeforeClass
    public static void device() {
        // The key store is installed once per class, before any test starts the app.
        Host.installKeyStore();
    }

    @Before
    public void openLogin() throws Exception {
        // A backend is started for each test; the empty-password test reads its request count.
        backend = Host.start();
        Activity launch = StartApp.openFirstScreen();
        Ui.click(launch, Strings.get("login"));
        login = Ui.next(LoginActivity.class);
    }

    @Test
    public void loginStoresTheAccountAndOpensTheTabs() throws Exception {
        Ui.type(login, "anna.beispiel@example.org", "Sonne-2024");
        Ui.click(login, Strings.get("login"));

        Ui.next(TabActivity.class);
        assertTrue(AccountInfo.getInstance().isLoggedIn());
        // The last name comes from the account data the backend returned on login.
        assertEquals("Beispiel", ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.lastName);

        // the app's start now routes the logged-in user to the tabs
        Ui.show(MainActivity.class, null);
        // The main start screen must hand over to the tabs on its own.
        Ui.next(TabActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Ui.type(login, "anna.beispiel@example.org", "Mond-2024");
        Ui.click(login, Strings.get("login"));

        // The dialog must carry the backend's WRONG_LOGIN text, so the server's message is shown
        // as it came.
        Ui.waitFor(() -> Ui.dialogTexts().contains(Backend.WRONG_LOGIN));
        assertFalse(AccountInfo.getInstance().isLoggedIn());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        Ui.type(login, "anna.beispiel@example.org", "");
        Ui.click(login, Strings.get("login"));

        // Any dialog counts as the refusal. A request count of zero then shows the check ran
        // before anything was sent.
        Ui.waitFor(() -> !Ui.dialogTexts().isEmpty());
        assertEquals(0, backend.requestCount());
    }
}
