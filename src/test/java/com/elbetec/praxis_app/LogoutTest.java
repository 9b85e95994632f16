/*
 * Revokes the account's tokens on the backend so that the next sync sends the app to the relogin
 * screen. There, choosing logout and confirming must return to the launch screen, with the user
 * logged out and no auth token kept.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.services.AuthTokenService;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;

public class LogoutTest extends LoggedInTest {

    @Test
    public void logoutOnReloginClearsTheAppAndShowsTheLaunchScreen() throws Exception {
        backend.revokeTokens(EMAIL);
        // sync runs on a thread of its own, and Ui.next waits for the relogin screen it leads to.
        sync();

        Activity relogin = Ui.next(ReloginActivity.class);
        // The logout button's text is formatted with the account's email address.
        Ui.click(relogin, Strings.format("relogin_logout", new String[]{EMAIL}));
        Ui.clickDialog(Strings.get("ok"));
        Ui.next(LaunchActivityII.class);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());
    }
}
