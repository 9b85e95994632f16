/*
 * Revokes the account's tokens on the backend and syncs, which must bring up the relogin screen.
 * After the password is typed again, the tabs return and a backend call made with the new session
 * succeeds.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.junit.Test;

import common.ActionContext;
import common.ServiceLocator;
import io.reactivex.rxjava3.schedulers.Schedulers;
import common.Strings;

public class ReloginTest extends LoggedInTest {

    @Test
    public void revokedSessionLeadsToReloginAndBackToTheTabs() throws Exception {
        // With the tokens revoked, the sync's request is refused and the relogin screen follows.
        backend.revokeTokens(EMAIL);
        sync();

        Activity relogin = Ui.next(ReloginActivity.class);
        Ui.type(relogin, "Sonne-2024");
        Ui.click(relogin, Strings.get("login"));
        Ui.next(TabActivity.class);
        // the new session is the backend's: its calls go through again
        ActionContext patients = ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling(
                "GET", "patient_api/v2/patients", "new_access_token", new ActionContext("")).subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(ActionContext.ResultStatus.SUCCESS, patients.status);
    }
}
