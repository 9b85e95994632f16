package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.Test;

import common.Strings;

public class BackendInfoTest extends LoggedInTest {

    @Test
    public void maintenanceAndRetiredApiOpenTheBackendInfo() throws Exception {
        // Maintenance on the backend must open the info screen with the 503 header after the next
        // sync.
        backend.startMaintenance();
        sync();
        Activity info = Ui.next(BackendInfoActivity.class);
        assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains(Strings.get("header_503_error").toUpperCase()));

        // A retired API must end with the 410 header shown on the same screen.
        backend.retireApi();
        Ui.show(TabActivity.class, null);
        do { // a request answered in the maintenance may still report it, as on a device; a sync after it reports the retired API
            syncEnded();
            sync();
            info = Ui.next(BackendInfoActivity.class);
        } while (Ui.texts(info).contains(Strings.get("header_503_error").toUpperCase()));
        assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains(Strings.get("header_410_error").toUpperCase()));
    }
}
