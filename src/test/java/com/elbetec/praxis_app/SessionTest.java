package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import common.ActionContext;
import common.ServiceLocator;
import io.reactivex.rxjava3.schedulers.Schedulers;
import common.Strings;

/** The logged-in app: its tabs, and what happens when the backend refuses the session or the app. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String EMAIL = "anna.beispiel@example.org";

    private Backend backend;
    private Activity tabs;

    @BeforeClass
    public static void device() {
        Host.installKeyStore();
    }

    @Before
    public void logIn() throws Exception {
        backend = Host.start();
        StartApp.openFirstScreen();
        ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, "Sonne-2024").blockingFirst();
        tabs = Ui.show(TabActivity.class, null);
    }

    /** The app's periodic sync, as its timer runs it. */
    private static void sync() {
        new Thread(() -> ServiceLocator.getInstance().get(AppMessageService.class).sync()).start();
    }

    @Test
    public void tabsSwitchPages() throws Exception {
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("services") != null);
        assertTrue(Ui.texts(tabs).contains(Strings.get("tab_services")));
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("messages") != null);
    }

    @Test
    public void revokedSessionLeadsToReloginAndBackToTheTabs() throws Exception {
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

    @Test
    public void logoutOnReloginClearsTheAppAndShowsTheLaunchScreen() throws Exception {
        backend.revokeTokens(EMAIL);
        sync();

        Activity relogin = Ui.next(ReloginActivity.class);
        Ui.click(relogin, Strings.format("relogin_logout", new String[]{EMAIL}));
        Ui.clickDialog(Strings.get("ok"));
        Ui.next(LaunchActivityII.class);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());
    }

    @Test
    public void maintenanceAndRetiredApiOpenTheBackendInfo() throws Exception {
        backend.startMaintenance();
        sync();
        Activity info = Ui.next(BackendInfoActivity.class);
        assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains(Strings.get("header_503_error").toUpperCase()));

        backend.retireApi();
        Ui.show(TabActivity.class, null);
        sync();
        info = Ui.next(BackendInfoActivity.class);
        assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains(Strings.get("header_410_error").toUpperCase()));
    }
}
